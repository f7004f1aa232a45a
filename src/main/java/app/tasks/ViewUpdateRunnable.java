/*
 * Carries out one of two view updates, chosen by kind. Kind 0 removes the row at index from each
 * sliding page a media player selects by bit 3, shifts the index tags of later rows, and clamps
 * the scroll selection. Any other kind finishes a GraceReciva browse, but only when index equals
 * requestCounter. In that case it clears pending requests, promotes currentContainerId to
 * rootContainerId, scrolls every bit-2 page back to the top, and resets both browse flags.
 */
package app.tasks;

import android.view.View;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Iterator;

public final class ViewUpdateRunnable
implements Runnable
{
    public final int index;
    public final int kind;
    public final AppletBase owner;
    
    public ViewUpdateRunnable(AppletBase context, int index, int kind)
    {
        this.kind = kind;
        this.owner = context;
        this.index = index;
    }
    
    @Override
    public final void run()
    {
        switch (this.kind)
        {
        case 0:
            execA();
            break;
        default:
            execB();
        }
    }
    
    private void execA()
    {
        JalrarenMediaPlayer localJalrarenMediaPlayer = (JalrarenMediaPlayer)this.owner;
        int i = this.index;
        // itemCount drops once per call, before the page loop, so each page's clamp below already
        // uses the reduced count.
        localJalrarenMediaPlayer.itemCount = (-1 + localJalrarenMediaPlayer.itemCount);
        Iterator<?> localIterator = localJalrarenMediaPlayer.getAppletsByBit(3).iterator();
        while (localIterator.hasNext())
        {
            PageHostView.SlidingPageView localSlidingPageView = (PageHostView.SlidingPageView)((WidgetElement)localIterator.next()).view;
            int j = -1 + localSlidingPageView.trackContainer.getChildCount();
            // Working from the last row down, each row takes the tag index of the row before it,
            // and each step reads that index before it is overwritten. With rows 0 to 4 and index
            // 2, row 4 takes 3 and row 3 takes 2. After row 2 is removed, the rows are numbered 0
            // to 3 again. A null view skips that step.
            while (j > i)
            {
                View localView1 = localSlidingPageView.getTextViewAt(j);
                j--;
                View localView2 = localSlidingPageView.getTextViewAt(j);
                if ((localView2 != null) && (localView1 != null)) {
                    ((JalrarenMediaPlayer.MediaItem)localView1.getTag()).index = ((JalrarenMediaPlayer.MediaItem)localView2.getTag()).index;
                }
            }
            localSlidingPageView.trackContainer.removeViewAt(i);
            // For example, if itemCount is now 3 and currentScrollIndex is 5, the selection moves
            // to 2 and that row is styled as selected. When the list becomes empty the clamp gives
            // -1, and the index is reset to 0 with no styling.
            int k = Math.min(-1 + localJalrarenMediaPlayer.itemCount, localJalrarenMediaPlayer.currentScrollIndex);
            localJalrarenMediaPlayer.currentScrollIndex = k;
            if (k == -1) {
                localJalrarenMediaPlayer.currentScrollIndex = 0;
            } else {
                AXTextView localAXTextView = localSlidingPageView.getTextViewAt(localJalrarenMediaPlayer.currentScrollIndex);
                if (localAXTextView != null)
                    localJalrarenMediaPlayer.applySelectedStyle(localAXTextView);
            }
        }
    }

    private void execB() {
        GraceReciva applet = (GraceReciva)this.owner;
        Object lock = applet.pendingRequests;

        // The whole check and reset hold the pendingRequests monitor. A mismatched index leaves
        // all state untouched.
        synchronized (lock) {
            if (this.index == applet.requestCounter) {
                applet.pendingRequests.clear();
                applet.rootContainerId = applet.currentContainerId;
                applet.currentContainerId = null;

                Iterator<?> iterator = applet.getAppletsByBit(2).iterator();
                while (iterator.hasNext()) {
                    PageHostView.SlidingPageView v = (PageHostView.SlidingPageView) ((WidgetElement)iterator.next()).view;
                    PagingScrollView2 sv = v.scrollView;
                    // scrollChanged is set on each page before it is scrolled to 0,0.
                    sv.scrollChanged = true;
                    sv.scrollTo(0, 0);
                }

                applet.browseInProgress = false;
                applet.browsing = false;
            }
        }
    }
}
