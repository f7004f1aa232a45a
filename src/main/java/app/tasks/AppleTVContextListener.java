/*
 * Click listener for an AppleTV playlist item's context menu. It records the chosen item on the
 * AppleTV object, then sets a pending-action bit and schedules a runnable with a delay argument of
 * 10. Item 1 schedules AppleTVPostRunnable in mode 1, and item 2 schedules DispatchRunnable in
 * mode 3.
 */
package app.tasks;

import android.view.MenuItem;

import app.applet.DispatchRunnable;
import app.applet.PageHostView;
import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class AppleTVContextListener implements MenuItem.OnMenuItemClickListener {
    public final AppleTV tv;
    public final AppleTV.PlaylistItem menuState;
    public final PageHostView.SlidingPageView view;

    public AppleTVContextListener(final AppleTV itvTask, final AppleTV.PlaylistItem item, final PageHostView.SlidingPageView textView) {
        this.tv = itvTask;
        this.menuState = item;
        this.view = textView;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        final AppleTV tv = this.tv;
        // The index is stored before the id is checked, so even an id that returns false changes
        // the AppleTV's current index.
        tv.currentIndex = this.menuState.index;
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        if (itemId != 1) {
            if (itemId != 2) {
                // Returning false lets other handlers process ids other than 1 and 2.
                handled = false;
            } else {
                tv.pendingActions |= 0x200;
                tv.schedule(new DispatchRunnable(tv, this.view, 3), 10);
            }
        } else {
            tv.pendingActions |= 0x100;
            tv.schedule(new AppleTVPostRunnable(tv, this.view, 1), 10);
        }
        return handled;
    }
}
