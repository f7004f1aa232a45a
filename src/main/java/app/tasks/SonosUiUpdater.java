/*
 * Runnable that updates a set of Sonos widget elements on behalf of the applet. Kind 0 empties the
 * track container of each element's sliding page and clears the applet's loading flag; any other
 * kind sets each element's stacked page text to the localized "now playing" string. Each element's
 * view must be of the type its kind expects or the cast fails. Since it changes views, it must run
 * on the UI thread.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobileapp.R;
import app.applet.AppletBase;
import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.StackedPageView;
import app.layout.WidgetElement;

import java.util.Set;

public final class SonosUiUpdater
        implements Runnable {

    public final Set    items;
    public final Sonos    sonos;

    /** Dispatch selector. */
    public final int kind;

    /**
     * @param target dispatch-specific object #1
     * @param payload the enclosing Sonos instance
     * @param selector dispatch selector
     */
    public SonosUiUpdater(
            final Set target,
            final Sonos payload,
            final int selector) {
        this.kind = selector;
        this.items = target;
        this.sonos = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                clearTrackLists(items, sonos);
                return;
            default:
                showNowPlayingTitle(items, sonos);
                return;
        }
    }

    private void clearTrackLists(final Set objectEvent,
            final Sonos userData) {
        final Set copy = objectEvent;
        final Sonos applet = userData;

        for (final WidgetElement wo : (Iterable<WidgetElement>) copy) {
            final SlidingPageView container = ((SlidingPageView) wo.view);

            container.trackContainer.removeAllViews();
            // Cleared inside the loop, so an empty set leaves loading unchanged.
            applet.loading = false;
        }
    }

    private void showNowPlayingTitle(final Set objectEvent,
            final Sonos userData) {
        final Set copy = objectEvent;
        final AppletBase applet = userData;

        // The string is looked up again for each element; every element ends up with the same
        // text.
        for (final WidgetElement wo : (Iterable<WidgetElement>) copy) {
            ((StackedPageView) wo.view).textView.setText(applet.thread.context.getString(R.string.now_playing));
        }
    }
}
