/*
 * Holds one media session that carries track metadata and playback state, and keeps a foreground
 * notification in step with it. onCreate builds the session and publishes its token. It installs a
 * callback that rewrites the playback state on each transport command and replaces the metadata on
 * any custom action. It then seeds a playing state and placeholder art, and calls onRebind to
 * start the notification. onRebind and onUnbind register and unregister the notification
 * controller as a local receiver for metadata updates. The browse tree has a root but no children.
 */
package com.jalraren.mobile.Misc;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.jalraren.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import app.device.MediaNotificationController;
import app.logging.IconCache;
import app.logging.LogHandler;

public class MediaPlayerService extends MediaBrowserServiceCompat {
    public MediaNotificationController mediaNotification;
    public MediaSessionCompat mediaSession;

    /**
     * Null strings and a null bitmap go straight to the builder; the fallback paths below pass
     * nulls and a duration of 0 this way.
     */
    public static MediaMetadataCompat createMetadata(String title, String album, String artist, long durationMs, Bitmap albumArt){
        MediaMetadataCompat.Builder aBuilder  = new MediaMetadataCompat.Builder();
        aBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        aBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        aBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        aBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        aBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

        return aBuilder.build();
    }

    @Override
    public final void onCreate(){
        super.onCreate();

        // The component name routes media button events to MediaNotificationController; the
        // pending-intent argument is null.
        mediaSession = new MediaSessionCompat(this, "MediaPlayerService", new ComponentName(this, MediaNotificationController.class), null);
        MediaSessionCompat.Token token = mediaSession.getSessionToken();
        // Publishing the token is what lets browser clients reach this session through the
        // service.
        setSessionToken(token);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Position in milliseconds shared by the callbacks. Pause stores the extrapolated
            // position and play resumes from it. Seek overwrites it, while skip and stop reset it
            // to 0.
            public long playbackPosition = 0;

            @Override
            public final void onCustomAction(String action, Bundle args){
                try {
                    String title = args.getString("track");
                    String album = args.getString("album");
                    String artist = args.getString("artist");
                    // The duration is stored as an int in the bundle and widened to long for the
                    // metadata.
                    int durationMs = args.getInt("duration");
                    Bitmap bitmap = args.getParcelable("art");

                    MediaMetadataCompat metadata = createMetadata(title, album, artist, durationMs, bitmap);
                    mediaSession.setMetadata(metadata);
                } catch(Exception e){
                    LogHandler.logError("MediaPlayerService", "onSetMetadata error!", e);
                    MediaMetadataCompat metadataCompat = createMetadata(null, null, null, 0, IconCache.getInstance().icon);
                    mediaSession.setMetadata(metadataCompat);
                }
            }

            @Override
            public final void onPause() {
                PlaybackStateCompat playbackStateCompat = new MediaControllerCompat(MediaPlayerService.this, mediaSession).getPlaybackState();
                // Extrapolates the live position as last position plus elapsed time since that
                // update times speed. Example: 10000 ms reported 2500 ms ago at speed 1.0 gives
                // 12500. If the state is already paused at speed 0, it stays at 10000.
                playbackPosition = playbackStateCompat.getPosition() + (long) ((SystemClock.elapsedRealtime() - playbackStateCompat.getLastPositionUpdateTime()) * playbackStateCompat.getPlaybackSpeed());
                // Speed 0 tells clients to stop advancing the position; the update time is now, so
                // the stored position is exact.
                mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED,
                        playbackPosition,
                        0,
                        SystemClock.elapsedRealtime())
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
                        .setExtras(new Bundle())
                        .build());
            }

            @Override
            public final void onPlay() {
                // Resumes from the stored position at speed 1.0 stamped with the current time, so
                // clients count forward from here.
                mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING,
                        playbackPosition,
                        1.0f,
                        SystemClock.elapsedRealtime())
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
                        .setExtras(new Bundle())
                        .build());
            }

            @Override
            public final void onSeekTo(long pos) {
                // Only the position changes; state, speed, actions and extras are copied from the
                // current state. A skipping state becomes playing, so a seek after a skip ends
                // that transition.
                playbackPosition = pos;
                PlaybackStateCompat playbackStateCompat = new MediaControllerCompat(MediaPlayerService.this, mediaSession).getPlaybackState();
                int state = playbackStateCompat.getState();
                if (state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS)
                    state = PlaybackStateCompat.STATE_PLAYING;

                mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(state,
                        playbackPosition,
                        playbackStateCompat.getPlaybackSpeed(),
                        SystemClock.elapsedRealtime())
                        .setActions(playbackStateCompat.getActions())
                        .setExtras(playbackStateCompat.getExtras())
                        .build());
            }

            @Override
            public final void onSkipToNext() {
                // A skip reports position 0 at speed 1.0 in a skipping state until a later play or
                // seek replaces it with playing.
                playbackPosition = 0;
                mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
                        playbackPosition,
                        1.0f,
                        SystemClock.elapsedRealtime())
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
                        .setExtras(new Bundle())
                        .build());
            }

            @Override
            public final void onSkipToPrevious() {
                playbackPosition = 0;
                mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
                        playbackPosition,
                        1.0f,
                        SystemClock.elapsedRealtime())
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
                        .setExtras(new Bundle())
                        .build());
            }

            @Override
            public final void onStop() {
                // Stop resets the position to 0 at speed 0, so a later play starts from the
                // beginning.
                playbackPosition = 0;
                mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED,
                        playbackPosition,
                        0,
                        SystemClock.elapsedRealtime())
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
                        .setExtras(new Bundle())
                        .build());
            }
        }, null);

        // The session starts in a playing state at position 0 before any command arrives, and with
        // null extras rather than the empty bundle the callbacks use.
        mediaSession.setPlaybackState(  new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING,
                0L,
                1,
                SystemClock.elapsedRealtime())
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
                .setExtras(null)
                .build());

        // The icon must be loaded before the placeholder metadata is built, because that metadata
        // takes its bitmap from the cache.
        IconCache.getInstance().loadIcon(this.getResources(), 128);
        MediaMetadataCompat metadata = createMetadata(null, null, null, 0, IconCache.getInstance().icon);
        mediaSession.setMetadata(metadata);

        // Activated only after the initial state and metadata are set, so the first readers see
        // them.
        mediaSession.setActive(true);

        // The controller is created after the session is set up, since onRebind reads metadata and
        // state through it. Calling onRebind with null starts the foreground notification at
        // creation instead of waiting for a rebind.
        mediaNotification = new MediaNotificationController(this);
        onRebind(null);
    }

    @Override
    public final void onRebind(Intent t){
        // Start the foreground notification if it isn't running yet
        if (!mediaNotification.started) {
            // Snapshot the current metadata and state so the first notification shows them.
            mediaNotification.metadata = mediaNotification.controller.getMetadata();
            mediaNotification.playbackState = mediaNotification.controller.getPlaybackState();
            Notification notification = mediaNotification.createNotification();
            // When no notification can be built, nothing is registered and started stays false, so
            // the next onRebind tries again.
            if (notification != null) {
                mediaNotification.controller.registerCallback(mediaNotification.callback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("next.com.jalraren.mobile");
                filter.addAction("pause.com.jalraren.mobile");
                filter.addAction("play.com.jalraren.mobile");
                filter.addAction("prev.com.jalraren.mobile");
                filter.addAction("stop.com.jalraren.mobile");
                // The app's own broadcasts, so the receiver is not exported where Android asks for a flag
                if (Build.VERSION.SDK_INT >= 33) {
                    mediaNotification.service.registerReceiver(mediaNotification, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    mediaNotification.service.registerReceiver(mediaNotification, filter);
                }
                mediaNotification.service.startForeground(412, notification);
                // Set only after the receivers are registered and the service is in the
                // foreground, which guards against registering twice.
                mediaNotification.started = true;
            }
        }

        // Listener for updating the notification
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaNotification, new IntentFilter("meta_update.com.jalraren.mobile"));
    }

    @Override
    public final boolean onUnbind(Intent t) {
        // Returning true below asks the system to call onRebind on the next bind, which registers
        // the local receiver again and restarts the notification if it was stopped.
        mediaNotification.stopNotification();

        // Disconnect listener for updating the notification
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaNotification);

        return true;
    }

    @Override
    public void onDestroy() {
        // The session is released before the base service tears down.
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public final BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The root id is the app name string, with no extras.
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public final void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every parent, the root included, gets an empty list, so clients see nothing to browse.
        result.sendResult(new ArrayList<>());
    }
}
