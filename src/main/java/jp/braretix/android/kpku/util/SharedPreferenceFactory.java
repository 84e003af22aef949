/*
 * Persists login, profile, settings and menu-order values as key/value pairs in the default
 * SharedPreferences of the given Context, using static setter/getter pairs that share the key
 * constants below. User identity and account strings go through UtilityClass.encrypt with the
 * single EncryptionKey on the way in and through UtilityClass.decrypt on the way out. Flags,
 * numbers, the timetable time, the connection domain and the Firebase values are stored as given.
 * Menu sequences and share folder lists are turned into JSON text with Gson. Every setter uses
 * apply(), so a getter called right afterwards already sees the new value in memory, even before
 * it reaches disk.
 */
package jp.braretix.android.kpku.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own. Each call looks up the default preferences again, so every caller
 * reads and writes one shared store, and renaming a key constant leaves any value saved under the
 * old name unreachable.
 */
public class SharedPreferenceFactory {
    /**
     * The key strings are the persisted identifiers, so changing one makes existing installs lose
     * the stored value. Each key must also keep one value type: reading a key with a getter of
     * another type, such as getInt on a stored boolean, throws ClassCastException.
     */
    private static final String KEY_GUEST_MODE = "kguestmode";
    //ユーザIDの保持
    private static final String KEY_USER_ID = "userid";
    //ユーザ個人ＩＤの保持
    private static final String KEY_USER_PERSONAL_ID = "personalid";
    //ユーザパスワードの保持
    private static final String KEY_USER_PASS = "userpass";
    //ユーザにユニークに発行されるIDの保持
    private static final String KEY_USER_UUID = "useruuid";
    //ユーザ名の保持
    private static final String KEY_USER_NAME = "username";
    //ユーザの追加情報の保持
    private static final String KEY_USER_ADD_INFORMATION = "addinfo";
    //テナント名の保持
    private static final String KEY_TENANT_NAME = "tenantname";
    //サービス名の保持
    private static final String KEY_SERVICE_NAME = "servicename";
    //SSOトークンの保持
    private static final String KEY_SSO_TOKEN = "ssotoken";
    //PUSHトークンの保持
    private static final String KEY_PUSH_TOKEN = "pushtoken";
    //Btimeのバージョン情報の保持
    private static final String KEY_BUSTIME_TOKEN = "bustimetoken";
    //利用規約同意の保持
    private static final String KEY_AGREE_FLAG = "agreeflag";
    //メインメニューのシーケンスの保持
    private static final String KEY_MAIN_MENU_SEQUENCE = "mainmenusequence";
    //時間割の更新時間を保持
    private static final String KEY_TIMETABLE_REFRESH = "timetablerefresh";
    //BUSTIMEのメニューのシーケンスを保持
    private static final String KEY_BUS_TIME_SEQUENCE = "bustimesequence";
    //カリキュラムインフォメーションのメニューシーケンスを保持
    private static final String KEY_CURRICULUM_INFO_SEQUENCE = "curriculuminfosequence";
    //コネクションドメインを保持
    private static final String KEY_CONNECTION_DOMAIN = "connectiondomain";
    //ユーザEmailアドレスを保持
    private static final String KEY_USER_EMAIL = "useremail";
    //KEY_PUSHED_NEWS_UUID
    private static final String KEY_PUSHED_NEWS_UUID = "pushed_uuid";
    //キャンパスフラグを保持
    private static final String KEY_CAMPUS_FLAG = "keycampusflag";
    //クラスIdを保持する
    private static final String KEY_CLASS_ID = "keyclassid";
    //フォルダー名のIDを保持するKEY
    private static final String KEY_SHARE_FOLDER_UUID_SEQUENCE = "sharefolderuuidsequence";
    //フォルダー名
    private static final String KEY_SHARE_FOLDER_NAME_SEQUENCE = "sharefoldernamesequence";
    /**
     * Gson needs these tokens to keep the element types that erasure drops. listType is for the
     * menu sequences and stringListType for the share folder lists.
     */
    private static final Type listType = new TypeToken<List<Integer>>() {}.getType();
    private static final Type stringListType = new TypeToken<ArrayList<String>>() {}.getType();
    //MyFireBaseToken
    private static final String KEY_MY_FIRE_BASE_TOKEN = "keymyfirebasetoken";
    //MyFireBaseInstanceId
    private static final String KEY_MY_FIRE_BASE_INSTANCE_ID = "keymyfirebaseinstanceid";
    //NeedRefreshToken
    private static final String KEY_NEED_REFRESH_TOKEN = "keyneedrefreshtoken";
    //暗号鍵
    private static final String EncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

    //同意フラグ
    public static void setAgreeFlag(Context context, Boolean fg) {
        // fg is a boxed Boolean that is unboxed for putBoolean, so passing null throws
        // NullPointerException instead of clearing the flag.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_AGREE_FLAG, fg)
                .apply();
    }

    public static Boolean getAgreeFlag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never written reads as false, so a fresh install counts as not having
        // agreed.
        return preferences.getBoolean(KEY_AGREE_FLAG, false);
    }

    //ゲストモード
    public static void setGuestMode(Context context, boolean fg) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_GUEST_MODE, fg)
                .apply();
    }

    public static boolean getGuestMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setGuestMode has stored a value.
        return preferences.getBoolean(KEY_GUEST_MODE, false);
    }

    //ユーザＩＤ
    public static void setUserId(Context context, String userId) {
        // The value is stored exactly as UtilityClass.encrypt returns it for EncryptionKey.
        // getUserId must reverse it with UtilityClass.decrypt and the same key, so the key and
        // both helper calls have to change together, or every value already stored becomes
        // unreadable.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_ID, UtilityClass.encrypt(context, EncryptionKey, userId))
                .apply();
    }

    public static String getUserId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key passes the empty string to decrypt instead of returning early, so what a
        // never-set user ID yields depends on UtilityClass.decrypt. getUserEmail and the encrypted
        // getters after it check contains() first and return "" without decrypting.
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_USER_ID, ""));
    }

    //ユーザ個人ＩＤ
    public static void setUserPersonalId(Context context, String personalId) {
        // Uses the same encrypt-on-write pattern as setUserId; getUserPersonalId must keep the
        // matching decrypt call.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_PERSONAL_ID, UtilityClass.encrypt(context, EncryptionKey, personalId))
                .apply();
    }

    public static String getUserPersonalId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // As in getUserId, an absent key still goes through decrypt with "".
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_USER_PERSONAL_ID, ""));
    }

    //ユーザパスワード
    public static void setUserPass(Context context, String userPass) {
        // The password is kept under KEY_USER_PASS only in the form returned by encrypt, and
        // getUserPass is the one place that turns it back.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_PASS, UtilityClass.encrypt(context, EncryptionKey, userPass))
                .apply();
    }

    public static String getUserPass(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_USER_PASS, ""));
    }

    //ユーザUUID
    public static void setUserUUId(Context context, String userUUId) {
        // Same encrypt-on-write pattern; the UUID is read back only through getUserUUId.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_UUID, UtilityClass.encrypt(context, EncryptionKey, userUUId))
                .apply();
    }

    public static String getUserUUId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_USER_UUID, ""));
    }

    //ユーザ名
    public static void setUserName(Context context, String userName) {
        // Encrypted like the other account strings, so the raw preference text is never the
        // readable name.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_NAME, UtilityClass.encrypt(context, EncryptionKey, userName))
                .apply();
    }

    public static String getUserName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_USER_NAME, ""));
    }

    //ユーザ追加情報
    public static void setUserAddInfo(Context context, String userAddInfo) {
        // The additional information string is encrypted as a whole; any structure inside it is up
        // to the caller.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_ADD_INFORMATION, UtilityClass.encrypt(context, EncryptionKey, userAddInfo))
                .apply();
    }

    public static String getUserAddInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_USER_ADD_INFORMATION, ""));
    }

    //テナント名
    public static void setTenantName(Context context, String tenantName) {
        // Tenant name follows the same encrypt/decrypt pairing as the other account strings.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_TENANT_NAME, UtilityClass.encrypt(context, EncryptionKey, tenantName))
                .apply();
    }

    public static String getTenantName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_TENANT_NAME, ""));
    }

    //サービス名
    public static void setServiceName(Context context, String serviceName) {
        // Must stay encrypted, because getServiceName decrypts any non-empty stored value.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_SERVICE_NAME, UtilityClass.encrypt(context, EncryptionKey, serviceName))
                .apply();
    }

    public static String getServiceName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The emptiness test looks at the stored text before decryption. Only a missing key, or a
        // stored string that is already empty before decryption, takes the fallback.
        if (preferences.getString(KEY_SERVICE_NAME, "").equals("")) {
            // A fixed literal is returned instead of an empty name when nothing usable has been
            // stored.
            return "リリース";
        } else {
            // Reads the preference a second time; nothing can change it between the two reads on
            // this path except another thread's edit.
            return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_SERVICE_NAME, ""));
        }

    }

    //シングルサインオントークン
    public static void setSSOToken(Context context, String ssoToken) {
        // The SSO token is stored encrypted and read back by getSSOToken with the matching key.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_SSO_TOKEN, UtilityClass.encrypt(context, EncryptionKey, ssoToken))
                .apply();
    }

    public static String getSSOToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_SSO_TOKEN, ""));
    }

    //PUSHトークンの保持
    public static void setPushToken(Context context, String pushToken) {
        // Stored encrypted, unlike the Firebase token saved by setMyFireBaseToken, which is kept
        // as given.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_PUSH_TOKEN, UtilityClass.encrypt(context, EncryptionKey, pushToken))
                .apply();
    }

    public static String getPushToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UtilityClass.decrypt(context, EncryptionKey, preferences.getString(KEY_PUSH_TOKEN, ""));
    }

    //BUSTIMEのバージョン情報
    public static void setBustimeVersion(Context context, int version) {
        // Kept as a plain int with no encryption.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_BUSTIME_TOKEN, version)
                .apply();
    }

    public static int getBustimeVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing has been saved, which callers cannot tell apart from a stored
        // version 0.
        return preferences.getInt(KEY_BUSTIME_TOKEN, 0);
    }

    //メインメニューのシーケンス
    public static void setMainMenuSequence(Context context, List<Integer> seq) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // Gson writes the list as a JSON array, so [3, 1, 2] becomes the text "[3,1,2]", and a
        // null list becomes the text "null".
        preferences.edit().putString(KEY_MAIN_MENU_SEQUENCE, gson.toJson(seq, listType)).apply();
    }

    /**
     * Returns the raw JSON text, not a list. Callers must parse it themselves with a List<Integer>
     * type and must handle "" when nothing has been saved.
     */
    public static String getMainMenuSequence(Context context) {
        String menuSequence;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_MAIN_MENU_SEQUENCE)) {
            menuSequence = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MAIN_MENU_SEQUENCE, "");
            return menuSequence;
        }
        return "";
    }

    //時間割の更新時間
    public static void setTimeTableUpdateTime(Context context, String str) {
        // Stored as given, without encryption; the string's format is whatever the caller passes.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TIMETABLE_REFRESH, str);
        editor.apply();
    }

    public static String getTimeTableUpdateTime(Context context) {
        String str;
        // Returns "" until an update time has been recorded.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_TIMETABLE_REFRESH)) {
            str = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TIMETABLE_REFRESH, "");
            return str;
        }
        return "";
    }

    //BUSTIMEのメニューのシーケンスを保持する
    public static void setBusTimeSequence(Context context, List<Integer> seq) {
        // Same JSON encoding as the main menu sequence, under its own key, so the two orders are
        // saved independently.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        preferences.edit().putString(KEY_BUS_TIME_SEQUENCE, gson.toJson(seq, listType)).apply();
    }

    public static String getBusTimeSequence(Context context) {
        String btmenuSequence;
        // Again returns the unparsed JSON array text, or "" when absent.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_BUS_TIME_SEQUENCE)) {
            btmenuSequence = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_BUS_TIME_SEQUENCE, "");
            return btmenuSequence;
        }
        return "";
    }

    //カリキュラムインフォメーションのメニューのシーケンス
    public static void setCurriculumInfoSequence(Context context, List<Integer> seq) {
        // A third independent Integer-list sequence, encoded with the shared listType.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        preferences.edit().putString(KEY_CURRICULUM_INFO_SEQUENCE, gson.toJson(seq, listType)).apply();
    }

    public static String getCurriculumInfoSequence(Context context) {
        String ctmenuSequence;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_CURRICULUM_INFO_SEQUENCE)) {
            // Callers get JSON text such as "[0,2,1]" and must decode it themselves.
            ctmenuSequence = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CURRICULUM_INFO_SEQUENCE, "");
            return ctmenuSequence;
        }
        return "";
    }

    //コネクションドメインを保持する
    public static void setConnectionDomain(Context context, String str) {
        // The domain is stored as plain text, so it is readable without UtilityClass.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CONNECTION_DOMAIN, str);
        editor.apply();
    }

    public static String getConnectionDomain(Context context) {
        String str;
        // Returns "" when no domain has been saved.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_CONNECTION_DOMAIN)) {
            str = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CONNECTION_DOMAIN, "");
            return str;
        }
        return "";
    }

    //ユーザの登録しているメールアドレスを保持する
    public static void setUserEmail(Context context, String str) {
        // Encrypted on write, like the other account strings.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USER_EMAIL, UtilityClass.encrypt(context, EncryptionKey, str));
        editor.apply();
    }

    public static String getUserEmail(Context context) {
        String str;
        // Unlike getUserId, an absent key returns "" directly and never reaches decrypt.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_USER_EMAIL)) {
            str = UtilityClass.decrypt(context, EncryptionKey, PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USER_EMAIL, ""));
            return str;
        }
        return "";
    }

    //プッシュされたニュースのUUIDを保持する
    public static void setPushedNewsUuid(Context context, String str) {
        // The pushed news UUID is encrypted before it is stored.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PUSHED_NEWS_UUID, UtilityClass.encrypt(context, EncryptionKey, str));
        editor.apply();
    }

    public static String getPushedNewsUuid(Context context) {
        String str;
        // Decrypts only when the key exists; otherwise it returns "" untouched.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_PUSHED_NEWS_UUID)) {
            str = UtilityClass.decrypt(context, EncryptionKey, PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PUSHED_NEWS_UUID, ""));
            return str;
        }
        return "";
    }

    //キャンパスフラグ
    public static void setCampusFlag(Context context, int flag) {
        // Stored as a plain int.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_CAMPUS_FLAG, flag)
                .apply();
    }

    public static int getCampusFlag(Context context) {
        // -1 marks "never set", which keeps it distinct from a stored 0 or any other flag value
        // passed to setCampusFlag.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CAMPUS_FLAG, -1);
    }

    //ユーザの所属するクラスID
    public static void setClassId(Context context, String classId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Encrypted like the other account strings; getClassId reverses it.
        editor.putString(KEY_CLASS_ID, UtilityClass.encrypt(context, EncryptionKey, classId));
        editor.apply();
    }

    public static String getClassId(Context context) {
        String str;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_CLASS_ID)) {
            // Only decrypts a stored value; an absent key returns "".
            str = UtilityClass.decrypt(context, EncryptionKey, PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CLASS_ID, ""));
            return str;
        }
        return "";
    }

    public static void setShareFolderUuidSequence(Context context, ArrayList<String> folderUuids) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // Stored as a JSON array of strings, so ["a","b"] becomes "[\"a\",\"b\"]". The UUID list
        // and the name list live under separate keys and are written independently, so nothing
        // here keeps them the same length or in the same order.
        sharedPreferences.edit().putString(KEY_SHARE_FOLDER_UUID_SEQUENCE, gson.toJson(folderUuids, stringListType)).apply();
    }

    //フォルダーUuidのArraysListを返す
    public static ArrayList<String> getShareFolderUuidSequence(Context context) {
        String folderUuid;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_SHARE_FOLDER_UUID_SEQUENCE)) {
            Gson gson = new Gson();
            folderUuid = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SHARE_FOLDER_UUID_SEQUENCE, "");
            // stringListType makes Gson build an ArrayList<String> directly. Stored text of
            // "null", which is what a null list is saved as, comes back as null rather than as an
            // empty list.
            ArrayList<String> list = gson.fromJson(folderUuid, stringListType);
            return list;
        }
        // A new empty list is returned when the key is absent. Changes to it affect nothing stored
        // until it is passed back to the setter.
        return new ArrayList<String>();
    }

    public static void setShareFolderNameSequence(Context context, ArrayList<String> folderNames) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // Same encoding as setShareFolderUuidSequence, under the name-list key.
        sharedPreferences.edit().putString(KEY_SHARE_FOLDER_NAME_SEQUENCE, gson.toJson(folderNames, stringListType)).apply();
    }

    //FolderNameのArraysListを返す
    public static ArrayList<String> getShareFolderNameSequence(Context context) {
        String folderName;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_SHARE_FOLDER_NAME_SEQUENCE)) {
            Gson gson = new Gson();
            folderName = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SHARE_FOLDER_NAME_SEQUENCE, "");
            // Decoded with the same ArrayList<String> type token as the UUID list.
            ArrayList<String> list = gson.fromJson(folderName, stringListType);
            return list;
        }
        return new ArrayList<String>();
    }

    public static void setMyFireBaseToken(Context context, String str) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The Firebase token is stored in plain form, not through encrypt.
        editor.putString(KEY_MY_FIRE_BASE_TOKEN, str);
        editor.apply();
    }

    public static String getMyFireBaseToken(Context context) {
        String str;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_MY_FIRE_BASE_TOKEN)) {
            // Returns "" when no token has been saved.
            str = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MY_FIRE_BASE_TOKEN, "");
            return str;
        }
        return "";
    }

    public static void setMyFireBaseInstanceId(Context context, String str) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as given, with no encryption.
        editor.putString(KEY_MY_FIRE_BASE_INSTANCE_ID, str);
        editor.apply();
    }

    public static String getMyFireBaseInstanceId(Context context) {
        String str;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_MY_FIRE_BASE_INSTANCE_ID)) {
            // Returns "" when no instance ID has been saved.
            str = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MY_FIRE_BASE_INSTANCE_ID, "");
            return str;
        }
        return "";
    }

    public static void setNeedRefreshToken(Context context, boolean flag) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A plain boolean flag; getNeedRefreshToken reads it back.
        editor.putBoolean(KEY_NEED_REFRESH_TOKEN, flag);
        editor.apply();
    }

    public static boolean getNeedRefreshToken(Context context) {
        boolean flag;
        // Both branches give false when the key is absent, so the contains() check does not change
        // the result.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_NEED_REFRESH_TOKEN)) {
            flag = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NEED_REFRESH_TOKEN, false);
            return flag;
        }
        return false;
    }
}
