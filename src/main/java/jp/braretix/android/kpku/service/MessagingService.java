/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications and reacts to token
 * changes. onNewToken marks the stored token as needing a refresh, then calls
 * UtilityClass.refreshFcmToken. onMessageReceived shows only messages that carry a notification
 * part. Tapping the notification opens InitializeActivity; the payload's uuid and title ride along
 * as extras when a uuid and a stored user id are both present. Every notification is posted under
 * id 0, so a newer one replaces the one before it.
 */
package jp.braretix.android.kpku.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.initialize.InitializeActivity;
import jp.braretix.android.kpku.util.SharedPreferenceFactory;
import jp.braretix.android.kpku.util.UtilityClass;

public class MessagingService extends FirebaseMessagingService {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onNewToken(String token) {
		SharedPreferenceFactory.setNeedRefreshToken(getApplicationContext(), true);
		UtilityClass.refreshFcmToken(getApplicationContext());
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		RemoteMessage.Notification notification = message.getNotification();
		Map<String, String> payload = message.getData();
		// Data-only messages (no notification block) stop here, so they never produce a
		// notification, even when the payload has a uuid.
		if (notification == null) {
			return;
		}

		// A missing title or body falls back to an empty string, so the builder never gets null
		// text for these two fields.
		String title = "";
		String body = "";
		if (notification.getTitle() != null) {
			title = notification.getTitle();
		}
		if (notification.getBody() != null) {
			body = notification.getBody();
		}

		PendingIntent pendingIntent;
		// This falls back to a plain launch when the payload's uuid is absent or empty, or when
		// the stored user id is empty. Only otherwise are the uuid and the payload's title (not
		// the notification's title) attached.
		if (payload.get("uuid") == null || payload.get("uuid").equals("") || SharedPreferenceFactory.getUserId(getApplicationContext()).equals("")) {
			Intent intent = getInitializeActivityIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
			// target, so the newest message's extras are the ones delivered. FLAG_IMMUTABLE meets
			// the mutability flag that Android 12 and later require.
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else {
			Intent intent = getInitializeActivityIntent();
			intent.putExtra("uuid", payload.get("uuid"));
			intent.putExtra("title", payload.get("title"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		Notification.Builder builder;
		// From Android O a notification needs a channel, taken here from the channel_id string
		// resource; older versions use the channel-less constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getApplicationContext(), getString(R.string.channel_id));
		}
		else {
			builder = new Notification.Builder(getApplicationContext());
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(body)
				.setStyle(new Notification.BigTextStyle().bigText(notification.getBody()))
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_HIGH)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());
	}

	public Intent getInitializeActivityIntent() {
		return new Intent(this, InitializeActivity.class);
	}

}
