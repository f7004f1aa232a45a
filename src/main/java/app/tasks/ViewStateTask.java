/*
 * Runnable that refreshes a stacked page's track layout: mode 0 updates the time text and any
 * other mode updates the progress bar.
 */
package app.tasks;

import app.applet.PageHostView;

public final class ViewStateTask implements Runnable {

    public final int mode;

    public final PageHostView.StackedPageView storedView;

    public ViewStateTask(PageHostView.StackedPageView storedView, int mode) {
        this.mode = mode;
        this.storedView = storedView;
    }

    @Override
    public final void run() {
        PageHostView.StackedPageView storedView = this.storedView;
        if (this.mode == 0) {
            storedView.trackLayout.updateTimeText();
            return;
        }
        storedView.trackLayout.updateProgressBar();
    }
}
