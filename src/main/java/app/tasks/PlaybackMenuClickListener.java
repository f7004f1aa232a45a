/*
 * Whichever applet is used, the handler first stores the selected item's index as current, then by
 * menu item id sets a bit in the applet's flag field and posts a runnable 10 ms later. Handled ids
 * return true; any other id returns false.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.MenuItem;

import app.applet.AppletBase;
import app.applet.PageHostView.SlidingPageView;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

/**
 * Menu item listener shared by two applets. Kind 0 reads target, value and extra as an AppleTV,
 * its playlist item and its row. Any other kind reads them as an JalrarenMediaPlayer, a text view and
 * a media item. A mismatched set fails with ClassCastException.
 */
public final class PlaybackMenuClickListener
        implements MenuItem.OnMenuItemClickListener {

    /** Dispatch selector. */
    public final int kind;

    public final Object   value;
    public final Object   extra;
    public final AppletBase   target;

    /**
     * @param target the enclosing AppletBase instance
     * @param payload dispatch-specific object #1
     * @param context dispatch-specific object #2
     * @param selector dispatch selector
     */
    public PlaybackMenuClickListener(
            final AppletBase target,
            final Object payload,
            final Object context,
            final int selector) {
        this.kind = selector;
        this.target = target;
        this.value = payload;
        this.extra = context;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        switch (kind) {
            case 0:
                return onAppleTvMenuItemClick(item);
            default:
                return onMediaPlayerMenuItemClick(item);
        }
    }

    private boolean onAppleTvMenuItemClick(final MenuItem item) {
        final AppleTV player = (AppleTV) target;
        final AppleTV.PlaylistItem media = (AppleTV.PlaylistItem) value;
        final SlidingPageView row = (SlidingPageView) extra;
        final Bitmap placeholderBitmap = AppleTV.BLANK_BITMAP;

        // Set before the id is examined, so even an unhandled id updates currentIndex.
        player.currentIndex = media.index;

        // Ids 1 and 2 are the add and replace entries built by AppleTvContextMenuBuilder; 1 posts
        // an AppleTvTask with selector 1 and bit 0x100, 2 posts an AppleTVPostRunnable with
        // selector 2 and bit 0x200.
        switch (item.getItemId()) {
            case 1:
                final Runnable r1 = new AppleTvTask(player, row, 1);

                // The flag is set before posting, so it is already in place when the delayed
                // runnable runs.
                player.pendingActions |= 0x100;
                player.postDelayed(r1, 10);

                return true;

            case 2:
                final AppleTVPostRunnable r1B = new AppleTVPostRunnable(player, row, 2);

                player.pendingActions |= 0x200;
                player.postDelayed(r1B, 10);

                return true;
            default:
                break;
        }

        // Returning false reports the click as not handled, so Android's own menu handling carries
        // on.
        return false;
    }

    private boolean onMediaPlayerMenuItemClick(final MenuItem item) {
        final JalrarenMediaPlayer player = (JalrarenMediaPlayer) target;
        final AXTextView view = (AXTextView) value;
        final JalrarenMediaPlayer.MediaItem media = (JalrarenMediaPlayer.MediaItem) extra;
        final Bitmap placeholderBitmap = JalrarenMediaPlayer.placeholderBitmap;

        // The index comes from the media item in the view's tag, not from the extra item, so the
        // two may differ.
        player.currentIndex = ((JalrarenMediaPlayer.MediaItem) view.getTag()).index;

        // Ids 1, 2 and 3 each post a different runnable for the extra item, with bits 0x4000000,
        // 0x400000 and 0x2000000.
        switch (item.getItemId()) {
            case 1:
                final JalrarenPlayerTask r1 = new JalrarenPlayerTask(player, media, 2);

                player.stateFlags |= 0x4000000;
                player.postDelayed(r1, 10);

                return true;

            case 2:
                final PlayerTaskRunnable r2 = new PlayerTaskRunnable(player, media, 1);

                player.stateFlags |= 0x400000;
                player.postDelayed(r2, 10);

                return true;

            case 3:
                final PlayerTaskRunnable2 r3 = new PlayerTaskRunnable2(player, media, 0);

                player.stateFlags |= 0x2000000;
                player.postDelayed(r3, 10);

                return true;

            // Id 11 posts nothing; it only sets the 0x40000000 bit and the low bit of
            // pendingLowFlags.
            case 11:
                player.stateFlags |= 0x40000000;
                player.pendingLowFlags |= 1;
                return true;

            default:
                break;
        }

        return false;
    }
}
