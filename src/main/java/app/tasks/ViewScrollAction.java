/*
 * Runs one view update on each WidgetElement in the set, casting its view to SlidingPageView for
 * scrolling or StackedPageView for text. Views of another type throw ClassCastException, and an
 * empty set does nothing.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Iterator;
import java.util.Set;

/**
 * Actions 0 and 1 both scroll each sliding page to the top; 2 sets the title and any other value
 * the album of the stacked track layout.
 */
public final class ViewScrollAction implements Runnable {
    /**
     * Codes 0 and 1 scroll, 2 sets the title, and anything else sets the album.
     */
    public final int action;
    public final Set views;

    public ViewScrollAction(Set set, int i) {
        this.action = i;
        this.views = set;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                Iterator it = this.views.iterator();
                while (it.hasNext()) {
                    PagingScrollView2 scrollView = ((PageHostView.SlidingPageView) ((WidgetElement) it.next()).view).scrollView;
                    // The flag is set on each scroll view just before scrolling to offset 0.
                    scrollView.scrollChanged = true;
                    scrollView.scrollTo(0, 0);
                }
                return;
            }
            case 1: {
                Iterator it2 = this.views.iterator();
                while (it2.hasNext()) {
                    // Same steps as case 0; either code gives the same result.
                    PagingScrollView2 scrollView2 = ((PageHostView.SlidingPageView) ((WidgetElement) it2.next()).view).scrollView;
                    scrollView2.scrollChanged = true;
                    scrollView2.scrollTo(0, 0);
                }
                return;
            }
            case 2: {
                Iterator it3 = this.views.iterator();
                while (it3.hasNext()) {
                    ((PageHostView.StackedPageView) ((WidgetElement) it3.next()).view).trackLayout.setTitleText();
                }
                return;
            }
            default: {
                Iterator it4 = this.views.iterator();
                while (it4.hasNext()) {
                    ((PageHostView.StackedPageView) ((WidgetElement) it4.next()).view).trackLayout.setAlbumText();
                }
                return;
            }
        }
    }
}
