/*
 * Builds and sends the app's HTTP requests with OkHttp. Each request method assembles a URL from
 * the connection domain kept in shared preferences, adds a User-Agent header and usually the
 * stored login token, then enqueues the request so the caller's Callback receives the response
 * asynchronously. Methods take their client from the application object, either refetching it
 * first or reusing the field as last set, and switch off redirect following on it before each
 * call. Requests stored in the call field can be aborted with cancelCall; the others are not
 * tracked. The bus revision and download requests go to fixed hosts rather than the connection
 * domain.
 */
package jp.braretix.android.kpku.network;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.braretix.android.kpku.BuildConfig;
import jp.braretix.android.kpku.application.PortalApplication;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound to a Context at construction. Its client and call fields are overwritten
 * by the request methods, so when an instance is shared across requests, only the latest stored
 * call stays reachable.
 */
public class NetworkDealer {
    /**
     * Used for preference lookups and for the content resolver query in uploadFileWithUri. It is
     * the constructor argument, not the context passed to canconnect or uploadFileWithUri.
     */
    Context mContext = null;
    /**
     * Single-thread scheduler used only by run() to cancel its call after a delay; nothing in this
     * class shuts it down.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Holds whichever client PortalApplication last handed out. Methods that do not refetch it use
     * the instance set by the constructor, by clearClient or by the last refetching method.
     */
    OkHttpClient client;
    /**
     * Last request stored by the methods that assign it: timetable, both bus methods, the
     * questionnaire and class-schedule methods, file download, file upload, answer upload and
     * shared file download. cancelCall acts only on this one, and a later assignment replaces it,
     * so an earlier call can no longer be cancelled through this field.
     */
    Call call;
    /**
     * Joins the build's version name with the device's Android release, in the form
     * Knowledge-Portal/<versionName> (Android;<release>). bustimeUpdate and run() do not send it.
     * The field is public, static and non-final, so any code can replace it for all later
     * requests.
     */
    public static String USER_AGENT = "Knowledge-Portal/" + BuildConfig.VERSION_NAME + " (Android;" + Build.VERSION.RELEASE + ")";

    public NetworkDealer(Context context) {
        this.mContext = context;

        // Because the constructor already fetches a client, methods that skip the refetch still
        // have the client obtained here or a later one.
        client = PortalApplication.getInstance().getOkhttpClient();

    }

    public boolean canconnect(Context context) {

        // Reports only whether an active network is present. A non-null NetworkInfo yields true
        // even if that network is still connecting, and no request is made to test reachability.
        // The context argument is used instead of mContext.
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        } else {
            return true;
        }
    }

    public void clearClient() {

        // The application is asked to replace its client first, and the new one is then read back.
        // Without the second step the field would keep pointing at the old instance.
        PortalApplication.getInstance().setOkhttpClient();
        client = PortalApplication.getInstance().getOkhttpClient();
    }

    private static String dateconvert(int datein) {
        // Left-pads a single-digit value to two characters for date parts: 7 becomes "07", while
        // 12 stays "12".
        if (datein < 10) {
            return "0" + String.valueOf(datein);
        } else {
            return String.valueOf(datein);
        }
    }


    public void login(Callback callback, String userid, String pass, String instanceid, String token) {
        // Refetching here picks up any client swapped in by clearClient since the last request.
        client = PortalApplication.getInstance().getOkhttpClient();
        // Redirects are not followed, so a 3xx reply from the server reaches the callback as the
        // response itself. This setting changes the client object obtained above, which
        // PortalApplication hands out and other code may also hold.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Credentials and device identifiers are sent as an application/x-www-form-urlencoded POST
        // body, which FormEncodingBuilder escapes.
        RequestBody body = new FormEncodingBuilder()
                .add("user_id", userid)
                .add("password", pass)
                .add("instance_id", instanceid)
                .add("token", token)
                .build();

        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/auth/app-login")
                .addHeader("User-Agent", USER_AGENT)
                .post(body)
                .build();
        // The response arrives asynchronously. This call is not stored in the call field, so
        // cancelCall cannot abort a login.
        client.newCall(request).enqueue(callback);
    }

    public void newsFeedCategory(Callback callback) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Category list request, authenticated only by the X-Login-Token header, which is read
        // from preferences each time a request is built.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/information-category")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void newsFeedList(Callback callback, String category, String uuid, String limit) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // The base path is chosen first; the guest check at the end can still replace the whole
        // URL.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/information";
        // first records whether the '?' has been added. Only the first query parameter gets it,
        // and later ones follow the trailing '&' left by the previous parameter.
        boolean first = false;
        // A non-empty uuid is appended unencoded as an extra path segment before any query string.
        if (uuid != null && !uuid.equals("")) {
            requestURL = requestURL + "/" + uuid;
        }
        // A category of "pin" is a special value: instead of a category_uuid filter it requests
        // pinned items with is_pinned=1. Any other non-empty value is sent verbatim as
        // category_uuid, and null or empty adds nothing.
        if (category != null && !category.equals("") && !category.equals("pin")) {
            if (!first) {
                requestURL = requestURL + "?";
                first = true;
            }
            requestURL = requestURL + "category_uuid=" + category + "&";
        } else if (category != null && category.equals("pin")) {
            if (!first) {
                requestURL = requestURL + "?";
                first = true;
            }
            requestURL = requestURL + "is_pinned=1&";
        }
        // Example: uuid "a1", category "pin" and limit "20" give
        // <domain>/information/a1?is_pinned=1&page_size=20&, with the trailing '&' left in place.
        // With all three empty, the URL is just <domain>/information.
        if (limit != null && !limit.equals("")) {
            if (!first) {
                requestURL = requestURL + "?";
                first = true;
            }
            requestURL = requestURL + "page_size=" + limit + "&";
        }
        // For the guest user the whole URL is replaced. uuid, category and limit are all dropped,
        // and the guest listing is requested without any query.
        if (SharedPreferenceFactory.getUserId(mContext).equals("guest"))
            requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/information-guest";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void newsFeedSetReadAll(Callback callback, String informationid) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // informationid is appended unencoded as a path segment, and the request is a GET with no
        // body.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/information/set-read-all/" + informationid;

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void newsFeedDetail(Callback callback, String uuid) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/information/view/" + uuid;

        // Guest users get the guest detail path with the same uuid; the login token header is sent
        // in both cases.
        if (SharedPreferenceFactory.getUserId(mContext).equals("guest"))
            requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/information-guest/view/" + uuid;

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void timeTableList(Callback callback, String rangestart, String rangeend) {
        //時間割情報取得
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // rangestart and rangeend are inserted verbatim. The caller must supply values already
        // formatted for the date_from and date_to parameters and free of characters that would
        // break the query.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/class-schedule?date_from=" + rangestart + "&date_to=" + rangeend;

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        // Stored in call so that cancelCall can abort a timetable load still in flight.
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void bustimeUpdateCheck(Callback callback) {
        //バスダイヤの更新有無に関するアップデート確認
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // Fixed host outside the connection domain, sent without a login token. android_appver is
        // the version code, 8.
        String requestURL = "https://bus-revision.example/services/bus/api/v1/revision.php" + "?android_appver=" + String.valueOf(BuildConfig.VERSION_CODE);

        // Only the User-Agent header is set here; no X-Login-Token goes to this host.
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    //バスダイヤファイルのインストール
    public void bustimeUpdate(String downloadid, Callback callback) {

        //設定更新
        client.setFollowRedirects(false);
        // Uses the client field as left by the constructor or a previous method, without
        // refetching it, so a client replaced in PortalApplication after that point is not used
        // here.
        client.setFollowSslRedirects(false);

        // downloadid is sent unencoded as the rev query value. This request carries neither a
        // User-Agent nor a login token.
        String requestURL = "https://bus-download.example/services/bus/api/v1/download.php" + "?rev=" + downloadid;


        Request request = new Request.Builder()
                .url(requestURL)
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void questionnaireCategory(Callback callback) {
        // Like the other questionnaire methods, this reuses the client field without refetching
        // it.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "" + "/questionnaire-category";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);

    }

    public void normalQuestionnaireList(Callback callback, String category, String activefilter) {
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // activefilter becomes the path segment right after /questionnaire/, so an empty value
        // yields a URL ending in a slash.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "" + "/questionnaire/" + activefilter;
        // Only a non-empty category adds a query string. For example, category "c9" gives
        // .../questionnaire/<filter>?category_uuid=c9&.
        if (category != null && !category.equals("")) {
            requestURL = requestURL + "?";
            requestURL = requestURL + "category_uuid=" + category + "&";
        }

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void questionnaireContent(Callback callback, String uuid) {
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // uuid is appended unencoded; the request is stored in call and can be cancelled.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "" + "/questionnaire/view/" + uuid;

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void keijiList(Callback callback) {
        //時間割情報取得
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // Requests all class-schedule entries. This method and the cancel, extra and change lists
        // below differ only in the final path segment.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/class-schedule/all";
        // When the stored service name equals the literal compared here, a fixed debug_date query
        // parameter is appended. Otherwise the URL has no query string.
        if (SharedPreferenceFactory.getServiceName(mContext).equals("ステージング"))
            requestURL = requestURL + "?debug_date=20200401";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void kyuukouList(Callback callback) {
        //時間割情報取得
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/class-schedule/cancel";
        // Same service-name check as keijiList, applied to the cancel list.
        if (SharedPreferenceFactory.getServiceName(mContext).equals("ステージング"))
            requestURL = requestURL + "?debug_date=20200401";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void hokouList(Callback callback) {
        //時間割情報取得
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/class-schedule/extra";
        // Same service-name check, applied to the extra list.
        if (SharedPreferenceFactory.getServiceName(mContext).equals("ステージング"))
            requestURL = requestURL + "?debug_date=20200401";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void henkouList(Callback callback) {
        //時間割情報取得
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/class-schedule/change";
        // Same service-name check, applied to the change list.
        if (SharedPreferenceFactory.getServiceName(mContext).equals("ステージング"))
            requestURL = requestURL + "?debug_date=20200401";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void downloadFile(Callback callback, String uuid) {
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // Fetches the file body by uuid. The request is stored in call, so a long download can be
        // cancelled through cancelCall.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/file/view/" + uuid;

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void uploadFileWithUri(Callback callback, Context context, Uri uri, String mediatype) throws Exception {
        // The whole content is read into memory before anything else. If the uri cannot be opened,
        // the exception leaves this method before any request is built.
        byte[] data = UtilityClass.readBytes(context.getContentResolver().openInputStream(uri));

        String displayname = "";

        // The display name is looked up through mContext, while the bytes above were read through
        // the context parameter.
        Cursor cursor =
                mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            // Only the first row is read; its display-name column supplies the name sent to the
            // server.
            cursor.moveToFirst();
            displayname = cursor.getString(nameIndex);
            cursor.close();
            // When the provider gives no display name, the full uri string is used instead.
            // Uri.encode below turns its slashes and colon into escapes, so it still forms one
            // path segment.
            if (displayname == null) {
                displayname = uri.toString();
            }
        } else {
            displayname = uri.toString();
        }
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // MediaType.parse of the caller's string sets the Content-Type of the raw byte body; the
        // file is sent as-is, not as multipart.
        RequestBody body = RequestBody.create(MediaType.parse(mediatype), data);

        // displayname, encoded, becomes the last path segment of the upload URL.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/file/create/" + Uri.encode(displayname);

        // Example: a document named "report 1.pdf" is uploaded by PUT to
        // <domain>/file/create/report%201.pdf.
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .put(body)
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void uploadAnswer(Callback callback, JSONArray answer, String questionnaireuuid) throws Exception {
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        JSONObject requestJSON = new JSONObject();

        // The body is a JSON object wrapping the caller's array as {"answers":[...]}, with the
        // array's contents unchanged.
        requestJSON.put("answers", answer);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJSON.toString());

        // questionnaireuuid is appended unencoded, and the answers are sent with PUT.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/questionnaire/answer/" + questionnaireuuid;

        Request request = new Request.Builder()
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .url(requestURL)
                .put(body)
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    //登録済みカレンダー種別一覧取得
    public void calendarCategory(Callback callback) {
        // Unlike the questionnaire methods, this one refetches the client before use.
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/calendar-source/";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    //指定カレンダーリスト
    public void calendarList(Callback callback, String uuid, String activefilter, String month) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // activefilter becomes the path segment after /calendar/.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/calendar/" + activefilter;
        boolean first = false;

        // The source uuid, when present, is always the first parameter, so it opens the query
        // string without checking first.
        if (uuid != null && !uuid.equals("")) {
            requestURL = requestURL + "?";
            first = true;
            requestURL = requestURL + "calendar_source_uuid=" + uuid + "&";
        }
        // month is sent verbatim as start_at and gets the '?' only when no source uuid preceded
        // it.
        if (month != null && !month.equals("")) {
            if (!first) {
                requestURL = requestURL + "?";
                first = true;
            }
            requestURL = requestURL + "start_at=" + month + "&";
        }

        // page_size is appended to every calendar request; this check adds the '?' when neither
        // earlier parameter did. Example: uuid "s1" with an empty month gives
        // <domain>/calendar/<filter>?calendar_source_uuid=s1&page_size=200&, and both empty give
        // <domain>/calendar/<filter>?page_size=200&.
        if (!first) {
            requestURL = requestURL + "?";
        }
        requestURL = requestURL + "page_size=200&";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void menu(Callback callback) {
        // This request is not stored in call, so cancelCall cannot abort it.
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/menu-sp/";

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void ssoToken(Callback callback) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/sso-app/temp-token/";

        // Besides the login token, the stored password is sent in the X-Password header of this
        // GET to the temp-token path.
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .addHeader("X-Password", SharedPreferenceFactory.getUserPass(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void logout(Callback callback) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Only asks the server to end the session; nothing here clears the stored token or
        // password.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/auth/logout";
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void run() throws Exception {
        // Demonstrates cancellation synchronously: unlike every other method it blocks the calling
        // thread in execute() and prints timings to standard output instead of using a Callback.
        // The request carries no headers.
        Request request = new Request.Builder()
                .url("http://httpbin.org/delay/2") // This URL is served with a 2 second delay.
                .build();

        // startNanos anchors the elapsed seconds printed at each step; dividing nanoseconds by 1e9
        // gives values such as 1.00 on the cancel line.
        final long startNanos = System.nanoTime();
        // This local call shadows the field, so cancelCall has no effect on it; only the scheduled
        // task cancels it.
        final Call call = client.newCall(request);

        // Schedule a job to cancel the call in 1 second.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                System.out.printf("%.2f Canceling call.%n", (System.nanoTime() - startNanos) / 1e9f);
                call.cancel();
                System.out.printf("%.2f Canceled call.%n", (System.nanoTime() - startNanos) / 1e9f);
            }
        }, 1, TimeUnit.SECONDS);

        try {
            System.out.printf("%.2f Executing call.%n", (System.nanoTime() - startNanos) / 1e9f);
            // execute() blocks here. If the scheduled task cancels the call first, execute throws
            // IOException and the catch branch prints the failure; otherwise the completed
            // response is printed.
            Response response = call.execute();
            System.out.printf("%.2f Call was expected to fail, but completed: %s%n",
                    (System.nanoTime() - startNanos) / 1e9f, response);
        } catch (IOException e) {
            System.out.printf("%.2f Call failed as expected: %s%n",
                    (System.nanoTime() - startNanos) / 1e9f, e);
        }
    }

    public void cancelCall() {
        // The null check covers an instance on which no storing method has run yet. Only the most
        // recently stored call is cancelled.
        if (call != null)
            call.cancel();
    }

    public void fileList(Callback callback, String uuid, String foldertype, String limit, String keyword) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // foldertype and uuid are inserted unencoded as two path segments; only the keyword below
        // is escaped.
        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-item/" + foldertype + "/" + uuid;

        // A non-empty keyword is escaped with Uri.encode, so spaces and '&' cannot break the
        // query; for example, keyword "a b" becomes keyword=a%20b&.
        if (keyword != null && !keyword.equals("")) {
            requestURL = requestURL + "?";
            requestURL = requestURL + "keyword=" + Uri.encode(keyword) + "&";
        }

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void uploadShareFile(Callback callback, String folderuuid, String fileuuid, String foldername, String filedescription, long datefrom, long dateto) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Form fields for the new shared file. The publish window longs are sent as decimal
        // strings, so 1000 becomes "1000", with no unit conversion here.
        RequestBody body = new FormEncodingBuilder()
                .add("parent_folder_uuid", folderuuid)
                .add("file_uuid", fileuuid)
                .add("name", foldername)
                .add("description", filedescription)
                .add("publish_start_at", String.valueOf(datefrom))
                .add("publish_end_at", String.valueOf(dateto))
                .build();

        // Creation uses PUT with a form-encoded body, sent to the shared-file create path.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-file/create")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .put(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void uploadShareFolder(Callback callback, String folderuuid, String foldername, String filedescription, long datefrom, long dateto) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Same fields as uploadShareFile without file_uuid; the request goes to the admin
        // folder-creation path.
        RequestBody body = new FormEncodingBuilder()
                .add("parent_folder_uuid", folderuuid)
                .add("name", foldername)
                .add("description", filedescription)
                .add("publish_start_at", String.valueOf(datefrom))
                .add("publish_end_at", String.valueOf(dateto))
                .build();

        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/admin/shared-folder/create")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .put(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void multipleDeleteShareFileAndFolder(Callback callback, JSONArray delarray) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // The whole array is serialized to JSON text and sent as a single form field named items,
        // so the server receives JSON inside a urlencoded body.
        RequestBody body = new FormEncodingBuilder()
                .add("items", delarray.toString())
                .build();

        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-item/multiple-delete")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void singleDeleteShareFileAndFolder(Callback callback, JSONObject deletefile) throws Exception {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // getString throws JSONException when the object has no uuid key, before any request is
        // made. The DELETE carries no body.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-file/delete/" + deletefile.getString("uuid"))
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .delete()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void downloadShareFile(Callback callback, String uuid) {
        // Reuses the client field without refetching and stores the call, as downloadFile does, so
        // the download can be cancelled.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        String requestURL = SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-file/view/" + uuid;

        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    public void editShareFile(Callback callback, String folderuuid, String fileuuid, String foldername, String filedescription, long datefrom, long dateto) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        RequestBody body = new FormEncodingBuilder()
                .add("parent_folder_uuid", folderuuid)
                .add("name", foldername)
                .add("description", filedescription)
                .add("publish_start_at", String.valueOf(datefrom))
                .add("publish_end_at", String.valueOf(dateto))
                .build();

        // fileuuid identifies the file only through the URL. The body repeats the create fields
        // without file_uuid, and the update is sent as a POST.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-file/update/" + fileuuid)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    //共有データ機能初期設定の確認
    public void checkAgreement(Callback callback) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // GET with the login token; interpreting the response is left entirely to the callback.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-setting/check-agreement")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }

    //共有データ機能初期設定画面の取得
    public void getAgreementSentence(Callback callback) {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // GET of the shared-setting view with the login token; the callback receives the response
        // body as returned.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-setting/view")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }

    //共有データ機能初期設定の送信
    public void doShareAgree(Callback callback) throws Exception {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        JSONObject requestJSON = new JSONObject();

        // The body is always {"agree":true}; this method offers no way to send any other value.
        requestJSON.put("agree", true);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJSON.toString());

        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/shared-setting/agree")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .put(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    //お知らせをPIN選択済みに更新
    public void setPin(Callback callback, String id) throws Exception {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // id is placed into the JSON text as-is, and the result is parsed back: id "n1" yields
        // {"uuid":["n1"]}. If the concatenation is not valid JSON, the constructor throws
        // JSONException out of this method.
        JSONObject requestJSON = new JSONObject("{\"uuid\":[\"" + id + "\"]}");
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJSON.toString());

        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/information/set-pin-selected/")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .put(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    //お知らせをPIN選択済みから取り外し
    public void unsetPin(Callback callback, String id) throws Exception {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Same single-element uuid array as setPin, sent with PUT to the unset path.
        JSONObject requestJSON = new JSONObject("{\"uuid\":[\"" + id + "\"]}");
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJSON.toString());

        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/information/unset-pin-selected/")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .put(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    //お知らせGOOD追加
    public void addGood(Callback callback, String id) throws Exception {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // id is appended unencoded as a path segment, and the change is requested with a GET that
        // has no body.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/information/add-good/" + id)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    //お知らせGOOD取り消し
    public void removeGood(Callback callback, String id) throws Exception {
        client = PortalApplication.getInstance().getOkhttpClient();
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        // Counterpart of addGood on the remove-good path, with the same GET form and headers.
        Request request = new Request.Builder()
                .url(SharedPreferenceFactory.getConnectionDomain(mContext) + "/information/remove-good/" + id)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Login-Token", SharedPreferenceFactory.getSSOToken(mContext))
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }
}
