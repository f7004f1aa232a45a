/*
 * Turns a media browser connection into a media controller for the player. When the browser
 * connects, onConnected builds a MediaControllerCompat from the browser's session token and
 * registers the ControllerCallback that the constructor created. It then dispatches command 0 to
 * the player, publishes the controller through MediaSessionHolder and seeks to the position saved
 * in the player's datastore. ControllerCallback keeps a reference back to this object so it can
 * reach the player.
 */
package com.jalraren.mobile.Applets.Impl;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import app.logging.LogHandler;

public final class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

    /**
     * Created once in the constructor with this object, so ControllerCallback can reach the player
     * through the connectionCallback field.
     */
    public final ControllerCallback callback;
    public final JalrarenMediaPlayer player;
    /**
     * Stays null until onConnected builds a controller.
     */
    public MediaControllerCompat controller;

    public ConnectionCallback(JalrarenMediaPlayer player) {
        this.controller = null;
        this.callback = new ControllerCallback(this);

        this.player = player;
    }

    // Creates the media controller from the browser's session
    @Override
    public final void onConnected() {
        try {
            // If the holder has no browser for this player, onConnected does nothing.
            final MediaBrowserCompat browser = JalrarenMediaPlayer.MediaSessionHolder.getBrowser(this.player);

            if (browser != null) {
                try {
                    this.controller = new MediaControllerCompat(this.player.thread.context, browser.getSessionToken());
                    // Registering here routes later playback state changes to ControllerCallback.
                    this.controller.registerCallback(this.callback);

                    this.player.dispatchMediaCommand(0);

                    // Set controller and send deferred command
                    JalrarenMediaPlayer.MediaSessionHolder.setController(this.controller);

                    long position = this.player.datastore.position;
                    // Reads the shared transport controls under the holder's class lock, and seeks
                    // only when they are non-null.
                    synchronized (JalrarenMediaPlayer.MediaSessionHolder.class) {
                        MediaControllerCompat.TransportControls controls = JalrarenMediaPlayer.MediaSessionHolder.controller;
                        if (controls != null) {
                            controls.seekTo(position);
                        }
                    }

                } catch (IllegalStateException ex) {}
            }
        } catch (Exception e) {
            // Any other exception from the steps above is logged with its message, and the
            // controller may be left unset.
            LogHandler.logWarning("AX_MPlay Applet",
                    new StringBuilder("Error creating controller: ").append(e.getMessage()).toString());
        }
    }
}
