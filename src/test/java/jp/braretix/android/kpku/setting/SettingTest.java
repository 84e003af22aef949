/*
 * Robolectric tests of the settings screen, reached the way a user reaches it: the side menu item
 * tagged 7 is tapped on the signed-in home, and the intent it starts is built into a
 * SettingActivity. writeMemo uses helpers that find the first day list and the period dialog's two
 * child pages by walking views and fragments, so that a memo exists before the reset is tested.
 * Results are checked on the screen's texts, the latest dialog and toast, the stub server's user
 * records, the stored preferences and the timetable content provider.
 */
package jp.braretix.android.kpku.setting;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;
import jp.braretix.android.kpku.initialize.AgreementFragment;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.timetable.TimeTableDialog2Fragment;
import jp.braretix.android.kpku.timetable.TimeTableDialogFragment;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;

/** Settings (issue 7): the user and version, resetting the timetable memos, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * The rule gives each test a stub server; app.server() exposes the server's user records by
	 * SSO token.
	 */
	@Rule public StubServerRule app = new StubServerRule();

	/** Taps the home screen's settings item (the side menu's last) and returns the screen it starts. */
	static SettingActivity open(TimeTableActivity t) {
		t.findViewById(R.id.sidemenu_more).performClick();
		// Idling the main looper runs the work the click posted, so the menu's RecyclerView has
		// its items in place before the tag lookup.
		shadowOf(Looper.getMainLooper()).idle();
		t.findViewById(R.id.recycler0).findViewWithTag(7).performClick();
		// The click only records the intent it starts, so the activity is built from that intent,
		// which keeps the extras the screen receives.
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
	}

	/**
	 * Depth-first search of the view tree, visiting children in index order, for the first
	 * ListView with id R.id.list; returns null when there is none.
	 */
	static ListView firstDayList(View v) {
		if (v instanceof ListView && v.getId() == R.id.list) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = firstDayList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/**
	 * Returns the view of the first child fragment of the dialog that is an instance of type, or
	 * null while no such fragment has been added, which is why callers poll it.
	 */
	static View page(Fragment dialog, Class<?> type) {
		for (Fragment f : dialog.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
		return null;
	}

	/** Writes a memo on the first period of a day page of the home screen, through its period dialog. */
	static void writeMemo(TimeTableActivity t, String title) {
		ListView lv = firstDayList(t.getWindow().getDecorView());
		// Position 0 is the first period; performItemClick needs a row view, so the adapter builds
		// one for the click.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getItemIdAtPosition(0));
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase") != null);
		Fragment d = t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase");
		// The second page can appear after the first, and both are used below, so the wait is on
		// the second.
		waitUntil(() -> page(d, TimeTableDialog2Fragment.class) != null);
		View p0 = page(d, TimeTableDialogFragment.class), p1 = page(d, TimeTableDialog2Fragment.class);
		// The bottom card moves the dialog to p1, whose edit1 holds the memo title.
		p0.findViewById(R.id.bottomCardView).performClick();
		((TextView) p1.findViewById(R.id.edit1)).setText(title);
		// p1's button saves the memo; the idle lets the dialog return to p0, whose button then
		// closes it, and the final wait confirms the close.
		p1.findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		p0.findViewById(R.id.button).performClick();
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("timetabledialogbase") == null);
	}

	@Test
	public void showsTheUserAndTheAppVersion() {
		SettingActivity s = open(home(STUDENT, STUDENT_PASS));
		List<String> shown = texts(s.getWindow().getDecorView());
		// The assertion message prints everything shown, so a failure lists the screen's texts
		// next to the expected name, ID, version and items.
		assertTrue(shown.toString(), shown.containsAll(List.of("設定", "氏名：山田 花子", "ID：" + STUDENT, "バージョン：1.0.7", "時間割のメモをリセット", "ログアウト")));
	}

	@Test
	public void resetAfterConfirmationTakesTheMemosOffTheHomeScreen() {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		// Texts of the first day before any memo, compared with the home screen after the reset.
		List<String> before = texts(firstDayList(t.getWindow().getDecorView()));
		writeMemo(t, "小テスト");
		waitUntil(() -> texts(t.getWindow().getDecorView()).contains("小テスト"));

		SettingActivity s = open(t);
		s.findViewById(R.id.setting_reset_memo).performClick();
		// The confirmation is the latest dialog shown, and its message must be the
		// se_reset_memo_confirm string.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.se_reset_memo_confirm), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("時間割のメモをリセットしました。", ShadowToast.getTextOfLatestToast());

		// the home screen as the next start shows it: the day as it was before the memo
		TimeTableActivity again = openHome(launch());
		assertEquals(before, texts(firstDayList(again.getWindow().getDecorView())));
	}

	@Test
	public void logoutEndsTheTokenWipesTheDeviceAndShowsTheAgreement() {
		SettingActivity s = open(home(STUDENT, STUDENT_PASS));
		String token = SharedPreferenceFactory.getSSOToken(s);
		// The token must be known to the server before logout, so that the later null proves the
		// logout ended it.
		assertNotNull(app.server().userOf(token));
		s.findViewById(R.id.setting_logout).performClick();
		// Logout finishes asynchronously; peek waits without taking the intent, so
		// getNextStartedActivity still returns it.
		waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);

		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(InitializeActivity.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly NEW_TASK and CLEAR_TASK, which drops the settings and home
		// screens from the task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		// After logout the server no longer knows the token, both stored preferences read as empty
		// strings, and the normal timetable table has no rows.
		assertNull(app.server().userOf(token));
		assertEquals("", SharedPreferenceFactory.getUserId(s));
		assertEquals("", SharedPreferenceFactory.getSSOToken(s));
		try (Cursor c = s.getContentResolver().query(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		InitializeActivity a = Robolectric.buildActivity(InitializeActivity.class, next).setup().get();
		// With the device wiped, initialization starts again at the agreement.
		assertTrue(shown(a) instanceof AgreementFragment);
	}
}
