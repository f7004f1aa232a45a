/*
 * Scrolls a group of sliding pages to the same fraction of their track content height. Mode 0
 * takes the pages from the bit-2 applets of a SonosBrowseParser's sonos object. Any other mode
 * takes them from a Set of WidgetElement passed as source. Each page's scroll view is marked as
 * changed before it scrolls.
 */
package app.tasks;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;

import java.util.Set;

public final class ScrollToFractionTask implements Runnable {
    public final int mode;
    public final Object source;
    public final float fraction;

    public ScrollToFractionTask(Object source, float fraction, int mode) {
        this.mode = mode;
        this.source = source;
        this.fraction = fraction;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                SonosBrowseParser parser = (SonosBrowseParser) source;
                float f = fraction;
                AppletBase sonos = parser.sonos;
                byte axrMarker[] = Sonos.axrMarker;

                // Scroll every browse page to the given fraction of its content height
                for (WidgetElement element : sonos.getAppletsByBit(2)) {
                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
                    PagingScrollView2 scrollview = page.scrollView;
                    
                    scrollview.scrollChanged = true;
                    
                    // The target y is the content height times the fraction, truncated toward
                    // zero. A 1000-pixel track at 0.25 gives y 250, at 0.3333 gives 333, and at 0
                    // gives the top.
                    int h = (int) (page.trackContainer.getHeight() * f);
                    
                    scrollview.scrollTo(0, h);
                }
                break;
            }

            default: {
                // This cast is unchecked. The set must hold only WidgetElements whose views are
                // SlidingPageViews, or the cast inside the loop throws.
                Set<WidgetElement> elements = (Set<WidgetElement>) source;
                float f = fraction;
                
                for (WidgetElement element : elements) {
                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
                    PagingScrollView2 scrollview = page.scrollView;
                    
                    scrollview.scrollChanged = true;
                    
                    int h = (int) (page.trackContainer.getHeight() * f);
                    
                    scrollview.scrollTo(0, h);
                }
                break;
            }
        }
    }
}
