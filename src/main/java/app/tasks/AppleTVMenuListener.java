/*
 * Click listener for an AppleTV playlist item's menu. It works like the context-menu listener,
 * except that item 2 runs AppleTVTask instead of DispatchRunnable.
 */
package app.tasks;

import android.view.MenuItem;

import app.applet.PageHostView;
import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class AppleTVMenuListener implements MenuItem.OnMenuItemClickListener {
    public final AppleTV tv;
    public final AppleTV.PlaylistItem menuState;
    public final PageHostView.SlidingPageView view;

    public AppleTVMenuListener(final AppleTV itvTask, final AppleTV.PlaylistItem item, final PageHostView.SlidingPageView textView) {
        this.tv = itvTask;
        this.menuState = item;
        this.view = textView;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        final AppleTV tv = this.tv;
        // The chosen item's index is written to the shared AppleTV before dispatch. This happens
        // for every id, including ones that are not handled, so a later task sees the last item
        // the user acted on.
        tv.currentIndex = this.menuState.index;
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        // Item 1 sets bit 0x100 and schedules AppleTVPostRunnable mode 1, which opens mainLink.
        // Item 2 sets 0x200 and schedules AppleTVTask mode 1, which opens altLink. Other ids
        // return false.
        if (itemId != 1) {
            if (itemId != 2) {
                handled = false;
            } else {
                // The pending bit is set before scheduling, so it is already set by the time the
                // delayed task runs.
                tv.pendingActions |= 0x200;
                tv.schedule(new AppleTVTask(tv, this.view, 1), 10);
            }
        } else {
            tv.pendingActions |= 0x100;
            tv.schedule(new AppleTVPostRunnable(tv, this.view, 1), 10);
        }
        return handled;
    }
}
