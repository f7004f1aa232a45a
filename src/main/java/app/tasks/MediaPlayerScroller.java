/*
 * Scrolls each track page to a fraction of its content height. It acts only if no scroll is
 * pending and its index still equals the player's queueSequence, so a scroller created for an
 * older queue does nothing.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Set;

public final class MediaPlayerScroller implements Runnable {
    public final JalrarenMediaPlayer player;
    public final int index;
    public final Set tracks;
    public final float scrollFraction;

    public MediaPlayerScroller(final JalrarenMediaPlayer player, final int index, final Set tracks, final float scrollFraction) {
        this.player = player;
        this.index = index;
        this.tracks = tracks;
        this.scrollFraction = scrollFraction;
    }

    @Override
    public final void run() {
        if (!this.player.scrollPending && this.index == this.player.queueSequence) {
            for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                final PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) widget.view;
                // For example, content 2000 px tall in an 800 px viewport with fraction 0.25
                // scrolls to 500. Content that fits in the viewport scrolls to 0.
                final int scrollY = page.trackContainer.getHeight() > page.scrollView.getHeight()
                        ? (int) (page.trackContainer.getHeight() * this.scrollFraction) : 0;
                final PagingScrollView2 scrollView = page.scrollView;
                // The flag is set before scrollTo, so the scroll view can tell this scroll was
                // made by code.
                scrollView.scrollChanged = true;
                scrollView.scrollTo(0, scrollY);
            }
        }
    }
}
