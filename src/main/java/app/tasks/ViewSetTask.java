/*
 * Applies one update, picked by type, to every widget in a set. Types 0 and 1 refresh the title or
 * artist text of playing-track layouts. Type 2 restores each page's scroll position from its
 * scroll view's tag, and type 3 scrolls each page to the top. Any other type refreshes the title
 * of stacked pages. Each widget's view must be of the class its type expects, or the cast throws.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Set;

public final class ViewSetTask implements Runnable {
    public final int type;
    public final Set views;

    public ViewSetTask(Set set, int i) {
        this.type = i;
        this.views = set;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                for (WidgetElement widgetElement : (Set<WidgetElement>) this.views) {
                    ((PageHostView.PlayingTrackHolder) widgetElement.view).getPlayingTrackLayout().setTitleText();
                }
                return;
            case 1:
                for (WidgetElement widgetElement2 : (Set<WidgetElement>) this.views) {
                    ((PageHostView.PlayingTrackHolder) widgetElement2.view).getPlayingTrackLayout().setArtistText();
                }
                return;
            case 2:
                for (WidgetElement widgetElement3 : (Set<WidgetElement>) this.views) {
                    PagingScrollView2 pagingScrollView2 = ((PageHostView.SlidingPageView) widgetElement3.view).scrollView;
                    // scrollChanged is set before scrolling in both scroll cases. The tag must
                    // hold an Integer offset; a tag of 240 scrolls to y 240 with x 0.
                    pagingScrollView2.scrollChanged = true;
                    pagingScrollView2.scrollTo(0, ((Integer) pagingScrollView2.getTag()).intValue());
                }
                return;
            case 3:
                for (WidgetElement widgetElement4 : (Set<WidgetElement>) this.views) {
                    PagingScrollView2 pagingScrollView22 = ((PageHostView.SlidingPageView) widgetElement4.view).scrollView;
                    pagingScrollView22.scrollChanged = true;
                    pagingScrollView22.scrollTo(0, 0);
                }
                return;
            default:
                for (WidgetElement widgetElement5 : (Set<WidgetElement>) this.views) {
                    PageHostView.StackedPageView stackedPageView = (PageHostView.StackedPageView) widgetElement5.view;
                    stackedPageView.trackLayout.setTitleText();
                }
                return;
        }
    }
}
