/*
 * Runs one of two player jobs, chosen by the kind the constructor sets. Kind 0 reconnects a
 * JalrarenMediaPlayer with a stored URI and position. Kind 1 follows a playback callback: it
 * shuffles the playlist, browses the first and second entries and schedules a subtitle update.
 * position is a connection position for kind 0 and a mode value for kind 1.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.http.ContentDirectoryService;

import java.util.ArrayList;
import java.util.Random;

public final class PlayerTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int position;
    public final Object data;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JalrarenMediaPlayer mediaPlayer = (JalrarenMediaPlayer) target;
                String uri = (String) data;
                int pos = position;
                // The stored URI and position are passed together with the player's own lastUri
                // and pandoraPremium.
                mediaPlayer.connectWithCredentials(mediaPlayer.lastUri, uri, mediaPlayer.pandoraPremium, pos);
                break;
            default:
                JalrarenMediaPlayer.PlaybackCallback playbackCallback = (JalrarenMediaPlayer.PlaybackCallback) target;
                int position = this.position;
                ContentDirectoryService contentDirectoryService = (ContentDirectoryService) data;
                JalrarenMediaPlayer alsaPlayer = playbackCallback.player;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                // The shuffle and browsing happen only when updateControlState(false) returns
                // true; the subtitle update below runs either way.
                boolean playbackStarted = alsaPlayer.updateControlState(false);

                if (playbackStarted) {
                    JalrarenMediaPlayer.MediaItem mediaItem = null;
                    JalrarenMediaPlayer.MediaItem nextItem = null;

                    synchronized (playbackCallback.player.playlist) {
                        int size = playbackCallback.player.playlist.size();
                        int startIndex = 0;

                        // Keep the current entry at the front and shuffle only the rest.
                        if (position == 4) {
                            mediaItem = playbackCallback.player.getCurrentEntry();
                            if (mediaItem != null) {
                                alsaPlayer.currentIndex2 = 0;
                                ArrayList<JalrarenMediaPlayer.MediaItem> playlist = alsaPlayer.playlist;
                                // set returns the element it replaces, so this swaps the current
                                // entry with slot 0. A current entry at index 3 moves to 0, and
                                // the old first entry moves to 3. This relies on mediaItem.index
                                // being the entry's real position.
                                playlist.set(0,
                                        playlist.set(mediaItem.index, playlist.get(0)));
                                startIndex = 1;
                            }
                        }

                        JalrarenMediaPlayer.shuffleFrom(playbackCallback.player.playlist, startIndex,
                                new Random());

                        // Indices are rewritten so each entry's index equals its new position.
                        for (int index = 0; index < size; ++index) {
                            playbackCallback.player.playlist.get(index).index = index;
                        }

                        // An empty playlist leaves both items null, and a one-entry playlist
                        // leaves nextItem null.
                        if (size > 0) {
                            mediaItem = playbackCallback.player.playlist.get(0);
                        }
                        if (size > 1) {
                            nextItem = playbackCallback.player.playlist.get(1);
                        }
                    }

                    // && binds before ||, so the first entry is browsed for mode 2, or for mode 8
                    // when the player is not unsupported.
                    if (position == 2 || position == 8 && !alsaPlayer.isUnsupported()) {
                        playbackCallback.player.browse(contentDirectoryService, mediaItem,
                                position, 1, null);
                    }

                    playbackCallback.player.browse(contentDirectoryService, nextItem,
                            position, 2, null);
                    playbackCallback.player.currentScrollIndex = 0;
                }

                alsaPlayer.scheduleSubtitleUpdate(alsaPlayer.currentScrollIndex,
                        alsaPlayer.currentSubId);
                break;
        }
    }

    /**
     * Builds the kind 1 playback-callback task.
     */
    public PlayerTask2(JalrarenMediaPlayer.PlaybackCallback target, int position,
                       ContentDirectoryService data) {
        this.kind = 1;
        this.target = target;
        this.position = position;
        this.data = data;
    }

    /**
     * Builds the kind 0 reconnect task.
     */
    public PlayerTask2(JalrarenMediaPlayer target, String data, int position) {
        this.kind = 0;
        this.target = target;
        this.data = data;
        this.position = position;
    }
}
