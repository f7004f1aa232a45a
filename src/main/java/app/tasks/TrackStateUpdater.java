/*
 * Applies a rating to a track's Song, then reports the player's state. Code 10026 calls rateSong
 * with true and sets rating 1, and 10027 calls it with false and sets rating 2; any other code
 * skips rating.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.logging.NetworkEvent;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import radio.client.Song;

public final class TrackStateUpdater implements Runnable {
    public final JalrarenMediaPlayer player;
    public final int code;
    public final JalrarenMediaPlayer.MediaItem item;

    @Override
    public final void run() {
        JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
        int code = this.code;
        JalrarenMediaPlayer.MediaItem mediaItem = this.item;
        Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
        switch (code) {
            case 10026:
                // mediaItem.payload must be a Song, or the cast throws ClassCastException.
                jalrarenMediaPlayer.session.rateSong((Song) mediaItem.payload, true);
                ((Song) mediaItem.payload).rating = 1;
                break;
            case 10027:
                jalrarenMediaPlayer.session.rateSong((Song) mediaItem.payload, false);
                ((Song) mediaItem.payload).rating = 2;
                break;
        }
        // The event is posted for every code. A state index of -1 is sent as 255, while an index
        // of 4 stays 4.
        jalrarenMediaPlayer.postResult(new NetworkEvent(jalrarenMediaPlayer, 0,
                jalrarenMediaPlayer.state.index == -1 ? 255 : jalrarenMediaPlayer.state.index));
    }

    public TrackStateUpdater(JalrarenMediaPlayer alsaPlayer,
                             int code,
                             JalrarenMediaPlayer.MediaItem mediaItem) {
        this.player = alsaPlayer;
        this.code = code;
        this.item = mediaItem;
    }
}
