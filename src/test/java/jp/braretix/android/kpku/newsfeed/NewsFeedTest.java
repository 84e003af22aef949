/*
 * Exercises the news screen NewsFeedActivity and its personal variant NewsFeedPersonalActivity,
 * reached as a signed-in user from the home screen's side menu. open builds the started activity
 * and waits until it is loaded: the list has an adapter and no ProgressDialogFragment is attached.
 * Tests read rows built fresh from the list adapter, then open a row's detail dialog tagged test,
 * act in it and close it. After the close the list reloads and shows what the server now holds.
 * Options menu items are called by id to switch the category or the pinned filter, and to mark all
 * read after a confirmation dialog.
 */
package jp.braretix.android.kpku.newsfeed;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.application.PortalApplication;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.util.ProgressDialogFragment;

/**
 * News and personal news (issue 5) against the stand-in server's seed (stubs/data/news.json). Tests that change
 * read, pin or good state do so as the staff user, or on the student's personal items only, so the others hold.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
	@Rule public StubServerRule app = new StubServerRule();

	/** Signs in, taps the home screen's side menu and its row (1 news, 2 personal news); returns the screen opened, its list loaded. */
	static <T extends NewsFeedActivity> T open(Class<T> screen, int menuRow, String id, String pass) {
		TimeTableActivity home = home(id, pass);
		// The side menu's RecyclerView rows carry Integer tags that identify them.
		home.findViewById(R.id.sidemenu_more).performClick();
		RecyclerView menu = home.findViewById(R.id.recycler0);
		// Rows appear after the click, so this waits for at least menuRow + 1 of them before
		// searching.
		waitUntil(() -> menu.getChildCount() > menuRow);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (Integer.valueOf(menuRow).equals(menu.getChildAt(i).getTag())) menu.getChildAt(i).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T t = Robolectric.buildActivity(screen, next).setup().get();
		// Returns only once the first page is on screen and nothing is loading.
		loaded(t);
		return t;
	}

	static void loaded(NewsFeedActivity t) {
		// The list and its adapter may not exist yet right after setup, hence the null checks
		// before idle.
		waitUntil(() -> list(t) != null && list(t).getAdapter() != null && idle(t));
	}

	/** No progress dialog shown: every request answered. */
	static boolean idle(NewsFeedActivity t) {
		// Holds when none of the attached fragments is a ProgressDialogFragment, however many
		// fragments there are.
		return t.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgressDialogFragment);
	}

	static ListView list(NewsFeedActivity t) { return t.findViewById(R.id.list); }

	/** Row i as the list shows it. */
	static View row(NewsFeedActivity t, int i) { return list(t).getAdapter().getView(i, null, list(t)); }

	static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	static boolean shows(View root, int id) { return root.findViewById(id).getVisibility() == View.VISIBLE; }

	static String title(NewsFeedActivity t) { return ((Toolbar) t.findViewById(R.id.tool_bar)).getTitle().toString(); }

	/** Taps an item of the options menu. */
	static void menu(NewsFeedActivity t, int id) {
		((Toolbar) t.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
	}

	/** Taps row i and returns the detail dialog once it is shown. */
	static AlertDialog openRow(NewsFeedActivity t, int i) {
		// The row view passed is built from the adapter; the position and the id are both i.
		list(t).performItemClick(row(t, i), i, i);
		// The detail is ready once the dialog fragment tagged test exists and no progress dialog
		// remains.
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("test") != null && idle(t));
		return (AlertDialog) ((DialogFragment) t.getSupportFragmentManager().findFragmentByTag("test")).getDialog();
	}

	/** Taps the dialog's close button and waits for the list to reload. */
	static void close(NewsFeedActivity t, AlertDialog d) {
		// The positive button closes the detail; the list then reloads, which loaded waits for.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		loaded(t);
	}

	/** Confirms the latest alert dialog (mark all read) and returns its title. */
	static String confirm() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title is read before the click because the positive button dismisses the dialog.
		String dialogTitle = ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialogTitle;
	}

	@Test
	public void listShowsEachItemWithItsMarks() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STUDENT, STUDENT_PASS);
		assertEquals("お知らせ", title(t));
		// Twenty rows make up the first page.
		assertEquals(20, list(t).getCount());
		View first = row(t, 0), library = row(t, 2);
		List<String> shown = texts(first);
		assertTrue(shown.toString(), shown.containsAll(List.of("教務", "【緊急】本日の全学休講について", "教務課", "2026年12月16日(水)", "42")));
		// The first item shows tag2, its pin and the unread mark, and hides tag1 and the
		// transparent overlay; the library item is read and uses that overlay.
		assertTrue(shows(first, R.id.tag2) && shows(first, R.id.pin) && shows(first, R.id.unread));
		assertFalse(shows(first, R.id.tag1) || shows(first, R.id.transparent));
		assertTrue(shows(row(t, 1), R.id.unread_clip) && shows(row(t, 1), R.id.tag1));
		assertEquals("冬季休業中の図書館開館日", text(library, R.id.title));
		assertTrue(shows(library, R.id.read) && shows(library, R.id.transparent));
		// thumbnails: /file/thumb for the first, /file/view for the library's image
		waitUntil(() -> shows(first, R.id.info_thumbnail_image) && shows(library, R.id.info_thumbnail_image));
	}

	@Test
	public void menuFiltersByCategoryAndByPinned() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STUDENT, STUDENT_PASS);
		// Item id 2 selects the 教務 category; these menu items are addressed by plain numbers, not
		// resource ids.
		menu(t, 2);
		loaded(t);
		assertEquals("教務", title(t));
		// All 14 items of that category fit on one page of 20.
		assertEquals(14, list(t).getCount());
		for (int i = 0; i < 14; i++) assertEquals("教務", text(row(t, i), R.id.category_name));
		// Item id 1 shows pinned items only, and just one of them is pinned.
		menu(t, 1);
		loaded(t);
		assertEquals(1, list(t).getCount());
		assertEquals("【緊急】本日の全学休講について", text(row(t, 0), R.id.title));
		// Mark-all-read is hidden while the pinned filter is on.
		assertFalse(t.menu.findItem(R.id.read_all).isVisible());
	}

	@Test
	public void scrollingLoadsTheNextPageAndPullingStartsAgainAtPageOne() throws Exception {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STUDENT, STUDENT_PASS);
		// Selecting the last of the 20 rows reaches the end of the list and loads page two, which
		// holds 4 more rows: 24 in all.
		list(t).setSelection(19);
		waitUntil(() -> list(t).getCount() == 24);
		assertEquals("課外活動団体からのお知らせ（6）", text(row(t, 23), R.id.title));
		// back to the top, then pull down
		list(t).setSelection(0);
		// SwipeRefreshLayout only refreshes when its list cannot scroll up, so the pull waits
		// until the list is at the top.
		waitUntil(() -> list(t).getFirstVisiblePosition() == 0);
		pull(t.findViewById(R.id.main_swipe_refresh));
		// The count leaves 24 and then equals 20, which shows the refresh replaced the rows with
		// page one instead of appending to them.
		waitUntil(() -> list(t).getCount() != 24 && idle(t));
		assertEquals(20, list(t).getCount());
		assertEquals("【緊急】本日の全学休講について", text(row(t, 0), R.id.title));
	}

	@Test
	public void openingAnItemShowsItsDetailAndTheListShowsItRead() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		assertTrue(shows(row(t, 0), R.id.unread));
		AlertDialog d = openRow(t, 0);
		assertEquals("【緊急】本日の全学休講について", text(d.getWindow().getDecorView(), R.id.title));
		assertEquals("教務課", text(d.getWindow().getDecorView(), R.id.publish_from_bottom));
		assertEquals("教務", text(d.getWindow().getDecorView(), R.id.category_name_bottom));
		// The date line is a range, with an arrow between start and end.
		assertTrue(text(d.getWindow().getDecorView(), R.id.publish_date).contains("→"));
		assertTrue(shows(d.getWindow().getDecorView(), R.id.tag2));
		assertFalse(shows(d.getWindow().getDecorView(), R.id.attachment_layout));
		// The content goes into the WebView as data with a base URL, and the shadow keeps the data
		// of that call.
		String html = shadowOf((WebView) d.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("本日の授業はすべて休講"));
		waitUntil(() -> shows(d.getWindow().getDecorView(), R.id.info_header_image));
		close(t, d);
		// After the reload the same row shows read, so the server kept the read state.
		assertTrue(shows(row(t, 0), R.id.read));
	}

	@Test
	public void linkInTheContentOpensTheBrowser() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		WebView web = openRow(t, 1).findViewById(R.id.content);
		String url = "https://www.university.example/kyomu/shiken/";
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(url));
		// Calls the dialog's WebViewClient directly; true means the WebView does not load the link
		// itself, and an ACTION_VIEW intent is started instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(url, next.getDataString());
	}

	@Test
	public void attachmentIsSavedToDownloadsAndOpened() throws Exception {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		AlertDialog d = openRow(t, 1);
		assertEquals("後期定期試験時間割.pdf", text(d.getWindow().getDecorView(), R.id.attachment_name));
		d.findViewById(R.id.attachment_button).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "後期定期試験時間割.pdf");
		// The saved file must equal, byte for byte, the seed file the server serves; the path is
		// relative to the working directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/d0c50001-5e6f-4a7b-8c9d-000000000001.pdf")), Files.readAllBytes(saved.toPath()));
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("application/pdf", next.getType());
		// The file is handed over as a content URI, not as a file path.
		assertEquals("content", next.getData().getScheme());
	}

	@Test
	public void anAttachmentSavedAgainTakesTheFirstFreeNumber() throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		List<String> kept = List.of("後期定期試験時間割.pdf", "後期定期試験時間割(1).pdf", "後期定期試験時間割(2).pdf",
				"後期定期試験時間割(3).pdf", "後期定期試験時間割(4).pdf");
		// Each existing file holds its own name, so an overwrite would show up in the check below.
		for (String n : kept) Files.writeString(new File(dir, n).toPath(), n);
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		openRow(t, 1).findViewById(R.id.attachment_button).performClick();
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		for (String n : kept) assertEquals(n, Files.readString(new File(dir, n).toPath()));
		// With the plain name and (1) to (4) taken, the first free number is 5, so the new copy is
		// named (5).
		assertTrue(new File(dir, "後期定期試験時間割(5).pdf").exists());
	}

	@Test
	public void pinAndUnpinAreKeptByTheServer() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		AlertDialog d = openRow(t, 3);
		d.findViewById(R.id.pin_button).performClick();
		// Once the server answers, the dialog swaps the pin button for the unpin button and shows
		// the pin image.
		waitUntil(() -> shows(d.getWindow().getDecorView(), R.id.unpin_button) && shows(d.getWindow().getDecorView(), R.id.pin_image));
		close(t, d);
		// The pin survives the list reload, so it came from the server.
		assertTrue(shows(row(t, 3), R.id.pin));
		AlertDialog again = openRow(t, 3);
		again.findViewById(R.id.unpin_button).performClick();
		waitUntil(() -> shows(again.getWindow().getDecorView(), R.id.pin_button));
		close(t, again);
		assertFalse(shows(row(t, 3), R.id.pin));
	}

	@Test
	public void goodAndUngoodAreCountedByTheServer() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		// Row 3 starts at 12; one tap on good_layout adds one, and a second tap takes it back.
		assertEquals("12", text(row(t, 3), R.id.good_counter));
		AlertDialog d = openRow(t, 3);
		d.findViewById(R.id.good_layout).performClick();
		waitUntil(() -> text(d.getWindow().getDecorView(), R.id.good_counter).equals("13"));
		close(t, d);
		assertEquals("13", text(row(t, 3), R.id.good_counter));
		AlertDialog again = openRow(t, 3);
		again.findViewById(R.id.good_layout).performClick();
		waitUntil(() -> text(again.getWindow().getDecorView(), R.id.good_counter).equals("12"));
	}

	@Test
	public void aGoodAnsweredAfterTheDialogClosedIsDropped() throws Exception {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		AlertDialog d = openRow(t, 5);
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread that nothing catches are collected here instead of being
		// reported, so one thrown when the late answer arrives ends up in crashes.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// the server answers only once the dialog is gone
			synchronized (app.server()) {
				d.findViewById(R.id.good_layout).performClick();
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("test") == null);
			}
			// Waits until the OkHttp dispatcher has no running calls, then allows 300 ms more for
			// anything posted by the callback.
			waitUntil(() -> PortalApplication.getInstance().getOkhttpClient().getDispatcher().getRunningCallCount() == 0);
			Thread.sleep(300);
		} finally {
			// Restored in finally so that later tests keep the usual handler even when a wait
			// fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// An empty list means nothing was thrown.
		assertEquals(List.of(), crashes);
	}

	@Test
	public void markAllReadInOneCategory() {
		NewsFeedActivity t = open(NewsFeedActivity.class, 1, STAFF, STAFF_PASS);
		// Item id 3 selects the 学生生活 category.
		menu(t, 3);
		loaded(t);
		assertEquals("学生生活", title(t));
		menu(t, R.id.read_all);
		// The confirmation dialog is titled with the category whose items it marks.
		assertEquals("学生生活", confirm());
		// The toast reports the server's count of items marked, 7 here.
		waitUntil(() -> "7件のお知らせを既読にしました。".equals(ShadowToast.getTextOfLatestToast()));
		for (int i = 0; i < list(t).getCount(); i++) assertTrue(shows(row(t, i), R.id.read));
	}

	@Test
	public void personalNewsListsOwnItemsAndMarksThemRead() {
		// Side menu row 2 opens the personal news.
		NewsFeedPersonalActivity t = open(NewsFeedPersonalActivity.class, 2, STUDENT, STUDENT_PASS);
		assertEquals("個人宛てお知らせ", title(t));
		assertEquals(2, list(t).getCount());
		assertEquals("学生証の再発行が完了しました", text(row(t, 0), R.id.title));
		assertEquals("個人宛て連絡", text(row(t, 0), R.id.category_name));
		assertTrue(shows(row(t, 0), R.id.unread) && shows(row(t, 1), R.id.read));
		menu(t, R.id.read_all);
		assertEquals("個人宛て連絡", confirm());
		// Only one of the two items was unread, so the count is 1.
		waitUntil(() -> "1件のお知らせを既読にしました。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shows(row(t, 0), R.id.read));
	}
}
