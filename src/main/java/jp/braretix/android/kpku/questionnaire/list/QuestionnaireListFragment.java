/*
 * Shows a paged, pull-to-refresh list of questionnaires for one category and opens the one the
 * user taps. onCreateView reads the category uuid from the arguments, wires both swipe layouts and
 * requests page 1 through NetworkDealer. The result comes back as a Message in processMessage. A
 * success goes to endList, which builds a new adapter for page 1 or merges later pages into the
 * existing one, switches between the list and the empty layout, and installs the click and scroll
 * listeners. nowListPage is shared by the scroll listener, the refresh listener and the failure
 * paths: it is raised before each extra page request and lowered again when that page fails.
 */
package jp.braretix.android.kpku.questionnaire.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;

public class QuestionnaireListFragment extends BaseHandlerFragment {

    QuestionnaireListAdapter adapter;
    ListView listView;

    String categoryUuid;
    /**
     * Number of the last page requested, starting at 1; endList replaces the list when it is 1 and
     * merges otherwise.
     */
    int nowListPage = 1;
    Context mContext;
    /**
     * The same activity as mContext, cast so its category list and its navigation methods can be
     * used.
     */
    QuestionnaireActivity mActivity;

    /**
     * The main layout wraps the list and the empty one wraps the empty text; emptyControl shows
     * exactly one of them, and both get a refresh listener so either gesture reloads page 1.
     */
    SwipeRefreshLayout mainSwipeRefreshLayout;
    SwipeRefreshLayout emptySwipeRefreshLayout;


    public static QuestionnaireListFragment newInstance() {
        return new QuestionnaireListFragment();
    }

    public QuestionnaireListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // このフラグメントがオプションメニューを持つことを指示する
        setHasOptionsMenu(true);

        // Reset because a newly created view starts over with a fresh page 1 request.
        nowListPage = 1;
        mContext = getActivity();
        mActivity = (QuestionnaireActivity)getActivity();

        View rootView = inflater.inflate(R.layout.fragment_news_list, container,
                false);

        //Bundleで渡されたデータを使う時にはこのようにnullポインタのエラーを防ぐためにtry/catchの使い方に気を付ける
        Bundle bundle = getArguments();
        try {

            // If the arguments bundle is null, the exception is reported, categoryUuid keeps its
            // previous value (null on first creation), and startList below is still called with
            // it.
            categoryUuid = bundle.getString("quecateuuid");
        } catch (Exception e) {
            UtilityClass.connectionError(getActivity(), e);
        }


        listView = (ListView) rootView.findViewById(R.id.list);



        // ActionBarのタイトルを変更する
        ActionBar actionBar = ((QuestionnaireActivity) getActivity())
                .getSupportActionBar();
        actionBar.setTitle(R.string.qu_questionnaire_list);

        mainSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_swipe_refresh);
        emptySwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.empty_swipe_refresh);
        mainSwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
        emptySwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));

        TextView emptyTextVie = (TextView) rootView.findViewById(R.id.empty_textview);
        emptyTextVie.setText("アンケートはありません。");

        // The request is asynchronous; its result arrives through processMessage with one of the
        // two codes given in startList.
        startList(categoryUuid, 1);


        //一旦ここでemptyの制御を行う
        // The request is asynchronous, so the empty layout is shown until endList receives data.
        emptyControl(null);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



    }

    @Override
    public void onResume() {
        super.onResume();




    }


    /** オプションメニュー作成時に呼び出される */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // 既存メニューのクリア
        menu.clear();

        // メニュー追加
        inflater.inflate(R.menu.next_menu, menu);

        //次へを非表示に
        MenuItem next = menu.findItem(R.id.action_next);
        // The menu from next_menu is reused here with its next action hidden.
        next.setVisible(false);

        try {
            menu.add(Menu.NONE,Menu.NONE,Menu.NONE, "すべてのお知らせ");

            // Category items get ids index+1, so id 0 (Menu.NONE) stays the "all" entry and id i+1
            // matches categoryJSONArray element i.
            if (mActivity.categoryJSONArray != null) {
                for (int i = 0; i < mActivity.categoryJSONArray.length(); i++) {
                    menu.add(Menu.NONE,i+1,Menu.NONE, mActivity.categoryJSONArray.getJSONObject(i).getString("name"));
                }
            }
        } catch (Exception e) {
            UtilityClass.connectionError(getActivity(), e);
        }



    }

    /** オプションメニューのアイテム選択時に呼び出される */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {





        return true;
    }


    @Override
    public void processMessage(Message msg) {
        // プログレスダイアログを終了する
        if (progressDialogFragment != null) {
            // The dialog is dismissed for both results, so the one started in startList is closed
            // once the request ends.
            progressDialogFragment.dismiss();
        }

        switch (msg.what) {
            case UtilityClass.SUCCESS_NORMAL_QUESTIONNAIRE_LIST:
                endList(msg);
                break;

            case UtilityClass.FAIL_NORMAL_QUESTIONNAIRE_LIST:
                // Both spinners are stopped because the refresh may have started from either
                // layout.
                mainSwipeRefreshLayout.setRefreshing(false);
                emptySwipeRefreshLayout.setRefreshing(false);
                UtilityClass.connectionError(getActivity(), msg);
                // A failed next page keeps the rows already shown and is asked for again on the next scroll.
                if (nowListPage > 1) {
                    nowListPage--;
                    // The rows already loaded decide whether the list or the empty layout is
                    // shown.
                    emptyControl(adapter.getDataArray());
                } else {
                    //一応empty制御
                    emptyControl(null);
                }
                break;

        }


    }

    // 取得開始*****************************************************************************************************************************************
    // アンケート一覧
    void startList(String uuid,int page) {
        // Any earlier dialog is closed first, so a refresh or scroll during loading does not leave
        // a second dialog open.
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        progressDialogFragment = ProgressDialogFragment.newInstance(
                getString(R.string.qu_connecting), getString(R.string.qu_gettinglist), true, null);
        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "qactivity");

        // A new NetworkDealer is made for each request; the callback carries the success and
        // failure codes that processMessage switches on, and the page number is sent as a string.
        networkDealer = new NetworkDealer(getActivity());
        networkDealer.normalQuestionnaireList(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_NORMAL_QUESTIONNAIRE_LIST, UtilityClass.FAIL_NORMAL_QUESTIONNAIRE_LIST),uuid,String.valueOf(page));
    }


    // 取得戻り
    void endList(Message msg) {

        // The response text is read from the "body" key of this bundle below.
        final Bundle bundle = msg.getData();



        // プログレスダイアログを終了する
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        // Both spinners are stopped because either layout may have started the refresh.
        mainSwipeRefreshLayout.setRefreshing(false);
        emptySwipeRefreshLayout.setRefreshing(false);



        // バンドルからパラメータ取り出し
        String outline = bundle.getString("body");

        try {

            // The success flag arrives as a string and is compared with "true"; a parse failure
            // goes to the outer catch.
            String outlineResult = ParseDealer.getIsSuccessful(outline);

            // 取得成功なら、リストを更新する
            if (outlineResult.equals("true")) {

                final JSONArray contentArray = ParseDealer.getResultItems(outline);

                // A fresh adapter replaces the list for page 1 (first load or refresh) or when
                // none exists yet; later pages are merged into the existing array and need
                // notifyDataSetChanged to redraw.
                if (adapter == null || nowListPage == 1) {
                    // ListViewにAdapterを設定する
                    adapter = new QuestionnaireListAdapter(
                            mContext, contentArray, this);
                    listView.setAdapter(adapter);
                } else {
                    adapter.addDataArray(contentArray);
                    adapter.notifyDataSetChanged();
                }
                // The merged array is captured for the click handler; both listeners are set again
                // after each successful load, so the handler indexes the latest array.
                final JSONArray jsonArray = adapter.getDataArray();


                //emptyの処理をここでする
                emptyControl(jsonArray);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The current time in seconds, the unit that the perform_start_at and
                        // perform_end_at values are compared in with getLong.
                        long nowtime = System.currentTimeMillis() / 1000;
                        try
                        {
                            // A questionnaire that may be answered only once and is already
                            // answered is refused here, before its time window is checked.
                            if (jsonArray.getJSONObject(position).has("can_be_answered_only_once") &&
                                    jsonArray.getJSONObject(position).getString("can_be_answered_only_once").equals("true") &&
                                    jsonArray.getJSONObject(position).has("is_answered") &&
                                    jsonArray.getJSONObject(position).getString("is_answered").equals("true")) {






                                Toast.makeText(getActivity(), "このアンケートは一度のみ回答可能です。", Toast.LENGTH_SHORT).show();
                            } else if (jsonArray.getJSONObject(position).has("perform_start_at") &&
                                    jsonArray.getJSONObject(position).has("perform_end_at") &&
                                    jsonArray.getJSONObject(position).getLong("perform_start_at") < nowtime &&
                                    jsonArray.getJSONObject(position).getLong("perform_end_at") > nowtime) {



                                ((QuestionnaireActivity) getActivity()).inputQuestionnairePick(jsonArray.getJSONObject(position).getString("uuid"));
                                ((QuestionnaireActivity) getActivity()).goDetail();
                            } else {
                                // Reached when a perform key is missing or the current time is
                                // outside the window; both bounds are strict, so with start 1000
                                // and now 1000 the tap is refused.
                                Toast.makeText(getActivity(), "現在の時刻がアンケート実施期間に含まれません。", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            UtilityClass.connectionError(getActivity(),e);
                        }
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // 1ページ20件が埋まっていて末尾まで表示されたら次のページを読み込む
                        if (adapter.getCount() == 20 * nowListPage && totalItemCount == firstVisibleItem + visibleItemCount) {
                            // Example: with two pages loaded, nowListPage is 2 and the next page
                            // is asked for only when exactly 40 rows exist, so a last page of
                            // fewer than 20 rows stops further loading; while a request is in
                            // flight the page is already 3 and 40 ≠ 60, so repeated scroll events
                            // send nothing.
                            additionalReading();
                        }
                    }
                });


            } else {
                // A failed next page is asked for again on the next scroll.
                if (nowListPage > 1) nowListPage--;
                // The error is reported after the page counter has been lowered, so the next
                // scroll retries the same page.
                UtilityClass.connectionError(getActivity(), msg);
            }

        } catch (Exception e) {
            // This catches parse and merge failures; the spinners were already stopped above.
            UtilityClass.connectionError(getActivity(), e);
        }

    }


    public void additionalReading() {

        // The counter is raised before the request so that the scroll check stops matching until
        // this page arrives; both failure paths lower it again.
        nowListPage++;

        startList(categoryUuid, nowListPage);

    }



    //リフレッシュのためのクラス
    private class MyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        QuestionnaireListFragment mFragment;

        MyRefreshListener(QuestionnaireListFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void onRefresh() {

            // Resetting to page 1 makes endList build a new adapter with fresh data instead of
            // merging into the old one.
            nowListPage = 1;
            mFragment.startList(categoryUuid, 1);

        }

    }

    void emptyControl(JSONArray jsonArray) {
        // Null (before any data arrives, or after a failed first page) and an empty array both
        // show the empty layout.
        if (jsonArray == null || jsonArray.length() == 0) {

            mainSwipeRefreshLayout.setVisibility(View.GONE);
            emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            mainSwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptySwipeRefreshLayout.setVisibility(View.GONE);
        }

    }
}
