/*
 * Shows the news list for one category at a time and lets the user switch category from the
 * options menu, open a pushed item's detail, and mark a category as read. Each server call shows a
 * progress dialog, and the call's result reaches processMessage under a SUCCESS_ or FAIL_ code,
 * which routes it to the matching end method. The category array fetched at start feeds both the
 * menu entries and the dialog title in startSetReadAll. listCategoryUuid records which list
 * goNewsFeed last showed. Download and storage-permission state come from the superclass.
 */
package jp.braretix.android.kpku.newsfeed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.DownloadActivity;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * お知らせアクティビティクラス
 */
public class NewsFeedActivity extends DownloadActivity {

    /**
     * mContext and mActivity both refer to this activity. mActivity is used inside the dialog
     * listener, where this would mean the listener.
     */
    Context mContext;
    NewsFeedActivity mActivity;
    FragmentManager myFragmentManager;
    /**
     * Replaced on every goNewsFeed call, and null until the first one. onNewIntent and
     * endSetReadAll act on whichever instance is current.
     */
    NewsFeedFragment newsFeedFragment;
    /**
     * "" means all news, "pin" means pinned news, and anything else is a category uuid.
     * onCreateOptionsMenu and startSetReadAll both branch on it.
     */
    String listCategoryUuid = ""; //お知らせリストカテゴリ
    Menu menu; //メニューアイテム
    /**
     * Stays null for a guest. After endCategory it holds the server's items, or an empty array if
     * the fetch or parse failed. Entry i becomes menu item id i + 2.
     */
    public JSONArray categoryJSONArray; //お知らせカテゴリ

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_container_with_action_bar_and_category_text);
        mContext = this;
        mActivity = this;

        // FragmentManager取得
        myFragmentManager = getSupportFragmentManager();

        // アクションバーの設定
        Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
        tool_bar.setTitle(mContext.getString(R.string.ne_news));
        setSupportActionBar(tool_bar);

        // インテントで渡されたUUIDを保存
        String uuid = getIntent().getStringExtra("uuid");
        // Only a non-empty uuid is stored. The starting intent does not open a detail dialog here,
        // unlike onNewIntent.
        if (uuid != null && !uuid.equals("")) {
            SharedPreferenceFactory.setPushedNewsUuid(this, uuid);
        }

        // アクションバーやオプションメニューの設定
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // A fresh start and a restore from saved state both fetch the category list again.
            if (UtilityClass.isNull(savedInstanceState)) {
                startCategory(); //カテゴリリスト取得
            } else {
                startCategory(); //カテゴリリスト取得
            }

        } catch (Exception e) {
            // Any exception while setting up the action bar or starting the fetch closes the
            // activity.
            finish();
        }

    }

    /**
     * onNewIntent
     * @param intent intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // インテントのパラメータ処理
        if (intent.getStringExtra("uuid") == null || intent.getStringExtra("uuid").equals("")) {
            //処理なし
        } else {
            // Only a non-empty uuid reaches this point. The detail is requested, and the current
            // list is asked to refresh for that uuid.
            String uuid = intent.getStringExtra("uuid");
            startDetail(uuid); //お知らせ詳細取得
            try {
                // Any exception from the list refresh is ignored, so the detail request above
                // still goes ahead.
                newsFeedFragment.pushRefreshList(uuid);
            } catch (Exception e) {
                // 処理なし
            }
        }

    }

    /**
     * onCreateOptionsMenu
     * @param menu1 menu1
     * @return 真偽値
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {

        // Clearing first makes each rebuild start empty, so the fixed and category entries are not
        // added a second time when invalidateOptionsMenu runs.
        menu1.clear();
        this.menu = menu1;

        try {
            // メニューの構成
            getMenuInflater().inflate(R.menu.newsfeed_menu, menu);
            // Ids 0 and 1 are the fixed entries, and category i gets id i + 2. For example, the
            // first category is id 2, which onOptionsItemSelected maps back with id - 2.
            menu.add(0, 0, 0, "すべてのお知らせ");
            menu.add(0, 1, 1, "ピン留めされたお知らせ");
            if (categoryJSONArray != null) {
                for (int i = 0; i < categoryJSONArray.length(); i++) {
                    menu.add(0, i + 2, i + 2, categoryJSONArray.getJSONObject(i).getString("name"));
                }
            }

            // ピン留めされたお知らせの場合、すべて既読メニューを無効化
            if (listCategoryUuid.equals("pin")) {
                // Read-all is hidden in the pinned list, which matches startSetReadAll refusing
                // that case.
                MenuItem menuItem = menu.findItem(R.id.read_all);
                menuItem.setVisible(false);
            }

        } catch (Exception e) {
            // A failure reading a category name is reported, and the activity closes.
            UtilityClass.connectionError(this, e);
            finish();
        }

        return true;

    }

    /**
     * オプションアイテム選択
     * @param item メニューアイテム
     * @return 真偽値
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //ActionBarの戻るボタンの対応
        if (id == android.R.id.home) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            // With no fragments on the back stack, home closes the activity; otherwise it pops one
            // entry.
            if (count == 0) {
                finish();
            } else {
                fragmentManager.popBackStack();
            }
        } else {
            // オプションメニュー
            MenuItem menuItem = menu.findItem(R.id.read_all);
            try {
                // Id 0 shows all news and id 1 the pinned list. Both set the title to the generic
                // label.
                if (id == 0) {
                    menuItem.setVisible(true);
                    goNewsFeed("");
                    Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
                    tool_bar.setTitle("お知らせ");
                } else if (id == 1) {
                    menuItem.setVisible(false);
                    goNewsFeed("pin");
                    Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
                    tool_bar.setTitle("お知らせ");
                } else if (id == R.id.read_all) {
                    menuItem.setVisible(true);
                    startSetReadAll();
                } else {
                    menuItem.setVisible(true);
                    // Any other id is a category. For example, id 5 reads categoryJSONArray entry
                    // 3 for both the uuid passed to goNewsFeed and the toolbar title.
                    goNewsFeed(categoryJSONArray.getJSONObject(id - 2).getString("uuid"));
                    Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
                    tool_bar.setTitle(categoryJSONArray.getJSONObject(id - 2).getString("name"));
                }
            } catch (Exception e) {
                UtilityClass.connectionError(this, e);
                finish();
            }
        }

        // super is still called after the item has been handled here.
        return super.onOptionsItemSelected(item);

    }

    /**
     * messageの振り分け処理
     * @param retMessage message
     */
    @Override
    public void processMessage(Message retMessage) {
        super.processMessage(retMessage);

        // Whichever call finished, its progress dialog is closed before the result is handled.
        if (progressDialogFragment != null) progressDialogFragment.dismiss();

        switch (retMessage.what) {
            // A failed category fetch still goes through endCategory. That method falls back to an
            // empty category list and the all-news page.
            case UtilityClass.FAIL_NEWSFEED_CATEGORY: // カテゴリ取得エラー
                UtilityClass.connectionError(this, retMessage);
                endCategory(retMessage);
                break;
            // Read-all and detail failures only report the error, and the current list stays as it
            // is.
            case UtilityClass.FAIL_SET_READ_ALL: // 既読設定エラー
            case UtilityClass.FAIL_NEWSFEED_DETAIL: // 詳細取得エラー
                UtilityClass.connectionError(this, retMessage);
                break;
            case UtilityClass.SUCCESS_NEWSFEED_CATEGORY: // カテゴリ取得
                endCategory(retMessage);
                break;
            case UtilityClass.SUCCESS_NEWSFEED_DETAIL: // 詳細取得
                endDetail(retMessage);
                break;
            case UtilityClass.SUCCESS_SET_READ_ALL: // 既読設定
                endSetReadAll(retMessage);
                break;
        }

    }

    /**
     * パーミッション結果取得
     * @param requestCode requestCode
     * @param permissions permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case UtilityClass.REQUEST_CODE_STRAGE_PERMISSION: { //パーミッション結果の取得

                // Permission counts as granted only if every entry was granted. An empty
                // permissions array also counts as granted.
                boolean isGotPermission = true;
                for (int j = 0; j < permissions.length; j++) {
                    if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                        isGotPermission = false;
                    }
                }
                if (isGotPermission) {
                    // The download resumes with the request stored before permission was asked,
                    // but only when both parts are present.
                    if (requestFiles != null && requestPosition != null)
                        startDownload(requestFiles, requestPosition);
                }

            }
            break;
            default: {
                // Any other request code goes to the superclass handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }


    /**
     * カテゴリリスト取得認証処理開始
     */
    void startCategory() {

        //認証されていない場合
        boolean isGuest = SharedPreferenceFactory.getUserId(this).equals("guest");
        // A guest skips the server call and opens the all-news list. categoryJSONArray then stays
        // null, and only the two fixed menu entries appear.
        if (isGuest) {
            goNewsFeed("");
            return;
        }

        // Any earlier dialog is dismissed before the shared field is replaced, so only one dialog
        // is tracked at a time.
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ti_connecting), getString(R.string.ti_getting_news_category), true, null);
        progressDialogFragment.show(getSupportFragmentManager(), "nfactivity");

        // The two codes given to the callback are the ones processMessage matches for this
        // request.
        networkDealer = new NetworkDealer(this);
        networkDealer.newsFeedCategory(
                new MyOkHttpCallback(
                        this,
                        null,
                        null,
                        UtilityClass.SUCCESS_NEWSFEED_CATEGORY,
                        UtilityClass.FAIL_NEWSFEED_CATEGORY
                )
        );

    }

    /**
     * カテゴリリスト取得認証処理終了
     *
     * @param retMessage retMessage
     */
    void endCategory(final Message retMessage) {

        String body = retMessage.getData().getString("body");
        try {
            // is_successful is compared as the string "true". Any other value is handled like a
            // parse failure.
            if (ParseDealer.getIsSuccessful(body).equals("true")) {
                // Categories are read from result.items, and invalidateOptionsMenu rebuilds the
                // menu from them.
                categoryJSONArray = ParseDealer.getResultItems(body);
                invalidateOptionsMenu();
                goNewsFeed("");
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            // On any failure the menu is rebuilt with no categories, and the all-news list still
            // opens.
            categoryJSONArray = new JSONArray();
            invalidateOptionsMenu();
            goNewsFeed("");
        }

    }


    /**
     * お知らせリストページに移動
     *
     * @param listCategoryUuid listCategoryUuid
     */
    public void goNewsFeed(String listCategoryUuid) {
        // The whole back stack is popped before replacing, so only the new list remains.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = myFragmentManager.beginTransaction();
        newsFeedFragment = NewsFeedFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("ncuuid", listCategoryUuid);
        newsFeedFragment.setArguments(bundle);
        transaction.replace(R.id.container, newsFeedFragment, "nffragment");
        transaction.commit();
        // Runs the commit at once, so newsFeedFragment is attached before this method returns.
        myFragmentManager.executePendingTransactions();
        // Recorded after the switch, for onCreateOptionsMenu and startSetReadAll to read.
        this.listCategoryUuid = listCategoryUuid;
    }

    /**
     * 設定アプリを表示
     */
    private void openSettings() {
        // Opens this app's page in system settings, using a package: URI built from
        // getPackageName.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * お知らせ詳細取得通信開始
     * @param uuid uuid
     */
    public void startDetail(final String uuid) {
        // Uses the same dialog pattern as startCategory. The result comes back under the detail
        // codes.
        if (progressDialogFragment != null) progressDialogFragment.dismiss();
        progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), getString(R.string.ne_getting_news_detail), true, null);
        progressDialogFragment.show(getSupportFragmentManager(), "nfactivity");
        networkDealer = new NetworkDealer(this);
        networkDealer.newsFeedDetail(
                new MyOkHttpCallback(
                        this,
                        null,
                        null,
                        UtilityClass.SUCCESS_NEWSFEED_DETAIL,
                        UtilityClass.FAIL_NEWSFEED_DETAIL
                ),
                uuid
        );
    }

    /**
     * お知らせ詳細取得通信終了
     *
     * @param retMessage retMessage
     */
    private void endDetail(final Message retMessage) {

        String body = retMessage.getData().getString("body");
        try {
            // On success the whole result object is handed to a dialog fragment. A false flag and
            // a parse error are both reported as connection errors.
            if (ParseDealer.getIsSuccessful(body).equals("true")) {
                JSONObject jobj = new JSONObject(body);
                JSONObject jsonObject = jobj.getJSONObject("result");
                NewsFeedDialogFragment newsFeedItemDetailDialogFragment = new NewsFeedDialogFragment();
                newsFeedItemDetailDialogFragment.setData(jsonObject);
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                newsFeedItemDetailDialogFragment.show(transaction, "test");
            } else {
                UtilityClass.connectionError(this, retMessage);
            }
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }

    }

    /**
     * お知らせ既読通信開始
     * @throws Exception JSONデータ解析失敗
     */
    protected void startSetReadAll() throws Exception {

        // The dialog title is the current category's name. "", an unmatched uuid or no categories
        // (a guest's) fall back to the all-news label.
        String categoryName = "";
        for (int i = 0; categoryJSONArray != null && i < categoryJSONArray.length(); i++) {
            if (listCategoryUuid.equals(categoryJSONArray.getJSONObject(i).getString("uuid"))) {
                categoryName = categoryJSONArray.getJSONObject(i).getString("name");
            }
        }
        if (categoryName.equals("")) categoryName = "すべてのお知らせ";

        // The pinned list is refused with a toast, even though the menu normally hides read-all
        // there.
        if (listCategoryUuid.equals("pin")) {
            //ピン留めお知らせからの場合
            Toast.makeText(this, "ピン留めされたお知らせを全て既読にすることはできません。", Toast.LENGTH_SHORT).show();
        } else {
            mActivity = this;
            // The request starts only on OK. Cancel does nothing, and setCancelable(false) stops
            // back or outside taps from dismissing the question.
            new AlertDialog.Builder(this)
                    .setTitle(categoryName)
                    .setMessage("お知らせを全て既読にしますか？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (progressDialogFragment != null) progressDialogFragment.dismiss();
                            progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.ne_connecting), getString(R.string.ne_set_read_all), true, null);
                            progressDialogFragment.show(getSupportFragmentManager(), "nfactivity");
                            networkDealer = new NetworkDealer(mActivity);
                            // listCategoryUuid is read when OK is pressed; "" stands for the
                            // all-news list.
                            networkDealer.newsFeedSetReadAll(
                                    new MyOkHttpCallback(
                                            mActivity,
                                            null,
                                            null,
                                            UtilityClass.SUCCESS_SET_READ_ALL,
                                            UtilityClass.FAIL_SET_READ_ALL
                                    ),
                                    listCategoryUuid
                            );
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .create()
                    .show();
        }

    }

    /**
     * お知らせ既読通信終了
     * @param retMessage retMessage
     */
    private void endSetReadAll(final Message retMessage) {

        String body = retMessage.getData().getString("body");
        try {
            // On success the server's result.message is shown, and the current list is refreshed
            // so it reflects the new read state.
            if (ParseDealer.getIsSuccessful(body).equals("true")) {
                JSONObject jobj = new JSONObject(body);
                Toast.makeText(this, jobj.getJSONObject("result").getString("message"), Toast.LENGTH_LONG).show();
                newsFeedFragment.refreshAdapter();
            } else {
                UtilityClass.connectionError(this, retMessage);
            }
        } catch (Exception e) {
            UtilityClass.connectionError(this, e);
        }

    }

}
