/*
 * Runs one view update over a set of WidgetElements, casting each element's view to the type its
 * action needs. Artist and album actions expect PlayingTrackHolder views, scroll actions
 * SlidingPageView and the default StackedPageView. Any other view type in the set throws
 * ClassCastException. An empty set does nothing.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.layout.PagingScrollView2;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Iterator;
import java.util.Set;

/**
 * Applies one action to every view in the set: 0 refreshes the artist and 1 the album line of the
 * playing-track layout, 2 restores the scroll offset, 3 scrolls to the top, any other value refreshes
 * the artist line of the stacked track layout.
 */
public final class ViewBatchAction implements Runnable {

    /**
     * Picks the update as listed in the class comment; unknown codes fall to the stacked artist
     * refresh.
     */
    public final int action;
    /**
     * Each element is a WidgetElement whose view matches the chosen action.
     */
    public final Set views;

    public ViewBatchAction(Set views, int i) {
        this.action = i;
        this.views = views;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                Set set = this.views;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    ((PageHostView.PlayingTrackHolder) ((WidgetElement) it.next()).view)
                            .getPlayingTrackLayout()
                            .setArtistText();
                }
                return;
            }
            case 1: {
                Iterator it2 = this.views.iterator();
                while (it2.hasNext()) {
                    ((PageHostView.PlayingTrackHolder) ((WidgetElement) it2.next()).view)
                            .getPlayingTrackLayout()
                            .setAlbumText();
                }
                return;
            }
            case 2: {
                Iterator it3 = this.views.iterator();
                while (it3.hasNext()) {
                    PagingScrollView2 scrollView = ((PageHostView.SlidingPageView) ((WidgetElement) it3.next()).view).scrollView;
                    // The flag is set on each scroll view before it is moved.
                    scrollView.scrollChanged = true;
                    // The saved offset must be an Integer stored as the scroll view's tag. A
                    // missing tag throws NullPointerException and any other type
                    // ClassCastException.
                    scrollView.scrollTo(0, ((Integer) scrollView.getTag()).intValue());
                }
                return;
            }
            case 3: {
                Iterator it4 = this.views.iterator();
                while (it4.hasNext()) {
                    PagingScrollView2 scrollView2 = ((PageHostView.SlidingPageView) ((WidgetElement) it4.next()).view).scrollView;
                    scrollView2.scrollChanged = true;
                    // Same as case 2 but always to offset 0, so no tag is needed.
                    scrollView2.scrollTo(0, 0);
                }
                return;
            }
            default: {
                Iterator it5 = this.views.iterator();
                while (it5.hasNext()) {
                    ((PageHostView.StackedPageView) ((WidgetElement) it5.next()).view).trackLayout.setArtistText();
                }
                return;
            }
        }
    }
}
