/*
 * Robolectric tests for the push messaging service, each run against the stub server from
 * StubServerRule after signing in as the seeded student through home. Messages go straight into
 * onMessageReceived, and the notifications are read back from the shadow NotificationManager. A
 * tapped notification is followed through InitializeActivity to the home screen and its news
 * dialog. The token test calls onNewToken and then polls the stored refresh flag, since the new
 * sign-in finishes after the call returns, and compares the server's user record with what
 * Firebase reports.
 */
package jp.braretix.android.kpku.service;

import static jp.braretix.android.kpku.StubServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import jp.braretix.android.kpku.StubServerRule;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.timetable.TimeTableActivity;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;

/** Push (issue 7): a message posts a notification whose tap opens the news item; a new push token signs in again. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
	/**
	 * The rule gives each test a stub server; app.server() lets the test read and edit the user
	 * records that server keeps.
	 */
	@Rule public StubServerRule app = new StubServerRule();

	/**
	 * NEWS is the uuid carried in the message data, and TITLE is the notification title that the
	 * first test also expects in the news dialog the tap opens.
	 */
	static final String NEWS = "b7e20001-0000-4000-8000-000000000002", TITLE = "後期定期試験の時間割を公開しました";

	/**
	 * Lists the notifications posted so far, read through the shadow of the NotificationManager
	 * the service obtains; an empty list means nothing was posted.
	 */
	static List<Notification> posted(MessagingService s) {
		return shadowOf(s.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void tappingThePushOpensHomeAndTheNewsItem() throws Exception {
		home(STUDENT, STUDENT_PASS);
		MessagingService s = Robolectric.setupService(MessagingService.class);
		// The message carries the uuid in its data map, together with a title and a body.
		s.onMessageReceived(new RemoteMessage(Map.of("uuid", NEWS), TITLE, "試験時間割を確認してください。"));
		assertEquals(1, posted(s).size());
		Notification n = posted(s).get(0);
		assertEquals("kpku_notice", n.getChannelId());
		assertEquals(TITLE, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("試験時間割を確認してください。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the content PendingIntent performs the tap; Robolectric records the activity
		// this starts instead of showing it.
		n.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tap leads to InitializeActivity rather than straight to the news, so the app's
		// start-up path runs before the item opens.
		assertEquals(InitializeActivity.class.getName(), tap.getComponent().getClassName());
		// openHome carries the started activity on to the timetable home; the news dialog is added
		// later, hence the wait on its "test" tag.
		TimeTableActivity home = openHome(Robolectric.buildActivity(InitializeActivity.class, tap).setup().get());
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("test") != null);
		DialogFragment detail = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("test");
		assertTrue(texts(detail.getDialog().getWindow().getDecorView()).contains(TITLE));
	}

	@Test
	public void messageWithoutNotificationShowsNothing() {
		home(STUDENT, STUDENT_PASS);
		MessagingService s = Robolectric.setupService(MessagingService.class);
		// A message whose title and body are both null must post no notification.
		s.onMessageReceived(new RemoteMessage(Map.of("uuid", NEWS), null, null));
		assertTrue(posted(s).isEmpty());
	}

	@Test
	public void newPushTokenSignsInAgainAndTheServerKeepsIt() throws Exception {
		TimeTableActivity t = home(STUDENT, STUDENT_PASS);
		String before = SharedPreferenceFactory.getSSOToken(t);
		// userOf returns the JsonObject the server itself holds, so removing keys from it changes
		// the server's state directly.
		JsonObject user = app.server().userOf(before);
		// forget what the sign-in sent, so that only the refresh can set it again
		user.remove("push_token");
		user.remove("instance_id");

		// The refresh started by onNewToken is still running when this call returns.
		Robolectric.setupService(MessagingService.class).onNewToken("new-token");
		// the refresh clears its flag last, once the new sign-in is stored
		waitUntil(() -> !SharedPreferenceFactory.getNeedRefreshToken(t));
		assertNotEquals(before, SharedPreferenceFactory.getSSOToken(t));
		// assertSame requires the new token to map to the same user object, so the refresh signed
		// in to the existing account.
		assertSame(user, app.server().userOf(SharedPreferenceFactory.getSSOToken(t)));
		// The push_token and instance_id must equal what FirebaseMessaging and
		// FirebaseInstallations return, and with both keys removed above, only the refresh could
		// have set them.
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), user.get("push_token").getAsString());
		assertEquals(FirebaseInstallations.getInstance().getId().getResult(), user.get("instance_id").getAsString());
	}
}
