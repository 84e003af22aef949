/*
 * Drives the calendar screen in Robolectric against the rule's local server and checks its rows,
 * its source filter and its paging. Each test signs in and builds CalendarActivity through open(),
 * which waits through loaded() until the list has an adapter and neither tagged loading fragment
 * is attached. rows() turns the adapter's positions into strings of the shape "[date header] [row
 * texts]", and day() builds the date part for an offset from today. Paging, refresh and failure
 * are driven by moving the list's selection and pulling the swipe layout, with waitUntil polling
 * for the result after each step.
 */
package jp.braretix.android.kpku.calendar;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The academic calendar (issue 6) against the stand-in's events (stubs/data/calendar.json; some dated from today). */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	@Rule public StubServerRule app = new StubServerRule();

	/**
	 * Formats today plus the given number of days on the Tokyo calendar with the same
	 * year/month/day markers as the headers. For example, day(0) on the fifth of a month ends in
	 * "05日". Fixing the zone keeps the expected header from depending on the test machine's
	 * default zone.
	 */
	static String day(int plus) {
		return LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(plus).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
	}

	/** Signs in and opens the screen with the Intent the home screen's side menu sends; returns it with its list loaded. */
	static CalendarActivity open() {
		InitializeActivity a = login(STUDENT, STUDENT_PASS);
		CalendarActivity c = Robolectric.buildActivity(CalendarActivity.class, new Intent(a, CalendarActivity.class)).setup().get();
		loaded(c);
		return c;
	}

	/**
	 * The list and its adapter must exist, and both fragments tagged "calendaractivity" and
	 * "calendarlistfragment" must be gone. Only then do the row and count checks run; it is called
	 * again after every filter change or page load.
	 */
	static void loaded(CalendarActivity c) {
		waitUntil(() -> list(c) != null && list(c).getAdapter() != null && c.getSupportFragmentManager().findFragmentByTag("calendaractivity") == null
				&& c.getSupportFragmentManager().findFragmentByTag("calendarlistfragment") == null);
	}

	static StickyListHeadersListView list(CalendarActivity c) { return c.findViewById(R.id.list); }

	/** Each row as shown: its date header, then the texts of the row ("終日" or the times, and the summary). */
	static List<String> rows(CalendarActivity c) {
		// Each position gives its header view and its row view from the same adapter, so a row
		// that shares a day with the row before it repeats that date in its string.
		StickyListHeadersListView l = list(c);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(texts(l.getAdapter().getHeaderView(i, null, l)) + " " + texts(l.getAdapter().getView(i, null, l)));
		return out;
	}

	static String title(CalendarActivity c) { return ((Toolbar) c.findViewById(R.id.tool_bar)).getTitle().toString(); }

	@Test
	public void eventsAreShownByDayUnderDateHeaders() {
		CalendarActivity c = open();
		assertEquals("学年暦", title(c));
		List<String> rows = rows(c);
		// The whole row list is the failure message, so a mismatch shows every row that was
		// actually built.
		assertTrue(rows.toString(), rows.contains("[" + day(0) + "] [終日, 電気設備点検（一部停電）]"));
		assertTrue(rows.contains("[" + day(1) + "] [13:00, 14:30, 就職ガイダンス]"));
		// a three-day event with times: from its start to midnight, the whole middle day, then up to its end
		assertTrue(rows.contains("[" + day(2) + "] [09:00, 00:00, 集中講義「データサイエンス入門」]"));
		assertTrue(rows.contains("[" + day(3) + "] [終日, 集中講義「データサイエンス入門」]"));
		assertTrue(rows.contains("[" + day(4) + "] [00:00, 16:00, 集中講義「データサイエンス入門」]"));
		// Up (home) closes the screen
		shadowOf(c).clickMenuItem(android.R.id.home);
		assertTrue(c.isFinishing());
	}

	@Test
	public void theOptionsMenuFiltersBySource() {
		CalendarActivity c = open();
		Toolbar bar = c.findViewById(R.id.tool_bar);
		// The menu item with id 2 is looked up on the toolbar's menu and run directly. After it
		// runs, the list reloads and the toolbar title takes that item's title.
		assertEquals("学内行事", bar.getMenu().findItem(2).getTitle().toString());
		bar.getMenu().performIdentifierAction(2, 0);
		loaded(c);
		assertEquals("学内行事", title(c));
		List<String> rows = rows(c);
		assertTrue(rows.toString(), rows.contains("[" + day(0) + "] [終日, 電気設備点検（一部停電）]"));
		for (String r : rows) assertFalse(r, r.contains("授業期間") || r.contains("集中講義"));
		// Id 0 brings back the full calendar, which is checked by its title and by the multi-day
		// lecture rows coming back.
		bar.getMenu().performIdentifierAction(0, 0);
		loaded(c);
		assertEquals("学年暦", title(c));
		assertTrue(rows(c).toString().contains("集中講義"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndPullingStartsAgainAtPageOne() throws Exception {
		CalendarActivity c = open();
		int firstPage = list(c).getAdapter().getCount();
		assertFalse(rows(c).toString().contains("大学祭"));
		// Selecting the last row of the first page is what asks for the next page. The count then
		// grows past firstPage, and a row only on page two appears.
		list(c).setSelection(firstPage - 1);
		waitUntil(() -> list(c).getAdapter().getCount() > firstPage);
		loaded(c);
		assertTrue(rows(c).toString().contains("大学祭"));
		// The list is first brought back to its top and the test waits for that before the pull,
		// so the pull is made from position 0.
		list(c).setSelection(0);
		waitUntil(() -> list(c).getFirstVisiblePosition() == 0);
		pull(c.findViewById(R.id.main_swipe_refresh));
		// After the pull only page one is listed again: the count equals the first page's count
		// and the page-two row is gone.
		waitUntil(() -> list(c).getAdapter().getCount() == firstPage);
		assertFalse(rows(c).toString().contains("大学祭"));
	}

	@Test
	public void aNextPageThatFailsKeepsTheRowsAndTheNextScrollAsksAgain() {
		CalendarActivity c = open();
		// The toast count is taken before the failing request, so the wait below reacts only to a
		// toast shown by that failure.
		int firstPage = list(c).getAdapter().getCount(), toasts = ShadowToast.shownToastCount();
		// no server answers the next page's request
		System.setProperty("kpku.server", "http://127.0.0.1:1");
		list(c).setSelection(firstPage - 1);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		// After the failure the list stays visible and keeps its first-page rows.
		assertEquals(View.VISIBLE, c.findViewById(R.id.main_swipe_refresh).getVisibility());
		assertEquals(firstPage, list(c).getAdapter().getCount());
		// Once the server property points back at the rule's server, scrolling to the top and then
		// to the last row again must send a new next-page request.
		System.setProperty("kpku.server", app.server().origin());
		list(c).setSelection(0);
		waitUntil(() -> list(c).getFirstVisiblePosition() == 0);
		list(c).setSelection(firstPage - 1);
		waitUntil(() -> list(c).getAdapter().getCount() > firstPage);
		assertTrue(rows(c).toString().contains("大学祭"));
	}
}
