/*
 * Turns playback state changes reported by the media controller into player actions. It acts only
 * when the holder still has a browser for the player and the state carries extras. The two
 * skipping states change track, and paused and playing send transport actions. None and stopped
 * tear down the browser connection and the shared controller.
 */
package com.jalraren.mobile.Applets.Impl;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public final class ControllerCallback extends MediaControllerCompat.Callback {

    public final ConnectionCallback connectionCallback;

    public ControllerCallback(ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    // Handle playback state changes
    @Override
    public final void onPlaybackStateChanged(final PlaybackStateCompat playbackStateCompat) {
        final MediaBrowserCompat browser = JalrarenMediaPlayer.MediaSessionHolder.getBrowser(this.connectionCallback.player);

        // A state whose extras are null is ignored entirely, even none or stopped.
        if (browser != null && playbackStateCompat.getExtras() != null) {
            switch (playbackStateCompat.getState()) {
                default: {
                    break;
                }
                // PlaybackStateCompat state 9 is skipping to previous.
                case 9: {
                    this.connectionCallback.player.changeTrack(4096);
                    break;
                }
                // State 10 is skipping to next.
                case 10: {
                    this.connectionCallback.player.changeTrack(2048);
                    break;
                }
                // State 2 is paused.
                case 2: {
                    this.connectionCallback.player.sendTransportAction(64, false);
                    break;
                }
                // State 3 is playing.
                case 3: {
                    this.connectionCallback.player.sendTransportAction(32, false);
                    break;
                }
                // States 0 (none) and 1 (stopped) end the session.
                case 0:
                case 1: {
                    // The browser is disconnected before the shared controller is cleared, and the
                    // player is notified last with action 128.
                    browser.disconnect();
                    JalrarenMediaPlayer.MediaSessionHolder.clearController();
                    this.connectionCallback.player.sendTransportAction(128, false);
                    break;
                }
            }
        }
    }
}
