/*
 * Runs one of two actions on a track. Kind 0 sets player flags and schedules a MediaPlayerTask of
 * kind 0 for the track 10 ms later. Any other kind calls browseMetadata(track, false).
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class TrackActionTask implements Runnable {
    public final int kind;
    public final JalrarenMediaPlayer player;
    public final JalrarenMediaPlayer.MediaItem track;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JalrarenMediaPlayer alsaPlayer = this.player;
                JalrarenMediaPlayer.MediaItem mediaItem = this.track;
                // 0x1 << 0x1f is 1 << 31, the top bit of an int, and 0x0002 is bit 1. Both are
                // OR-ed in, so bits already set stay set.
                alsaPlayer.stateFlags |= 0x1 << 0x1f;
                alsaPlayer.updateFlags |= 0x0002;
                alsaPlayer.postDelayed(new MediaPlayerTask(alsaPlayer, mediaItem, 0),
                        0xa);
                break;
            }
            default: {
                JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
                JalrarenMediaPlayer.MediaItem mediaItem = this.track;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                jalrarenMediaPlayer.browseMetadata(mediaItem, false);
                break;
            }
        }
    }

    public TrackActionTask(JalrarenMediaPlayer alsaPlayer,
                           JalrarenMediaPlayer.MediaItem mediaItem,
                           int offset) {
        this.kind = offset;
        this.player = alsaPlayer;
        this.track = mediaItem;
    }
}
