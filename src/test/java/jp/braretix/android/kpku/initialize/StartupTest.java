/*
 * Walks the app's start-up through InitializeActivity against the server that StubServerRule
 * provides, with each test carrying the path one step further. The steps are: agreement to login;
 * login to the user's details and then the timetable home; a rejected password; a second launch;
 * and the notification question. A step that leads to a new fragment or a request is followed by
 * waitUntil on the expected state rather than an immediate assertion.
 */
package jp.braretix.android.kpku.initialize;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.timetable.TimeTableActivity;

/** The start-up jobs: agreement, login, login complete, home, next start, notification prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")   // the home screen shows each page's first two periods
public class StartupTest {
	/**
	 * JUnit makes a new StartupTest per test method, so every test runs under its own rule
	 * instance.
	 */
	@Rule public StubServerRule app = new StubServerRule();

	@Test
	public void firstLaunchShowsAgreementThenLogin() {
		InitializeActivity a = launch();
		assertTrue(shown(a) instanceof AgreementFragment);
		// On the agreement fragment button0 moves on; the switch is awaited, not asserted straight
		// after the click.
		a.findViewById(R.id.button0).performClick();
		waitUntil(() -> shown(a) instanceof LoginFragment);
	}

	@Test
	public void loginShowsUserThenHomeWithThisWeeksClasses() {
		InitializeActivity a = login(STUDENT, STUDENT_PASS);
		List<String> done = texts(shown(a).requireView());
		assertTrue(done.toString(), done.stream().anyMatch(s -> s.contains("山田 花子")));
		assertTrue(done.toString(), done.stream().anyMatch(s -> s.contains("工学部 情報工学科 2年")));
		// The same button id on the login-complete fragment leads to the timetable, which openHome
		// returns.
		a.findViewById(R.id.button0).performClick();
		TimeTableActivity home = openHome(a);
		List<String> shownTexts = texts(home.getWindow().getDecorView());
		assertTrue(shownTexts.toString(), shownTexts.containsAll(Arrays.asList("線形代数学II", "データ構造とアルゴリズム", "英語コミュニケーション")));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() {
		InitializeActivity a = typeLogin(STUDENT, "hanako-0000");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// The toast joins the HTTP status and the server's own message.
		assertEquals("Code:401 ユーザーIDまたはパスワードが正しくありません。", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a) instanceof LoginFragment);
	}

	@Test
	public void nextStartGoesStraightHome() {
		home(STAFF, STAFF_PASS);
		// Counted before the relaunch so that any error toast during the second start shows up as
		// a difference.
		int toasts = ShadowToast.shownToastCount();
		InitializeActivity again = launch();
		// A stored login makes the activity finish at once instead of showing the agreement.
		assertTrue(again.isFinishing());
		TimeTableActivity home = openHome(again);
		// the stored token still signs the requests: no error toast, the staff member's name and classes
		assertEquals(toasts, ShadowToast.shownToastCount());
		List<String> shownTexts = texts(home.getWindow().getDecorView());
		assertTrue(shownTexts.toString(), shownTexts.stream().anyMatch(s -> s.contains("佐藤 一郎")));
		assertTrue(shownTexts.toString(), shownTexts.contains("線形代数学II"));
	}

	@Test
	public void notificationPermissionAskedAfterLogin() {
		InitializeActivity a = login(STAFF, STAFF_PASS);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(shadowOf(d).getMessage().toString().contains("プッシュ通知"));
		// Agreeing in the app's dialog leads on to the system permission request, which is awaited
		// rather than read at once.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
	}
}
