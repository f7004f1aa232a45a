package com.jalraren.mobile.Misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayerServiceTest {

    /** Pause and play from the media notification change the session's state, which its controllers and the notification follow. */
    @Test
    public void notificationPauseAndPlayReachTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Robolectric has no media session service: the test gives the notification's controller
        // what that service would mirror from the session, and passes commands on to the session.
        ShadowMediaController mirror = shadowOf((MediaController) service.mediaNotification.controller.getMediaController());
        mirror.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build());
        mirror.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build());
        service.onRebind(null);

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", shown.actions[1].title.toString());

        // A controller such as the media-player applet's sees each state the session sets. The
        // session reaches the callback through a weak reference, so both are kept to the end.
        final List<Integer> states = new ArrayList<>();
        MediaControllerCompat controller = new MediaControllerCompat(app, service.getSessionToken());
        MediaControllerCompat.Callback follower = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (state.getExtras() != null) {
                    states.add(state.getState());
                }
            }
        };
        controller.registerCallback(follower);
        ISessionCallback session = ReflectionHelpers.getField(service.mediaSession.getMediaSession(), "mCbStub");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        session.onPause(app.getPackageName(), Process.myPid(), Process.myUid());
        shadowOf(Looper.getMainLooper()).idle();
        Notification paused = shadowOf(manager).getNotification(412);
        assertEquals("Play", paused.actions[1].title.toString());

        paused.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        session.onPlay(app.getPackageName(), Process.myPid(), Process.myUid());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pause", shadowOf(manager).getNotification(412).actions[1].title.toString());
        controller.unregisterCallback(follower);
        assertEquals(List.of(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PLAYING), states);
    }
}
