/*
 * Updates every Sonos page in the set in one pass, with action choosing how. Action 0 scrolls each
 * page back to the offset saved in its scroll view tag and marks the row at page1Index as selected
 * with the highlight colors. Any other action retitles each page with the root title and scrolls
 * it to the top. Set entries are read as WidgetElements whose views are sliding pages.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Set;

public final class SonosRefreshTask
implements Runnable {
    public final Sonos sonos;
    public final Set pages;
    public final int action;

    public SonosRefreshTask(Set viewSet, Sonos sonos, int n2) {
        this.action = n2;
        this.pages = viewSet;
        this.sonos = sonos;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // restore each page's scroll position and reselect the current row
                for (WidgetElement element : (Set<WidgetElement>)this.pages) {
                    final PageHostView.SlidingPageView page = (PageHostView.SlidingPageView)element.view;
                    final PagingScrollView2 scrollView = page.scrollView;
                    scrollView.scrollChanged = true;
                    // The tag must hold an Integer y offset; a missing tag makes the unboxing
                    // throw.
                    scrollView.scrollTo(0, (Integer)scrollView.getTag());
                    final AXTextView selected = (AXTextView)page.scrollView.layout.getChildAt(this.sonos.page1Index);
                    // If a page has fewer rows than page1Index requires, no row is selected on
                    // that page.
                    if (selected != null) {
                        selected.setTextColor(this.sonos.highlightTextColor);
                        selected.setBackgroundColor(this.sonos.highlightColor);
                        selected.setSelected(true);
                    }
                }
                return;
            }
            default: {
                for (WidgetElement element : (Set<WidgetElement>)this.pages) {
                    final PageHostView.SlidingPageView page = (PageHostView.SlidingPageView)element.view;
                    // Every page gets the same root title and starts again at y 0.
                    page.textView.setText(this.sonos.rootTitle);
                    final PagingScrollView2 scrollView = page.scrollView;
                    scrollView.scrollChanged = true;
                    scrollView.scrollTo(0, 0);
                }
                return;
            }
        }
    }
}
