/*
 * Handles a choice from a playlist row's context menu on an AppleTV applet. It first selects the
 * row by copying the index from the label's PlaylistItem tag into currentIndex. For item id 1 or 2
 * it then sets a pending-action flag and posts a matching task to run 10 ms later.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;

public final class AppleTVMenuClickListener implements android.view.MenuItem.OnMenuItemClickListener {
    public final AppleTV tv;
    public final AXTextView label;
    public final PageHostView.SlidingPageView track;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        AppleTV tv = this.tv;
        AXTextView label = this.label;
        PageHostView.SlidingPageView track = this.track;
        Bitmap placeholder = AppleTV.BLANK_BITMAP;
        // The tag must be a PlaylistItem or this cast throws; the index is stored even when the id
        // turns out to be unhandled.
        tv.currentIndex = ((AppleTV.PlaylistItem) label.getTag()).index;
        int id = item.getItemId();
        boolean handled = false;
        // Any id other than 1 or 2 returns false, leaving the click for other handlers to process.
        if (id != 1) {
            if (id != 2) {
                return handled;
            }
            // OR-ing keeps earlier flags: a pendingActions of 0x100 becomes 0x300 after id 2.
            tv.pendingActions = tv.pendingActions | 0x200;
            Runnable removeTask = new TvLinkOpener(tv, track, 0);
            tv.postDelayed(removeTask, 10);
        } else {
            tv.pendingActions = tv.pendingActions | 0x100;
            Runnable appendTask = new AppleTVPostRunnable(tv, track, 0);
            tv.postDelayed(appendTask, 10);
        }
        return true;
    }

    public AppleTVMenuClickListener(AppleTV tv, AXTextView label, PageHostView.SlidingPageView track) {
        this.tv = tv;
        this.label = label;
        this.track = track;
    }
}
