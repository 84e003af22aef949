/*
 * Robolectric tests of the timetable home screen, each starting from home as the seeded student
 * against the stub server. The helpers reach into the activity's base fragment for its pager
 * pages, tap a period row to open the detail dialog and wait for both of its child pages, and open
 * the side menu to read or click items by their integer tag. Most assertions read the flattened
 * texts of the view tree, so the order of strings within a row is part of what is checked. The
 * pull-to-refresh test edits the user's JsonObject on the server and removes its notice again in
 * finally.
 */
package jp.braretix.android.kpku.timetable;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.bustime.list.BusTimeListActivity;
import jp.braretix.android.kpku.calendar.CalendarActivity;
import jp.braretix.android.kpku.curriculum.CurriculumInfoActivity;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;
import jp.braretix.android.kpku.newsfeed.NewsFeedActivity;
import jp.braretix.android.kpku.newsfeed.NewsFeedPersonalActivity;
import jp.braretix.android.kpku.questionnaire.QuestionnaireActivity;
import jp.braretix.android.kpku.setting.SettingActivity;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;

/** The home screen: the week, pull to refresh, period memos, today's calendar card and the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")   // each page's first two periods on screen
public class TimeTableTest {
	/**
	 * The rule gives each test a stub server, and app.server() reaches its user records.
	 */
	@Rule public StubServerRule app = new StubServerRule();

	/**
	 * Badge texts exactly as the rows show them: the cancel and extra labels are padded with a
	 * full-width space on each side.
	 */
	static final String CANCEL = "　休講　", EXTRA = "　補講　", CHANGE = "授業変更";

	/** The page of weekday 1 (Mon) .. 7 (Sun) now in the pager. */
	static TimeTableFragment day(TimeTableActivity t, String cursorWeek) {
		TimeTableBaseFragment base = (TimeTableBaseFragment) t.getSupportFragmentManager().findFragmentById(R.id.container);
		// Only pages that are added and whose cursorWeek equals the given string match; if none
		// matches, the test fails with the missing page.
		for (TimeTableFragment f : base.mSectionsPagerAdapter.fragments)
			if (f.isAdded() && cursorWeek.equals(f.cursorWeek)) return f;
		throw new AssertionError("no page " + cursorWeek);
	}

	/** The page the pager now shows. */
	static TimeTableFragment current(TimeTableActivity t) {
		TimeTableBaseFragment base = (TimeTableBaseFragment) t.getSupportFragmentManager().findFragmentById(R.id.container);
		// The pager position starts at 0 while cursorWeek starts at "1" for Monday, so position 0
		// maps to "1" and position 6 to "7".
		return day(t, String.valueOf(base.mViewPager.getCurrentItem() + 1));
	}

	/** Taps period n of the page and returns the detail dialog. */
	static TimeTableDialogBaseFragment tapPeriod(TimeTableActivity t, TimeTableFragment page, int n) {
		ListView lv = page.lv;
		// Period n is at adapter position n - 1; performItemClick needs a row view, so the adapter
		// builds one for the click.
		lv.performItemClick(lv.getAdapter().getView(n - 1, null, lv), n - 1, lv.getItemIdAtPosition(n - 1));
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase") != null);
		TimeTableDialogBaseFragment d = (TimeTableDialogBaseFragment) t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase");
		// Callers read views on both pages, so the method returns only once the second page
		// exists.
		waitUntil(() -> pageOf(d, TimeTableDialog2Fragment.class) != null);
		return d;
	}

	static View pageOf(TimeTableDialogBaseFragment d, Class<?> type) {
		// Same lookup as the dialog's child fragments elsewhere: the first instance of type, or
		// null while none is added.
		for (Fragment f : d.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
		return null;
	}

	static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	static List<String> shown(TimeTableActivity t) { return texts(t.getWindow().getDecorView()); }

	static RecyclerView openMenu(TimeTableActivity t) {
		// sidemenu_more toggles the layer, so it is clicked only while the layer is hidden;
		// clicking it on an open menu would close the menu instead.
		if (t.findViewById(R.id.slidingLayer1).getVisibility() != View.VISIBLE) t.findViewById(R.id.sidemenu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return t.findViewById(R.id.recycler0);
	}

	/** The menu ids in the order the side menu shows them. */
	static List<Integer> menuOrder(TimeTableActivity t) {
		RecyclerView rv = openMenu(t);
		List<Integer> ids = new ArrayList<>();
		// Each item view's tag is its menu id, so reading the tags in adapter position order gives
		// the order shown.
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++) ids.add((Integer) rv.findViewHolderForAdapterPosition(i).itemView.getTag());
		return ids;
	}

	@Test
	public void weekShowsPeriodsBadgesAndLastUpdate() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		List<String> s = shown(t);
		// Tuesday's 2nd period: title, teacher, time, room and the cancellation the server reports
		int i = s.indexOf("データ構造とアルゴリズム");
		// The cancel badge comes right before the title and is followed by the teacher, time and
		// room, which makes the five strings from i - 1 to i + 4.
		assertEquals(s.toString(), Arrays.asList(CANCEL, "データ構造とアルゴリズム", "高橋 健", "10:40〜12:10", "B-201"), s.subList(i - 1, i + 4));
		assertEquals(EXTRA, s.get(s.indexOf("英語コミュニケーション") - 1));
		assertEquals(CHANGE, s.get(s.indexOf("論理回路") - 1));
		// The seed week has exactly one cancellation; the pull test relies on this count going
		// from 1 to 2.
		assertEquals(1, Collections.frequency(s, CANCEL));
		// The footer of Monday's page must read the last update as a four-digit year, a month and
		// day of one or two digits, and a two-digit hour and minute.
		assertTrue(day(t, "1").footerText.getText().toString().matches("最終更新日時: \\d{4}/\\d{1,2}/\\d{1,2} \\d{2}:\\d{2}"));
		// every row on screen, one line or more, shows its period column (1/時/限) whole
		ListView lv = current(t).lv;
		for (int r = 0; r < lv.getChildCount(); r++) {
			View row = lv.getChildAt(r);
			// Only rows whose period_bottom2 exists and is shown are checked, and both of their
			// period views must pass whole.
			if (row.findViewById(R.id.period_bottom2) != null && row.findViewById(R.id.period_bottom2).isShown())
				assertTrue("row " + r, whole(row.findViewById(R.id.period_top)) && whole(row.findViewById(R.id.period_bottom2)));
		}
	}

	@Test
	public void pullToRefreshShowsWhatChangedOnTheServer() throws Exception {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		assertNotEquals(CANCEL, shown(t).get(shown(t).indexOf("線形代数学II") - 1));
		// the server cancels Monday's 1st period in the week shown
		JsonObject cancel = JsonParser.parseString("{\"kind\": \"cancel\", \"class_id\": \"J2101\", \"in\": 1}").getAsJsonObject();
		JsonObject user = app.server().userOf(SharedPreferenceFactory.getSSOToken(t));
		// The notice is added to the array the server serves for this user, so the next fetch
		// returns it.
		user.getAsJsonArray("notices").add(cancel);
		try {
			// pull down on the page shown
			pull(current(t).swipeRefreshLayout);
			waitUntil(() -> Collections.frequency(shown(t), CANCEL) == 2);
			assertEquals(CANCEL, shown(t).get(shown(t).indexOf("線形代数学II") - 1));
		} finally {
			// Taking the notice out in finally restores the user record even when an assertion
			// above fails.
			user.getAsJsonArray("notices").remove(cancel);
		}
	}

	@Test
	public void memoSavedOnAPeriodThenDeletedAfterConfirmation() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		TimeTableDialogBaseFragment d = tapPeriod(t, day(t, "1"), 1);
		View p0 = pageOf(d, TimeTableDialogFragment.class), p1 = pageOf(d, TimeTableDialog2Fragment.class);
		// p0 is the period's detail page, and its title names the weekday and period that were
		// tapped.
		assertEquals("月曜日1時限のスケジュール", text(p0, R.id.title));
		assertEquals("線形代数学II", text(p0, R.id.title1));
		assertEquals("佐藤 一郎", text(p0, R.id.teacher1));
		// The bottom card turns to p1, where edit1 is the memo title and edit2 its note.
		p0.findViewById(R.id.bottomCardView).performClick();
		((TextView) p1.findViewById(R.id.edit1)).setText("小テスト");
		((TextView) p1.findViewById(R.id.edit2)).setText("第3章まで");
		p1.findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After a save the pager is back on page 0, and p0 shows the memo in title2 and the note
		// in teacher2.
		assertEquals(0, d.viewPager.getCurrentItem());
		assertEquals("小テスト", text(p0, R.id.title2));
		assertEquals("第3章まで", text(p0, R.id.teacher2));
		// p0's button closes the dialog, and the home list then shows the memo with its "マイスケジュール"
		// label.
		p0.findViewById(R.id.button).performClick();
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase") == null);
		waitUntil(() -> shown(t).containsAll(Arrays.asList("マイスケジュール", "小テスト", "第3章まで")));

		// the same period again: delete the memo after the confirmation
		View q0 = pageOf(tapPeriod(t, day(t, "1"), 1), TimeTableDialogFragment.class);
		assertEquals("小テスト", text(q0, R.id.title2));
		q0.findViewById(R.id.clear_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("追加スケジュールを削除しますか？", shadowOf(confirm).getMessage().toString());
		// The positive button deletes the memo; the idle runs the toast and the dismissal that
		// follow.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("追加スケジュールを削除しました。", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase") == null);
		waitUntil(() -> !shown(t).contains("小テスト"));
	}

	@Test
	public void noteWithoutTitleIsRefused() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		TimeTableDialogBaseFragment d = tapPeriod(t, day(t, "1"), 1);
		View p0 = pageOf(d, TimeTableDialogFragment.class), p1 = pageOf(d, TimeTableDialog2Fragment.class);
		p0.findViewById(R.id.bottomCardView).performClick();
		((TextView) p1.findViewById(R.id.edit2)).setText("電卓を持参");
		p1.findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("タイトルなしでの登録はできません。\nタイトルを入力するか、備考を削除してください。", ShadowToast.getTextOfLatestToast());
		// A refused save leaves the pager on page 1 and stores nothing, so p0 still reads "登録なし".
		assertEquals(1, d.viewPager.getCurrentItem());
		assertEquals("登録なし", text(p0, R.id.title2));
	}

	@Test
	public void todaysCalendarCardOpensTheAcademicCalendar() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		List<String> events = new ArrayList<>(), sources = new ArrayList<>();
		// The expected values come from the seed file the stub server serves, so the card must
		// show one of its event summaries and one of its source titles.
		for (JsonElement e : stub.StubServer.seed("calendar.json").getAsJsonArray("events")) events.add(e.getAsJsonObject().get("summary").getAsString());
		for (JsonElement e : stub.StubServer.seed("calendar.json").getAsJsonArray("sources")) sources.add(e.getAsJsonObject().get("title").getAsString());
		// a seed event always covers today (電気設備点検, "in": 0)
		assertTrue(text(t.getWindow().getDecorView(), R.id.calendar_title), events.contains(text(t.getWindow().getDecorView(), R.id.calendar_title)));
		assertTrue(sources.contains(text(t.getWindow().getDecorView(), R.id.calendar_category)));
		assertEquals(View.VISIBLE, t.findViewById(R.id.calendar_category).getVisibility());
		// The date is "YYYY年MM月DD日", optionally followed by " - " and more text.
		assertTrue(text(t.getWindow().getDecorView(), R.id.calendar_date).matches("\\d{4}年\\d{2}月\\d{2}日( - .*)?"));
		t.findViewById(R.id.calendar_layout0).performClick();
		assertEquals(CalendarActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sideMenuOpensClosesAndEachItemLeadsWhereItsCaseSays() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		View layer = t.findViewById(R.id.slidingLayer1);
		t.findViewById(R.id.sidemenu_more).performClick();
		assertEquals(View.VISIBLE, layer.getVisibility());
		t.findViewById(R.id.sidemenu_more).performClick();
		assertNotEquals(View.VISIBLE, layer.getVisibility());
		assertTrue(texts(openMenu(t)).containsAll(Arrays.asList("授業情報", "設定", "バス時刻表", "アンケート", "教職員ファイル共有")));

		// Indexed by menu id 0 to 10: a Class expects that activity to start, a string starting
		// with "https:" expects an ACTION_VIEW on that URL, and any other string is the tag of a
		// fragment the item must add.
		Object[] leads = {CurriculumInfoActivity.class, NewsFeedActivity.class, NewsFeedPersonalActivity.class, CalendarActivity.class,
				"test", t.getString(R.string.ku_univ_contact_form), t.getString(R.string.support_site_url), SettingActivity.class,
				BusTimeListActivity.class, QuestionnaireActivity.class, "educator"};
		for (int id = 0; id < leads.length; id++) {
			// The menu is opened again for each item, because each click closes it, as the next
			// line asserts.
			openMenu(t).findViewWithTag(id).performClick();
			assertNotEquals(View.VISIBLE, layer.getVisibility());
			// Idling lets the work the click posted start the activity or add the fragment before
			// the checks.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(t).getNextStartedActivity();
			if (leads[id] instanceof Class) assertEquals(((Class<?>) leads[id]).getName(), next.getComponent().getClassName());
			else if (((String) leads[id]).startsWith("https:")) assertEquals(Intent.ACTION_VIEW + " " + leads[id], next.getAction() + " " + next.getDataString());
			else assertNotNull(leads[id].toString(), t.getSupportFragmentManager().findFragmentByTag((String) leads[id]));
		}
	}

	@Test
	public void newsItemShowsTheServersUnreadSum() throws Exception {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		// The expected badge is computed from the server's own category list, fetched with the
		// same login token header, so it does not rest on fixed seed numbers.
		HttpURLConnection c = (HttpURLConnection) new URL(app.server().origin() + "/api/information-category").openConnection();
		c.setRequestProperty("X-Login-Token", SharedPreferenceFactory.getSSOToken(t));
		int sum = 0;
		for (JsonElement e : JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("result").getAsJsonArray("items"))
			sum += e.getAsJsonObject().get("unread_count").getAsInt();
		assertTrue(sum > 0);
		// Tag 1 is the news item, the one that leads to NewsFeedActivity.
		View news = openMenu(t).findViewWithTag(1);
		assertEquals(View.VISIBLE, news.findViewById(R.id.unread_layout).getVisibility());
		assertEquals(String.valueOf(sum), text(news, R.id.unread_text));
	}

	@Test
	public void draggedMenuOrderIsKeptForTheNextStart() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		RecyclerView rv = openMenu(t);
		// long-press the first cell and drag it below the third
		dragFirstBelowThird(rv);

		// A new TimeTableActivity reads the order from storage, so matching the dragged order
		// shows it was saved.
		TimeTableActivity next = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
		assertEquals(Arrays.asList(1, 2, 0, 3, 4, 5, 6, 7, 8, 9, 10), menuOrder(next));
	}

	@Test
	public void anOrderStoredBeforeTheNewItemsFallsBackToTheDefault() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		// Eight stored ids against the eleven items the menu has now; the app must then ignore the
		// stored order and show 0 to 10.
		SharedPreferenceFactory.setMainMenuSequence(t, Arrays.asList(7, 6, 5, 4, 3, 2, 1, 0));
		TimeTableActivity next = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), menuOrder(next));
	}

	@Test
	public void boundRowsLeaveNoClassQueryOpen() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		ListView lv = current(t).lv;
		// an open cursor keeps watching its table
		ContentResolver cr = t.getApplicationContext().getContentResolver();
		Uri uri = SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri;
		// Binding the first row five times must leave the observer count unchanged; a cursor left
		// open by getView would add to it on each call.
		int open = shadowOf(cr).getContentObservers(uri).size();
		for (int i = 0; i < 5; i++) lv.getAdapter().getView(0, null, lv);
		assertEquals(open, shadowOf(cr).getContentObservers(uri).size());
	}
}
