/*
 * For each applet from getVisibleApplets(-1), either re-attaches the scroll view's own layout as
 * its only child (action 0) or refreshes the track layout title (any other action). Each applet's
 * view must be a DualTrackPageView or the cast throws.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.Request;

import java.util.Iterator;

public final class RequestViewAction implements Runnable {
    public final int action;
    public final Request request;

    public RequestViewAction(Request request, int i) {
        this.action = i;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                Iterator it = this.request.getVisibleApplets(-1).iterator();
                while (it.hasNext()) {
                    PageHostView.DualTrackPageView view = (PageHostView.DualTrackPageView) ((WidgetElement) it.next()).view;
                    // Clearing first detaches the layout if it is already a child. Android's
                    // addView throws IllegalStateException for a child that still has a parent.
                    view.scrollView.removeAllViews();
                    PagingScrollView2 pagingScrollView2 = view.scrollView;
                    pagingScrollView2.addView(pagingScrollView2.layout);
                }
                return;
            }
            default: {
                Iterator it2 = this.request.getVisibleApplets(-1).iterator();
                while (it2.hasNext()) {
                    ((PageHostView.DualTrackPageView) ((WidgetElement) it2.next()).view)
                            .trackLayout
                            .setTitleText();
                }
                return;
            }
        }
    }
}
