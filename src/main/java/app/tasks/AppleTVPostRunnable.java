/*
 * Deferred action that hands one of the AppleTV's two links to JalrarenHelper.handleUri. Modes 0
 * and 1 both open mainLink, and every other mode opens altLink.
 */
package app.tasks;

import android.view.View;

import app.applet.PageHostView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class AppleTVPostRunnable implements Runnable {
    public final int mode;
    public final AppleTV tv;
    public final PageHostView.SlidingPageView view;

    public AppleTVPostRunnable(final AppleTV tv, final PageHostView.SlidingPageView view, final int mode) {
        this.mode = mode;
        this.tv = tv;
        this.view = view;
    }

    @Override
    public final void run() {
        // The page view is used only for its Context, which handleUri needs to open the link.
        final View view = this.view;
        switch (this.mode) {
            case 0:
                JalrarenHelper.handleUri(view.getContext(), this.tv.mainLink);
                break;
            case 1:
                JalrarenHelper.handleUri(view.getContext(), this.tv.mainLink);
                break;
            default:
                // Any mode value other than 0 or 1, negative ones included, falls through to
                // altLink.
                JalrarenHelper.handleUri(view.getContext(), this.tv.altLink);
                break;
        }
    }
}
