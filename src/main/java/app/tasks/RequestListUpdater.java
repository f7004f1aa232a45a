/*
 * Restyles or swaps content in every visible Request page. Mode 0 restyles rows, mode 1 shows the
 * track layout under a now playing title, and any other mode refreshes the album text. Each
 * visible applet view is cast to DualTrackPageView, so any other view type throws.
 */
package app.tasks;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

/**
 * Moves the request selection forward, shows the "now playing" view, or starts the track layout.
 */
public final class RequestListUpdater implements Runnable {
    public RequestListUpdater(Request request, int mode) {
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
                    // getChildAt returns null for an index past the last row, hence the checks.
                    // With currentIndex 3, row 4 gets the normal style and row 3 the selected one.
                    AXTextView below = (AXTextView) view.scrollView.layout.getChildAt(request.currentIndex + 1);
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
                    view.textView.setText(host3.thread.context.getString(R.string.now_playing));
                    // Clearing first leaves trackLayout as the scroll view's only child.
                    view.scrollView.removeAllViews();
                    view.scrollView.addView(view.trackLayout);
                }
                return;
            default:
                for (WidgetElement candidate : request.getVisibleApplets(-1)) {
                    ((PageHostView.DualTrackPageView) candidate.view).trackLayout.setAlbumText();
                }
        }
    }
}
