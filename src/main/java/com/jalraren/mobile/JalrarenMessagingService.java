package com.jalraren.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import g5.x_2;

import n.a_2;
import n.g_2;

import x.k_2;

/****************************************************************************************************
 * Shows FCM messages that carry a notification as notifications on the "messaging" channel.
 ***************************************************************************************************/
public class JalrarenMessagingService extends FirebaseMessagingService {

    public NotificationManager mNotificationManager;

	/************************************************************************************************
	 * Display the notification for a message received from FCM
	 ***********************************************************************************************/
	@Override
	public final void d (x_2 remoteMessage) {
        // Created once per service instance. The channel is registered only on API 26 and above,
        // where channels exist.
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
		remoteMessage.n.getString("from");
		if (remoteMessage.o == null) {
			// Collect the string extras that are not reserved keys
			final Bundle extras = remoteMessage.n;
			final a_2 map = new a_2<>();
			for (String key : extras.keySet()) {
				final Object value = extras.get(key);
				if (value instanceof String) {
					final String stringValue = (String) value;
					// Keys starting with "google." or "gcm.", and "from", "message_type" and
					// "collapse_key", are left out. Only String values are kept.
					if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
							&& !key.equals("message_type") && !key.equals("collapse_key")) {
						map.put(key, stringValue);
					}
				}
			}
			remoteMessage.o = map;
		}
		final g_2 data = remoteMessage.o;
		if (data.p > 0) {
			data.toString();
		}
		if (remoteMessage.j() != null) {
			final String message = remoteMessage.j().b;
			final String image = (String) data.getOrDefault("image", null);
			final String messageBody = remoteMessage.j().a;
			JalrarenHelper.loadBitmap(image);
			// FLAG_IMMUTABLE exists from API 23, so older versions get FLAG_ONE_SHOT alone.
			final int intentFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
			final Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity forward and closes activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Stays null when the message carries no "external_url".
			intent.putExtra("external_url", (String) data.getOrDefault("external_url", null));
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, intentFlags);
			final k_2.d_2 builder = new k_2.d_2(this, "messaging");
			builder.t.icon = android.R.drawable.ic_dialog_info;
			builder.e(messageBody);
			builder.d(message);
			builder.f(16, true); // Auto-cancel flag
			builder.g = pendingIntent;
			final k_2.c_2 style = new k_2.c_2();
			style.b = k_2.d_2.c(message);
			builder.i (style);

			final Notification gNotification = builder.a();
			// A fixed id of 419 means each new message replaces the previous notification.
			mNotificationManager.notify(419, gNotification);
		} // notification != null
	}

	@Override
	public final void e () {
	}

}
