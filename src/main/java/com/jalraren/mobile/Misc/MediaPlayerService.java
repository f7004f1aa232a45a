package com.jalraren.mobile.Misc;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.jalraren.mobileapp.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.device.MediaNotificationController;
import app.logging.IconCache;
import app.logging.LogHandler;

import media.StateStore;

public class MediaPlayerService extends StateStore {
    public MediaNotificationController mediaNotification;
    public MediaSessionCompat mediaSession;

    /**
     * Builds the metadata from the five values given; any of them may be null or 0, as the
     * fallback calls below pass.
     */
    public static MediaMetadataCompat createMetadata(String title, String album, String artist, long durationMs, Bitmap albumArt){
        MediaMetadataCompat.b_2 aBuilder  = new MediaMetadataCompat.b_2();
        aBuilder.b(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        aBuilder.b(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        aBuilder.b(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        // The duration key must not be registered with a non-long type
        if (MediaMetadataCompat.q.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)
                && ((Integer) MediaMetadataCompat.q.getOrDefault(MediaMetadataCompat.METADATA_KEY_DURATION, null)).intValue() != 0) {
            throw new IllegalArgumentException("The android.media.metadata.DURATION key cannot be used to put a long");
        }
        // The duration is always stored as a long, so the int read from the bundle widens without
        // loss.
        aBuilder.a.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        aBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

        return new MediaMetadataCompat(aBuilder.a);
    }

    @Override
    public final void onCreate(){
        super.onCreate();

        mediaSession = new MediaSessionCompat(this,  new ComponentName(this, MediaNotificationController.class));
        MediaSessionCompat.Token token = mediaSession.a.a();
        if (token == null) {
            throw new IllegalArgumentException("Session token may not be null");
        }
        // The session token can be assigned only once; a second assignment on the same instance
        // throws instead of replacing it.
        if (sessionToken != null) {
            throw new IllegalStateException("The session token has already been set");
        }
        sessionToken = token;
        serviceImpl.setSessionToken(token);
        mediaSession.c(new MediaSessionCompat.a_2() {
            public long playbackPosition = 0;

            @Override
            public final void b(Bundle args){
                try {
                    // A missing key yields null, or 0 for duration; a null bundle or a failure
                    // while building the metadata ends in the catch block below.
                    String title = args.getString("track");
                    String album = args.getString("album");
                    String artist = args.getString("artist");
                    // Read as an int, so the longest duration that fits is 2,147,483,647 ms, about
                    // 24.8 days.
                    int durationMs = args.getInt("duration");
                    Bitmap bitmap = args.getParcelable("art");

                    MediaMetadataCompat metadata = createMetadata(title, album, artist, durationMs, bitmap);
                    mediaSession.d(metadata);
                } catch(Exception e){
                    // On any failure, blank metadata carrying the cached icon is used, so the
                    // session never keeps metadata from before the failed call.
                    LogHandler.logError("MediaPlayerService", "onSetMetadata error!", e);
                    MediaMetadataCompat metadataCompat = createMetadata(null, null, null, 0, IconCache.getInstance().icon);
                    mediaSession.d(metadataCompat);
                }
            }

            @Override
            public final void d() {
                MediaSessionCompat session = mediaSession;
                new ConcurrentHashMap<>();
                if (session == null) {
                    throw new IllegalArgumentException("session must not be null");
                }
                MediaSessionCompat.Token controllerToken = session.a.a();
                int sdkInt = Build.VERSION.SDK_INT;
                PlaybackStateCompat playbackStateCompat = (sdkInt >= 29
                        ? new MediaControllerCompat.c_2(MediaPlayerService.this, controllerToken)
                        : sdkInt >= 21 ? new MediaControllerCompat.MediaControllerImplApi21(MediaPlayerService.this, controllerToken)
                        : new MediaControllerCompat.d_2(controllerToken)).b();
                // The position read from the controller's state is kept so that the PLAYING state
                // built later resumes from it.
                playbackPosition = playbackStateCompat.o;
                // The state is PAUSED at speed 0 with the saved position and the same four actions
                // offered in every other state.
                mediaSession.e(  new PlaybackStateCompat(PlaybackStateCompat.STATE_PAUSED,
                        playbackPosition,
                        0L,
                        0,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                        0,
                        null,
                        SystemClock.elapsedRealtime(),
                        new ArrayList<>(),
                        -1,
                        new Bundle()));
            }

            @Override
            public final void e() {
                mediaSession.e(  new PlaybackStateCompat(PlaybackStateCompat.STATE_PLAYING,
                        playbackPosition,
                        0L,
                        1.0f,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                        0,
                        null,
                        SystemClock.elapsedRealtime(),
                        new ArrayList<>(),
                        -1,
                        new Bundle()));
            }

            @Override
            public final void f(long pos) {
                // Stored before the state is built, so a later PLAYING state also starts from this
                // position.
                playbackPosition = pos;
                MediaSessionCompat session = mediaSession;
                new ConcurrentHashMap<>();
                if (session == null) {
                    throw new IllegalArgumentException("session must not be null");
                }
                MediaSessionCompat.Token controllerToken = session.a.a();
                int sdkInt = Build.VERSION.SDK_INT;
                PlaybackStateCompat playbackStateCompat = (sdkInt >= 29
                        ? new MediaControllerCompat.c_2(MediaPlayerService.this, controllerToken)
                        : sdkInt >= 21 ? new MediaControllerCompat.MediaControllerImplApi21(MediaPlayerService.this, controllerToken)
                        : new MediaControllerCompat.d_2(controllerToken)).b();
                // A skip state becomes PLAYING once a position is set; any other current state is
                // kept as it is.
                int state = playbackStateCompat.n;
                if (state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS)
                    state = PlaybackStateCompat.STATE_PLAYING;

                // Only the position and the update time change; the other fields are carried over
                // from the current state.
                mediaSession.e(  new PlaybackStateCompat(state,
                        playbackPosition,
                        0L,
                        playbackStateCompat.q,
                        playbackStateCompat.r,
                        0,
                        null,
                        SystemClock.elapsedRealtime(),
                        new ArrayList<>(),
                        -1,
                        playbackStateCompat.x));
            }

            // Both skip states and the stopped state reset the position to 0 before they are
            // built.
            @Override
            public final void g() {
                playbackPosition = 0;
                mediaSession.e(  new PlaybackStateCompat(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
                        playbackPosition,
                        0L,
                        1.0f,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                        0,
                        null,
                        SystemClock.elapsedRealtime(),
                        new ArrayList<>(),
                        -1,
                        new Bundle()));
            }

            @Override
            public final void h() {
                playbackPosition = 0;
                mediaSession.e(  new PlaybackStateCompat(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
                        playbackPosition,
                        0L,
                        1.0f,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                        0,
                        null,
                        SystemClock.elapsedRealtime(),
                        new ArrayList<>(),
                        -1,
                        new Bundle()));
            }

            @Override
            public final void i() {
                playbackPosition = 0;
                mediaSession.e(  new PlaybackStateCompat(PlaybackStateCompat.STATE_STOPPED,
                        playbackPosition,
                        0L,
                        0,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                        0,
                        null,
                        SystemClock.elapsedRealtime(),
                        new ArrayList<>(),
                        -1,
                        new Bundle()));
            }
        }, null);

        // Starts as PLAYING at position 0 and speed 1 before any callback has run.
        mediaSession.e(  new PlaybackStateCompat(PlaybackStateCompat.STATE_PLAYING,
                0L,
                0L,
                1,
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                0,
                null,
                SystemClock.elapsedRealtime(),
                new ArrayList<>(),
                -1,
                null));

        // The icon must be loaded first, because the next line reads it into the blank starting
        // metadata.
        IconCache.getInstance().loadIcon(this.getResources(), 128);
        MediaMetadataCompat metadata = createMetadata(null, null, null, 0, IconCache.getInstance().icon);
        mediaSession.d(metadata);

        mediaSession.a.d();
        for(MediaSessionCompat.j_2 listener : mediaSession.b) {
            listener.a();
        }

        // Created last because onRebind dereferences mediaNotification and the session built
        // above.
        mediaNotification = new MediaNotificationController(this);
        // Calls onRebind directly, so the foreground notification starts during onCreate without
        // waiting for a rebind.
        onRebind(null);
    }

    @Override
    public final void onRebind(Intent t){
        // Start the foreground notification if it isn't running yet
        if (!mediaNotification.started) {
            // Metadata and playback state are captured before the notification is built from them.
            mediaNotification.metadata = mediaNotification.controller.a.c();
            mediaNotification.playbackState = mediaNotification.controller.a();
            Notification notification = mediaNotification.createNotification();
            // If no notification is built, nothing is registered and started stays false, so the
            // next onRebind tries again.
            if (notification != null) {
                mediaNotification.controller.b(mediaNotification.controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("next.com.jalraren.mobile");
                filter.addAction("pause.com.jalraren.mobile");
                filter.addAction("play.com.jalraren.mobile");
                filter.addAction("prev.com.jalraren.mobile");
                filter.addAction("stop.com.jalraren.mobile");
                mediaNotification.service.registerReceiver(mediaNotification, filter);
                mediaNotification.service.startForeground(412, notification);
                // Set only after startForeground, which keeps the receiver from being registered
                // twice on later rebinds.
                mediaNotification.started = true;
            }
        }

        // Listener for updating the notification
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaNotification, new IntentFilter("meta_update.com.jalraren.mobile"));
    }

    @Override
    public final boolean onUnbind(Intent t) {
        mediaNotification.stopNotification();

        // Disconnect listener for updating the notification
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaNotification);

        mediaSession.a.c();

        // Returning true asks Android to call onRebind when clients bind again, which restarts the
        // notification.
        return true;
    }

    @Override
    public final StateStore.Info createRoot() {
        return new StateStore.Info(getString(R.string.app_name), null);
    }

    /**
     * Always answers with an empty list, so the root never has any children.
     */
    @Override
    public final void loadChildren(StateStore.Table table) {
        table.sendResult(new ArrayList<>());
    }
}
