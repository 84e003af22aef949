/*
 * Holds static helpers shared across the app: result codes and tag constants, string encryption,
 * menu label setup, conversion of server JSON into curriculum content-provider rows or display
 * arrays, Tokyo-zone date formatting, writing downloads, error toasts, JSON comparators, a
 * push-token login refresh and image loader setup. The methods do not depend on each other through
 * instance state. The formatters pad fields with dateconvert. encrypt, decrypt and
 * writeFileFromDownload report failures through connectionError. parseTimeTable and
 * createInitialTimetable clear the curriculum tables before inserting, so each call replaces the
 * stored rows instead of merging with them. refreshFcmToken writes the static fcmInstanceId and
 * fcmToken fields just before the login request reads them.
 */
package jp.braretix.android.kpku.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the mutable fields (the three icon lists and the two FCM strings) are
 * one copy shared by all callers in the process.
 */
public class UtilityClass {

    /* NetworkDealer Response Result Code */
    public static final int FAIL_LOGIN = -1;
    /**
     * Each failure code is the negation of its success code further down; for example, FAIL_MENU
     * is -24 and SUCCESS_MENU is 24. A handler that reads only the sign can tell failure from
     * success.
     */
    public static final int FAIL_TIMETABLE_LIST = -2;
    public static final int FAIL_BUSTIME_UPDATE_CHECK = -3;
    public static final int FAIL_BUSTIME_UPDATE = -4;
    public static final int FAIL_NEWSFEED_CATEGORY = -5;
    public static final int FAIL_NEWSFEED_LIST = -6;
    public static final int FAIL_NEWSFEED_DETAIL = -7;
    public static final int FAIL_FORCE_QUESTIONNAIRE = -8;
    public static final int FAIL_NORMAL_QUESTIONNAIRE_LIST = -9;
    public static final int FAIL_FORCE_QUESTIONNAIRE_LIST = -10;
    public static final int FAIL_QUESTIONNAIRE_CATEGORY = -11;
    public static final int FAIL_INITIAL_TIMETABLE_LIST = -12;
    public static final int FAIL_QUESTIONNAIRE_CONTENT = -13;
    public static final int FAIL_KEIJI_LIST = -14;
    public static final int FAIL_QUESTIONNAIRE_ANSWER = -21;
    public static final int FAIL_CALENDAR_CATEGORY = -22;
    public static final int FAIL_CALENDAR_LIST = -23;
    public static final int FAIL_MENU = -24;


    /**
     * Success codes run 1 to 14 here and continue from 17 further down; 15 and 16 are not assigned
     * in either sign. Before adding a new code, check it against all the groups, because values
     * are spread across the class.
     */
    public static final int SUCCESS_LOGIN = 1;
    public static final int SUCCESS_TIMETABLE_LIST = 2;
    public static final int SUCCESS_BUSTIME_UPDATE_CHECK = 3;
    public static final int SUCCESS_BUSTIME_UPDATE = 4;
    public static final int SUCCESS_NEWSFEED_CATEGORY = 5;
    public static final int SUCCESS_NEWSFEED_LIST = 6;
    public static final int SUCCESS_NEWSFEED_DETAIL = 7;
    public static final int SUCCESS_FORCE_QUESTIONNAIRE = 8;
    public static final int SUCCESS_NORMAL_QUESTIONNAIRE_LIST = 9;
    public static final int SUCCESS_FORCE_QUESTIONNAIRE_LIST = 10;
    public static final int SUCCESS_QUESTIONNAIRE_CATEGORY = 11;
    public static final int SUCCESS_INITIAL_TIMETABLE_LIST = 12;
    public static final int SUCCESS_QUESTIONNAIRE_CONTENT = 13;
    public static final int SUCCESS_KEIJI_LIST = 14;
    public static final int SUCCESS_QUESTIONNAIRE_ANSWER = 21;
    public static final int SUCCESS_CALENDAR_CATEGORY = 22;
    public static final int SUCCESS_CALENDAR_LIST = 23;
    public static final int SUCCESS_MENU = 24;

    /**
     * The link and file codes 17 to 20 are declared after 21 to 24 but fill the numeric range
     * between them.
     */
    public static final int FAIL_LINK_CATEGORY = -17;
    public static final int FAIL_LINK_LIST = -18;
    public static final int FAIL_FILE_DOWNLOAD = -19;
    public static final int FAIL_FILE_UPLOAD = -20;

    public static final int FAIL_LINK_MODULE = -25;
    public static final int FAIL_SSO_TOKEN = -26;
    public static final int FAIL_LOGOUT = -27;
    public static final int SUCCESS_LINK_MODULE = 25;
    public static final int SUCCESS_SSO_TOKEN = 26;
    public static final int SUCCESS_LOGOUT = 27;

    public static final int SUCCESS_LINK_CATEGORY = 17;
    public static final int SUCCESS_LINK_LIST = 18;
    public static final int SUCCESS_FILE_DOWNLOAD = 19;
    public static final int SUCCESS_FILE_UPLOAD = 20;

    public static final int SUCCESS_SET_READ_ALL = 28;
    public static final int FAIL_SET_READ_ALL = -28;
    public static final int SUCCESS_FILE_LIST = 29;
    public static final int FAIL_FILE_LIST = -29;

    public static final int SUCCESS_FILE_SHARE = 30;
    public static final int FAIL_FILE_SHARE = -30;

    public static final int SUCCESS_FOLDER_SHARE = 31;
    public static final int FAIL_FOLDER_SHARE = -31;

    public static final int SUCCESS_SHARE_ITEM_DELETE = 32;
    public static final int FAIL_SHARE_ITEM_DELETE = -32;

    public static final int SUCCESS_FILE_EDIT = 33;
    public static final int FAIL_FILE_EDIT = -33;

    public static final int SUCCESS_AGREEMENT_SENTENCE = 34;
    public static final int SUCCESS_AGREEMENT = 33;
    public static final int FAIL_AGREEMENT = -33;
    public static final int FAIL_AGREEMENT_SENTENCE = -34;

    public static final int SUCCESS_CONFIRM_AGREEMENT = 35;
    public static final int FAIL_CONFIRM_AGREEMENT = -35;


    /**
     * These are boxed Integer values, unlike the int codes above. Both 0 and 1 fall inside the
     * range that Integer.valueOf caches, so every use gets the same object.
     */
    public static final Integer InitializeActivity = 0;
    public static final Integer BusTimeListActivity = 1;

    public static final String TIMETABLE_ACTIVITY = "timeactivi";
    public static final String TIMETABLE_BASE_FRAGMENT = "timebafra";
    public static final String FRAGMENT_TAG_DEPARTMENT_DIALOG = "FRAGMENT_TAG_DEPARTMENT_DIALOG";
    public static final String FRAGMENT_AGREE = "fragmentagree";

    public static final String CURRICULUM_INFO_CATEGORY = "cic";

    public static final String BUS_HEADER_ARRAY = "bha";
    public static final String BUS_HEADER_ID_ARRAY = "bhia";
    public static final String BUS_TITLE_ARRAY = "bta";
    public static final String BUS_TITLE = "but";
    public static final String BUST_TIME_CONTENT_DUAL_COLUMN_FRAGMENT = "btcdcf";

    public static final String FRAGMENT_BUS_UPDATE = "fragmentbusupdate";
    public static final String FRAGMENT_LOGINCOMPLETE = "fragmentlogincomp";

    public static final String QUESTIONNAIRE_ACTIVITY = "qactivity";
    public static final String QUESTIONNAIRE_LIST = "quelist";
    public static final String QUESTIONNAIRE_CATEGORY = "qucate";
    public static final String QUESTIONNAIRE_OBJECT = "queobjecct";
    public static final String QUESTIONNAIRE_CATEGORY_UUID = "quecateuuid";

    public static final String FORCE_QUESTIONNAIRE_ACTIVITY = "fqactivity";
    public static final String FORCE_QUESTIONNAIRE_LIST = "foqulist";

    public static final String CALENDAR_ACTIVITY = "calendaractivity";
    public static final String CALENDARLIST_FRAGMENT = "calendarlistfragment";
    public static final String CALENDAR_CATEGORY_UUID = "ccuuid";

    public static final String NEWS_PUSHED_UUID = "npuuid";
    public static final String NEWSFEED_ACTIVITY = "nfactivity";
    public static final String NEWSFEED_FRAGMENT = "nffragment";
    public static final String NEWS_CATEGORY = "ncc";
    public static final String NEWS_CATEGORY_UUID = "ncuuid";

    public static final String LINK_JSON_OBJECT = "linkjsonobject";

    public static final String QUESTIONAIRE_TOTAL_QUESTIONS = "totalquestions";
    public static final String QUESTIONAIRE_ANSWERED_QUESTIONS = "answeredquestions";
    public static final String QUESTIONAIRE_MY_POSITION = "qmyposition";

    public static final String QUESTIONAIRE_LIST_FRAGMENT = "qfragment";
    public static final String QUESTIONAIRE_DETAIL_FRAGMENT = "qdfragment";
    public static final String QUESTIONAIRE_SINGLE_CHOICE_FRAGMENT = "qsfragment";
    public static final String QUESTIONAIRE_MULTI_CHOICE_FRAGMENT = "qmfragment";
    public static final String QUESTIONAIRE_FREE_TEXT_FRAGMENT = "ftfragment";
    public static final String QUESTIONAIRE_ATTACHMENT_FRAGMENT = "atfragment";
    public static final String QUESTIONAIRE_CONFIRM_FRAGMENT = "qcfragment";

    public static final String LINK_LIST_FRAGMENT = "linklistfragment";
    public static final String LINK_DIALOG_FRAGMENT = "linkdialogfragment";
    public static final String FRAGMENT_LOGIN = "flogin";


    public static final String FRAGMENT_TAG_FILE_VIEW_LIST = "TAG_FILE_VIEW_LIST";
    public static final String FRAGMENT_TAG_FILE_SHARE_BASE = "TAG_FILE_SHARE_BASE";
    public static final String FRAGMENT_TAG_FILE_DETAIL = "FRAGMENT_TAG_FILE_DETAIL";
    public static final String FRAGMENT_TAG_MEMO = "TAG_MEMO_FRAGMENT";
    public static final String FRAGMENT_FILESHARE_LIST = "fragment_fileshare_list";
    public static final String FRAGMENT_TAG_SHARE_BASE = "TAG_SHARE_BASE_FRAGMENT";
    public static final String FRAGMENT_TAG_GROUP_FACTORY = "TAG_GROUP_FACTORY_FRAGMENT";
    public static final String FRAGMENT_TAG_GROUP_EDITOR = "TAG_GROUP_EDITOR";

    /**
     * Both stay null until the Firebase callbacks in refreshFcmToken first succeed, and each later
     * refresh overwrites them. The login call reads them straight after they are set.
     */
    static String fcmInstanceId;
    static String fcmToken;

    /**
     * Passed to requestPermissions by RequestStrageAccessDialogFragment. The permission result
     * comes back tagged with this value.
     */
    public static final int REQUEST_CODE_STRAGE_PERMISSION = 1;
    /**
     * Encrypts input with a key chain kept in the app's shared preferences and returns the
     * ciphertext as Base64 text. decrypt must be given the same entityName, because the crypto
     * library binds the entity to the ciphertext. Empty input returns "" without creating the key
     * chain. An unavailable native library returns "" silently, and any exception returns "" after
     * a toast. A null input throws NullPointerException at the equals check.
     */
    public static String encrypt(Context context, String entityName, String input) {
        if (input.equals("")) {
            return "";
        }
        byte[] cipherText = null;
        String encodedCipherText = "";
        // Creates a new Crypto object with default implementations of a key chain
        Crypto crypto = new Crypto(
                new SharedPrefsBackedKeyChain(context),
                new SystemNativeCryptoLibrary());

        // Check for whether the crypto functionality is available
        if (!crypto.isAvailable()) {
            // The caller gets the same empty string as for empty input, so the two cases cannot be
            // told apart from the result.
            return encodedCipherText;
        }

        try {
            // Encrypt the plain text
            cipherText = crypto.encrypt(input.getBytes("utf-8"), new Entity(entityName));

            // Convert the data into a Base64 string so that it can be stored as text
            encodedCipherText = Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (Exception e) {
            // The toast is shown on the calling thread, so this error path needs a thread with a
            // Looper.
            connectionError(context, e);
            e.printStackTrace();
        }

        return encodedCipherText;
    }

    /**
     * Reverses encrypt: it Base64-decodes the text, decrypts it with the same preference-backed
     * key chain and entityName, and reads the bytes as UTF-8. Empty input and an unavailable
     * library both return "". Bad Base64, a different entity name or altered data throw inside the
     * try and also return "", after a toast.
     */
    public static String decrypt(Context context, String entityName, String cipherText) {
        if (cipherText.equals("")) {
            return "";
        }
        // Creates a new Crypto object with default implementations of a key chain
        Crypto crypto = new Crypto(
                new SharedPrefsBackedKeyChain(context),
                new SystemNativeCryptoLibrary());
        byte[] cipher;
        byte[] readableCipher;
        String plainText = "";
        // Check for whether the crypto functionality is available
        if (!crypto.isAvailable()) {
            return plainText;
        }

        try {
            // Get the ciphertext as bytes
            cipher = Base64.decode(cipherText, Base64.DEFAULT);
            // decrypt the cipher text
            readableCipher = crypto.decrypt(cipher, new Entity(entityName));
            // get back the unencrypted data
            plainText = new String(readableCipher, "utf-8");
        } catch (Exception e) {
            // Failures are reported and swallowed, so callers only ever see an empty string, never
            // an exception.
            connectionError(context, e);
            e.printStackTrace();
        }
        return plainText;
    }

    /**
     * Eleven entries, one for each case 0..10 in mainIconCompose, so both must change together.
     */
    public static List<Integer> mainSequence = new ArrayList<Integer>(){{
        add(R.drawable.ic_menu_jugyou);
        add(R.drawable.ic_menu_news);
        add(R.drawable.ic_menu_news2);
        add(R.drawable.ic_menu_calendar);
        add(R.drawable.ic_menu_link);
        add(R.drawable.ic_menu_mail);
        add(R.drawable.ic_menu_support);
        add(R.drawable.ic_menu_setting);
        add(R.drawable.ic_menu_bus);
        add(R.drawable.ic_menu_questionnaire);
        add(R.drawable.ic_menu_file_share);
    }};
    /**
     * Four icons, paired by index with the four labels that curriculumIconCompose sets for
     * positions 0 to 3.
     */
    public static List<Integer> curriculumSequence = new ArrayList<Integer>(){{
        add(R.drawable.ic_menu_jugyou);
        add(R.drawable.ic_menu_shirabasu);
        add(R.drawable.ic_menu_hokou);
        add(R.drawable.ic_menu_kyoushitsu);
    }};
    /**
     * Three entries, one for each of the bus positions 0 to 2 in bustimeIconCompose. All three use
     * the same drawable.
     */
    public static List<Integer> bustimeSequence = new ArrayList<Integer>(){{
        add(R.drawable.ic_menu_bus);
        add(R.drawable.ic_menu_bus);
        add(R.drawable.ic_menu_bus);
    }};

    /* Sets the labels of the main menu item at the given position */
    public static void mainIconCompose(Context context, int position, TextView navi, TextView naviSub) {
        // Positions outside 0..10 leave both views unchanged.
        switch (position) {
            case 0:
                navi.setText(context.getString(R.string.ti_curriculuminfo));
                // Each case clears the sub label, so the view never keeps sub text set earlier for
                // another position.
                naviSub.setText("");
                break;
            case 1:
                navi.setText(context.getString(R.string.ti_news));
                naviSub.setText("");
                break;
            case 2:
                navi.setText(context.getString(R.string.ti_news_private));
                naviSub.setText("");
                break;
            case 3:
                navi.setText(context.getString(R.string.ti_calendar));
                naviSub.setText("");
                break;
            case 4:
                navi.setText(context.getString(R.string.ti_link));
                naviSub.setText("");
                break;
            case 5:
                navi.setText(context.getString(R.string.ti_connect_us));
                naviSub.setText("");
                break;
            case 6:
                navi.setText(context.getString(R.string.ti_support_web));
                naviSub.setText("");
                break;
            case 7:
                navi.setText(context.getString(R.string.ti_setting));
                naviSub.setText("");
                break;
            case 8:
                navi.setText(context.getString(R.string.ti_bustime));
                naviSub.setText("");
                break;
            case 9:
                navi.setText(context.getString(R.string.ti_questionnaire));
                naviSub.setText("");
                break;
            case 10:
                navi.setText(context.getString(R.string.ti_file_share));
                naviSub.setText("");
                break;
        }
    }

    /* Sets the labels of the bus timetable menu item at the given position */
    public static void bustimeIconCompose(Context context, int displayPosition, TextView naviMain, TextView naviSub) {
        // Positions other than 0 to 2 leave both views exactly as they were.
        switch (displayPosition) {
            case 0:
                naviMain.setText(context.getString(R.string.bu_fukakusa));
                naviSub.setText("");
                break;
            case 1:
                naviMain.setText(context.getString(R.string.bu_ohmiya));
                naviSub.setText("");
                break;
            case 2:
                naviMain.setText(context.getString(R.string.bu_seta));
                naviSub.setText("");
                break;
        }
    }

    /* Sets the labels of the curriculum menu item at the given position */
    public static void curriculumIconCompose(Context context, int position, TextView naviMain, TextView naviSub) {
        // The main labels here are fixed strings, not string resources, so they do not follow the
        // device language. Positions outside 0 to 3 change nothing.
        switch (position) {
            case 0:
                naviMain.setText("\u3059\u3079\u3066");
                naviSub.setText("");
                break;
            case 1:
                naviMain.setText("\u4f11\u8b1b");
                naviSub.setText("");
                break;
            case 2:
                naviMain.setText("\u88dc\u8b1b");
                naviSub.setText("");
                break;
            case 3:
                naviMain.setText("\u6388\u696d\u5909\u66f4");
                naviSub.setText("");
                break;
        }
    }

    /**
     * Needs no Context because every label is a fixed string. Cases 1 and 2 fill both lines, case
     * 0 only the main line, and other positions change nothing.
     */
    public static void pcRoomIconCompose(int position, TextView naviMain, TextView naviSub) {
        switch (position) {
            case 0:
                naviMain.setText("HOME");
                naviSub.setText("");
                break;
            case 1:
                naviMain.setText("\u6f14\u7fd2\u5ba4");
                naviSub.setText("\u5229\u7528\u72b6\u6cc1");
                break;
            case 2:
                naviMain.setText("\u958b\u653e");
                naviSub.setText("\u30b9\u30b1\u30b8\u30e5\u30fc\u30eb");
                break;
        }
    }

    /**
     * Seven fixed labels, one for each position 0 to 6. Any other position leaves both views
     * untouched.
     */
    public static void linkIconCompose(int position, TextView naviMain, TextView naviSub) {
        switch (position) {
            case 0:
                naviMain.setText("\u30ea\u30f3\u30af\uff11");
                naviSub.setText("");
                break;
            case 1:
                naviMain.setText("\u30ea\u30f3\u30af\uff12");
                naviSub.setText("");
                break;
            case 2:
                naviMain.setText("\u30ea\u30f3\u30af\uff13");
                naviSub.setText("");
                break;
            case 3:
                naviMain.setText("\u30ea\u30f3\u30af\uff14");
                naviSub.setText("");
                break;
            case 4:
                naviMain.setText("\u30ea\u30f3\u30af\uff15");
                naviSub.setText("");
                break;
            case 5:
                naviMain.setText("\u30ea\u30f3\u30af\uff16");
                naviSub.setText("");
                break;
            case 6:
                naviMain.setText("\u30ea\u30f3\u30af\uff17");
                naviSub.setText("");
                break;
        }
    }


    /**
     * Uniform auto-sizing scales the text to fit the view's bounds, using the default minimum,
     * maximum and step sizes. Going through TextViewCompat lets the call work on API levels
     * without the framework method.
     */
    public static void setAutoSizingTextView(TextView textView) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    /**
     * Overwrites the stored user id, display texts and guest flag with fixed guest values. Any
     * earlier values under those preference keys are replaced.
     */
    public static void setGuestMode(Context context) {
        SharedPreferenceFactory.setUserId(context, "guest");
        SharedPreferenceFactory.setUserAddInfo(context, "\u30b2\u30b9\u30c8\u30e2\u30fc\u30c9");
        SharedPreferenceFactory.setUserName(context, "\u30b2\u30b9\u30c8\u30e6\u30fc\u30b6");
        SharedPreferenceFactory.setGuestMode(context, true);
    }

    /**
     * Puts the string value of objectKey into dbValues under dbKey, or an empty string if it is missing or null.
     */
    public static void checkObjectNullAndPutValueToContentValuesForString(JSONObject jsonObject, String objectKey, ContentValues dbValues, String dbKey) throws Exception {
        // isNull is true both for a missing key and for an explicit JSON null. Without that check,
        // getString would store the literal text null for a JSON null. Numbers and booleans are
        // stored as their text.
        if (jsonObject.has(objectKey) && !jsonObject.isNull(objectKey)) {
            dbValues.put(dbKey, jsonObject.getString(objectKey));
        } else {
            dbValues.put(dbKey, "");
        }
    }

    /**
     * Puts the array value of objectKey as a JSON string into dbValues under dbKey, or an empty array if it is missing or null.
     */
    public static void checkObjectNullAndPutValueToContentValuesForArray(JSONObject jsonObject, String objectKey, ContentValues dbValues, String dbKey) throws Exception {
        // The array is stored as JSON text, and a missing or null key becomes "[]", so the stored
        // value always parses back as an array. A present value that is not an array makes
        // getJSONArray throw, and the exception goes to the caller.
        if (jsonObject.has(objectKey) && !jsonObject.isNull(objectKey)) {
            dbValues.put(dbKey, jsonObject.getJSONArray(objectKey).toString());
        } else {
            dbValues.put(dbKey, new JSONArray().toString());
        }
    }

    /**
     * Builds the common timetable columns from one timetable entry.
     */
    private static ContentValues createTimeTableContentValues(JSONObject jsonObject) throws Exception {
        // Copies only these eight keys, under the same column names. parseTimeTable adds
        // day_of_week and time_number, or the custom columns, depending on which table the row
        // goes to.
        ContentValues values = new ContentValues();
        checkObjectNullAndPutValueToContentValuesForString(jsonObject, "class_id", values, "class_id");
        checkObjectNullAndPutValueToContentValuesForString(jsonObject, "class_name", values, "class_name");
        checkObjectNullAndPutValueToContentValuesForString(jsonObject, "teacher_name", values, "teacher_name");
        checkObjectNullAndPutValueToContentValuesForString(jsonObject, "room", values, "room");
        checkObjectNullAndPutValueToContentValuesForArray(jsonObject, "cancels", values, "cancels");
        checkObjectNullAndPutValueToContentValuesForArray(jsonObject, "changes", values, "changes");
        checkObjectNullAndPutValueToContentValuesForArray(jsonObject, "extras", values, "extras");
        checkObjectNullAndPutValueToContentValuesForString(jsonObject, "campus", values, "campus");
        return values;
    }

    /**
     * Replaces the stored timetable with the entries of the response; entries without a weekday go to the special timetable.
     */
    public static void parseTimeTable(Context context, JSONObject curriculumState) throws Exception {
        try {
            // result.dates must be an object whose every value is an array of timetable entries.
            // Entries from all the arrays are flattened into one list in the object's key order.
            // This happens before anything is deleted, so a malformed response throws while the
            // stored rows are still untouched.
            JSONObject dates = curriculumState.getJSONObject("result").getJSONObject("dates");
            Iterator<String> iterator = dates.keys();
            JSONArray finalTimeTableList = new JSONArray();
            while (iterator.hasNext()) {
                JSONArray array = dates.getJSONArray(iterator.next());
                for (int i=0; i < array.length(); i++) {
                    finalTimeTableList.put(array.getJSONObject(i));
                }
            }

            ContentResolver contentResolver = context.getContentResolver();
            // Both tables are cleared on every call, so the response replaces the stored timetable
            // instead of merging with it.
            contentResolver.delete(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri, null, null);
            contentResolver.delete(SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri, null, null);

            for (int i = 0; i < finalTimeTableList.length(); i++) {
                JSONObject timetable = finalTimeTableList.getJSONObject(i);
                // Entries without time_number are skipped. Entries that have it must also carry
                // day_of_week, or getString throws and the whole parse fails.
                if (timetable.has("time_number")) {
                    // time_number must be an integer string, for example "3". Anything else throws
                    // NumberFormatException, which the catch turns into the generic failure.
                    int timeNumber = Integer.parseInt(timetable.getString("time_number"));
                    // convertDow gives 0 for any label it does not know. Such entries go to the
                    // special table without day or period columns. Example: time_number "3" with
                    // the label that convertDow maps to 2 becomes a normal row with day_of_week 2
                    // and time_number 3.
                    int dow = convertDow(timetable.getString("day_of_week"));
                    if (dow != 0) {
                        ContentValues values = createTimeTableContentValues(timetable);
                        values.put("day_of_week", dow);
                        values.put("time_number", timeNumber);
                        ContentResolver resolver = context.getContentResolver();
                        resolver.insert(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri, values);
                    } else {
                        ContentValues values = createTimeTableContentValues(timetable);
                        // Special rows start with an empty custom title and note, so these columns
                        // always hold a string and never null.
                        values.put("customtitle", "");
                        values.put("customnote", "");
                        ContentResolver resolver = context.getContentResolver();
                        resolver.insert(SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri, values);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from a missing result or dates key to a provider error, is rethrown as
            // one exception with a fixed message. The original cause is only printed.
            e.printStackTrace();
            throw new Exception("\u6642\u9593\u5272\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }
    }


    /**
     * Maps period numbers 1 to 7 to fixed start and end times; for example, period 3 gives 13:00
     * to 14:30. Any other number adds no time columns, and non-numeric text throws
     * NumberFormatException.
     */
    public static void setTime(ContentValues values, String time) {
        switch (Integer.parseInt(time)) {
            case 1:
                values.put("time_from", "09:00");
                values.put("time_to", "10:30");
                break;
            case 2:
                values.put("time_from", "10:40");
                values.put("time_to", "12:10");
                break;
            case 3:
                values.put("time_from", "13:00");
                values.put("time_to", "14:30");
                break;
            case 4:
                values.put("time_from", "14:40");
                values.put("time_to", "16:10");
                break;
            case 5:
                values.put("time_from", "16:20");
                values.put("time_to", "17:50");
                break;
            case 6:
                values.put("time_from", "18:00");
                values.put("time_to", "19:30");
                break;
            case 7:
                values.put("time_from", "19:40");
                values.put("time_to", "21:10");
                break;
        }
    }

    /**
     * Accepts the seven one-character labels that convertTimeStampToString produces. The label it
     * uses for Calendar.MONDAY gives 1, and so on up to the Sunday label, which gives 7. Anything
     * else, including extra spaces, gives 0. A null argument throws, because a switch on a String
     * calls hashCode.
     */
    private static int convertDow(String dow) {
        switch (dow) {
            case "\u6708":
                return 1;
            case "\u706b":
                return 2;
            case "\u6c34":
                return 3;
            case "\u6728":
                return 4;
            case "\u91d1":
                return 5;
            case "\u571f":
                return 6;
            case "\u65e5":
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Sets the agreement flag and a fixed tenant name in preferences, overwriting any values
     * already stored under those keys.
     */
    public static void createDummyData(Context context) {
        SharedPreferenceFactory.setAgreeFlag(context, true);
        SharedPreferenceFactory.setTenantName(context, "\u30b5\u30f3\u30d7\u30eb\u5b66\u5712");
    }

    public static String convertTimeStampToString(String timeStamp) {
        // The input is Unix time in seconds as decimal text, so it is multiplied by 1000 for
        // milliseconds. Non-numeric text throws NumberFormatException.
        long unixTime = Long.parseLong(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime * 1000);
        // Setting the zone after setTimeInMillis keeps the instant and makes the field getters
        // below report Tokyo local time, whatever the device zone is.
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String dow = "";
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dow = "\u65e5";
                break;
            case Calendar.MONDAY:
                dow = "\u6708";
                break;
            case Calendar.TUESDAY:
                dow = "\u706b";
                break;
            case Calendar.WEDNESDAY:
                dow = "\u6c34";
                break;
            case Calendar.THURSDAY:
                dow = "\u6728";
                break;
            case Calendar.FRIDAY:
                dow = "\u91d1";
                break;
            case Calendar.SATURDAY:
                dow = "\u571f";
                break;
        }
        // The year is written unpadded. Month (converted from Calendar's zero-based value by
        // adding 1) and day are padded to two digits, followed by the weekday label in
        // parentheses.
        String result = String.valueOf(calendar.get(Calendar.YEAR)) + "\u5e74" + dateconvert(calendar.get(Calendar.MONTH) + 1) + "\u6708" + dateconvert(calendar.get(Calendar.DATE)) + "\u65e5" + "(" + dow + ")";
        return result;
    }

    /**
     * Returns HH:mm in Tokyo time with both fields padded. Example: "3600" is one hour after the
     * epoch, which is 10:00 in Tokyo at UTC+9.
     */
    public static String convertTimeStampToTimeString(String timeStamp) {
        long unixTime = Long.parseLong(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime * 1000);
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String startHour = dateconvert(calendar.get(Calendar.HOUR_OF_DAY));
        String startMinute = dateconvert(calendar.get(Calendar.MINUTE));
        return startHour + ":" + startMinute;
    }

    /**
     * Same conversion with date and time together. dateconvert leaves a four-digit year as it is,
     * because it only pads values below 10.
     */
    public static String convertTimeStampToDateTimeString(String timeStamp) {
        long unixTime = Long.parseLong(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime * 1000);
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return dateconvert(calendar.get(Calendar.YEAR)) + "\u5e74" + dateconvert(calendar.get(Calendar.MONTH) + 1) + "\u6708" + dateconvert(calendar.get(Calendar.DATE)) + "\u65e5 " + dateconvert(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + dateconvert(calendar.get(Calendar.MINUTE));
    }

    /**
     * Dot-separated form of the previous method, with the same Tokyo zone and padding.
     */
    public static String convertTimeStampToDottedDateTimeString(String timeStamp) {
        long unixTime = Long.parseLong(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime * 1000);
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return dateconvert(calendar.get(Calendar.YEAR)) + "." + dateconvert(calendar.get(Calendar.MONTH) + 1) + "." + dateconvert(calendar.get(Calendar.DATE)) + " " + dateconvert(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + dateconvert(calendar.get(Calendar.MINUTE));
    }

    /**
     * Splits multi-day events into one entry per day, drops days before today and sorts the result by date.
     */
    public static JSONArray convertCalendarData(JSONArray calendarList) throws Exception {
        // jsonStringList mirrors jsonObjectList as serialized text, so an exact duplicate of an
        // earlier entry can be found by string equality before it is added.
        JSONArray returnArray = null;
        ArrayList<String> jsonStringList = new ArrayList<>();
        ArrayList<JSONObject> jsonObjectList = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        today.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // Entries that already have a date key are taken as they are and are not filtered by
        // today. Every other entry must carry start_at and end_at as numeric strings in Unix
        // seconds, plus summary and calendar_source_uuid.
        for (int i = 0; i < calendarList.length(); i++) {
            JSONObject calObj = calendarList.getJSONObject(i);
            if (calObj.has("date")) {
                jsonStringList.add(calObj.toString());
                jsonObjectList.add(calObj);
            } else {
                long s = Long.parseLong(calObj.getString("start_at"));
                long e = Long.parseLong(calObj.getString("end_at"));
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(s * 1000);
                startCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(e * 1000);
                endCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

                int count = 0;
                boolean loopFlag;
                // Each pass emits one day segment. The first starts at the event's real start and
                // later ones start at midnight. Each ends at the next midnight, or at the real end
                // once that midnight is at or past it. Example: start at 22:00 and end at 03:00
                // two days later give three segments: 22:00 to midnight, a full day, and midnight
                // to 03:00.
                do {
                    Calendar startDateCalendar = Calendar.getInstance();
                    startDateCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    Calendar endDateCalendar = Calendar.getInstance();
                    endDateCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    if (count == 0) {
                        // Only the first segment keeps the event's own start time. Later ones are
                        // built from the start day plus count days at 00:00:00.
                        startDateCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE), startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), startCalendar.get(Calendar.SECOND));
                    } else {
                        startDateCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE), 0, 0, 0);
                        startDateCalendar.add(Calendar.DATE, count);
                    }
                    // Segment ends are measured from the start day's midnight. The pre-increment
                    // makes segment n end count days after it, which also moves the next pass one
                    // day on.
                    endDateCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE), 0, 0, 0);
                    endDateCalendar.add(Calendar.DATE, ++count);

                    // Reaching or passing the real end clips the segment to that end and stops the
                    // loop. An event ending at or before its first midnight therefore gives
                    // exactly one segment, even if the end comes before the start.
                    if (endDateCalendar.compareTo(endCalendar) >= 0) {
                        endDateCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE), endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), endCalendar.get(Calendar.SECOND));
                        loopFlag = true;
                    } else {
                        loopFlag = false;
                    }

                    // The flags are true when a segment boundary falls exactly on midnight. An
                    // event whose own start is 00:00:00 therefore gets start_flag true on its
                    // first day as well.
                    boolean tempStartFlag = startDateCalendar.get(Calendar.HOUR_OF_DAY) == 0 && startDateCalendar.get(Calendar.MINUTE) == 0 && startDateCalendar.get(Calendar.SECOND) == 0;
                    boolean tempEndFlag = endDateCalendar.get(Calendar.HOUR_OF_DAY) == 0 && endDateCalendar.get(Calendar.MINUTE) == 0 && endDateCalendar.get(Calendar.SECOND) == 0;
                    JSONObject obj = new JSONObject();
                    obj.put("summary", calObj.getString("summary"));
                    obj.put("calendar_source_uuid", calObj.getString("calendar_source_uuid"));
                    // Times are written back as Unix seconds by dividing milliseconds by 1000,
                    // which drops any sub-second part.
                    obj.put("start_at", startDateCalendar.getTimeInMillis() / 1000);
                    obj.put("end_at", endDateCalendar.getTimeInMillis() / 1000);
                    obj.put("start_flag", tempStartFlag);
                    obj.put("end_flag", tempEndFlag);
                    // date is the display label. date_id is the numeric key that
                    // CalendarComparator sorts by: the year, then the padded Calendar.MONTH field
                    // (zero-based) and the padded day. Example: the fifth day of the third month
                    // gives the year followed by 0205.
                    String date = String.valueOf(startDateCalendar.get(Calendar.YEAR)) + "\u5e74" + dateconvert(startDateCalendar.get(Calendar.MONTH) + 1) + "\u6708" + dateconvert(startDateCalendar.get(Calendar.DATE)) + "\u65e5";
                    String dateId = String.valueOf(startDateCalendar.get(Calendar.YEAR)) + dateconvert(startDateCalendar.get(Calendar.MONTH)) + dateconvert(startDateCalendar.get(Calendar.DATE));
                    obj.put("date", date);
                    obj.put("date_id", dateId);

                    // A segment is added only if no identical entry exists and it starts at or
                    // after today's cut-off. Past days of an ongoing multi-day event are dropped,
                    // and its remaining days stay.
                    if (!jsonStringList.contains(obj.toString())) {
                        if (startDateCalendar.compareTo(today) >= 0) {
                            jsonStringList.add(obj.toString());
                            jsonObjectList.add(obj);
                        }
                    }
                } while (!loopFlag);
            }
        }

        // Collections.sort is stable, so entries with the same date_id keep the order in which
        // they were added.
        Collections.sort(jsonObjectList, new CalendarComparator());
        // The result is a new array. The input array and its objects are not modified here.
        returnArray = new JSONArray(jsonObjectList);
        return returnArray;
    }

    /**
     * Returns the first event that covers today, with its formatted dates and the number of other events covering today.
     */
    public static JSONObject getCalendarObjectToShowForTimeTable(JSONArray calendarList) throws Exception {
        // Counts events that started at or before today's Tokyo midnight and end after it. An
        // event that begins later today is therefore not counted. Each entry needs numeric
        // start_at and end_at strings in Unix seconds.
        JSONObject calenObj = null;
        long currentTime = System.currentTimeMillis();
        int respectiveCount = 0;
        Calendar current = Calendar.getInstance();
        current.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        current.setTimeInMillis(currentTime);
        // The zone is set before the time, so these fields, and the midnight built from them, are
        // in Tokyo time.
        current.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE), 0, 0, 0);

        for (int i = 0; i < calendarList.length(); i++) {
            JSONObject calObj = calendarList.getJSONObject(i);
            long s = Long.parseLong(calObj.getString("start_at"));
            long e = Long.parseLong(calObj.getString("end_at"));
            Calendar start = Calendar.getInstance();
            start.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            start.setTimeInMillis(s * 1000);
            Calendar end = Calendar.getInstance();
            end.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            end.setTimeInMillis(e * 1000);

            if (start.compareTo(current) <= 0 && end.compareTo(current) > 0) {
                respectiveCount++;
                if (calenObj == null) {
                    int sYear = start.get(Calendar.YEAR);
                    int sMonth = start.get(Calendar.MONTH) + 1;
                    int sDay = start.get(Calendar.DATE);
                    // end_at is treated as exclusive, so one day is subtracted before formatting.
                    // An event ending at midnight after its last day shows that last day as its
                    // end date.
                    end.add(Calendar.DATE, -1);
                    int eYear = end.get(Calendar.YEAR);
                    int eMonth = end.get(Calendar.MONTH) + 1;
                    int eDay = end.get(Calendar.DATE);

                    String fixedStart = sYear + "\u5e74" + dateconvert(sMonth) + "\u6708" + dateconvert(sDay) + "\u65e5";
                    String fixedEnd = eYear + "\u5e74" + dateconvert(eMonth) + "\u6708" + dateconvert(eDay) + "\u65e5";
                    // Writes into the caller's own array element. The first matching object keeps
                    // start_date, end_date and counter after the method returns.
                    calObj.put("start_date", fixedStart);
                    calObj.put("end_date", fixedEnd);
                    calenObj = calObj;
                }
            }
        }

        if (calenObj != null) {
            // counter is the number of other events that also cover today; for example, three
            // matching events give 2. When nothing matches, the method returns null and no object
            // is changed.
            int counter = Math.max(respectiveCount - 1, 0);
            calenObj.put("counter", counter);
        }
        return calenObj;
    }

    /**
     * Pads only values below 10 with one leading zero: 7 gives "07" and 12 stays "12". A negative
     * value also gets the zero, so -3 gives "0-3".
     */
    public static String dateconvert(int intdate) {
        String date;
        if (intdate < 10) {
            date = "0" + String.valueOf(intdate);
        } else {
            date = String.valueOf(intdate);
        }
        return date;
    }

    /**
     * Builds a new array with the element at position replaced, and leaves the input array
     * unchanged. A position outside 0 to length-1 replaces nothing. A null position throws when it
     * is unboxed, but only if the array is non-empty. Every element must be a JSONObject, or
     * getJSONObject throws.
     */
    public static JSONArray setJSONObjectToJSONArray(JSONArray original, Integer position, JSONObject changedObject) throws Exception {
        JSONArray newArray;
        ArrayList<JSONObject> originalList = new ArrayList<>();
        List<Object> newList = new ArrayList<>();
        for (int i = 0; i < original.length(); i++) {
            originalList.add(original.getJSONObject(i));
        }
        for (int i = 0; i < originalList.size(); i++) {
            if (i == position) {
                newList.add(changedObject);
            } else {
                newList.add(originalList.get(i));
            }
        }
        newArray = new JSONArray(newList);
        return newArray;
    }

    /* Replaces <ins> tags with <u> tags */
    public static String convertUnderlineTag(String htmlString) {
        // Plain text replacement of these exact lowercase tags. Tags with attributes or in another
        // case are left alone, and a null input throws.
        htmlString = htmlString.replace("<ins>","<u>");
        htmlString = htmlString.replace("</ins>","</u>");
        return htmlString;
    }

    /**
     * Extends the framework DialogFragment, so the permission result from requestPermissions is
     * delivered to this fragment's onRequestPermissionsResult, not the activity's. The dialog asks
     * every time it is shown and does not check the current grant state.
     */
    public static class RequestStrageAccessDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getActivity must be an AppCompat-themed activity, since the builder is the androidx
            // AlertDialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\u30b9\u30c8\u30ec\u30fc\u30b8\u3078\u306e\u6a29\u9650\u3092\u8ffd\u52a0\u3057\u307e\u3059\u3002")
                    .setPositiveButton("\u306f\u3044", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Permission is requested from M on; before it, storage access is
                            // granted at install and the positive button just closes the dialog.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_CODE_STRAGE_PERMISSION
                                );
                            }
                        }
                    })
                    .setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Writes the bytes into the public Downloads directory under a name that no existing regular
     * file uses, and returns the full path. It returns null after a toast when the name leads
     * outside the directory or the write fails. Only regular files count as collisions; a
     * subdirectory with the same name is ignored.
     */
    public static String writeFileFromDownload(Context context, String fileName, byte[] responseByte) {
        String downloadFilePath;
        // The suffix is placed before the last dot. A name without a dot has an empty extension,
        // so a clash on report gives report(1). with a trailing dot.
        String extension = ExtensionParser.getExtension(fileName);
        String fileNameWithoutExtension = ExtensionParser.getFileNameWithoutExtension(fileName);
        String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

        /* Appends a number to the file name when a file with the same name exists */
        File directory = new File(directoryPath);
        // listFiles returns null when the directory is missing or unreadable, and then no renaming
        // is tried.
        File[] files = directory.listFiles();
        if (files != null && files.length != 0) {
            int index = 0;
            int j = 0;
            // Example: for report.pdf with report.pdf present, the name becomes report(1).pdf.
            // After each rename the scan starts again, so an entry named report(1).pdf anywhere in
            // the listing turns it into report(2).pdf.
            while (j < files.length) {
                if (files[j].isFile()) {
                    String temFileName = files[j].getName();
                    if (fileName.equals(temFileName)) {
                        // Runs exactly once each time, because after the first rename fileName no
                        // longer equals temFileName. index keeps counting upward across restarts.
                        while (fileName.equals(temFileName)) {
                            index++;
                            fileName = fileNameWithoutExtension + "(" + String.valueOf(index) + ")." + extension;
                        }
                        // Setting j to -1 lets the increment below restart the scan at 0, so every
                        // file is checked again against the new name. The outer loop ends only
                        // when no listed file matches.
                        j = -1;
                    }
                }
                j++;
            }
        }

        // The directory path and name are joined with a slash. Any separators or dot segments
        // inside fileName are resolved by the canonical check that follows.
        downloadFilePath = directoryPath + "/" + fileName;
        try{
            String canonicalDirectory = directory.getCanonicalPath();
            String canonicalTarget = new File(downloadFilePath).getCanonicalPath();
            // The target must lie strictly inside Downloads; the separator is appended so that a
            // sibling folder sharing the prefix does not pass. A failure raises IOException, which
            // the catch handles like a write error.
            if (!canonicalTarget.startsWith(canonicalDirectory + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // try-with-resources closes the stream even when write or flush throws.
            try (FileOutputStream fileOutput = new FileOutputStream(downloadFilePath)) {
                fileOutput.write(responseByte);
                fileOutput.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtilityClass.connectionError(context, e);
            return null;
        }
        return downloadFilePath;
    }

    /**
     * Moves questions with branch choices behind the other questions.
     */
    public static JSONArray formatQuestionArray(JSONArray questions) throws Exception {
        // Keeps the original order within each group. Example: A without branch choices, B with
        // some, C without gives A, C, B.
        JSONArray newQuestionArray = new JSONArray();
        JSONArray normalQuestionArray = new JSONArray();
        JSONArray branchQuestionArray = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            // Every question must have an item_branch_choice array, because getJSONArray throws
            // when the key is missing or holds another type.
            if (questions.getJSONObject(i).getJSONArray("item_branch_choice") == null
                    || questions.getJSONObject(i).getJSONArray("item_branch_choice").length() == 0) {
                normalQuestionArray.put(questions.getJSONObject(i));
            } else {
                branchQuestionArray.put(questions.getJSONObject(i));
            }
        }
        for (int i=0; i< normalQuestionArray.length(); i++) {
            newQuestionArray.put(normalQuestionArray.getJSONObject(i));
        }
        for (int i = 0; i < branchQuestionArray.length(); i++) {
            newQuestionArray.put(branchQuestionArray.getJSONObject(i));
        }
        return newQuestionArray;
    }

    /**
     * Sets display_order on each question; the number only advances after questions that take an answer.
     */
    public static JSONArray setQuestionPositionForJSONArray (JSONArray questions) throws Exception{
        // Modifies the same objects in place and also returns them in a new array. display_order
        // is stored as a string. Example: answer_flag true, false, true gives display orders 1, 2,
        // 2.
        JSONArray newQuestionArray = new JSONArray();
        Integer counter = 1;
        for (int i = 0; i< questions.length(); i++) {
            JSONObject temp = questions.getJSONObject(i);
            temp.put("display_order", String.valueOf(counter));
            newQuestionArray.put(temp);
            // Questions without answer_flag do not advance the count, so they share the number of
            // the next counted question.
            if (temp.has("answer_flag") && temp.getBoolean("answer_flag") == true) {
                counter++;
            }
        }
        return newQuestionArray;
    }

    /**
     * Returns a new array with all objects of the first array followed by all of the second.
     * Neither input changes, duplicates are kept, and a non-object element throws.
     */
    public static JSONArray mergeJsonArray(JSONArray jsonArray1, JSONArray jsonArray2) throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < jsonArray1.length(); i++) {
            jsonArray.put(jsonArray1.getJSONObject(i));
        }
        for (int i = 0; i < jsonArray2.length(); i++) {
            jsonArray.put(jsonArray2.getJSONObject(i));
        }
        return jsonArray;
    }

    /**
     * Shows the fixed prefix followed by e.getMessage(). An exception without a message shows the
     * prefix followed by the text null. Toast must be created on a Looper thread.
     */
    public static void connectionError(Context context, Exception e) {
        Toast.makeText(context, "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Only configures the builder; the caller still has to create and show the dialog. The close
     * button's empty listener is enough, because AlertDialog dismisses itself when a button is
     * pressed.
     */
    public static void connectionError(Exception e, AlertDialog.Builder builder) {
        builder.setTitle("\u30a8\u30e9\u30fc").setMessage(e.getMessage())
                .setPositiveButton("\u9589\u3058\u308b", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }});
    }

    /**
     * Shows the error code and messages contained in the response body of the message.
     */
    public static void connectionError(Context context, Message message) {
        // Reads the response text from the message data under the key body. It joins the optional
        // code, result.message and each result.errors[].message, with the error messages placed
        // one after another without separators. Example: code 500, message Bad and errors x and y
        // give "Code:500 Bad xy".
        String print = "";
        String responseBodyString = message.getData().getString("body");
        try {
            JSONObject responseObject = new JSONObject(responseBodyString);
            // code is optional, and the prefix ends with a space, so it reads Code:403 followed by
            // the main message.
            String receivedCode = responseObject.has("code") ? "Code:" + responseObject.getString("code") + " ": "";
            String mainError = responseObject.getJSONObject("result").getString("message");
            String errorMessages = "";
            StringBuilder errorBuilder = new StringBuilder();
            // errors is optional. When it is present, one space separates the main message from
            // the joined error texts.
            if (responseObject.getJSONObject("result").has("errors")) {
                JSONArray errors = responseObject.getJSONObject("result").getJSONArray("errors");
                errorBuilder.append(" ");
                for (int i = 0; i < errors.length(); i++) {
                    errorBuilder.append(errors.getJSONObject(i).getString("message"));
                }
                errorMessages = errorBuilder.toString();
            }
            StringBuilder toastMessage = new StringBuilder();
            toastMessage.append(receivedCode).append(mainError).append(errorMessages);
            if (receivedCode.equals("Code:403 ")) {
                UtilityClass.connectionError(context, toastMessage.toString());
            } else {
                UtilityClass.connectionError(context, toastMessage.toString());
            }
        } catch (Exception e) {
            // A missing body, text that is not JSON, or a missing result or message all fall back
            // to the generic error string resource.
            print = context.getString(R.string.unexpected_connection_error);
            UtilityClass.connectionError(context, print);
        }
    }

    /**
     * Shows the given text as a long toast. Like the other overloads, it must be called on a
     * thread with a Looper.
     */
    public static void connectionError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Splits at the last dot: archive.tar.gz gives extension gz and name archive.tar. A name with
     * no dot gives an empty extension and the whole name. .profile gives extension profile and an
     * empty name.
     */
    public static class ExtensionParser {
        public static String getExtension(String fileName) {
            String extension = "";
            int dotPosition = fileName.lastIndexOf(".");
            if (dotPosition != -1) {
                extension = fileName.substring(dotPosition + 1);
            }
            return extension;
        }
        public static String getFileNameWithoutExtension(String fileName) {
            String name = fileName;
            int dotPosition = fileName.lastIndexOf(".");
            if (dotPosition != -1) {
                name = fileName.substring(0, dotPosition);
            }
            return name;
        }
    }

    /**
     * Checks for a launchable entry rather than for installation itself, so an installed package
     * without a launcher activity gives false. Package visibility rules on newer platform levels
     * can also hide packages that the manifest does not declare.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Reads in 1024-byte chunks until the stream reports end and returns everything in one array.
     * The stream is not closed here, so closing it stays with the caller, and a stream that never
     * ends blocks.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Sorts share items by creation date, newest first.
     */
    public static class shareItemsComparatorDateDESC implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject object1, JSONObject object2) {
            // 1 is the result when either object lacks a readable created_at, whichever order the
            // arguments come in. Otherwise the newer item sorts first.
            int returnVal = 1;
            try {
                returnVal = Long.compare(object2.getLong("created_at"), object1.getLong("created_at"));
            } catch (Exception e) {
                // nothing to do
            }
            return returnVal;
        }
    }
    /**
     * Sorts share items by creation date, oldest first.
     */
    public static class shareItemsComparatorDateASC implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject object1, JSONObject object2) {
            int returnVal = 1;
            try {
                // Same rule as the descending comparator, with the arguments compared the other
                // way round, so the older item sorts first.
                returnVal = Long.compare(object1.getLong("created_at"), object2.getLong("created_at"));
            } catch (Exception e) {
                //nothing to do
            }
            return returnVal;
        }
    }
    /**
     * Sorts share items by name in ascending order.
     */
    public static class shareItemsComparatorTitleASC implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject object1, JSONObject object2) {
            try {
                // String.compareTo orders by UTF-16 code units, so uppercase sorts before
                // lowercase and no locale collation applies. A missing name makes compare return
                // 1.
                return object1.getString("name").compareTo(object2.getString("name"));
            } catch (Exception e) {
                // do nothing
            }
            return 1;
        }
    }
    public static class shareItemsComparatorTitleDESC implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject object1, JSONObject object2) {
            try {
                // Reverse of the ascending name comparator, with the same code-unit ordering. A
                // missing name also gives 1.
                return object2.getString("name").compareTo(object1.getString("name"));
            } catch (Exception e) {
                // do nothing
            }
            return 1;
        }
    }

    public static class CalendarComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            // date_id must parse as a long. A missing or non-numeric value in either object makes
            // the result 1.
            int returnValue = 1;
            try {
                // Ascending by the numeric value of date_id; equal ids compare as 0, so a stable
                // sort keeps their input order.
                if (Long.parseLong(o1.getString("date_id"))
                        == Long.parseLong(o2.getString("date_id"))) {
                    returnValue = 0;
                } else if (Long.parseLong(o1.getString("date_id"))
                        < Long.parseLong(o2.getString("date_id"))) {
                    returnValue = -1;
                }
            } catch (Exception e) {
                // nothing to do
            }
            return returnValue;
        }
    }

    /**
     * Saves the current device-local time as a 14-digit yyyyMMddHHmmss string. That is the shape
     * convertDate formats with the time when dateTimeflag is true. Adding zero days leaves the
     * calendar unchanged.
     */
    public static void incertTimeTableUpdateTime(Context context) {
        java.util.Calendar clndr = java.util.Calendar.getInstance();
        clndr.add(Calendar.DATE,0);
        int year = clndr.get(java.util.Calendar.YEAR);
        int month = clndr.get(java.util.Calendar.MONTH) + 1;
        int day = clndr.get(java.util.Calendar.DAY_OF_MONTH);
        int hour = clndr.get(java.util.Calendar.HOUR_OF_DAY);
        int minute = clndr.get(java.util.Calendar.MINUTE);
        int second = clndr.get(java.util.Calendar.SECOND);

        // Each part is padded by dateconvert, so a time of 9:05:03 contributes 090503 and the
        // length is always 14 for four-digit years.
        SharedPreferenceFactory.setTimeTableUpdateTime(context, dateconvert(year) + dateconvert(month) + dateconvert(day) + dateconvert(hour) + dateconvert(minute) + dateconvert(second));
    }

    /**
     * Joins the names of the user's groups with spaces.
     * @param jsonArray the groups array of the user object
     * @return the joined group names
     * @throws Exception
     */
    public static String parceGroupInfo(JSONArray jsonArray) throws Exception {
        // Joins the name of each group with single spaces, in array order. ignoreWords is created
        // empty here, so the filter keeps every name. Example: groups A, B, C give "A B C". Every
        // element needs a name, or getString throws.
        List<String> ignoreWords = new ArrayList<>();
        String returnString = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            // A space is added only once something has been collected, so the result never starts
            // with a space.
            if (returnString.equals("")) {
                // do nothing
            } else {
                returnString += " ";
            }
            String targetString = jsonArray.getJSONObject(i).getString("name");
            boolean ignoreFlag = false;
            for (int j = 0; j < ignoreWords.size(); j++) {
                if (targetString.contains(ignoreWords.get(j))) {
                    ignoreFlag = true;
                }
            }
            if (!ignoreFlag) {
                returnString += jsonArray.getJSONObject(i).getString("name");
            }
        }

        return returnString;
    }

    /**
     * Shifts today by p minus d days in the device zone and formats the padded month and day with
     * a weekday label. Example: d 2 and p 5 give the date three days from today; d 5 and p 2 give
     * three days ago.
     */
    public static String calculateDate(int d, int p, Context context) {
        Calendar calendar = Calendar.getInstance();
        int shift = p - d;
        calendar.add(Calendar.DATE, shift);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        int day = calendar.get(Calendar.DATE);
        String doww = "";
        // Uses the same weekday labels as convertTimeStampToString, here followed by a suffix.
        switch (dow) {
            case Calendar.SUNDAY:
                doww = "\u65e5";
                break;
            case Calendar.MONDAY:
                doww = "\u6708";
                break;
            case Calendar.TUESDAY:
                doww = "\u706b";
                break;
            case Calendar.WEDNESDAY:
                doww = "\u6c34";
                break;
            case Calendar.THURSDAY:
                doww = "\u6728";
                break;
            case Calendar.FRIDAY:
                doww = "\u91d1";
                break;
            case Calendar.SATURDAY:
                doww = "\u571f";
                break;
            default:
                doww = "\u4e0d\u660e";
                break;
        }
        return dateconvert(month) + "\u6708" + dateconvert(day) + "\u65e5 " + doww + "\u66dc\u65e5";
    }

    /**
     * Same day shift as the Context overload. With insertDate false it returns only the weekday
     * label and its suffix.
     */
    public static String calculateDate(int d, int p, boolean insertDate) {
        Calendar calendar = Calendar.getInstance();
        int shift = p - d;
        calendar.add(Calendar.DATE, shift);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        int day = calendar.get(Calendar.DATE);
        String doww = "";
        if (dow == Calendar.SUNDAY) {
            doww = "\u65e5";
        } else if (dow == Calendar.MONDAY) {
            doww = "\u6708";
        } else if (dow == Calendar.TUESDAY) {
            doww = "\u706b";
        } else if (dow == Calendar.WEDNESDAY) {
            doww = "\u6c34";
        } else if (dow == Calendar.THURSDAY) {
            doww = "\u6728";
        } else if (dow == Calendar.FRIDAY) {
            doww = "\u91d1";
        } else if (dow == Calendar.SATURDAY) {
            doww = "\u571f";
        } else {
            doww = "\u4e0d\u660e";
        }
        if (insertDate) {
            return dateconvert(month) + "\u6708" + dateconvert(day) + "\u65e5 " + doww + "\u66dc\u65e5";
        } else {
            return doww + "\u66dc\u65e5";
        }
    }

    /**
     * Same day shift, returned as yyyyMMdd. For example, a shift of 0 gives today as eight digits
     * with month and day padded.
     */
    public static String calculateDateForApi(int d, int p) {
        Calendar calendar = Calendar.getInstance();
        int shift = p - d;
        calendar.add(Calendar.DATE, shift);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        // Pads inline instead of through dateconvert, with the same result for months 1 to 12 and
        // days 1 to 31.
        return String.valueOf(year) + (month < 10 ? "0" : "") + String.valueOf(month) + (day < 10 ? "0" : "") + String.valueOf(day);
    }

    /**
     * Shifts today by n minus o days and returns MM/dd. Example: o 3 and n 1 give the date two
     * days back.
     */
    public static String getExDate(int o, int n) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int shift = n - o;
        c.add(Calendar.DATE, shift);
        int month = c.get(java.util.Calendar.MONTH) + 1;
        int day = c.get(java.util.Calendar.DAY_OF_MONTH);
        String monthS = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
        String dayS = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        return monthS + "/" + dayS;

    }

    /**
     * Scans every installed application for the package com.android.chrome. It returns that name
     * when found and an empty string otherwise. Package visibility rules on newer platform levels
     * can hide the package from this list.
     */
    public static String customTabsPackageName(Context context) {
        String packageNameString = "";
        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.android.chrome")) {
                return "com.android.chrome";
            }
        }
        return packageNameString;
    }

    /**
     * Converts the given date parts to a Unix time in seconds; returns 0 if they cannot be parsed.
     */
    public static long convertIntegerToTimestamp(String year, String month, String day, String hour, String minute) {
        long timestamp1;
        try {
            // SimpleDateFormat is lenient by default, and it uses the device zone. Out-of-range
            // parts roll over, so month 13 moves into the next year.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date d1 = sdf1.parse(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":00");
            Timestamp ts1 = new Timestamp(d1.getTime());
            timestamp1 = ts1.getTime();
        } catch (Exception e) {
            timestamp1 = 0;
        }
        return timestamp1 / 1000;
    }

    /** Opens the URL in a Chrome custom tab if Chrome is installed and in its default state, otherwise with a view intent. */
    public static void goWeb(Activity activity, String url) {
        // Returns silently for a null activity or a null or empty URL. A plain view intent is used
        // when the package is not found or its enabled setting is anything but the default.
        // Otherwise the URL opens in a custom tab tied to that package, with the page title shown
        // and the app colour on the toolbar.
        if(activity == null || url == null || url.equals("")) {
            return;
        } else {
            CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
            customTabsIntent.setShowTitle(true);
            customTabsIntent.setDefaultColorSchemeParams(
                    new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(ContextCompat.getColor(activity, R.color.ku_main_blue))
                            .build());
            CustomTabsIntent builder = customTabsIntent.build();
            // Each customTabsPackageName call scans the installed applications again; this branch
            // calls it up to three times.
            if (customTabsPackageName(activity).equals("") ||
                    activity.getPackageManager().getApplicationEnabledSetting(customTabsPackageName(activity)) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } else {
                // Setting the package sends the custom tab to that browser instead of showing a
                // chooser.
                builder.intent.setPackage(customTabsPackageName(activity));
                builder.launchUrl(activity, Uri.parse(url));
            }

        }
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Clears all three curriculum tables, then inserts a 7 by 7 grid of base rows: days 1 to 7
     * times periods 1 to 7, which is 49 inserts per call. Each row gets the fixed period times
     * from setTime and empty custom fields.
     */
    public static void createInitialTimetable(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri, null, null);
        contentResolver.delete(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri, null, null);
        contentResolver.delete(SQLiteProviderCurriculum.Contract.SPECIAL_TIMETABLE.contentUri, null, null);

        for(int day = 1; day <=7; day++) {
            for(int time = 1; time <=7; time++) {
                ContentValues values = new ContentValues();
                // Day and period are stored as strings here, while parseTimeTable puts integers
                // into the normal content table.
                values.put("day_of_week", String.valueOf(day));
                values.put("time_number", String.valueOf(time));
                setTime(values, String.valueOf(time));
                values.put("customtitle", "");
                values.put("customnote","");
                ContentResolver resolver = context.getContentResolver();
                resolver.insert(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_BASE.contentUri, values);
            }
        }
    }

    /**
     * Formats a yyyyMMdd or yyyyMMddHHmmss string for display; other lengths are returned unchanged.
     * @param datePrm yyyyMMdd or yyyyMMddHHmmss string
     * @param dateTimeflag whether to include the time
     * @return the formatted string
     */
    public static String convertDate(String datePrm, boolean dateTimeflag) {
        // Only the length decides the branch; the characters are not checked to be digits. A
        // 14-character value with the flag on gives year, month, day, hour, minute and second,
        // each followed by its unit label.
        if (datePrm.length() == 14 && dateTimeflag) {
            String yyyy = datePrm.substring(0, 4);
            String MM   = datePrm.substring(4, 6);
            String dd   = datePrm.substring(6, 8);

            String HH   = datePrm.substring(8, 10);
            String mm   = datePrm.substring(10, 12);
            String ss   = datePrm.substring(12, 14);
            return yyyy + "\u5e74" + MM + "\u6708" + dd + "\u65e5 " + HH + "\u6642" + mm + "\u5206" + ss + "\u79d2";
        } else if (datePrm.length() == 8 || (datePrm.length() == 14 && !dateTimeflag)) {
            // An 8-character value, or a 14-character one with the flag off, gives only the date
            // part. A null input throws at the length check.
            String yyyy = datePrm.substring(0, 4);
            String MM   = datePrm.substring(4, 6);
            String dd   = datePrm.substring(6, 8);
            return yyyy + "\u5e74" + MM + "\u6708" + dd + "\u65e5";
        } else {
            return datePrm;
        }
    }

    /**
     * Logs in again with the current FCM instance id and token when a token refresh is pending.
     * @param mContext  context
     */
    public static void refreshFcmToken(Context mContext) {
        // Clears the pending flag and returns when no user id is stored, so a logged-out state is
        // never retried. Otherwise, when a refresh is pending, it chains three steps: the
        // installation id, then the messaging token, then a login with the stored credentials.
        boolean needRefresh = SharedPreferenceFactory.getNeedRefreshToken(mContext);

        if (SharedPreferenceFactory.getUserId(mContext).equals("")) {
            SharedPreferenceFactory.setNeedRefreshToken(mContext, false);
            return;
        }

        // Each step runs in the previous step's completion listener. A failed step, or a failed
        // network call, stops the chain silently with the flag still set, so the next call tries
        // again.
        if (needRefresh) {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> idTask) {
                    if (!idTask.isSuccessful()) {
                        return;
                    }
                    // Kept in the static field so the login call below can read it together with
                    // the token.
                    UtilityClass.fcmInstanceId = idTask.getResult();

                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            UtilityClass.fcmToken = task.getResult();

                            // User id and password are read from preferences only now, after both
                            // Firebase callbacks, so they reflect what is stored at that moment.
                            String userName = SharedPreferenceFactory.getUserId(mContext);
                            String userPass = SharedPreferenceFactory.getUserPass(mContext);
                            NetworkDealer networkDealer = new NetworkDealer(mContext);
                            networkDealer.login(new Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    // The body can be read only once, because string() consumes
                                    // the response body and closes it.
                                    String body = response.body().string();

                                    try {
                                        // Only a successful login updates the stored profile and
                                        // clears the pending flag. A parse error part way through
                                        // keeps the preference writes made so far and leaves the
                                        // flag set.
                                        if (ParseDealer.getIsSuccessful(body).equals("true")) {
                                            SharedPreferenceFactory.setUserUUId(mContext, ParseDealer.getUserUuid(body));
                                            SharedPreferenceFactory.setSSOToken(mContext, ParseDealer.getResultLoginToken(body));
                                            SharedPreferenceFactory.setUserName(mContext, ParseDealer.getUserName(body));
                                            SharedPreferenceFactory.setUserEmail(mContext, ParseDealer.getUserEmail(body));
                                            SharedPreferenceFactory.setUserAddInfo(mContext, parceGroupInfo(new JSONObject(body).getJSONObject("user").getJSONArray("groups")));
                                            SharedPreferenceFactory.setUserPersonalId(mContext, new JSONObject(body).getJSONObject("user").getString("personal_id"));
                                            SharedPreferenceFactory.setNeedRefreshToken(mContext, false);
                                        }
                                    } catch (Exception e) {
                                        // do nothing
                                    }

                                }
                            }, userName, userPass, fcmInstanceId, fcmToken);
                        }
                    });
                }
            });
        }
    }
    /**
     * Parses both yyyyMMdd strings in the device zone and divides the millisecond difference by
     * 86,400,000, truncating toward zero. For example, the 1st to the 10th of the same month gives
     * 9, and the reversed order gives -9.
     */
    public static int dateDiff(String startDate, String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse(startDate);
            date2 = sdf.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparsable input leaves its Date null, and this subtraction then throws
        // NullPointerException. A day shortened by a daylight-saving change can make the count one
        // less.
        long diff = date2.getTime() - date1.getTime();
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        return days;
    }

    /**
     * With the JVM property kpku.server set (e.g. "http://127.0.0.1:8765"), the url's scheme, host
     * and port are replaced by it; path and query stay. Unset, the url is returned as it is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("kpku.server");
        return server == null || server.isEmpty() ? url : server + url.replaceFirst("^[a-zA-Z]+://[^/]+", "");
    }

    public static void setPicasso(Context context) {
        try {
            // Every image request made through the client built here is rewritten by serverUrl and
            // gets the user agent and login token headers.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            // The token is read from preferences on every request, so a later
                            // login takes effect without rebuilding the client.
                            okhttp3.Request newRequest  = chain.request().newBuilder()
                                    .url(serverUrl(chain.request().url().toString()))
                                    .addHeader("User-Agent", NetworkDealer.USER_AGENT)
                                    .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(context))
                                    .build();
                            return chain.proceed(newRequest );
                        }
                    })
                    .build();

            // Picasso downloads through the OkHttp3Downloader, so the interceptor above sees every
            // image request.
            Picasso picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(okHttpClient))
                    .build();
            // setSingletonInstance throws if a singleton already exists, for example after
            // Picasso.get or a second call. The catch below ignores this, so only the first
            // successful call takes effect.
            Picasso.setSingletonInstance(picasso);
        } catch (Exception e) {
            // do nothing
        }

    }

}
