/*
 * Counterpart to the list updater for Request pages. Mode 0 restyles rows around currentIndex,
 * mode 1 shows an empty list under a standby title, and any other mode refreshes the artist text
 * on each page's track layout. Each visible applet view is cast to DualTrackPageView.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

/**
 * Moves the request selection back, shows the standby view, or stops the track layout.
 */
public final class RequestViewReset implements Runnable {

    public RequestViewReset(Request request, int mode) {
        this.mode = mode;
        this.request = request;
    }

    public final int mode;
    public final Request request;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                for (WidgetElement candidate : request.getVisibleApplets(-1)) {
                    PageHostView.SlidingPageView view = (PageHostView.DualTrackPageView) candidate.view;
                    // Looks one row back. With currentIndex 0 the index is -1, getChildAt returns
                    // null, and only the selected row is styled. With currentIndex 3, row 2 is
                    // restyled normal and row 3 selected.
                    AXTextView below = (AXTextView) view.scrollView.layout.getChildAt(request.currentIndex - 1);
                    if (below != null) {
                        request.applyNormalStyle(below);
                    }
                    AXTextView selected = (AXTextView) view.scrollView.layout.getChildAt(request.currentIndex);
                    if (selected != null) {
                        request.applySelectedStyle(selected);
                    }
                }
                return;
            case 1:
                AppletBase host3 = request;
                for (WidgetElement candidate : host3.getVisibleApplets(-1)) {
                    PageHostView.DualTrackPageView view = (PageHostView.DualTrackPageView) candidate.view;
                    view.textView.setText(host3.thread.context.getString(R.string.standby));
                    // Detaching the scroll view's child first lets the emptied layout be added
                    // back without still having a parent. The layout is also cleared, so the list
                    // shows no rows.
                    view.scrollView.removeAllViews();
                    view.scrollView.layout.removeAllViews();
                    PagingScrollView2 scroll = view.scrollView;
                    scroll.addView(scroll.layout);
                }
                return;
            default:
                for (WidgetElement candidate : request.getVisibleApplets(-1)) {
                    ((PageHostView.DualTrackPageView) candidate.view).trackLayout.setArtistText();
                }
        }
    }
}
