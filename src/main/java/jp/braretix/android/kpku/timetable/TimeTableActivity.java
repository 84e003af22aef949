/*
 * Hosts the main timetable screen plus a sliding menu of eleven shortcuts laid out as a horizontal
 * grid. A tap on a menu cell reads the item id from the cell's tag and dispatches to a go* method.
 * Dragging a cell reorders the ids; each move is saved to preferences and reloaded as the starting
 * order. Network replies come back through processMessage by result code: category replies update
 * the static unreadCount shown as a badge on the News item, detail replies open a news dialog, and
 * token replies open a single sign-on link. The static context, activity and sliding layer are set
 * in onCreate and read by the static adapter, so they must be assigned before setSlidingLayer
 * runs.
 */
package jp.braretix.android.kpku.timetable;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.braretix.android.kpku.BuildConfig;
import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.bustime.list.BusTimeListActivity;
import jp.braretix.android.kpku.calendar.CalendarActivity;
import jp.braretix.android.kpku.curriculum.CurriculumInfoActivity;
import jp.braretix.android.kpku.educator.EducatorDialogFragment;
import jp.braretix.android.kpku.link.LinkDialogFragment;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.newsfeed.NewsFeedActivity;
import jp.braretix.android.kpku.newsfeed.NewsFeedPersonalActivity;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.setting.SettingActivity;
import jp.braretix.android.kpku.util.DownloadActivity;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.MyRecyclerViewHolder;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeTableActivity extends DownloadActivity {
	String ssoUuid;
	Handler mHandler;
	ParseDealer parseDealer;
	MyAdapter recyclerAdapter;

	/**
	 * Static so the static MyAdapter and its click handlers can reach the current screen; each
	 * onCreate overwrites them with the newest instance.
	 */
	static Context mContext;
	static TimeTableActivity mActivity;

	static SlidingLayer mSlidingLayer;
	/**
	 * Gson type token for List<Integer>. It is needed because the element type is erased at
	 * runtime, and fromJson would not otherwise know to build Integers.
	 */
	static Type listType = new TypeToken<List<Integer>>() {
	}.getType();

	/**
	 * Sum of unread counts across news categories; it is reset to 0 on each onCreate and shown on
	 * menu item 1.
	 */
	static Integer unreadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Iconify.with(new FontAwesomeModule());

		//画面部品の設定
		setContentView(R.layout.activity_timetable);
		// mContext must be set before setSlidingLayer, because the adapter created there reads the
		// saved menu order through mContext.
		mContext = this;
		mActivity = this;
		unreadCount = 0;
		mHandler = new Handler();

		// networkDealer is a field inherited from DownloadActivity.
		networkDealer = new NetworkDealer(mContext);
		parseDealer = new ParseDealer();

		//メインメニューの設定
		setSlidingLayer();

		//初期画面遷移
		goTimeTable();
	}

	@Override
	public void onResume() {
		super.onResume();

		UtilityClass.refreshFcmToken(this);

		// Feeds the News item's unread badge through code 5 (endNewsCategory).
		if (!SharedPreferenceFactory.getUserId(this).equals("guest")) {
			new NetworkDealer(this).newsFeedCategory(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_NEWSFEED_CATEGORY, UtilityClass.FAIL_NEWSFEED_CATEGORY));
		}

		// The stored uuid is cleared before the request, so a pushed news item opens once and not
		// again on the next resume.
		String uuid = SharedPreferenceFactory.getPushedNewsUuid(this);
		if (!uuid.equals("")) {
			SharedPreferenceFactory.setPushedNewsUuid(this, "");
			startNewsDetail(uuid);
		}
	}

	@Override
	public void processMessage(Message msg) {
		super.processMessage(msg);

		// Any reply, success or failure, closes the current progress dialog before dispatch.
		if (progressDialogFragment != null) {
			progressDialogFragment.dismiss();
		}

		// Codes not listed here get only the superclass handling.
		switch (msg.what) {
			case UtilityClass.FAIL_SSO_TOKEN:
			case UtilityClass.FAIL_NEWSFEED_DETAIL:
			case UtilityClass.FAIL_NEWSFEED_CATEGORY:
				UtilityClass.connectionError(this, msg);
				break;
			case UtilityClass.SUCCESS_SSO_TOKEN:
				endSSOToken(msg);
				break;
			case UtilityClass.SUCCESS_NEWSFEED_CATEGORY:
				endNewsCategory(msg);
				break;
			case UtilityClass.SUCCESS_NEWSFEED_DETAIL:
				endNewsDetail(msg);
				break;
		}
	}

	/**
	 * The default order 0..10 matches the rowId switch in onCellItemClickListener.
	 */
	private static List<Integer> getMenuSequence() {
		List<Integer> sequence = new ArrayList<Integer>() {{
			add(0);
			add(1);
			add(2);
			add(3);
			add(4);
			add(5);
			add(6);
			add(7);
			add(8);
			add(9);
			add(10);
		}};

		String str = SharedPreferenceFactory.getMainMenuSequence(mContext);
		// An empty string or the literal text "null" counts as nothing saved, which keeps the
		// default order.
		if (!str.equals("") && !str.equals("null")) {
			List<Integer> list = new Gson().fromJson(str, listType);
			// A saved list is used only if it has at least as many entries as the default. A
			// shorter one (an 8-entry list saved before items 8..10) falls back to the default order.
			if (list.size() >= sequence.size()) {
				sequence = list;
			}
		}
		return sequence;
	}

	/**
	 * Called from onItemMove after each drag step, so a reordered menu is what getMenuSequence
	 * returns after a restart.
	 */
	private static void saveMenuSequence(List<Integer> sequence) {
		SharedPreferenceFactory.setMainMenuSequence(mContext, sequence);
	}

	public void goTimeTable() {
		//フラグメントマネージャ取得
		FragmentManager manager = getSupportFragmentManager();
		// The base fragment replaces the container without a back-stack entry, so Back does not
		// step back to an empty container.
		TimeTableBaseFragment fragment = TimeTableBaseFragment.newInstance();
		manager.beginTransaction()
				.replace(R.id.container, fragment)
				.commit();
	}

	public void goCurriculumInfo() {
		// Guest users get a login-required toast instead of the screen; goAcademicCalendar,
		// goLink, goQuestionnaire and goFileShare use the same check.
		if (SharedPreferenceFactory.getUserId(this).equals("guest")) {
			Toast.makeText(this, "こちらの機能を利用するにはログインする必要があります。", Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(mActivity, CurriculumInfoActivity.class);
			startActivity(intent);
		}
	}

	public void goNews() {
		Intent intent = new Intent(mActivity, NewsFeedActivity.class);
		startActivity(intent);
	}

	public void goNewsPersonal() {
		Intent intent = new Intent(mActivity, NewsFeedPersonalActivity.class);
		startActivity(intent);
	}

	public void goAcademicCalendar() {
		if (SharedPreferenceFactory.getUserId(this).equals("guest")) {
			Toast.makeText(this, "こちらの機能を利用するにはログインする必要があります。", Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(mActivity, CalendarActivity.class);
			startActivity(intent);
		}
	}

	public void goLink() {
		if (SharedPreferenceFactory.getUserId(this).equals("guest")) {
			Toast.makeText(this, "こちらの機能を利用するにはログインする必要があります。", Toast.LENGTH_SHORT).show();
		}
		else {
			LinkDialogFragment dialogFragment = new LinkDialogFragment();
			dialogFragment.show(mActivity.getSupportFragmentManager(), "test");
		}
	}

	public void goSetting() {
		Intent intent = new Intent(mActivity, SettingActivity.class);
		startActivity(intent);
	}

	public void goBusTime() {
		Intent intent = new Intent(mActivity, BusTimeListActivity.class);
		startActivity(intent);
	}

	public void goQuestionnaire() {
		if (SharedPreferenceFactory.getUserId(this).equals("guest")) {
			Toast.makeText(this, "こちらの機能を利用するにはログインする必要があります。", Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(mActivity, QuestionnaireActivity.class);
			startActivity(intent);
		}
	}

	public void goFileShare() {
		if (SharedPreferenceFactory.getUserId(this).equals("guest")) {
			Toast.makeText(this, "こちらの機能を利用するにはログインする必要があります。", Toast.LENGTH_SHORT).show();
		}
		else {
			EducatorDialogFragment dialogFragment = new EducatorDialogFragment();
			dialogFragment.show(mActivity.getSupportFragmentManager(), "educator");
		}
	}

	public void goConnectUs() {
		String url = getString(R.string.support_site_url) + "feedback/"
				+ "?device_type=" + "Android"
				+ "&os_version=" + Build.VERSION.RELEASE
				+ "&app_version=" + BuildConfig.VERSION_NAME
				+ "&sender=" + SharedPreferenceFactory.getUserId(mContext);
		UtilityClass.goWeb(this, getString(R.string.ku_univ_contact_form));
	}

	public void goSupportWeb() {
		UtilityClass.goWeb(this, getString(R.string.support_site_url));
	}

	void endSSOToken(Message msg) {
		// Expects a body shaped like {"result":{"temp_token":...}} and opens the connection
		// domain's app-jump page for ssoUuid with that token. Any parse error goes to
		// connectionError.
		String body = msg.getData().getString("body");
		try {
			JSONObject result = new JSONObject(body);
			JSONObject subResult = result.getJSONObject("result");
			String token = subResult.getString("temp_token");
			UtilityClass.goWeb(this, SharedPreferenceFactory.getConnectionDomain(this) + "/sso-link/app-jump/" + ssoUuid + "?temp_token=" + token);
		} catch (Exception e) {
			UtilityClass.connectionError(this, e);
		}
	}

	void endNewsCategory(Message msg) {
		if (progressDialogFragment != null) {
			progressDialogFragment.dismiss();
		}
		String body = msg.getData().getString("body");
		try {
			if (ParseDealer.getIsSuccessful(body).equals("true")) {
				JSONArray categories = ParseDealer.getResultItems(body);
				// Adds up unread_count across all categories. For example, counts 2 and 3 give 5,
				// which the News cell shows as its badge; a total of 0 hides the badge.
				int count = 0;

				for (int i = 0; i < categories.length(); i++) {
					JSONObject cate = categories.getJSONObject(i);
					count += cate.getInt("unread_count");
				}
				unreadCount = count;
			}
			else {
				UtilityClass.connectionError(this, msg);
			}
		} catch (Exception e) {
			UtilityClass.connectionError(this, e);
		}

		// Rebinds all cells even after an error, so the badge reflects whatever unreadCount now
		// holds.
		recyclerAdapter.notifyDataSetChanged();
	}

	void setSlidingLayer() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		RecyclerView rv = (RecyclerView) findViewById(R.id.recycler0);
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);

		rv.setHasFixedSize(true);
		// Seven rows laid out horizontally, so 11 items fill 2 columns (7 + 4).
		GridLayoutManager rl = new GridLayoutManager(mContext, 7, GridLayoutManager.HORIZONTAL, false);
		rv.setLayoutManager(rl);

		recyclerAdapter = new MyAdapter();
		rv.setAdapter(recyclerAdapter);

		// Drag events are routed to the adapter, which reorders and saves the list.
		SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(recyclerAdapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(rv);

		//メニュー以外を押した時の処理
		rv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the grid outside a cell closes the menu if it is open.
				if (!mSlidingLayer.isClosed()) {
					mSlidingLayer.closeLayer(true);
				}
			}
		});

		//メニューボタンを押した時の処理
		ImageButton slidingMenu = (ImageButton) findViewById(R.id.sidemenu_more);
		slidingMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button toggles the layer, with animation.
				if (mSlidingLayer.isClosed()) {
					mSlidingLayer.openLayer(true);
				}
				else {
					mSlidingLayer.closeLayer(true);
				}
			}
		});
	}

	public void startNewsDetail(String uuid) {
		// Any dialog still showing is dismissed first, so only one progress dialog is on screen.
		if (progressDialogFragment != null) {
			progressDialogFragment.dismiss();
		}
		progressDialogFragment = ProgressDialogFragment.newInstance(
				getString(R.string.ne_connecting),
				getString(R.string.ne_getting_news_detail),
				true, null);

		progressDialogFragment.show(getSupportFragmentManager(), "nfactivity");


		// The reply arrives in processMessage as SUCCESS_NEWSFEED_DETAIL or FAIL_NEWSFEED_DETAIL;
		// the success case is handled by endNewsDetail.
		networkDealer = new NetworkDealer(this);
		networkDealer.newsFeedDetail(new MyOkHttpCallback(this, null, null, UtilityClass.SUCCESS_NEWSFEED_DETAIL, UtilityClass.FAIL_NEWSFEED_DETAIL), uuid);
	}

	private void endNewsDetail(Message msg) {
		String body = msg.getData().getString("body");
		try {
			if (ParseDealer.getIsSuccessful(body).equals("true")) {
				// Only the inner "result" object is handed to the dialog.
				JSONObject result = new JSONObject(body);
				result = result.getJSONObject("result");

				// Uses the subclass whose dismissAction is empty.
				NewsFeedDialogFragmentForTimeTable dialogFragment = new NewsFeedDialogFragmentForTimeTable();
				dialogFragment.setData(result);

				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				dialogFragment.show(t, "test");
			}
			else {
				UtilityClass.connectionError(this, msg);
			}
		} catch (Exception e) {
			UtilityClass.connectionError(this, e);
		}

	}

	//メニュー移動用リサイクラービューデータ保持クラス
	private static class MyAdapter extends RecyclerView.Adapter<MyRecyclerViewHolder> {

		/**
		 * Static, so it holds the order built by the most recent adapter; it lists menu ids in
		 * display order.
		 */
		static List<Integer> mItems;

		private MyAdapter() {
			super();
			// Requires mContext to be set, since getMenuSequence reads preferences through it.
			mItems = getMenuSequence();
		}

		private void onItemMove(int fromPosition, int toPosition) {
			// Moves one item by swapping neighbours step by step. For example, moving position 0
			// to 2 in [0,1,2,3] gives [1,0,2,3] and then [1,2,0,3]; the items in between shift
			// left by one.
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(mItems, i, i + 1);
				}
			}
			else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(mItems, i, i - 1);
				}
			}
			notifyItemMoved(fromPosition, toPosition);
			saveMenuSequence(mItems);
		}

		private void onItemDismiss(int position) {
			// Removal changes only the in-memory list; it is not written to preferences.
			mItems.remove(position);
			notifyItemRemoved(position);
		}


		@Override
		public MyRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_navigation_drawer, parent, false);
			return new MyRecyclerViewHolder(v, new MyRecyclerViewHolder.ViewHolderClicks() {
				@Override
				public void onClickListener(View v) {
					// Closes an open menu without animation.
					if (!mSlidingLayer.isClosed()) {
						mSlidingLayer.closeLayer(false);
					}
				}

				@Override
				public void onCellItemClickListener(View v) {
					// The tag holds the menu id set in onBindViewHolder, not the adapter position,
					// so this switch still picks the right screen after reordering.
					Integer rowId = (Integer) v.getTag();
					if (!mSlidingLayer.isClosed()) {
						mSlidingLayer.closeLayer(false);
					}
					switch (rowId) {
						case 0:
							mActivity.goCurriculumInfo();
							break;
						case 1:
							mActivity.goNews();
							break;
						case 2:
							mActivity.goNewsPersonal();
							break;
						case 3:
							mActivity.goAcademicCalendar();
							break;
						case 4:
							mActivity.goLink();
							break;
						case 5:
							mActivity.goConnectUs();
							break;
						case 6:
							mActivity.goSupportWeb();
							break;
						case 7:
							mActivity.goSetting();
							break;
						case 8:
							mActivity.goBusTime();
							break;
						case 9:
							mActivity.goQuestionnaire();
							break;
						case 10:
							mActivity.goFileShare();
							break;
					}
				}
			});
		}

		@Override
		public void onBindViewHolder(MyRecyclerViewHolder holder, int position) {
			// position is replaced by the menu id at that slot; the icon, labels, tag and badge
			// below are all chosen by id.
			position = mItems.get(position);
			holder.mImageView.setImageResource(UtilityClass.mainSequence.get(position));
			UtilityClass.mainIconCompose(mContext, position, holder.mTextView1, holder.mTextView2);
			holder.mView.setTag(position);

			// Only id 1 (the goNews item) can show the badge. Every other case hides it
			// explicitly, because a recycled holder may still show an earlier badge.
			if (position == 1) {
				if (unreadCount != 0) {
					holder.unreadLayout.setVisibility(View.VISIBLE);
					holder.unreadTextView.setText(String.valueOf(unreadCount));
				}
				else {
					holder.unreadLayout.setVisibility(View.GONE);
				}
			}
			else {
				holder.unreadLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}

	//スワイプ終了処理用Callbackクラス
	private class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

		private final MyAdapter mAdapter;

		private SimpleItemTouchHelperCallback(MyAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Dragging is allowed in all four directions, since the grid has several rows and
			// scrolls horizontally; swipe flags of 0 leave swiping off.
			final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN | ItemTouchHelper.UP;
			final int swipeFlags = 0;
			return makeMovementFlags(dragFlags, swipeFlags);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			// Returning true tells ItemTouchHelper the move took place, so it keeps following the
			// dragged cell.
			mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
			mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// A long press starts the drag, which leaves short taps for navigation.
			return true;
		}
	}


}
