/*
 * Rebuilds the browse menu of the AppleTV applet for its current sortMode, but only for the newest
 * pending request. It first checks pendingIds under that list's lock and then clears it. Next it
 * builds one set of item views for the mode. It then walks every page widget found by
 * getAppletsByBit(2): it optionally swaps the visible rows out, empties the track container, sets
 * the header and binds the items. The first page gets the original views and each later page gets
 * copies. busy is cleared only when the request check passes.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import app.logging.IconCache;

import java.util.Iterator;

public final class BrowseRefresher implements Runnable {
    public final AppleTV tv;
    public final boolean refresh;

    public BrowseRefresher(AppleTV appleTV, boolean z) {
        this.tv = appleTV;
        this.refresh = z;
    }

    @Override
    public final void run() {
        AppleTV appleTV = this.tv;
        boolean z = this.refresh;
        // Only the most recent pending request rebuilds the menu
        synchronized (appleTV.pendingIds) {
            // size is the last index of pendingIds, so -1 means the list is empty. The run goes on
            // only if requestId sits at that last index. With pendingIds [4, 7] and requestId 7,
            // indexOf gives 1, which equals size, so the menu is rebuilt; with requestId 4 it
            // returns. Because indexOf finds the first match, a requestId that also appears
            // earlier in the list makes the run return.
            int size = appleTV.pendingIds.size() - 1;
            if (size == -1 || appleTV.pendingIds.indexOf(Integer.valueOf(appleTV.requestId)) != size) {
                return;
            }
            // Clearing under the same lock means a later run for this id finds an empty list and
            // returns. An early return leaves refreshPending and busy as they were.
            appleTV.pendingIds.clear();
        }
        appleTV.refreshPending = false;
        Bitmap bitmap = IconCache.getInstance().placeholder;
        AXTextView[] aXTextViewArr = null;
        // Each mode yields items with positions 0 to n-1, a byte code, a label and the shared
        // placeholder bitmap. A sortMode outside 0 to 3 leaves the array null, so no page is
        // touched, but busy is still cleared at the end.
        switch (appleTV.sortMode) {
            case 0:
                aXTextViewArr = new AXTextView[]{appleTV.createItemView(0, (byte) 1, "Playlists", bitmap), appleTV.createItemView(1, (byte) 2, "Artists", bitmap), appleTV.createItemView(2, (byte) 3, "Albums", bitmap), appleTV.createItemView(3, (byte) 6, "Tracks", bitmap), appleTV.createItemView(4, (byte) 9, "Genres", bitmap)};
                break;
            case 1:
                aXTextViewArr = new AXTextView[]{appleTV.createItemView(0, (byte) 10, "Rentals", bitmap), appleTV.createItemView(1, (byte) 11, "Unwatched", bitmap), appleTV.createItemView(2, (byte) 12, "All Movies", bitmap), appleTV.createItemView(3, (byte) 13, "Genres", bitmap)};
                break;
            case 2:
                aXTextViewArr = new AXTextView[]{appleTV.createItemView(0, (byte) 15, "Unwatched", bitmap), appleTV.createItemView(1, (byte) 16, "All TV Shows", bitmap), appleTV.createItemView(2, (byte) 17, "Genres", bitmap)};
                break;
            case 3:
                aXTextViewArr = new AXTextView[]{appleTV.createItemView(0, (byte) 20, "Unplayed", bitmap), appleTV.createItemView(1, (byte) 19, "All Podcasts", bitmap)};
                break;
        }
        if (aXTextViewArr != null) {
            Iterator it = appleTV.getAppletsByBit(2).iterator();
            // The first page receives the original item views. The reset to null at the end of
            // each pass makes every later page build its own copies.
            AXTextView[] aXTextViewArr2 = aXTextViewArr;
            while (it.hasNext()) {
                PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView) ((WidgetElement) it.next()).view;
                // When refresh is set, a snapshot of the currently visible rows is inserted at the
                // top of the scroll layout. It is then swapped in for the track container before
                // that container is emptied below.
                if (z) {
                    LinearLayout collectVisibleViews = slidingPageView.collectVisibleViews(appleTV.textBounds);
                    slidingPageView.scrollView.layout.addView(collectVisibleViews, 0);
                    slidingPageView.switchTrack(true);
                    slidingPageView.swapTracks(slidingPageView.trackContainer, collectVisibleViews, true);
                }
                slidingPageView.trackContainer.removeAllViews();
                // Every page after the first gets its own copies of the item views
                if (aXTextViewArr2 == null) {
                    // clone() copies only the array, so each slot is then replaced by cloneView.
                    // This way no view instance is added to two pages, which Android rejects for a
                    // view that already has a parent.
                    aXTextViewArr2 = (AXTextView[]) aXTextViewArr.clone();
                    for (int length = aXTextViewArr2.length - 1; length >= 0; length--) {
                        aXTextViewArr2[length] = appleTV.cloneView(aXTextViewArr2[length]);
                    }
                }
                // The header and bindings follow the same sortMode as the array, so the indices
                // used match that mode's array length. Mode 0 resolves its title through the
                // thread's context, while the others pass the resource id. In mode 0 only the
                // Tracks item is bound with true.
                switch (appleTV.sortMode) {
                    case 0:
                        slidingPageView.textView.setText(appleTV.thread.context.getString(R.string.music));
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[0], false);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[1], false);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[2], false);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[3], true);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[4], false);
                        break;
                    case 1:
                        slidingPageView.textView.setText(R.string.movies);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[0], true);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[1], true);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[2], true);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[3], false);
                        break;
                    case 2:
                        slidingPageView.textView.setText(R.string.tvshows);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[0], true);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[1], true);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[2], false);
                        break;
                    case 3:
                        slidingPageView.textView.setText(R.string.podcasts);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[0], false);
                        appleTV.bindItemView(slidingPageView, aXTextViewArr2[1], false);
                        break;
                }
                aXTextViewArr2 = null;
            }
        }
        // Reached both when items were bound and when sortMode matched no case.
        appleTV.busy = false;
    }
}
