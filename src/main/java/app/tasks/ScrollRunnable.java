/*
 * Scrolls pages to a fraction of their content height, or forwards the fraction to a browse
 * parser, depending on the case number. Cases 0 and 1 run the same code on a set of sliding pages;
 * any other number treats the target as a parser and posts a ScrollToFractionTask with case 0
 * through postNow on the applet the parser holds.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;

import java.util.Set;

/** Scrolls pages to a fraction of their content height, selected by {@link #classId}. */
public final class ScrollRunnable implements Runnable {

    public final int classId;
    public final float fraction;
    /**
     * A set of page elements in cases 0 and 1, and a browse parser otherwise.
     */
    public final Object targets;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                for (WidgetElement widgetElement : (Set<WidgetElement>) this.targets) {
                    PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView) widgetElement.view;
                    int height = slidingPageView.trackContainer.getHeight();
                    int i = 0;
                    float f = this.fraction;
                    // Content no taller than the viewport stays at 0; otherwise a fraction of 0.5
                    // on 800 px gives 400, and the int cast truncates toward zero.
                    if (height > slidingPageView.scrollView.getHeight()) {
                        i = (int) (slidingPageView.trackContainer.getHeight() * f);
                    }
                    PagingScrollView2 pagingScrollView2 = slidingPageView.scrollView;
                    pagingScrollView2.scrollChanged = true;
                    pagingScrollView2.scrollTo(0, i);
                }
                return;
            case 1:
                for (WidgetElement widgetElement2 : (Set<WidgetElement>) this.targets) {
                    PageHostView.SlidingPageView slidingPageView2 = (PageHostView.SlidingPageView) widgetElement2.view;
                    int height2 = slidingPageView2.trackContainer.getHeight();
                    int i2 = 0;
                    float f2 = this.fraction;
                    if (height2 > slidingPageView2.scrollView.getHeight()) {
                        i2 = (int) (slidingPageView2.trackContainer.getHeight() * f2);
                    }
                    PagingScrollView2 pagingScrollView22 = slidingPageView2.scrollView;
                    pagingScrollView22.scrollChanged = true;
                    pagingScrollView22.scrollTo(0, i2);
                }
                return;
            default:
                SonosBrowseParser sonosBrowseParser = (SonosBrowseParser) this.targets;
                // The scroll is deferred to a new task instead of being done here.
                sonosBrowseParser.sonos.postNow(new ScrollToFractionTask(sonosBrowseParser, this.fraction, 0));
                return;
        }
    }

    /**
     * Arguments come in the order target, fraction, case number.
     */
    public ScrollRunnable(Object obj, float f, int i) {
        this.classId = i;
        this.targets = obj;
        this.fraction = f;
    }
}
