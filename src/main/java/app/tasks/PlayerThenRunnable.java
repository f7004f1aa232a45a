/*
 * Chains a metadata browse for one media entry with a follow-up task: run calls browseMetadata on
 * the player with the stored entry and false, then runs then on the same thread.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class PlayerThenRunnable implements java.lang.Runnable {
    public final JalrarenMediaPlayer player;
    public final JalrarenMediaPlayer.MediaItem entry;
    public final java.lang.Runnable then;

    @Override
    public final void run() {
        JalrarenMediaPlayer player = this.player;
        JalrarenMediaPlayer.MediaItem entry = this.entry;
        Runnable then = this.then;
        Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
        player.browseMetadata(entry, false);
        // then must be non-null; it runs only after browseMetadata returns, and not at all if that
        // call throws.
        then.run();
    }

    public PlayerThenRunnable(JalrarenMediaPlayer player, JalrarenMediaPlayer.MediaItem entry, Runnable then) {
        this.player = player;
        this.entry = entry;
        this.then = then;
    }
}
