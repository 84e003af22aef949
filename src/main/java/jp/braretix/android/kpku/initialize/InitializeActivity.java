/*
 * Runs the start-up sequence inside a single container view. On a fresh launch it checks the
 * stored agreement flag and shows the consent fragment until that flag is set. It then routes by
 * stored user id, either to the login fragment or straight to the timetable activity, which
 * finishes this one. Network results arrive in processMessage by message code: a successful login
 * stores the user's data and opens the timetable, while the timetable-update check compares the
 * server revision with the stored one and, on every path that does not update, resumes with
 * checkLogin. Each creation also registers the notification channel and records a news uuid passed
 * in the launching intent.
 */
package jp.braretix.android.kpku.initialize;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.bustime.list.update.BusTimeUpdateDialogFragment;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.util.BaseHandlerActivity;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start-up flow: agreement, then the login check, then the timetable. checkAgreement and checkLogin are
 * the entry points that each step calls again when it finishes.
 */
public class InitializeActivity extends BaseHandlerActivity {
    /**
     * mActivity and mContext both hold this activity; the inner listeners and runnables use them
     * in place of the outer this.
     */
    Activity mActivity;
    Context mContext;
    FragmentManager myFragmentManager;
    /**
     * Holds the most recently shown progress dialog. It is dismissed before a new one is shown and
     * whenever any result message arrives.
     */
    ProgressDialogFragment progressDialogFragment;

    /**
     * Kept in a field so that the update dialog's click listener can read the revision after
     * startBusTimeUpdate has returned.
     */
    Integer dbRevision;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The result is ignored; the system keeps the user's choice.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

            });

    /**
     * Only on API 33 and above, where posting notifications needs a runtime permission; on older
     * versions, and when the permission is already granted, it does nothing.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {

            } else {
                // When no rationale is called for, the dialog leads to the system permission
                // request; otherwise it sends the user to the app's system settings page.
                if(!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // 許可ダイアログを表示
                    new AlertDialog.Builder(mContext)
                            .setTitle("確認")
                            .setMessage("お知らせなどのプッシュ通知を受け取るためには通知の許可が必要です")
                            .setPositiveButton(
                                    "次へ"
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //はい
                                            // ユーザーの返答に応じて　通知　権限を取得
                                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    // 拒否されたことがある場合は設定アプリへ誘導
                    new AlertDialog.Builder(mContext)
                            .setTitle("確認")
                            .setMessage("お知らせなどのプッシュ通知を受け取るためには通知の許可が必要です \n設定アプリから通知を有効化してください")
                            .setPositiveButton(
                                    "設定へ"
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //設定へ
                                            // 設定アプリに遷移
                                            String packageUri = "package:" + getPackageName();
                                            Intent intent
                                                    = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse(packageUri));
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(
                                    "許可しない"
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                            .setCancelable(true)
                            .show();
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run there later, after
     * the current callback has returned.
     */
    Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_container);
        createNotificationChannel();
        mContext = this;
        mActivity = this;
        myFragmentManager = getSupportFragmentManager();
        // startBusUpdateCheck sends its request through networkDealer, so it must be set before
        // any update check starts.
        networkDealer = new NetworkDealer(this);
        // The tenant name is a fixed value written on every creation, not one chosen by the user.
        SharedPreferenceFactory.setTenantName(this, "関西大学");
        // An intent with no "uuid" extra leaves any stored pushed-news uuid unchanged.
        String uuid = this.getIntent().getStringExtra("uuid") ;
        if(uuid != null) {
            //通知からのアプリ起動時にセットされる
            SharedPreferenceFactory.setPushedNewsUuid(this,uuid);
        }

        // Runs only on a fresh start. After recreation, the FragmentManager restores the current
        // fragment, and running checkAgreement again would replace it.
        if (UtilityClass.isNull(savedInstanceState)) {
            // Starts the chain checkAgreement, then checkLogin, then a login screen or the
            // timetable.
            checkAgreement();
        }

    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same handling as in onCreate, for an intent delivered to an instance that already
        // exists.
        String uuid = intent.getStringExtra("uuid") ;
        if(uuid != null) {
            //通知からのアプリ起動時にセットされる
            SharedPreferenceFactory.setPushedNewsUuid(this,uuid);
        }
    }

    public void checkAgreement() {
        boolean isAgreed = SharedPreferenceFactory.getAgreeFlag(mContext);
        if(isAgreed) {
            checkLogin();
        } else {
            //同意画面へ
            goAgreement();
        }
    }

    /**
     * An empty user id means no login yet; any other value, including "guest", goes straight to
     * the timetable.
     */
    public void checkLogin() {
        String user_id = SharedPreferenceFactory.getUserId(mContext);
        if(user_id.equals("")) {
            goLogin();
        } else if(user_id.equals("guest")) {
            goTimeTable();
        } else {
            goTimeTable();
        }
    }

    /**
     * CLEAR_TOP removes activities above an existing timetable instance, and finish removes this
     * activity so Back cannot return to start-up.
     */
    public void goTimeTable() {
        Intent intent = new Intent(mActivity, TimeTableActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        mActivity.finish();
    }


    public void goLogin() {

        final FragmentManager manager = getSupportFragmentManager();
        // Popping with a null name and INCLUSIVE clears the whole back stack, so the replaced
        // fragment is the only screen left.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = myFragmentManager.beginTransaction();
        ft.replace(R.id.container, LoginFragment.newInstance(),"flogin");
        ft.commit();
        // Runs the commit at once rather than later, so the new fragment is in place before this
        // method returns.
        myFragmentManager.executePendingTransactions();
    }

    public void goAgreement() {
        final FragmentManager manager = getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = myFragmentManager.beginTransaction();
        ft.replace(R.id.container, AgreementFragment.newInstance(),"fragmentagree");
        ft.commit();
        myFragmentManager.executePendingTransactions();
    }

    /**
     * The permission dialog belongs to the activity's window, so replacing the fragment right
     * after does not dismiss it.
     */
    public void goLoginComplete() {
        //通知の許可
        askNotificationPermission();
        final FragmentManager manager = getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = myFragmentManager.beginTransaction();
        ft.replace(R.id.container, LoginCompleteFragment.newInstance(),"fragmentlogincomp");
        ft.commit();
        myFragmentManager.executePendingTransactions();
    }

    /**
     * Delegates to startBusUpdateCheck; the result comes back to processMessage.
     */
    public void goBusUpdate(){
        startBusUpdateCheck();
    }

    @Override
    public void processMessage(android.os.Message message) {
        // Runs for every message code, because each request that reaches here showed a progress
        // dialog first.
        if(progressDialogFragment != null)progressDialogFragment.dismiss();
        Bundle bundle = message.getData();
        switch (message.what) {
            case UtilityClass.SUCCESS_LOGIN:
                {
                    String body = bundle.getString("body");
                    try {
                        String isSuccessful = ParseDealer.getIsSuccessful(body);
                        // The success field is compared as the string "true", so any other value,
                        // or a missing one, counts as failure.
                        if (isSuccessful.equals("true")) {
                            SharedPreferenceFactory.setUserUUId(this, ParseDealer.getUserUuid(body));
                            SharedPreferenceFactory.setSSOToken(this, ParseDealer.getResultLoginToken(body));
                            SharedPreferenceFactory.setUserName(this, ParseDealer.getUserName(body));
                            SharedPreferenceFactory.setUserEmail(this, ParseDealer.getUserEmail(body));
                            // The body is parsed again to reach user.groups; a missing "user",
                            // "groups" or "personal_id" key throws JSONException, handled by the
                            // catch below.
                            JSONObject jsonObject = new JSONObject(body);
                            JSONObject user = jsonObject.getJSONObject("user");
                            JSONArray groups = user.getJSONArray("groups");
                            String user_add_info = "";
                            user_add_info = UtilityClass.parceGroupInfo(groups);
                            SharedPreferenceFactory.setUserAddInfo(this, user_add_info);
                            SharedPreferenceFactory.setUserPersonalId(this,new JSONObject(body).getJSONObject("user").getString("personal_id"));
                            Toast.makeText(this, ParseDealer.getResultMessage(body), Toast.LENGTH_LONG).show();
                            // A successful login opens the timetable directly; values stored above
                            // stay stored even if a later step throws.
                            goTimeTable();
                        } else {
                            // The login fragment is shown again before the error, so the user can
                            // retry.
                            goLogin();
                            UtilityClass.connectionError(this, message);
                        }
                    } catch(Exception e) {
                        UtilityClass.connectionError(this, e);
                    }
                }
                break;
            case UtilityClass.FAIL_LOGIN:
                goLogin();
                UtilityClass.connectionError(this,message);
                break;
            // The two update-check codes match those passed to MyOkHttpCallback in
            // startBusUpdateCheck.
            case UtilityClass.SUCCESS_BUSTIME_UPDATE_CHECK:
                endBustimeUpdateCheck(message);
                break;
            case UtilityClass.FAIL_BUSTIME_UPDATE_CHECK:
                UtilityClass.connectionError(this, message);
                // A failed check does not block start-up: the error is shown and the flow goes on
                // to checkLogin.
                checkLogin();
                break;
        }

    }

    public void startBusUpdateCheck(){
        if(progressDialogFragment != null)progressDialogFragment.dismiss();
        // Dismissing any earlier dialog first means only one progress dialog is on screen at a
        // time.
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.lo_connecting),"時刻表の更新を確認しています。",true,null);
        progressDialogFragment.show(getSupportFragmentManager(),"flogin");
        // The success and failure codes given here decide which processMessage case handles the
        // response.
        MyOkHttpCallback callback = new MyOkHttpCallback(this, null, null,UtilityClass.SUCCESS_BUSTIME_UPDATE_CHECK,UtilityClass.FAIL_BUSTIME_UPDATE_CHECK);
        networkDealer.bustimeUpdateCheck(callback);
    }
    void endBustimeUpdateCheck(Message message) {
        // The map holds the parsed response fields; only "revision" is read here.
        HashMap<String, String> hashMap = ParseDealer.busTimeUpdateCheck(message.getData().getString("body"));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(hashMap.containsKey("revision")) {
                    int bustimeVersion = SharedPreferenceFactory.getBustimeVersion(mContext);
                    // For example, a stored version of 5 and a server revision of "7" gives 7 > 5,
                    // so the update prompt is shown; "5" gives 5 > 5, false, so start-up
                    // continues. A non-numeric revision makes parseInt throw.
                    if(Integer.parseInt(hashMap.get("revision")) > bustimeVersion) {
                        startBusTimeUpdate(hashMap);
                    } else {
                        endBusTimeUpdate();
                    }
                } else {
                    // The error and the continuation are posted once more, so they run after the
                    // current runnable has finished.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UtilityClass.connectionError(mContext, "時間割更新情報の取得に失敗しました");
                            endBusTimeUpdate();
                        }
                    });

                }
            }
        });
    }

    void startBusTimeUpdate(HashMap<String, String> hashMap) {
        // Parsed again from the map and saved for the "yes" listener below.
        dbRevision = Integer.parseInt(hashMap.get("revision"));
        new AlertDialog.Builder(mContext)
                .setTitle("時刻表アップデート")
                .setMessage("時刻表のデータが更新されました。\nアップデートしてもよろしいですか？")
                .setPositiveButton(
                        "はい"
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //はい
                                BusTimeUpdateDialogFragment busTimeUpdateDialogFragment = new BusTimeUpdateDialogFragment();
                                Bundle bundle = new Bundle();
                                busTimeUpdateDialogFragment.setArguments(null);
                                bundle.putInt("revision",dbRevision);
                                // The caller value tells the update dialog which screen opened it.
                                bundle.putInt("caller",UtilityClass.InitializeActivity);
                                busTimeUpdateDialogFragment.setArguments(bundle);
                                // The update dialog is shown over this activity; start-up goes on
                                // from there, not from this listener.
                                busTimeUpdateDialogFragment.show(getSupportFragmentManager(), "Update_dialog");
                            }
                        })
                .setNegativeButton(
                        "いいえ"
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining still continues start-up through checkLogin.
                                endBusTimeUpdate();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    public void endBusTimeUpdate() {
        // Posted so that checkLogin's fragment transaction runs after the current callback or dialog
        // click has returned, not inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkLogin();
            }
        });
    }

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            String channelId = getString(R.string.channel_id);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id, name and description come from string resources; IMPORTANCE_DEFAULT lets
            // notifications make sound without showing as heads-up.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setLightColor(Color.GREEN);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
            // content.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Register the channel with the system
            android.app.NotificationManager notificationManager = getSystemService(android.app.NotificationManager.class);
            // Calling this again with an existing id does not create a second channel, so running
            // it on every onCreate is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }

}
