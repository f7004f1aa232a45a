/*
 * Runnable that hands one of an AppleTV's two links to JalrarenHelper.handleUri, using the stored
 * page view's Context; the mode set at construction picks which link.
 */
package app.tasks;

import android.view.View;

import app.applet.PageHostView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class AppleTVTask implements Runnable {
    public final int mode;
    public final AppleTV tv;
    public final PageHostView.SlidingPageView view;

    /**
     * All fields are final and set only here, so the link choice cannot change between
     * construction and run.
     */
    public AppleTVTask(final AppleTV tv, final PageHostView.SlidingPageView view, final int mode) {
        this.mode = mode;
        this.tv = tv;
        this.view = view;
    }

    @Override
    public final void run() {
        // The page view is needed only for its Context.
        final View view = this.view;
        // Only mode 0 opens mainLink. Every other mode, including mode 1 from AppleTVMenuListener,
        // opens altLink.
        switch (this.mode) {
            case 0:
                JalrarenHelper.handleUri(view.getContext(), this.tv.mainLink);
                break;
            default:
                JalrarenHelper.handleUri(view.getContext(), this.tv.altLink);
                break;
        }
    }
}
