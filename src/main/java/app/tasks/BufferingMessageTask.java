/*
 * Shows buffering progress: when run, it sets the overlay's time text to the buffering string
 * resource formatted with the stored percent, resolving the string through the player thread's
 * context.
 */
package app.tasks;

import app.applet.MediaInfo;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobileapp.R;

public final class BufferingMessageTask implements Runnable {

    public final MediaInfo.PlayerOverlayView overlay;
    public final JalrarenMediaPlayer player;
    public final byte percent;

    public BufferingMessageTask(JalrarenMediaPlayer player, MediaInfo.PlayerOverlayView view, byte pc) {
        this.player = player;
        overlay = view;
        percent = pc;
    }

    @Override
    public final void run() {
        overlay.setTimeText(player.thread.context.getString(R.string.buffering, percent));
    }
}
