/*
 * Shows a paged list of news items for the category named by the "ncuuid" argument. Requests go
 * out through NetworkDealer, and their results come back as messages to processMessage, which
 * sends them to endList or endCategory. Pull-to-refresh on either layout first reloads the
 * categories; endCategory stores them on the activity and then restarts the list at page 1.
 * nowListPage is shared by the request, response, scroll and failure paths, and it decides whether
 * a response replaces the list or is appended to it. Rows are marked read by setting "is_read" to
 * "true" in the adapter's array: on tap, for a pushed uuid, through pushRefreshList, or for all
 * rows through refreshAdapter.
 */
package jp.braretix.android.kpku.newsfeed;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedFragment extends BaseHandlerFragment {

	Context mContext;
	/**
	 * Last page number requested; it starts at 1, grows by one per scroll-triggered load and drops
	 * back by one when that load fails.
	 */
	int nowListPage = 1;
	NewsFeedAdapter adapter;
	FragmentActivity mActivity;
	ListView listView;
	SwipeRefreshLayout mainSwipeRefreshLayout;
	SwipeRefreshLayout emptySwipeRefreshLayout;
	
	public static NewsFeedFragment newInstance() {
		
		NewsFeedFragment fragment = new NewsFeedFragment();
		
		return fragment;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//メンバー変数へのセット
		mContext = getActivity();
		mActivity = getActivity();
		// Reset together with the new view, so the first response here replaces the adapter
		// instead of being appended to rows from an earlier view.
		nowListPage = 1;
		
		//viewの取得
		View view = inflater.inflate(R.layout.fragment_news_list, container, false);
		listView = (ListView)view.findViewById(R.id.list);
		mainSwipeRefreshLayout  = (SwipeRefreshLayout) view.findViewById(R.id.main_swipe_refresh);
		emptySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.empty_swipe_refresh);
		// Both layouts need the listener because emptyControl shows only one of them at a time.
		mainSwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
		emptySwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
		
		//おしらせなし画面に表示する文言
		TextView textView = (TextView)view.findViewById(R.id.empty_textview);
		textView.setText("お知らせはありません。");
		
		//リストデータの取得
		startList(1);
		
		//listviewがからの場合の処理
		emptyControl(null);
		
		return view;

	}
	
	/**
	 * Guests never load past page 1. The pre-increment keeps the counter equal to the page just
	 * requested, so a failure can undo it in processMessage.
	 */
	public void additionalReading(){
	
		//追加読み込み
		if (!SharedPreferenceFactory.getUserId(mContext).equals("guest")) {
			startList(++nowListPage);
		}

	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void processMessage(Message msg) {
		
		if(progressDialogFragment != null){
			progressDialogFragment.dismiss();
		}
		
		//更新画面表示停止
		mainSwipeRefreshLayout.setRefreshing(false);
		emptySwipeRefreshLayout.setRefreshing(false);

		switch(msg.what){
		// -6 is a failed list request and -5 a failed category request. A failed later page keeps
		// the rows shown and is asked for again on the next scroll to the end; any other failure
		// shows the empty screen, which keeps its own pull-to-refresh.
		case UtilityClass.FAIL_NEWSFEED_LIST:
		case UtilityClass.FAIL_NEWSFEED_CATEGORY:
			UtilityClass.connectionError(getActivity(), msg);
			if (msg.what == UtilityClass.FAIL_NEWSFEED_LIST && nowListPage > 1) nowListPage--;
			else emptyControl(new JSONArray());
			break;

		case UtilityClass.SUCCESS_NEWSFEED_CATEGORY :
			endCategory(msg);
			break;
		case UtilityClass.SUCCESS_NEWSFEED_LIST :
			endList(msg);
			break;

		}
	}
	
	/**
	 * The fragment must carry an arguments bundle, since getArguments() returns null otherwise.
	 * Any open progress dialog is replaced, and the result arrives in processMessage as
	 * SUCCESS_NEWSFEED_LIST or FAIL_NEWSFEED_LIST.
	 */
	void startList(int page){

		String categoryUuid  = getArguments().getString("ncuuid");
		
		if(progressDialogFragment != null){
			progressDialogFragment.dismiss();
		}
		progressDialogFragment = ProgressDialogFragment.newInstance(
				getActivity().getString(R.string.ne_connecting),
				getActivity().getString(R.string.ne_getting_news_list),
				true, null);
	
		progressDialogFragment.show(getActivity().getSupportFragmentManager(), "nffragment");

		networkDealer = new NetworkDealer(getActivity());
		networkDealer.newsFeedList(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_NEWSFEED_LIST, UtilityClass.FAIL_NEWSFEED_LIST), categoryUuid,String.valueOf(page),"");
		
	}
	
	/**
	 * Same dialog-and-request pattern as startList, but the result codes route to endCategory,
	 * which then calls startList(1).
	 */
	public void startCategory(){

		if(progressDialogFragment != null){
			progressDialogFragment.dismiss();
		}
		progressDialogFragment = ProgressDialogFragment.newInstance(
				getActivity().getString(R.string.ne_connecting),
				getActivity().getString(R.string.ne_getting_news_category),
				true, null);
	
		progressDialogFragment.show(getActivity().getSupportFragmentManager(), "nffragment");

		networkDealer = new NetworkDealer(getActivity());
		networkDealer.newsFeedCategory(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_NEWSFEED_CATEGORY, UtilityClass.FAIL_NEWSFEED_CATEGORY));
		
	}
	
	/**
	 * On success, a page after the first is appended to the existing adapter; otherwise a new
	 * adapter replaces the list. For example, page 2 with 20 items turns 20 rows into 40.
	 */
	private void endList(Message msg){
		
		Bundle bundle = msg.getData();
		if(progressDialogFragment != null){
			progressDialogFragment.dismiss();
		}
		String json = bundle.getString("body");
		
		try {
			if(ParseDealer.getIsSuccessful(json).equals("true")){
				JSONArray resultItems = ParseDealer.getResultItems(json);
				
				if(adapter!=null && nowListPage!=1){
					adapter.addDataArray(resultItems);
					adapter.notifyDataSetChanged();
				}else{
					adapter = new NewsFeedAdapter(mContext, resultItems);
					listView.setAdapter(adapter);
				}
				
				//表示中の全データ
				final JSONArray jsonArray = adapter.getDataArray();
				
				emptyControl(jsonArray);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							//既読にしてから詳細へ
							JSONObject readObject = jsonArray.getJSONObject(position);
							readObject.put("is_read", "true");
							jsonArray.put(position, readObject);
							adapter.setDataArray(jsonArray); 
							adapter.notifyDataSetChanged();
							((NewsFeedActivity)getActivity()).startDetail(jsonArray.getJSONObject(position).getString("uuid"));
						} catch (Exception e) {
							UtilityClass.connectionError(getActivity(), e);
						}			
					}});
				
				listView.setOnScrollListener(new AbsListView.OnScrollListener(){

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						
						// Paging continues only while every loaded page was full. For example, 40
						// rows on page 2 triggers a load at the bottom, but 35 rows does not. Once
						// the counter moves to 3, 40 no longer equals 60, so repeated scroll
						// callbacks send no new request until the page arrives.
						if(adapter.getCount() == nowListPage*20){
							//最下部にきたときのみ
							if(totalItemCount == (firstVisibleItem + visibleItemCount)){
								additionalReading();
							}
						}

					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						
					}});
				
				//プッシュ通知で受け取ったお知らせがあれば詳細を開いて既読にする
				String pushedNewsUuid = SharedPreferenceFactory.getPushedNewsUuid(getActivity());
				// The stored uuid is cleared after its detail opens, so a pushed item opens only
				// once; matching rows are then marked read.
				if (!pushedNewsUuid.equals("")) {
					((NewsFeedActivity)getActivity()).startDetail(pushedNewsUuid);
					SharedPreferenceFactory.setPushedNewsUuid(getActivity(), "");
					for (int i = 0;i < jsonArray.length();i++) {
						JSONObject aJSONObject = jsonArray.getJSONObject(i);
						if (pushedNewsUuid.equals(aJSONObject.getString("uuid"))) {
							aJSONObject.put("is_read", "true");
							jsonArray.put(i, aJSONObject);
						}
					}
					adapter.setDataArray(jsonArray); 
					adapter.notifyDataSetChanged();
				}
			}else{
				// An unsuccessful body or a parse error shows the empty screen.
				UtilityClass.connectionError(getActivity(), msg);
				emptyControl(null);
			}

		} catch (Exception e) {
			UtilityClass.connectionError(mContext, e);
			emptyControl(null);
		}
	
	}
	
	/**
	 * Requires a list response to have arrived, because adapter is null before that. Every row
	 * whose "uuid" matches is marked read, and a row without "uuid" throws to the caller.
	 */
	public void pushRefreshList(String targetUuid) throws  Exception {
		JSONArray jsonArray = adapter.getDataArray();
		for (int i = 0;i < jsonArray.length();i++) {
			JSONObject aJSONObject = jsonArray.getJSONObject(i);
			if (targetUuid.equals(aJSONObject.getString("uuid"))) {
				aJSONObject.put("is_read", "true");
				jsonArray.put(i, aJSONObject);
			}
		}
		adapter.setDataArray(jsonArray); 
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Stores the categories on the activity and rebuilds the options menu from them, then reloads
	 * page 1. Any failure here closes the activity.
	 */
	private void endCategory(Message msg){
		
		Bundle bundle = msg.getData();
		if(progressDialogFragment != null){
			progressDialogFragment.dismiss();
		}
		
		//更新画面表示停止
		mainSwipeRefreshLayout.setRefreshing(false);
		emptySwipeRefreshLayout.setRefreshing(false);
		
		String json = bundle.getString("body");
		
		try {
			if(ParseDealer.getIsSuccessful(json).equals("true")){
				
				((NewsFeedActivity)getActivity()).categoryJSONArray = ParseDealer.getResultItems(json);
				
				//メニューの随時更新
				getActivity().invalidateOptionsMenu();
				
				//リストデータの取得
				nowListPage = 1;
				startList(1);
				
			}else{
				UtilityClass.connectionError(getActivity(), msg);
				getActivity().finish();
			}
		} catch (Exception e) {
			UtilityClass.connectionError(getActivity(), e);
			getActivity().finish();
		}
	
	}
	
	/**
	 * Null or an empty array shows the empty layout; anything else shows the list layout.
	 */
	void emptyControl(JSONArray jsonArray){
		
		if(jsonArray != null && jsonArray.length() != 0){
			mainSwipeRefreshLayout.setVisibility(View.VISIBLE);
			emptySwipeRefreshLayout.setVisibility(View.GONE);			
		}else{
			mainSwipeRefreshLayout.setVisibility(View.GONE);
			emptySwipeRefreshLayout.setVisibility(View.VISIBLE);			
		}

	}

	//既読一括
	public void refreshAdapter() throws Exception {
		JSONArray jsonArray = adapter.getDataArray();
		for (int i = 0;i < jsonArray.length();i++) {
			JSONObject aJSONObject = jsonArray.getJSONObject(i);
			// JSONObject.put returns the same object, so each slot is rewritten with its own row,
			// now marked read.
			jsonArray.put(i,aJSONObject.put("is_read", "true"));
		}
		adapter.setDataArray(jsonArray);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A refresh reloads the categories first, and endCategory then reloads the list.
	 */
	private class MyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		NewsFeedFragment fragment;
		
		MyRefreshListener(NewsFeedFragment fragment){
			this.fragment = fragment;
		}

		@Override
		public void onRefresh() { fragment.startCategory(); }
		
	}

}
