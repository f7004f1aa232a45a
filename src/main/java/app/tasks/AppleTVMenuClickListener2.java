/*
 * Handles a click in an AppleTV playlist item's context menu. The item first becomes the player's
 * current one. The menu item id then picks a flag bit to set in pendingActions and a deferred
 * runnable to post on the player 10 ms later. The listener only records state and schedules work;
 * the posted runnable carries the player and page holder to act on.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.AppleTV;

import app.applet.DispatchRunnable2;
import app.applet.PageHostView;

/** AppleTV context menu listener: selects the item and queues the chosen action.
 */
public final class AppleTVMenuClickListener2
        implements MenuItem.OnMenuItemClickListener {

    public AppleTVMenuClickListener2(AppleTV player,
                                         AppleTV.PlaylistItem item,
                                         PageHostView.SlidingPageView holder) {
        this.player = player;
        this.item = item;
        this.holder = holder;
    }

    public final AppleTV player;
    public final AppleTV.PlaylistItem item;
    public final PageHostView.SlidingPageView holder;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        AppleTV player = this.player;
        AppleTV.PlaylistItem l = this.item;
        PageHostView.SlidingPageView holder = this.holder;
        Bitmap bitmap = AppleTV.BLANK_BITMAP;
        // Set before the switch, so the selection changes even for ids 5, 6 or unknown ids that
        // queue nothing.
        player.currentIndex = l.index;
        switch (menuItem.getItemId()) {
            // Ids 1 to 4 each OR in their own bit, so bits set by earlier clicks stay set.
            case 1:
                player.pendingActions |= 0x2000;
                player.postDelayed(new AppleTVPostRunnable(player, holder, 0), 10);
                return true;
            case 2:
                player.pendingActions |= 0x4000;
                player.postDelayed(new AppleTVPostRunnable(player, holder, 1), 10);
                return true;
            case 3:
                player.pendingActions |= 0x0100;
                player.postDelayed(new AppleTVPostRunnable(player, holder, 1), 10);
                return true;
            case 4:
                player.pendingActions |= 0x0200;
                player.postDelayed(new DispatchRunnable2(player, holder, 4), 10);
                return true;
            // Returning true consumes the click; the default returns false so the menu system may
            // handle the id elsewhere.
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }
}
