package jp.braretix.android.kpku.bustime;

import static jp.braretix.android.kpku.StubServerRule.texts;
import static jp.braretix.android.kpku.StubServerRule.waitUntil;
import static jp.braretix.android.kpku.StubServerRule.dragFirstBelowThird;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.bustime.content.BusTimeContentActivity;
import jp.braretix.android.kpku.bustime.list.BusTimeListActivity;
import jp.braretix.android.kpku.bustime.list.BusTimeListFragment;
import jp.braretix.android.kpku.bustime.list.update.BusTimeUpdateDialogFragment;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** Bus timetables against the stand-in bus server (revision 2: the weekday 深草→大宮 table gains an 18:30 bus). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BusTimeTest {
	/**
	 * The rule starts the server once for all tests and points kpku.server at it before each one,
	 * undoing any failure address a previous test set.
	 */
	@Rule public StubServerRule app = new StubServerRule();

	/**
	 * Each call launches the app and signs in again, so every test begins on a freshly loaded home
	 * screen.
	 */
	static TimeTableActivity home() {
		return StubServerRule.home(StubServerRule.STUDENT, StubServerRule.STUDENT_PASS);
	}

	/** Opens the bus timetables from the home screen's main menu; waits for the revision check to be answered. */
	static BusTimeListActivity open(TimeTableActivity t) {
		// The more button is clicked only while the sliding layer is hidden, so a call with the
		// menu already open does not close it again.
		if (t.findViewById(R.id.slidingLayer1).getVisibility() != View.VISIBLE) t.findViewById(R.id.sidemenu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The main menu cell tagged 8 is the one these tests use to start BusTimeListActivity.
		t.findViewById(R.id.recycler0).findViewWithTag(8).performClick();
		// Robolectric only records the started intent, so the activity is built from it here and
		// set up by hand.
		BusTimeListActivity a = Robolectric.buildActivity(BusTimeListActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
		// The check is answered once the update fragment is gone or no longer added.
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("fragmentbusupdate") == null
				|| !a.getSupportFragmentManager().findFragmentByTag("fragmentbusupdate").isAdded());
		return a;
	}

	/** Opens them with the server's timetable already stored (as the app stores it after an update): straight to the list. */
	static BusTimeListActivity openUpToDate(TimeTableActivity t) {
		// Version 2 is the server's revision, so the check finds nothing newer and shows no
		// prompt.
		SharedPreferenceFactory.setBustimeVersion(t, 2);
		BusTimeListActivity a = open(t);
		waitUntil(() -> list(a) != null);
		return a;
	}

	/** The update prompt. */
	static AlertDialog prompt() {
		// The title is matched because an error dialog could also be the latest alert dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "時刻表アップデート".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static StickyListHeadersListView list(BusTimeListActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		// Null while another fragment is in the container, so waitUntil(list(a) != null) waits
		// until the list is shown.
		return a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BusTimeListFragment
				? a.findViewById(R.id.list) : null;
	}

	/** The shown rows of the route list, each header before its first row. */
	static List<String> routes(StickyListHeadersListView lv) {
		List<String> out = new ArrayList<>();
		ListView l = lv.getWrappedList();
		// Only rows laid out as children are read; rows scrolled off screen are left out, and the
		// h800dp qualifier gives room for the longest list.
		for (int i = 0; i < l.getChildCount(); i++) {
			WrapperView w = (WrapperView) l.getChildAt(i);
			// A WrapperView carries the header only on the first row of its section, which puts
			// each header just before its first row.
			if (w.hasHeader()) out.add(((TextView) w.getHeader().findViewById(R.id.header_text)).getText().toString());
			out.add(((TextView) w.getItem().findViewById(R.id.bus_title)).getText().toString());
		}
		return out;
	}

	/** Taps row pos of the route list. */
	static void tapRow(StickyListHeadersListView lv, int pos) {
		ListView l = lv.getWrappedList();
		// performItemClick goes through the list's item click listener just as a tap would.
		l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
	}

	/** Opens the timetable screen that the list just started. */
	static BusTimeContentActivity timetable(BusTimeListActivity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Fails the test if the list started any other screen.
		assertEquals(BusTimeContentActivity.class.getName(), next.getComponent().getClassName());
		BusTimeContentActivity c = Robolectric.buildActivity(BusTimeContentActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static List<String> rows(BusTimeContentActivity c) {
		// Lets 100 ms of posted layout work run before the texts are collected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return texts(c.findViewById(R.id.bus_list));
	}

	static List<String> menu(BusTimeListActivity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return texts(a.findViewById(R.id.recycler0));
	}

	@Test
	public void newerRevisionYesDownloadsItAndTheTimetableShowsTheNewBus() {
		BusTimeListActivity a = open(home());
		AlertDialog d = prompt();
		assertEquals("時刻表のデータが更新されました。\nアップデートしてもよろしいですか？", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Version 2 stored with the list shown means the download was applied; the progress dialog
		// must then be closed.
		waitUntil(() -> SharedPreferenceFactory.getBustimeVersion(a) == 2 && list(a) != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tapRow(list(a), 0);
		// The last three rows are the 18:30 bus that revision 2 adds.
		assertEquals(Arrays.asList("深草", "08:10", "大宮", "深草", "09:40", "大宮", "深草", "12:50", "大宮", "深草", "18:30", "大宮"),
				rows(timetable(a)));
	}

	@Test
	public void newerRevisionNoKeepsTheBundledTimetable() {
		BusTimeListActivity a = open(home());
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> list(a) != null);
		tapRow(list(a), 0);
		assertEquals(Arrays.asList("深草", "08:10", "大宮", "深草", "09:40", "大宮", "深草", "12:50", "大宮"), rows(timetable(a)));
		// Declining keeps version 1, the bundled timetable, which has no 18:30 bus.
		assertEquals(1, SharedPreferenceFactory.getBustimeVersion(a));
	}

	@Test
	public void anEmptyTimetableLeftByAFailedFirstCopyIsCopiedAgain() {
		TimeTableActivity t = home();
		// what a first copy that failed leaves: an empty file stamped with the version
		File db = t.getDatabasePath("BusTimeDB");
		db.getParentFile().mkdirs();
		SQLiteDatabase empty = SQLiteDatabase.openOrCreateDatabase(db, null);
		empty.setVersion(1);
		empty.close();
		BusTimeListActivity a = open(t);
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> list(a) != null);
		tapRow(list(a), 0);
		assertEquals(Arrays.asList("深草", "08:10", "大宮", "深草", "09:40", "大宮", "深草", "12:50", "大宮"), rows(timetable(a)));
	}

	@Test
	public void noneNewerGoesStraightToTheList() {
		BusTimeListActivity a = openUpToDate(home());
		// One header followed by the two routes of the first campus group.
		assertEquals(Arrays.asList("スクールバス", "深草 ⇔ 大宮", "深草 ⇔ 瀬田"), routes(list(a)));
	}

	@Test
	public void routeMenuOpensTheThreeGroupsAndKeepsTheDraggedOrder() {
		TimeTableActivity home = home();
		BusTimeListActivity a = openUpToDate(home);
		a.findViewById(R.id.sidemenu_more).performClick();
		RecyclerView rv = a.findViewById(R.id.recycler0);
		assertEquals(Arrays.asList("深草キャンパス", "大宮キャンパス", "瀬田キャンパス"), menu(a));
		// Tapping the second group closes the menu and shows only that group's routes.
		rv.getChildAt(1).performClick();
		assertTrue(a.findViewById(R.id.slidingLayer1).getVisibility() != View.VISIBLE);
		assertEquals(Arrays.asList("スクールバス", "大宮 ⇔ 深草"), routes(list(a)));

		// long-press the first cell and drag it below the third
		a.findViewById(R.id.sidemenu_more).performClick();
		// Called only to let the menu lay out, so rv has cells for the drag.
		menu(a);
		dragFirstBelowThird(rv);

		// A new list screen from the same home shows whether the dragged order was stored.
		BusTimeListActivity next = openUpToDate(home);
		next.findViewById(R.id.sidemenu_more).performClick();
		assertEquals(Arrays.asList("大宮キャンパス", "瀬田キャンパス", "深草キャンパス"), menu(next));
	}

	@Test
	public void groupListShowsHeadersAndASchoolBusRouteOpensItsTimetable() {
		BusTimeListActivity a = openUpToDate(home());
		a.findViewById(R.id.sidemenu_more).performClick();
		menu(a);
		((RecyclerView) a.findViewById(R.id.recycler0)).getChildAt(2).performClick();
		StickyListHeadersListView lv = list(a);
		// In this group each operator is a header; row 0 is the school bus route, rows 1 to 4 are
		// the rows under the other operators.
		assertEquals(Arrays.asList("スクールバス", "瀬田 ⇔ 深草", "帝産バス", "通常ダイヤ", "京阪バス", "時刻表", "運行日", "近江鉄道バス", "時刻表"),
				routes(lv));
		tapRow(lv, 0);
		BusTimeContentActivity c = timetable(a);
		assertEquals("瀬田 ⇔ 深草", c.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("瀬田", "09:10", "深草", "瀬田", "12:40", "深草", "瀬田", "17:20", "深草"), rows(c));
	}

	@Test
	public void pdfRowOpensItsPdf() {
		BusTimeListActivity a = openUpToDate(home());
		a.findViewById(R.id.sidemenu_more).performClick();
		menu(a);
		((RecyclerView) a.findViewById(R.id.recycler0)).getChildAt(2).performClick();
		StickyListHeadersListView lv = list(a);
		// Row 4 is the 時刻表 row under 近江鉄道バス (rows 0 to 4: 瀬田 ⇔ 深草, 通常ダイヤ, 時刻表, 運行日, 時刻表), so its
		// PDF is omi_timetable.pdf.
		tapRow(lv, 4);
		Intent pdf = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getDataString().endsWith("/omi_timetable.pdf"));
	}

	@Test
	public void timetableSwitchesDirectionAndDayAndShowsServiceInformation() {
		BusTimeListActivity a = openUpToDate(home());
		tapRow(list(a), 0);
		BusTimeContentActivity c = timetable(a);
		// direction_fukuro switches to the 大宮→深草 weekday rows, switchbutton2 to Saturday, and
		// direction_ouro back to 深草→大宮 while keeping Saturday.
		c.findViewById(R.id.direction_fukuro).performClick();
		assertEquals(Arrays.asList("大宮", "09:00", "深草", "大宮", "12:15", "深草", "大宮", "16:30", "深草"), rows(c));
		c.findViewById(R.id.switchbutton2).performClick();
		assertEquals(Arrays.asList("大宮", "11:00", "深草", "大宮", "13:30", "深草"), rows(c));
		c.findViewById(R.id.direction_ouro).performClick();
		assertEquals(Arrays.asList("深草", "08:30", "大宮", "深草", "12:10", "大宮"), rows(c));
		assertEquals(Arrays.asList("平日", "土曜日", "運行連絡"), Arrays.asList(
				((android.widget.Button) c.findViewById(R.id.switchbutton1)).getText().toString(),
				((android.widget.Button) c.findViewById(R.id.switchbutton2)).getText().toString(),
				((android.widget.Button) c.findViewById(R.id.switchbutton3)).getText().toString()));

		// The third button replaces the table with the service information panel.
		c.findViewById(R.id.switchbutton3).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.service_info).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.main).getVisibility());
		// The second notice button opens a PDF with a viewer intent.
		c.findViewById(R.id.service_info_button_2).performClick();
		Intent notice = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, notice.getAction());
		assertTrue(notice.getDataString().endsWith(".pdf"));
	}

	@Test
	public void failedRevisionCheckGoesOnWithTheStoredTimetable() {
		TimeTableActivity t = home();
		// Set after sign-in, so only the revision check fails; the list must still appear from the
		// stored timetable with an error toast.
		System.setProperty("kpku.server", "http://127.0.0.1:1");
		BusTimeListActivity a = open(t);
		waitUntil(() -> list(a) != null);
		assertEquals(a.getString(R.string.unexpected_connection_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("スクールバス", "深草 ⇔ 大宮", "深草 ⇔ 瀬田"), routes(list(a)));
	}

	@Test
	public void failedDownloadClosesTheProgressDialogAndShowsTheList() {
		BusTimeListActivity a = open(home());
		AlertDialog d = prompt();
		// Cut after the prompt appears, so only the download fails; its progress dialog must then
		// be closed.
		System.setProperty("kpku.server", "http://127.0.0.1:1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list(a) != null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
	}

	@Test
	public void archiveThatBreaksOffWhileApplyingShowsTheErrorAndTheList() throws Exception {
		BusTimeListActivity a = open(home());
		AlertDialog d = prompt();
		System.setProperty("kpku.server", "http://127.0.0.1:1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BusTimeUpdateDialogFragment f;
		// Tasks run one at a time until the update dialog is resumed, so its loader exists before
		// the result is handed to it.
		while ((f = (BusTimeUpdateDialogFragment) a.getSupportFragmentManager().findFragmentByTag("Update_dialog")) == null || !f.isResumed())
			shadowOf(Looper.getMainLooper()).runOneTask();
		// a downloaded archive whose entry breaks off halfway
		byte[] db = new byte[8192];
		// Seed 1 makes the bytes the same on every run, and random bytes barely compress, so the
		// 8192-byte entry stays far larger than the cut.
		new Random(1).nextBytes(db);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("RUBusTime.sqlite"));
			z.write(db);
		}
		File broken = File.createTempFile("broken", ".zip");
		// Keeping only the first 4000 bytes cuts the entry midway and drops the archive's central
		// directory.
		Files.write(broken.toPath(), Arrays.copyOf(zip.toByteArray(), 4000));
		// Delivers the broken file's path as the loader's result would, skipping the real
		// download.
		f.onLoadFinished(LoaderManager.getInstance(f).getLoader(0), broken.getPath());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("エラーが発生しました。"));
		waitUntil(() -> list(a) != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The failed apply must not store revision 2.
		assertNotEquals(2, SharedPreferenceFactory.getBustimeVersion(a));
		// The temporary archive is deleted only when every assertion above has passed.
		broken.delete();
	}
}
