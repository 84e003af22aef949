/*
 * Checks the class-notice screen opened from the home screen's side menu. It covers the four
 * category lists, the text and colours of each row, the empty state, pull to refresh after the
 * server ends the sign-in, and the saved order of the screen's own side menu. open() goes through
 * the home screen and builds CurriculumInfoActivity from the Intent it really started. choose()
 * switches the category through the screen's own menu. loaded() waits until no
 * ProgressDialogFragment is attached. rows() reduces the visible list to "badge title [NEW]"
 * strings, and row() and text() read single views for the detailed checks.
 */
package jp.braretix.android.kpku.curriculum;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;

/** Class notices (issue 7): the four lists from the side menu, each row, the empty text, pull to refresh. Seed: the notices of stubs/data/users.json. */
@RunWith(RobolectricTestRunner.class)
public class CurriculumInfoTest {
	@Rule public StubServerRule app = new StubServerRule();

	/**
	 * The expected text of the empty view, compared whole, line breaks included.
	 */
	static final String EMPTY = "情報がありません。\n\n（教職員は休講情報登録画面から確認ください）";

	/** Signs in, taps the home screen's first side-menu item; returns the screen it starts with its first list loaded. */
	static CurriculumInfoActivity open(String id, String pass) {
		// The main looper is idled after opening the side menu so its cells exist before the cell
		// tagged 0 is looked up and tapped.
		TimeTableActivity t = home(id, pass);
		t.findViewById(R.id.sidemenu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		t.findViewById(R.id.recycler0).findViewWithTag(0).performClick();
		Intent next = shadowOf(t).getNextStartedActivity();
		// Building the activity from the started Intent, not a new one, keeps whatever extras the
		// home screen put into it.
		assertEquals(CurriculumInfoActivity.class.getName(), next.getComponent().getClassName());
		return loaded(Robolectric.buildActivity(CurriculumInfoActivity.class, next).setup().get());
	}

	/** Waits until the list's request is answered (its progress dialog gone). */
	static CurriculumInfoActivity loaded(CurriculumInfoActivity c) {
		waitUntil(() -> c.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgressDialogFragment));
		return c;
	}

	/** Taps the category's cell (0 all .. 3 changes) in the screen's own side menu. */
	static void choose(CurriculumInfoActivity c, int category) {
		// The main looper is idled twice: once so the menu's cells are laid out, then so the tap's
		// effects run before loaded() waits for the request.
		c.findViewById(R.id.sidemenu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		c.findViewById(R.id.recycler0).findViewWithTag(category).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		loaded(c);
	}

	static ListView list(CurriculumInfoActivity c) { return c.findViewById(R.id.list); }

	static View row(CurriculumInfoActivity c, int i) { return list(c).getAdapter().getView(i, null, list(c)); }

	static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	/** Each row's badge, title and whether it shows "new". */
	static List<String> rows(CurriculumInfoActivity c) {
		List<String> out = new ArrayList<>();
		// Returns no rows when there is no adapter or the main list is not visible. This makes the
		// empty state count as zero rows instead of reading rows that are still kept but hidden.
		if (list(c).getAdapter() == null || c.findViewById(R.id.main_swipe_refresh).getVisibility() != View.VISIBLE) return out;
		for (int i = 0; i < list(c).getAdapter().getCount(); i++) {
			View r = row(c, i);
			// The " NEW" suffix depends only on the new badge's visibility, so a row whose badge
			// is hidden gives just its badge and title.
			out.add(text(r, R.id.category_badge) + " " + text(r, R.id.class_title) + (r.findViewById(R.id.new_badge).getVisibility() == View.VISIBLE ? " NEW" : ""));
		}
		return out;
	}

	static String ymd(LocalDate d) { return d.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")); }

	@Test
	public void sideMenuShowsTheFourListsNewestFirst() {
		CurriculumInfoActivity c = open(STUDENT, STUDENT_PASS);
		assertEquals("すべて", text(c.getWindow().getDecorView(), R.id.header_text));
		// In the all-categories list the five rows are two cancellations, one make-up class and
		// two changes, matching the sizes of lists 1, 2 and 3 checked below (2 + 1 + 2 = 5).
		assertEquals(Arrays.asList("授業変更 論理回路 NEW", "休講 データ構造とアルゴリズム NEW", "補講 英語コミュニケーション NEW",
				"休講 プログラミング演習", "授業変更 日本国憲法"), rows(c));
		choose(c, 1);
		assertEquals("休講", text(c.getWindow().getDecorView(), R.id.header_text));
		assertEquals(Arrays.asList("休講 データ構造とアルゴリズム NEW", "休講 プログラミング演習"), rows(c));
		choose(c, 2);
		assertEquals(Arrays.asList("補講 英語コミュニケーション NEW"), rows(c));
		choose(c, 3);
		assertEquals(Arrays.asList("授業変更 論理回路 NEW", "授業変更 日本国憲法"), rows(c));
	}

	@Test
	public void eachKindShowsItsDatesAndDetails() {
		CurriculumInfoActivity c = open(STUDENT, STUDENT_PASS);
		LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
		// Rows 0, 1 and 2 are taken in the order of the first list: a change, a cancellation, then
		// a make-up class.
		View change = row(c, 0), cancel = row(c, 1), extra = row(c, 2);
		// with(DayOfWeek) moves within the Monday-to-Sunday week of the day after today. For
		// example, if today is a Monday, tomorrow is Tuesday and tue is that same day; thu is then
		// two days later.
		String tue = ymd(today.plusDays(1).with(DayOfWeek.TUESDAY)), thu = ymd(today.plusDays(1).with(DayOfWeek.THURSDAY));

		assertEquals(tue + " 火曜日 2時限", text(cancel, R.id.class_date));
		assertEquals("登録日：" + ymd(today.minusDays(1)), text(cancel, R.id.published));
		assertEquals("休講日：" + tue + "\n教員名：高橋 健\n教室名：B-201\n休講理由：担当教員の出張のため\n休講理由詳細：学会出張のため休講とします。補講日は後日お知らせします。",
				text(cancel, R.id.class_information));
		// A cancellation's badge uses the red text colour, read as the TextView's current colour.
		assertEquals(ContextCompat.getColor(c, R.color.ku_text_red), ((TextView) cancel.findViewById(R.id.category_badge)).getCurrentTextColor());

		assertEquals("補講日：" + ymd(today.plusDays(1).with(DayOfWeek.WEDNESDAY)) + "\n補講を行う教員：Smith J.\n補講を行う教室：C-105", text(extra, R.id.class_information));

		// a change shows the time it was posted; an empty new date, weekday or period leaves its label blank
		assertEquals("登録日：" + ymd(today) + " 12時00分00秒", text(change, R.id.published));
		assertEquals("授業日：" + thu + "\n変更後授業日：\n曜日：木曜日\n変更後の曜日：\n時限：2時限\n変更後の時限：\n教員名：伊藤 誠\n変更後の教員名：伊藤 誠"
				+ "\n教室名：B-104\n変更後の教室名：B-201\n期間：1回のみ", text(change, R.id.class_information));
		// A change's badge uses the green text colour.
		assertEquals(ContextCompat.getColor(c, R.color.ku_text_green), ((TextView) change.findViewById(R.id.category_badge)).getCurrentTextColor());
		// Row 4 is the change whose new date is 15 days from today; only the changed fields are
		// checked, each with its surrounding line breaks.
		String moved = text(row(c, 4), R.id.class_information);
		LocalDate to = today.plusDays(15);
		// getValue() runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the
		// seven-character string. For example, a Wednesday has value 3, giving index 2 and its
		// character.
		assertTrue(moved, moved.contains("\n変更後授業日：" + ymd(to) + "\n") && moved.contains("\n変更後の曜日：" + "月火水木金土日".charAt(to.getDayOfWeek().getValue() - 1) + "曜日\n")
				&& moved.contains("\n変更後の時限：2時限\n") && moved.contains("\n変更後の教員名：中村 剛\n"));
	}

	@Test
	public void emptyListShowsTheEmptyText() {
		// The staff sign-in gets no notices, so the main list's swipe layout is gone and the empty
		// one is shown in its place.
		CurriculumInfoActivity c = open(STAFF, STAFF_PASS);
		assertEquals(View.GONE, c.findViewById(R.id.main_swipe_refresh).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.empty_swipe_refresh).getVisibility());
		assertEquals(EMPTY, text(c.getWindow().getDecorView(), R.id.empty_textview));
	}

	@Test
	public void pullToRefreshAsksAgainAndAnExpiredLoginEmptiesTheList() throws Exception {
		CurriculumInfoActivity c = open(STUDENT, STUDENT_PASS);
		// Five rows confirm the list was loaded before the sign-in is ended, so the empty state
		// below comes from the refresh itself.
		assertEquals(5, rows(c).size());
		// the sign-in ends on the server (expired), then the user pulls the list down
		app.server().endToken(SharedPreferenceFactory.getSSOToken(c));
		View swipe = c.findViewById(R.id.main_swipe_refresh);
		pull(swipe);
		waitUntil(() -> c.findViewById(R.id.empty_swipe_refresh).getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("エラーが発生しました。"));
		// After the failed refresh, the list is hidden, not left with its old rows.
		assertEquals(View.GONE, swipe.getVisibility());
		assertEquals(EMPTY, text(c.getWindow().getDecorView(), R.id.empty_textview));
	}

	@Test
	public void draggedMenuOrderIsKeptForTheNextVisit() {
		CurriculumInfoActivity c = open(STUDENT, STUDENT_PASS);
		c.findViewById(R.id.sidemenu_more).performClick();
		// Idling the looper for 100 ms lets the menu's cells appear before their texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Arrays.asList("すべて", "休講", "補講", "授業変更"), texts(c.findViewById(R.id.recycler0)));
		// long-press the first cell and drag it below the third
		RecyclerView rv = c.findViewById(R.id.recycler0);
		dragFirstBelowThird(rv);

		// A fresh activity is built for the second visit, so the order it shows can only come from
		// what the drag saved.
		CurriculumInfoActivity again = loaded(Robolectric.buildActivity(CurriculumInfoActivity.class, new Intent(c, CurriculumInfoActivity.class)).setup().get());
		again.findViewById(R.id.sidemenu_more).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Moving the first cell below the third turns [all, cancel, make-up, change] into [cancel,
		// make-up, all, change].
		assertEquals(Arrays.asList("休講", "補講", "すべて", "授業変更"), texts(again.findViewById(R.id.recycler0)));
	}
}
