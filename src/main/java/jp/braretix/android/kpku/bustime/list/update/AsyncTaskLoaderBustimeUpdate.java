/*
 * Downloads a bus timetable archive on a background thread, writes it to a temporary zip file and
 * returns that file's path as the loader result, or null on a non-200 response or an IOException.
 * While downloading it posts messages to the supplied Handler: first one with the body's content
 * length (what 2), then one per read chunk carrying that chunk's byte count (what 1), so the
 * receiver adds them up as progress. The lifecycle overrides cache the last delivered path, hand
 * it back on start, and force a new load when nothing is cached or content changed.
 */
package jp.braretix.android.kpku.bustime.list.update;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.loader.content.AsyncTaskLoader;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.braretix.android.kpku.BuildConfig;
import jp.braretix.android.kpku.util.UtilityClass;

public class AsyncTaskLoaderBustimeUpdate extends AsyncTaskLoader<String> {
    Context mContext;
    Handler mHandler;
    private Integer mRevision;

    //プログレスバー用送受信信号
    private static int MSGCODE_PROGRESS = 1;
    private static int MSGCODE_SIZE = 2;
    private static String BUNDLE_PROGRESS = "BUNDLE_PROGRESS";

    public AsyncTaskLoaderBustimeUpdate(Context context, Handler handler, Integer revision) {
        super(context);
        mContext = context;
        mHandler = handler;
        mRevision = revision;
    }

    /**
     * This constructor leaves the handler and revision null.
     */
    public AsyncTaskLoaderBustimeUpdate(Context context) {
        super(context);
        mContext = context;
    }

    private String result;

    @Override
    public String loadInBackground() {
        OkHttpClient client = new OkHttpClient();
        // The query carries the requested revision and the app's version code; the whole URL goes
        // through UtilityClass.serverUrl before use.
        Request request = new Request.Builder()
                .url(UtilityClass.serverUrl("https://transit.example/services/bus/api/v1/download.php?rev=" + mRevision + "&android_appver=" + String.valueOf(BuildConfig.VERSION_CODE)))
                .get()
                .build();
        Call call = client.newCall(request);

        try {
            Response response = call.execute();

            if (response.code() == 200) {
                //大きさを送信
                Message msg = new Message();
                // contentLength is -1 when the server does not state the size, and the receiver
                // uses this value as the progress maximum.
                msg.arg1 = (int) response.body().contentLength();
                msg.what = MSGCODE_SIZE;
                mHandler.sendMessage(msg);

                //ダウンロード
                File tempFile = File.createTempFile("temp_database", ".zip");
                OutputStream out = new FileOutputStream(tempFile);

                InputStream is = response.body().byteStream();
                byte[] bytes = new byte[1024];
                int len;
                Bundle bundle = new Bundle();
                // Each read fills at most 1024 bytes, and only that chunk's length is sent, so the
                // receiver must add it to its running total; a 2500-byte body might arrive as
                // 1024, 1024 and 452, three messages summing to the size sent earlier.
                while ((len = is.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                    bundle.clear();
                    bundle.putInt(BUNDLE_PROGRESS, len);
                    msg = new Message();
                    msg.what = MSGCODE_PROGRESS;
                    msg.arg1 = len;
                    mHandler.sendMessage(msg);
                }

                out.close();
                is.close();
                // The caller gets a path to a temporary zip, not its contents, and must read the
                // file itself.
                return tempFile.getPath();
            }
            // Any status other than 200 closes the body and falls through to the null result.
            response.body().close();
        } catch (IOException e) {
            // A network or file error gives null, which the receiver treats as no update.
            return null;
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        // A cached path is redelivered at once; a fresh load starts only if none is cached or
        // content changed.
        if(result != null) {
            deliverResult(result);
        }
        if(takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        stopLoading();
        // Clearing the cache makes the next start run a new download.
        result = null;
    }

    @Override
    public void deliverResult(String result) {
        // A result that arrives after reset is dropped and the cache emptied instead of being
        // delivered.
        if(isReset()) {
            if(this.result != null) {
                this.result = null;
            }
            return;
        }
        this.result = result;

        super.deliverResult(result);
    }
}
