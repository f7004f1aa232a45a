/*
 * Turns each FCM message that carries a notification payload into a notification on the
 * "messaging" channel. The NotificationManager, and on Android O and later the channel, are set up
 * on the first message. Data-only messages show nothing. Tapping the notification opens
 * MainActivity with the "external_url" data value as an extra. Every notification uses id 419, so
 * a new one replaces the one shown before it.
 */
package com.jalraren.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/****************************************************************************************************
 * Shows FCM messages that carry a notification as notifications on the "messaging" channel.
 ***************************************************************************************************/
public class JalrarenMessagingService extends FirebaseMessagingService {

    public NotificationManager mNotificationManager;

	/************************************************************************************************
	 * Display the notification for a message received from FCM
	 ***********************************************************************************************/
	@Override
	public final void onMessageReceived (RemoteMessage remoteMessage) {
        // Set up lazily, so the channel is created when the first message arrives rather than when
        // the service starts.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                final CharSequence name = "Messaging";
                final String description = "Information messaging notifications";
                final android.app.NotificationChannel mChannel =
                        new android.app.NotificationChannel("messaging", name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
		remoteMessage.getFrom();
		// The string extras that are not reserved keys
		final Map<String, String> data = remoteMessage.getData();
		if (data.size() > 0) {
			data.toString();
		}
		if (remoteMessage.getNotification() != null) {
			final String message = remoteMessage.getNotification().getBody();
			final String image = (String) data.getOrDefault("image", null);
			// Despite its name, this holds the notification's title and is used as the content
			// title. The body goes into message.
			final String messageBody = remoteMessage.getNotification().getTitle();
			JalrarenHelper.loadBitmap(image);
			// FLAG_IMMUTABLE exists from API 23, so older versions go without it.
			final int intentFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
			final Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("external_url", (String) data.getOrDefault("external_url", null));
			// Request code 0 is the same for every message. With FLAG_UPDATE_CURRENT, the latest
			// message's extra replaces the earlier one, and FLAG_ONE_SHOT lets the intent fire
			// only once.
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, intentFlags);
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "messaging");
			builder.setSmallIcon(android.R.drawable.ic_dialog_info);
			builder.setContentTitle(messageBody);
			builder.setContentText(message);
			builder.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);
			final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(message);
			builder.setStyle (style);

			final Notification gNotification = builder.build();
			mNotificationManager.notify(419, gNotification);
		} // notification != null
	}

	/**
	 * Messages dropped by FCM are not acted on.
	 */
	@Override
	public final void onDeletedMessages () {
	}

}
