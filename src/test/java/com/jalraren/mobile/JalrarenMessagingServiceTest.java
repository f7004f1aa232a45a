/*
 * Follows a push message from broadcast to notification: the receiver is expected to start the
 * messaging service with the message, and the test then runs that service itself and waits for
 * notification 419, whose channel, title, text and content intent are checked. Both waits idle the
 * main looper between short sleeps so queued work runs.
 */
package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalrarenMessagingServiceTest {

    /** A push message broadcast to the messaging receiver ends as the "messaging" notification that opens MainActivity. */
    @Test
    public void pushMessageShowsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A high-priority message, which the receiver hands on by starting the messaging service
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("google.message_id", "0:1")
                .putExtra("from", "1234")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.notification.title", "Lights")
                .putExtra("gcm.notification.body", "The garden lights are on")
                .putExtra("external_url", "https://127.0.0.1/news");
        // Sent as an ordered broadcast, so the receiver can hand the intent on; the null
        // permission means receivers need no permission to get it.
        app.sendOrderedBroadcast(message, null);

        // Polls up to 150 times, 20 ms apart (about 3 s), passing over any other started service
        // until one carries the messaging event action.
        Intent started = null;
        for (int i = 0; i < 150 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && "com.google.firebase.MESSAGING_EVENT".equals(next.getAction())) {
                started = next;
            }
        }
        assertNotNull(started);
        // Robolectric only records the service start, so the service is created and handed the
        // intent by hand; startId 1 marks it as the first start.
        ServiceController.of(new JalrarenMessagingService(), started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 150 && notification == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // 419 is the id the test expects the service to post the notification under.
            notification = shadowOf(manager).getNotification(419);
        }
        assertNotNull(notification);
        assertEquals("messaging", notification.getChannelId());
        assertEquals("Lights", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The garden lights are on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow returns the intent that the PendingIntent wraps, so its target activity and
        // extras can be checked.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://127.0.0.1/news", opened.getStringExtra("external_url"));
    }
}
