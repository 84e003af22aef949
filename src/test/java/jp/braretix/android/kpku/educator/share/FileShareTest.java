/*
 * Exercises the educators' file-sharing screen as the staff user. It covers the terms dialog,
 * folder browsing with paging, refresh and Up, search, sorting, download, upload, folder creation,
 * deletion, renaming, item details, and failures while the server cannot be reached. open() goes
 * home, opens the educators' grid through educatorsMenu(), taps its first cell, and builds the
 * FileShareActivity that was started, agreeing to the terms if that dialog is attached. After each
 * action loaded() waits for the list and for the "nffragment" fragment to be gone. Rows are found
 * by their shown names through names() and tap(). Dialogs are reached through their fragment tags,
 * and serverGone() or the system property switches the app between a dead port and a live server.
 */
package jp.braretix.android.kpku.educator.share;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import stub.StubServer;

/**
 * The educators' file sharing (issue 10) against the stand-in's seed (stubs/data/fileshare.json), as the staff
 * user. The server is shared by the tests: each test changes its own folder or file only, and the terms test
 * runs on a server of its own, where the user has not agreed yet.
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
	@Rule public StubServerRule app = new StubServerRule();

	/**
	 * Folder names from the seed: two root folders and a subfolder inside LECTURES.
	 */
	static final String LECTURES = "授業資料", MEETINGS = "学科会議", PAST = "過去の配布資料";

	/** Signs in, taps the home screen's side menu and its educators' row; returns the educators' menu's grid. */
	static GridView educatorsMenu(TimeTableActivity t) {
		t.findViewById(R.id.sidemenu_more).performClick();
		RecyclerView menu = t.findViewById(R.id.recycler0);
		// The side menu's cell tagged 10 is waited for before tapping, because the cells are not
		// there as soon as the menu is opened.
		waitUntil(() -> menu.findViewWithTag(10) != null);
		menu.findViewWithTag(10).performClick();
		FragmentManager fm = t.getSupportFragmentManager();
		// Both the fragment and its view must exist before the grid inside that view can be read.
		waitUntil(() -> fm.findFragmentByTag("educator") != null && fm.findFragmentByTag("educator").getView() != null);
		GridView grid = fm.findFragmentByTag("educator").getView().findViewById(R.id.gridView1);
		// Checks that the grid's first cell is the file-sharing one, so tapFileShare's position 0
		// taps the right cell.
		assertEquals("ファイル共有", text(grid.getAdapter().getView(0, null, grid), R.id.textview1));
		return grid;
	}

	/** Taps the file-sharing cell. */
	static void tapFileShare(GridView grid) {
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
	}

	/** The file-share screen the educators' menu started. */
	static FileShareActivity started(TimeTableActivity t) {
		// peek waits without taking the Intent; getNextStartedActivity then takes it. A later call
		// therefore sees only activities started after this one.
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(FileShareActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(FileShareActivity.class, next).setup().get();
	}

	/** Opens file sharing from the menu, agreeing to the terms if they are shown; returns it with the root listed. */
	static FileShareActivity open() {
		TimeTableActivity t = home(STAFF, STAFF_PASS);
		tapFileShare(educatorsMenu(t));
		FileShareActivity a = started(t);
		// Agreement is kept by the server the tests share, so only the first test to open the
		// screen may meet the terms dialog.
		if (a.getSupportFragmentManager().findFragmentByTag("fragmentagree") != null) a.findViewById(R.id.button0).performClick();
		loaded(a);
		return a;
	}

	static void loaded(FileShareActivity a) {
		waitUntil(() -> list(a) != null && list(a).getAdapter() != null && a.getSupportFragmentManager().findFragmentByTag("nffragment") == null);
	}

	static ListView list(FileShareActivity a) { return a.findViewById(R.id.list); }

	static View row(FileShareActivity a, int i) { return list(a).getAdapter().getView(i, null, list(a)); }

	static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	static List<String> names(FileShareActivity a) {
		List<String> out = new ArrayList<>();
		// Row texts come from fresh views built by the adapter for each position, not from views
		// on screen, so rows outside the visible area are included.
		for (int i = 0; i < list(a).getCount(); i++) out.add(text(row(a, i), R.id.name));
		return out;
	}

	static String title(FileShareActivity a) { return ((Toolbar) a.findViewById(R.id.tool_bar)).getTitle().toString(); }

	/** Taps the row named name. */
	static void tap(FileShareActivity a, String name) {
		int i = names(a).indexOf(name);
		// The names listed are the failure message, showing what was there when a name is missing.
		assertTrue(name + " in " + names(a), i >= 0);
		// Clicking an item through the list runs its item click listener the same way a touch on
		// that row would.
		list(a).performItemClick(row(a, i), i, i);
	}

	static void openFolder(FileShareActivity a, String name) {
		tap(a, name);
		loaded(a);
		// The toolbar title takes the opened folder's name, which shows the new folder was
		// entered.
		assertEquals(name, title(a));
	}

	/**
	 * Matches only the latest toast and only on the exact text, so an earlier toast with the same
	 * text also satisfies it.
	 */
	static void waitToast(String text) { waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

	static void grantStorage() {
		// The permissions are granted to the whole application, so they hold for every activity
		// the test builds afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Taps the add button and the bottom sheet's item id. */
	static void add(FileShareActivity a, int id) {
		grantStorage();
		a.findViewById(R.id.fab).performClick();
		// The add button shows a bottom-sheet dialog whose grid holds MenuItem objects, so items
		// are matched by their item id, not by their position.
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) grid.getAdapter().getItem(i)).getItemId() == id) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		fail("no sheet item " + id);
	}

	/** Sets a publish date through the dialog's date and time cards. */
	static void pickDate(View d, int open, int datePicker, int dateDone, int timePicker, int timeDone, int y, int m, int day) {
		d.findViewById(open).performClick();
		((DatePicker) d.findViewById(datePicker)).updateDate(y, m - 1, day);
		d.findViewById(dateDone).performClick();
		((TimePicker) d.findViewById(timePicker)).setHour(9);
		((TimePicker) d.findViewById(timePicker)).setMinute(0);
		d.findViewById(timeDone).performClick();
	}

	static void period(View d, int y1, int m1, int d1, int y2, int m2, int d2) {
		// The start card is set before the end card, each with its own picker and done button.
		pickDate(d, R.id.publish_start, R.id.start_datepicker, R.id.date_start_button, R.id.start_timepicker, R.id.time_start_button, y1, m1, d1);
		pickDate(d, R.id.publish_end, R.id.end_datepicker, R.id.date_end_button, R.id.end_timepicker, R.id.time_end_button, y2, m2, d2);
	}

	static View dialog(FileShareActivity a, String tag) {
		// Waits until the dialog fragment with the tag is attached and its view has been created,
		// so fields can be read from it.
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Long-presses row i: the selection mode. */
	static void longPress(FileShareActivity a, int i) {
		AdapterView.OnItemLongClickListener l = list(a).getOnItemLongClickListener();
		// The long-click listener is called directly and must return true, which means it consumed
		// the press.
		assertTrue(l.onItemLongClick(list(a), row(a, i), i, i));
	}

	@Test
	public void recycledRowOfAnEntryWithoutJurisdictionShowsNone() throws Exception {
		FileShareActivity a = open();
		((FileShareAdapter) list(a).getAdapter()).getDataArray().getJSONObject(1).put("jurisdiction", org.json.JSONObject.NULL);
		// The view built for row 0, which shows a jurisdiction, is passed back as the recycled
		// view for row 1. The text must come out empty, not keep row 0's text.
		assertEquals("", text(list(a).getAdapter().getView(1, row(a, 0), list(a)), R.id.jurisdiction));
		longPress(a, 0);                                                       // the selection mode's rows
		assertEquals("", text(list(a).getAdapter().getView(1, row(a, 0), list(a)), R.id.jurisdiction));
	}

	@Test
	public void termsAreShownUntilAgreedThenTheRootOpens() throws Exception {
		// A server started here on port 0 gets a free port from the system and has seeded data
		// where this user has not agreed yet. The finally block stops it even if an assertion
		// fails.
		StubServer own = StubServer.start(0);
		System.setProperty("kpku.server", own.origin());
		try {
			TimeTableActivity t = home(STAFF, STAFF_PASS);
			GridView menu = educatorsMenu(t);
			tapFileShare(menu);
			FileShareActivity a = started(t);
			assertNotNull(a.getSupportFragmentManager().findFragmentByTag("fragmentagree"));
			assertTrue(text(a.getWindow().getDecorView(), R.id.text2).startsWith("教職員ファイル共有 利用規約"));
			assertEquals("同意する", text(a.getWindow().getDecorView(), R.id.button0));
			// With the server gone, the agree button's request fails. The button must still be
			// clickable afterwards so the same send can be tried again.
			serverGone();                                                       // a failed send can be sent again
			a.findViewById(R.id.button0).performClick();
			waitToast(a.getString(R.string.unexpected_connection_error));
			assertTrue(a.findViewById(R.id.button0).isClickable());
			System.setProperty("kpku.server", own.origin());
			a.findViewById(R.id.button0).performClick();
			loaded(a);
			assertEquals("ファイル共有", title(a));
			// The root of the own server's seed has two folders and one PDF.
			assertEquals(List.of(MEETINGS, LECTURES, "教職員ハンドブック.pdf"), names(a));
			// the next time the menu opens the list straight away
			tapFileShare(menu);
			// A second tap on the same grid starts a new activity, which must not attach the terms
			// dialog now that agreement is saved.
			FileShareActivity again = started(t);
			assertNull(again.getSupportFragmentManager().findFragmentByTag("fragmentagree"));
			loaded(again);
			assertEquals(3, list(again).getCount());
		} finally {
			own.stop();
		}
	}

	@Test
	public void foldersOpenPageAndGoBackUp() throws Exception {
		FileShareActivity a = open();
		View handbook = row(a, 2);
		assertEquals("教務課 中村 美咲", text(handbook, R.id.jurisdiction));
		// The icon is checked by the resource id its drawable was created from, which shows the
		// PDF icon was chosen for this file.
		assertEquals(R.drawable.ic_content_pdf, shadowOf(((android.widget.ImageView) handbook.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		openFolder(a, LECTURES);
		openFolder(a, PAST);
		// The first page of the past-material folder holds 20 rows.
		assertEquals(20, list(a).getCount());
		// Selecting row 19, the last of the first page, loads the next page. That page adds two
		// files, for 22 rows in all.
		list(a).setSelection(19);
		waitUntil(() -> list(a).getCount() == 22);
		assertEquals("配布資料_22.txt", text(row(a, 21), R.id.name));
		list(a).setSelection(0);
		// The list is back at its top before the pull, and the pull reloads only the first 20
		// rows.
		waitUntil(() -> list(a).getFirstVisiblePosition() == 0);
		pull(a.findViewById(R.id.main_swipe_refresh));
		waitUntil(() -> list(a).getCount() == 20);
		// Up returns to the parent folder, not to the educators' menu.
		shadowOf(a).clickMenuItem(android.R.id.home);
		loaded(a);
		assertEquals(LECTURES, title(a));
		assertTrue(names(a).contains(PAST));
	}

	@Test
	public void searchFindsByKeywordInTheFolder() {
		FileShareActivity a = open();
		openFolder(a, LECTURES);
		((TextView) a.findViewById(R.id.edit_box_id)).setText("演習");
		loaded(a);
		assertEquals(List.of("離散数学_演習問題.txt"), names(a));
		((TextView) a.findViewById(R.id.edit_box_id)).setText("期末");
		// A keyword with no match shows the empty view once its loading fragment is gone.
		waitUntil(() -> a.findViewById(R.id.empty_swipe_refresh).getVisibility() == View.VISIBLE
				&& a.getSupportFragmentManager().findFragmentByTag("nffragment") == null);
		assertEquals("フォルダの中身がありません。", text(a.getWindow().getDecorView(), R.id.empty_textview));
		a.findViewById(R.id.close_icon).performClick();
		// The close icon clears the search and lists the folder's three entries again.
		waitUntil(() -> list(a).getCount() == 3);
	}

	@Test
	public void sortedRowsOpenWhatTheyShow() {
		FileShareActivity a = open();
		Toolbar bar = a.findViewById(R.id.tool_bar);
		// Sorting is applied through the toolbar menu's ids, and names() reads the new order
		// straight from the adapter.
		bar.getMenu().performIdentifierAction(R.id.title_desc, 0);
		assertEquals(List.of("教職員ハンドブック.pdf", LECTURES, MEETINGS), names(a));
		bar.getMenu().performIdentifierAction(R.id.date_asc, 0);
		assertEquals(List.of(LECTURES, "教職員ハンドブック.pdf", MEETINGS), names(a));
		// Opening a folder by its shown name after the sort checks that a tapped row opens the
		// entry it shows, not the one that was at that position before sorting.
		openFolder(a, MEETINGS);
	}

	@Test
	public void tappedFileIsSavedToDownloadsAndOpened() throws Exception {
		grantStorage();
		// A viewer activity with a filter for viewing PDFs is registered, so the VIEW Intent for
		// the downloaded file can be resolved.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		FileShareActivity a = open();
		tap(a, "教職員ハンドブック.pdf");
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "教職員ハンドブック.pdf");
		// The saved file in the public Downloads folder must hold the same bytes as the file the
		// server keeps under that id.
		assertArrayEquals(app.server().file("f5a70001-0000-4000-8000-000000000004").data, Files.readAllBytes(saved.toPath()));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("application/pdf", next.getType());
		// The file is handed to the viewer through a content URI, not a file path.
		assertEquals("content", next.getData().getScheme());
	}

	@Test
	public void uploadedFileIsListedInTheFolder() throws Exception {
		FileShareActivity a = open();
		openFolder(a, MEETINGS);
		File picked = new File(a.getFilesDir(), "議事録_第8回.txt");
		Files.write(picked.toPath(), "第8回 学科会議 議事録".getBytes(StandardCharsets.UTF_8));
		// The authority is the package name plus ".provider", so the URI is served by the app's
		// FileProvider like one returned by a document picker.
		Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".provider", picked);
		add(a, R.id.A);
		// The picker is started for a result, and the test answers it with RESULT_OK and the URI,
		// as a chosen document.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		View d = dialog(a, "filesharedialog");
		assertEquals("議事録_第8回.txt", text(d, R.id.file_name));
		// An end before its start is refused with a toast, and the dialog stays open to be
		// corrected.
		period(d, 2027, 3, 31, 2026, 12, 1);
		d.findViewById(R.id.button).performClick();
		assertEquals("日付の順序が正しくありません。", ShadowToast.getTextOfLatestToast());
		period(d, 2026, 12, 1, 2027, 3, 31);
		((TextView) d.findViewById(R.id.description_input)).setText("第8回の議事録");
		d.findViewById(R.id.button).performClick();
		waitToast("ファイルをアップロードしました。");
		loaded(a);
		// The upload leaves the user in the same folder, which now lists the new file.
		assertEquals(MEETINGS, title(a));
		assertTrue(names(a).toString(), names(a).contains("議事録_第8回.txt"));
	}

	@Test
	public void newFolderFromTheAddSheetIsListed() {
		FileShareActivity a = open();
		openFolder(a, MEETINGS);
		// Item B of the add sheet opens the same dialog as item A, but with the folder-name field
		// shown.
		add(a, R.id.B);
		View d = dialog(a, "filesharedialog");
		assertEquals(View.VISIBLE, d.findViewById(R.id.folder_name).getVisibility());
		((TextView) d.findViewById(R.id.folder_name)).setText("2027年度");
		period(d, 2026, 12, 1, 2028, 3, 31);
		d.findViewById(R.id.button).performClick();
		waitToast("フォルダを作成しました。");
		loaded(a);
		openFolder(a, "2027年度");
		// The new folder opens empty, so the empty view is shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_swipe_refresh).getVisibility());
	}

	@Test
	public void checkedFilesAreDeleted() {
		FileShareActivity a = open();
		openFolder(a, MEETINGS);
		int i = names(a).indexOf("会議日程.txt");
		longPress(a, i);
		// mMode is the selection mode the long press started. Checking all and then unchecking all
		// must leave nothing checked.
		a.mMode.getMenu().performIdentifierAction(R.id.action_check_all, 0);
		a.mMode.getMenu().performIdentifierAction(R.id.action_uncheck_all, 0);
		assertEquals(0, list(a).getCheckedItemCount());
		// While in selection mode a tap checks the row instead of opening it, so only that file is
		// deleted.
		list(a).performItemClick(row(a, i), i, i);
		a.mMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		waitToast("アイテムを削除しました。");
		loaded(a);
		assertFalse(names(a).contains("会議日程.txt"));
	}

	@Test
	public void fileIsRenamedFromItsDetails() {
		FileShareActivity a = open();
		openFolder(a, LECTURES);
		int i = names(a).indexOf("線形代数学II_第1回.pdf");
		longPress(a, i);
		// The detail button is read from the row as built in selection mode.
		row(a, i).findViewById(R.id.detail_button).performClick();
		View d = dialog(a, "fileshareeditdialog");
		assertEquals("佐藤 一郎", text(d, R.id.creater));
		((TextView) d.findViewById(R.id.file_name)).setText("線形代数学II_第1回_改訂.pdf");
		// Confirming the dialog sends the new name; after reloading, only the new name is listed.
		d.findViewById(R.id.button).performClick();
		waitToast("アイテム内容を変更しました。");
		loaded(a);
		assertTrue(names(a).contains("線形代数学II_第1回_改訂.pdf"));
		assertFalse(names(a).contains("線形代数学II_第1回.pdf"));
	}

	@Test
	public void folderDetailsShowItsOwnerAndSize() {
		FileShareActivity a = open();
		openFolder(a, LECTURES);
		int i = names(a).indexOf(PAST);
		longPress(a, i);
		row(a, i).findViewById(R.id.detail_button).performClick();
		View d = dialog(a, "fileshareeditdialog");
		assertEquals(PAST, text(d, R.id.folder_name));
		assertEquals("2025年度までの配布資料", text(d, R.id.description_content));
		assertEquals("佐藤 一郎", text(d, R.id.creater));
		// The size is shown as the number followed by its unit text, with a space between.
		assertEquals("1320 バイト", text(d, R.id.size));
	}

	/** Points the app at a port where nothing answers. */
	static void serverGone() throws Exception {
		// Port 0 makes the system choose a free port. The socket is closed when the try block
		// ends, so nothing listens on the port the property now points to.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("kpku.server", "http://127.0.0.1:" + free.getLocalPort());
		}
	}

	@Test
	public void failedTermsCheckClosesItsProgressAndSaysSo() throws Exception {
		TimeTableActivity t = home(STAFF, STAFF_PASS);
		GridView menu = educatorsMenu(t);
		serverGone();
		tapFileShare(menu);
		// The connection-error toast is the only sign of the failure checked here; after it no
		// progress dialog is left and no screen is started.
		waitToast(t.getString(R.string.unexpected_connection_error));
		assertNull(t.getSupportFragmentManager().findFragmentByTag("educator_dialog_fragment"));
		assertNull(shadowOf(t).getNextStartedActivity());
	}

	@Test
	public void failedDownloadClosesItsProgressAndSaysSo() throws Exception {
		grantStorage();
		FileShareActivity a = open();
		serverGone();
		tap(a, "教職員ハンドブック.pdf");
		waitToast(a.getString(R.string.unexpected_connection_error));
		// After the failed download no "nfactivity" progress fragment is left attached.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("nfactivity"));
	}

	@Test
	public void failedNextPageKeepsTheRowsAndFailedRefreshStopsItsSpinner() throws Exception {
		FileShareActivity a = open();
		openFolder(a, LECTURES);
		openFolder(a, PAST);
		serverGone();
		// Selecting row 19 asks for page two from the dead port, and the 20 rows already shown
		// must stay.
		list(a).setSelection(19);
		waitToast(a.getString(R.string.unexpected_connection_error));
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_swipe_refresh).getVisibility());
		assertEquals(20, list(a).getCount());
		// the server is back: the next scroll to the end asks for page 2 again
		System.setProperty("kpku.server", app.server().origin());
		// Going to the top and back to row 19 is what sends the page-two request again.
		list(a).setSelection(0);
		list(a).setSelection(19);
		waitUntil(() -> list(a).getCount() == 22);
		serverGone();
		// The same error toast was already shown, and waitToast only compares the latest text.
		// Resetting makes sure the wait below matches a new toast from the failed refresh.
		ShadowToast.reset();
		list(a).setSelection(0);
		waitUntil(() -> list(a).getFirstVisiblePosition() == 0);
		pull(a.findViewById(R.id.main_swipe_refresh));
		waitToast(a.getString(R.string.unexpected_connection_error));
		// The swipe layout must stop its refresh spinner after the failure instead of spinning on.
		assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) a.findViewById(R.id.main_swipe_refresh)).isRefreshing());
	}

	@Test
	public void withoutReadPermissionTheTapAsksForIt() {
		// Only the write permission is granted, so a tap on a file must ask for read access before
		// any download starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FileShareActivity a = open();
		tap(a, "教職員ハンドブック.pdf");
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("nfactivity"));
	}
}
