package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import app.applet.AppletSocketThread;
import app.applet.MediaInfo;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Misc.MediaPlayerService;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The media player's side of the media session: its browser binds MediaPlayerService, its controller
 * joins the session, and the session's stop reaches the player's controller callback. Play and pause end
 * in sendTransportAction, which needs the renderer's AVTransport (a UPnP renderer), so they are not
 * followed here; onInit, which makes the browser, is gated the same way, so the test connects it as
 * onInit does.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test(timeout = 60000)
    public void playerJoinsTheSessionAndFollowsItsStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Android binds the service for the browser; Robolectric is handed the binder it would get
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        JalrarenMediaPlayer player = new JalrarenMediaPlayer(new AppletSocketThread(activity, new Handler(Looper.getMainLooper())));

        MediaBrowserCompat browser = new MediaBrowserCompat(activity, new ComponentName(activity, MediaPlayerService.class), new ConnectionCallback(player), null);
        JalrarenMediaPlayer.MediaSessionHolder.owner = new WeakReference<>(player);
        JalrarenMediaPlayer.MediaSessionHolder.browser = browser;
        browser.connect();
        await(() -> JalrarenMediaPlayer.MediaSessionHolder.controller != null);

        ISessionCallback session = ReflectionHelpers.getField(service.mediaSession.getMediaSession(), "mCbStub");
        session.onStop(app.getPackageName(), Process.myPid(), Process.myUid());
        await(() -> JalrarenMediaPlayer.MediaSessionHolder.controller == null);
        assertFalse(browser.isConnected());
    }
}
