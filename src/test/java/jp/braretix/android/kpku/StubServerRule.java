package jp.braretix.android.kpku;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.initialize.LoginCompleteFragment;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import stub.StubServer;

/**
 * Shared test helper: the stand-in server in-process (started once, kpku.server pointed at it), the sign-in
 * through the app's own screens, and waiting while OkHttp threads answer. Use as {@code @Rule public StubServerRule app = new StubServerRule();}
 * Seed users (stubs/data/users.json): STUDENT / STUDENT_PASS, STAFF / STAFF_PASS.
 */
public class StubServerRule extends ExternalResource {
	public static final String STUDENT = "s2401001", STUDENT_PASS = "hanako-2401";
	public static final String STAFF = "t1001", STAFF_PASS = "ichiro-1001";
	private static StubServer server;

	@Override
	protected void before() throws Throwable {
		if (server == null) server = StubServer.start(0);
		System.setProperty("kpku.server", server.origin());
	}

	public StubServer server() { return server; }

	/** Idles the main looper (and lets 10 ms of frames pass) until cond holds; fails after 30 s. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The launcher, started as the system does. */
	public static InitializeActivity launch() {
		return Robolectric.buildActivity(InitializeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** The fragment now in R.id.container. */
	public static Fragment shown(InitializeActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** First launch: agrees, types id and password on the login screen and taps sign in; returns once the reply is handled. */
	public static InitializeActivity typeLogin(String id, String pass) {
		InitializeActivity a = launch();
		a.findViewById(R.id.button0).performClick();
		waitUntil(() -> a.findViewById(R.id.edittext0) != null);
		((TextView) a.findViewById(R.id.edittext0)).setText(id);
		((TextView) a.findViewById(R.id.edittext1)).setText(pass);
		a.findViewById(R.id.button1).performClick();
		return a;
	}

	/** Signs in through the agreement and login screens; returns the activity showing the login-complete screen. */
	public static InitializeActivity login(String id, String pass) {
		InitializeActivity a = typeLogin(id, pass);
		waitUntil(() -> shown(a) instanceof LoginCompleteFragment);
		return a;
	}

	/** Signs in and taps the login-complete button; returns the home screen with this week's timetable loaded. */
	public static TimeTableActivity home(String id, String pass) {
		InitializeActivity a = login(id, pass);
		a.findViewById(R.id.button0).performClick();
		return openHome(a);
	}

	/** The home screen that activity a started, set up and with its first requests answered. */
	public static TimeTableActivity openHome(InitializeActivity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		if (next == null || !TimeTableActivity.class.getName().equals(next.getComponent().getClassName())) fail("home screen not started");
		TimeTableActivity t = Robolectric.buildActivity(TimeTableActivity.class, next).setup().get();
		// the timetable, calendar and calendar-source requests each show the "timebafra" progress dialog in turn
		waitUntil(() -> t.getSupportFragmentManager().findFragmentByTag("timebafra") == null);
		return t;
	}

	/** A finger pulling the refresh layout v down from its top, then the end of the spinner's animation, which
	 * Robolectric's view animations never tell the view: the layout then calls its refresh listener. */
	public static void pull(View v) throws Exception {
		long t0 = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 1200; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + y, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(g.getChildAt(i));
	}

	/** A long press on the first cell of a side menu and a drag below the third, as a finger does it. */
	public static void dragFirstBelowThird(RecyclerView rv) {
		View first = rv.getChildAt(0), third = rv.getChildAt(2);
		float x = first.getX() + first.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, first.getY() + first.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (float y = first.getY() + first.getHeight() / 2f; y <= third.getBottom() + 4; y += first.getHeight() / 4f) {
			rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, third.getBottom(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Whether v, laid out on screen, shows its whole text: every line laid out, within v's height and its parent's. */
	public static boolean whole(TextView v) {
		Layout l = v.getLayout();
		View p = (View) v.getParent();
		return l != null && l.getLineEnd(l.getLineCount() - 1) == v.length() && l.getHeight() <= v.getHeight() - v.getTotalPaddingTop() - v.getTotalPaddingBottom()
				&& v.getTop() >= 0 && v.getBottom() <= p.getHeight();
	}

	/** The texts of every shown TextView under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
