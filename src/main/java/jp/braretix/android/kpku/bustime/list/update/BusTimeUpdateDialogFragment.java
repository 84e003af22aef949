/*
 * Shows a horizontal progress dialog while AsyncTaskLoaderBustimeUpdate downloads the timetable,
 * then loads the downloaded file into the bus-time database and tells the calling activity it is
 * done. onCreateDialog builds the ProgressDialog kept in a static field; onCreateView reads the
 * "revision" and "caller" arguments and restarts loader 0, created with the static handler. That
 * handler applies size, progress and dismiss messages to the shared dialog. On finish, a non-empty
 * path goes to DBHelperBusTime, a dismiss message is posted and endLoad calls endBusTimeUpdate on
 * the activity chosen by the caller id.
 */
package jp.braretix.android.kpku.bustime.list.update;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.IOException;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.bustime.list.BusTimeListActivity;
import jp.braretix.android.kpku.databases.DBHelperBusTime;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.util.UtilityClass;

public class BusTimeUpdateDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<String> {
    private static final String TAG = "BusTimeUpdateDialogFragment";

    private static final String SQLITE_FILENAME = "BusTimeDB";
    private static ProgressDialog progressDialog;
    static Context mContext;

    /**
     * Progress messages add arg1 to the current value, so the bar moves by each chunk's size up to
     * the maximum set by the size message.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSGCODE_PROGRESS) {
                progressDialog.setProgress(progressDialog.getProgress() + msg.arg1);
            } else if (msg.what == MSGCODE_SIZE) {
                progressDialog.setMax(msg.arg1);
            } else if (msg.what == PROGRESS_DISMISS) {
                progressDialog.dismiss();
            }
        }
    };

    //プログレスバー用送受信信号
    private static int MSGCODE_PROGRESS = 1;
    /**
     * Codes 1 and 2 must equal the loader's own values, as the loader sends these raw ints; code 3
     * is posted only by this fragment to close the dialog.
     */
    private static int MSGCODE_SIZE = 2;
    private static int PROGRESS_DISMISS = 3;
    private static String BUNDLE_PROGRESS = "BUNDLE_PROGRESS";

    Integer mDatabaseVersion;
    // 呼び出し元
    Integer callerActivityId;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();

        // The arguments must carry "revision", sent to the server and used as the database
        // version, and "caller", matched in endLoad; getInt gives 0 for a missing key.
        Bundle extras = getArguments();

        // extractout databaseversion
        mDatabaseVersion = extras.getInt("revision");

        //呼び出し元チェック
        callerActivityId = extras.getInt("caller");

        // restartLoader drops any existing loader 0, so each new view starts a fresh download.
        getLoaderManager().restartLoader(0, null, this);



        // Returning no view leaves the dialog built in onCreateDialog as the only UI.
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();

        // get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this.getActivity().getApplicationContext());

        //カスタムタイトル
        View view = inflater.inflate(R.layout.dialog_fragment_bustime_update, null);

        // プログレスバー
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCustomTitle(view);
        // The bar is determinate; its maximum comes later from the loader's size message.
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        return progressDialog;
    }


    @NonNull
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The shared static handler is passed in so the loader's messages reach the static
        // progressDialog.
        return new AsyncTaskLoaderBustimeUpdate(mContext, mHandler, mDatabaseVersion);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<String> loader, String data) {
        // A null or empty path means the download failed or got a non-200 status; the database is
        // left alone, but the dialog is still closed and the caller still notified.
        if(data != null && !data.isEmpty()) {
            DBHelperBusTime dbHelper = new DBHelperBusTime(mContext, SQLITE_FILENAME, null, mDatabaseVersion);
            try {
                dbHelper.updateDataBaseFromNetwork(data);
            } catch (IOException e) {
                UtilityClass.connectionError(mContext, e);
            }
        }
        // Dismissal goes through the handler queue, behind the progress messages already posted.
        Message msg = new Message();
        msg.what = PROGRESS_DISMISS;
        mHandler.sendMessage(msg);
        endLoad();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<String> loader) {
        // A reset also notifies the caller, so it hears once the loader is torn down.
        endLoad();
    }

    void endLoad() {
        // The caller id is matched against UtilityClass constants and the host activity cast to
        // that type; any other id does nothing.
        if (callerActivityId.equals(UtilityClass.InitializeActivity)) {
            ((InitializeActivity) getActivity()).endBusTimeUpdate();
        } else if (callerActivityId.equals(UtilityClass.BusTimeListActivity)) {
            ((BusTimeListActivity) getActivity()).endBusTimeUpdate();
        }
    }
}
