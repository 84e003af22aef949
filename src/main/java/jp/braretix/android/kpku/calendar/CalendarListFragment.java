/*
 * Shows a paged, sticky-header list of calendar entries fetched from the network, with an empty
 * layout when there is nothing to show. startList sends a page request whose callback carries the
 * success and failure codes, and processMessage routes the outcome to endList or to failure
 * handling. endList either rebuilds the adapter or appends to it, then installs a scroll listener
 * that calls additionalReading when the last row comes into view. The fields gettingList,
 * nowListPage and pageTotal are shared by these steps: they decide which page is asked for next
 * and whether more pages exist. Pulling down on either layout restarts from page 1.
 */
package jp.braretix.android.kpku.calendar;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CalendarListFragment extends BaseHandlerFragment {

	CalendarActivity mActivity;
	Context mContext;

	StickyListHeadersListView listView;
	CalendarListAdapter adapter;

	SwipeRefreshLayout mainSwipeRefreshLayout;
	SwipeRefreshLayout emptySwipeRefreshLayout;


	ProgressDialogFragment progressDialogFragment;

	/**
	 * Set by startList and cleared by endList or the failure branch, so the scroll listener does
	 * not ask for another page while one is still pending.
	 */
	boolean gettingList = false;
	/**
	 * One-based number of the page most recently requested; additionalReading raises it before the
	 * request is sent.
	 */
	int nowListPage = 1;
	/**
	 * Comes from page_total in each successful response; while it is 0, the scroll listener never
	 * loads more.
	 */
	int pageTotal = 0;

	public static CalendarListFragment newInstance() {
		return new CalendarListFragment();
	}

	/**
	 * Saves the adapter rows as JSON text, or "[]" when there is no adapter or data, together with
	 * the current page number.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		JSONArray dataArray = adapter == null ? null : adapter.getDataArray();
		if(dataArray == null) {
			outState.putString("dataJSONArray", "[]");
		} else {
			outState.putString("dataJSONArray", dataArray.toString());
		}
		outState.putInt("nowListPage", nowListPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		mContext = getActivity();
		mActivity = (CalendarActivity)getActivity();

		// Every view creation reloads from the first page, so the page counter has to start there
		// too.
		nowListPage = 1;

		View view = inflater.inflate(R.layout.fragment_calendar_list, container, false);

		listView = (StickyListHeadersListView) view.findViewById(R.id.list);

		mainSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_swipe_refresh);
		emptySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.empty_swipe_refresh);
		// Both layouts get a refresh listener because emptyControl shows only one of them at a
		// time.
		mainSwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
		emptySwipeRefreshLayout.setOnRefreshListener(new MyRefreshListener(this));
		TextView emptyTextView = (TextView) view.findViewById(R.id.empty_textview);
		emptyTextView.setText("学年暦はありません。");

		// emptyControl(null) shows the empty layout until the first response replaces it.
		try {
			if (savedInstanceState == null) {
				startList(1);
				emptyControl(null);
			} else {
				startList(1);
				emptyControl(null);
			}
		} catch(Exception e) {
			UtilityClass.connectionError(getActivity(), e);
		}
		return view;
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
	public void processMessage(Message message) {
		// Any reply ends the pull-to-refresh spinner, whether it reports success or failure.
		mainSwipeRefreshLayout.setRefreshing(false);
		emptySwipeRefreshLayout.setRefreshing(false);
		switch (message.what) {
			case UtilityClass.SUCCESS_CALENDAR_LIST:
				endList(message);
				break;

			case UtilityClass.FAIL_CALENDAR_LIST:
				if(progressDialogFragment != null) progressDialogFragment.dismiss();
				UtilityClass.connectionError(getActivity(), message);
				// A failed later page keeps the rows shown, and the next scroll to the end asks for
				// it again. A failed first page switches to the empty layout, where pulling down retries.
				if (nowListPage > 1) nowListPage--;
				else emptyControl(new JSONArray());
				gettingList = false;
				break;

			default:
				break;
		}
	}

	/**
	 * Needs a "ccuuid" string in the fragment arguments. Any open progress dialog is dismissed
	 * before a new one is shown, so repeated calls do not stack dialogs.
	 */
	void startList(int nPage) {
		gettingList = true;
		String ccuuid = getArguments().getString("ccuuid");
		if(progressDialogFragment != null) progressDialogFragment.dismiss();
		progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getString(R.string.ca_connectiong),
				getActivity().getString(R.string.ca_getting_calendar), true, null);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(), "calendarlistfragment");

		networkDealer = new NetworkDealer(getActivity());
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		Timestamp currentTimestamp = new Timestamp(calendar.getTimeInMillis());
		// The time is sent in whole seconds through integer division; for example, 5999 ms becomes
		// "5".
		networkDealer.calendarList(new MyOkHttpCallback(null, this, null, UtilityClass.SUCCESS_CALENDAR_LIST, UtilityClass.FAIL_CALENDAR_LIST), ccuuid, String.valueOf(nPage), String.valueOf(currentTimestamp.getTime() / 1000));
	}

	/**
	 * On success, builds the rows for the page that was requested. If the reply is not successful,
	 * or parsing throws, it reports the error and finishes the host activity.
	 */
	private void endList(Message message) {
		Bundle bundle = message.getData();
		if(progressDialogFragment != null) progressDialogFragment.dismiss();
		mainSwipeRefreshLayout.setRefreshing(false);
		emptySwipeRefreshLayout.setRefreshing(false);
		try {
			String result = bundle.getString("body");
			if (ParseDealer.getIsSuccessful(result).equals("true")) {
				JSONObject object = new JSONObject(result).getJSONObject("result");
				pageTotal = object.getInt("page_total");
				JSONArray dataArray = ParseDealer.getResultItems(result);
				dataArray = UtilityClass.convertCalendarData(dataArray);
				// When nowListPage is 1, as after a pull-to-refresh, a new adapter replaces the
				// old rows; later pages are appended to the existing adapter.
				if (adapter == null || nowListPage == 1) {
					adapter = new CalendarListAdapter(mContext, dataArray);
					listView.setAdapter(adapter);
				} else {
					adapter.addDataArray(dataArray);
					adapter.notifyDataSetChanged();
				}
				// Uses all rows in the adapter, not just this page, so an empty later page does
				// not hide rows already shown.
				emptyControl(adapter.getDataArray());
				// A fresh listener is set after each success. It reads pageTotal, nowListPage and
				// gettingList when scrolling happens, so it always sees their latest values.
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState) {

					}

					// firstVisibleItem + visibleItemCount == totalItemCount holds when the last item is on
					// screen. For example, first visible 10 plus 5 visible equals a total of 15.
					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Load the next page once the last item becomes visible
						if (pageTotal > nowListPage && !gettingList && (totalItemCount == firstVisibleItem + visibleItemCount)) {
							additionalReading();
						}
					}
				});
			} else {
				UtilityClass.connectionError(getActivity(), message);
				getActivity().finish();
			}
		} catch (Exception e) {
			UtilityClass.connectionError(mContext, e);
			getActivity().finish();
		}
		// Cleared on every path through endList, so a failed parse does not block later loads.
		gettingList = false;
	}

	/**
	 * The failure branch of processMessage lowers the counter again if this request fails.
	 */
	public void additionalReading() {
		nowListPage++;
		startList(nowListPage);
	}


	/**
	 * A null or zero-length array selects the empty layout; any rows select the list layout.
	 */
	void emptyControl(JSONArray dataArray) {
		if (dataArray != null && dataArray.length() != 0) {
			mainSwipeRefreshLayout.setVisibility(View.VISIBLE);
			emptySwipeRefreshLayout.setVisibility(View.GONE);
		} else {
			mainSwipeRefreshLayout.setVisibility(View.GONE);
			emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restarts paging at page 1; endList then builds a new adapter instead of appending.
	 */
	private class MyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		CalendarListFragment fragment = null;

		MyRefreshListener(CalendarListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onRefresh() {
			nowListPage = 1;
			fragment.startList(nowListPage);
		}
	}
}
