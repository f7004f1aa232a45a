/*
 * Pushes one playback position snapshot into the player pages of a GraceReciva applet, reached
 * through the position listener's poller. For every bit-0 page it updates the seek bar when
 * showProgress is on and the time label when showTransportControls is on. The minute and second
 * parts come from construction, while the seek bar values are read from the applet at run time.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.Iterator;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.WidgetElement;

public final class ProgressTextUpdater implements java.lang.Runnable {
    public final GraceReciva.PositionPoller.PositionListener owner;
    /**
     * The four time parts are fixed when the task is built, whereas the seek bar reads duration
     * and playPosition live when run executes, so the two can differ.
     */
    public final int elapsedMinutes;
    public final int elapsedSeconds;
    public final int totalMinutes;
    public final int totalSeconds;

    @Override
    public final void run() {
        GraceReciva.PositionPoller.PositionListener listener = this.owner;
        int elapsedMin = this.elapsedMinutes;
        int elapsedSec = this.elapsedSeconds;
        int totalMin = this.totalMinutes;
        int totalSec = this.totalSeconds;
        AppletBase outer = listener.poller.reciva;
        Bitmap placeholder = GraceReciva.placeholderBitmap;
        Iterator items = outer.getAppletsByBit(0).iterator();
        while (((Iterator) items).hasNext()) {
            WidgetElement item = (WidgetElement) items.next();
            PageHostView.StackedPageView playerPage = (PageHostView.StackedPageView) item.view;
            // Both flags are read again for each page, and either can be on without the other.
            if (listener.poller.reciva.showProgress) {
                playerPage.trackLayout.seekBar.setMax(listener.poller.reciva.nowPlaying.duration);
                int msec = listener.poller.reciva.playPosition;
                playerPage.trackLayout.seekBar.setProgress(msec);
            }
            if (listener.poller.reciva.showTransportControls) {
                // Each part is zero-padded to two digits: 3, 7, 4 and 5 give 03:07 / 04:05, while
                // values of 100 or more print all their digits.
                String timeText = String.format("%02d:%02d / %02d:%02d", elapsedMin, elapsedSec, totalMin, totalSec);
                playerPage.trackLayout.timeView.setText(timeText);
            }
        }
    }

    public ProgressTextUpdater(GraceReciva.PositionPoller.PositionListener owner, int elapsedMinutes, int elapsedSeconds, int totalMinutes, int totalSeconds) {
        this.owner = owner;
        this.elapsedMinutes = elapsedMinutes;
        this.elapsedSeconds = elapsedSeconds;
        this.totalMinutes = totalMinutes;
        this.totalSeconds = totalSeconds;
    }
}
