/*
 * Runnable with two modes on a GraceReciva applet. Mode 0 hides the loading item on every widget
 * the applet returns for bit 2, treating each widget's view as a SlidingPageView; any other mode
 * only clears renderingReady.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import app.applet.PageHostView;
import app.layout.WidgetElement;

public final class GraceReciverTask implements Runnable {

    public final GraceReciva reciva;

    public final int mode;

    public GraceReciverTask(GraceReciva graceReciva, int i) {
        this.mode = i;
        this.reciva = graceReciva;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            this.reciva.renderingReady = false;
            return;
        }
        GraceReciva graceReciva = this.reciva;
        for (WidgetElement view : graceReciva.getAppletsByBit(2)) {
            graceReciva.showLoadingItem((PageHostView.SlidingPageView) view.view, false);
        }
    }
}
