/*
 * Runnable that sets a player overlay's remaining-time text to the buffering string resource,
 * formatted with the stored percentage; the values are captured at construction so the text is set
 * whenever the task runs.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.MediaInfo;

public final class BufferingStatusTask implements Runnable {

    public final JalrarenMediaPlayer myApplet;

    public final MediaInfo.PlayerOverlayView overlayView;

    /**
     * A byte holds -128 to 127, and it is boxed with Byte.valueOf to serve as the format argument.
     */
    public final byte percent;

    public BufferingStatusTask(JalrarenMediaPlayer myApplet, MediaInfo.PlayerOverlayView overlayView, byte b) {
        this.myApplet = myApplet;
        this.overlayView = overlayView;
        this.percent = b;
    }

    @Override
    public final void run() {
        AppletBase myApplet = this.myApplet;
        MediaInfo.PlayerOverlayView overlayView = this.overlayView;
        byte b = this.percent;

        overlayView.setRemainingText(myApplet.thread.context.getString(R.string.buffering, Byte.valueOf(b)));
    }
}
