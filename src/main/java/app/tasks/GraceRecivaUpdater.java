/*
 * Resets GraceReciva widget pages on one pass over a set of widget elements. Mode 0 empties the
 * progress bar and time text on dual-track pages, with each part controlled by a player flag. Any
 * other mode copies the player's menu title into each sliding page's text view.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Set;

public final class GraceRecivaUpdater implements Runnable {
    public final int mode;
    public final Set tracks;
    public final GraceReciva reciva;

    public GraceRecivaUpdater(final Set tracks, final GraceReciva reciva, final int n) {
        this.mode = n;
        this.tracks = tracks;
        this.reciva = reciva;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The set is raw, so each element is cast here, and each view must be a
                // DualTrackPageView or the cast throws ClassCastException.
                for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                    final PageHostView.DualTrackPageView page = (PageHostView.DualTrackPageView) widget.view;
                    if (this.reciva.showProgress) {
                        // Max and progress 0 leave an empty bar. The time text is reset only when
                        // showTransportControls is set.
                        page.trackLayout.seekBar.setMax(0);
                        page.trackLayout.seekBar.setProgress(0);
                    }
                    // This flag is checked independently of showProgress, so either part can be
                    // reset alone.
                    if (this.reciva.showTransportControls) {
                        page.trackLayout.timeView.setText("00:00 / 00:00");
                    }
                }
                break;
            default:
                // Outside mode 0 the same set is expected to hold SlidingPageView pages.
                for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                    ((PageHostView.SlidingPageView) widget.view).textView.setText(this.reciva.menuTitle);
                }
                break;
        }
    }
}
