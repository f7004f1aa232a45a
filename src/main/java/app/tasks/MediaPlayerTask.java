/*
 * Runnable that opens a media item's title link through JalrarenHelper.handleLink, passing the
 * player along. The three-argument constructor takes an explicit kind; the (item, player)
 * constructor sets kind 2. Kinds 0, 1 and every other value differ only in which private helper
 * runs: each one passes the item's title span and the same player, so the result is identical for
 * every kind.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class MediaPlayerTask
        implements Runnable {

    public final JalrarenMediaPlayer.MediaItem    item;
    public final JalrarenMediaPlayer    player;

    /** Dispatch selector. */
    public final int kind;

    /**
     * @param target the enclosing JalrarenMediaPlayer instance
     * @param payload dispatch-specific object #1
     * @param selector dispatch selector
     */
    public MediaPlayerTask(
            final JalrarenMediaPlayer target,
            final JalrarenMediaPlayer.MediaItem payload,
            final int selector) {
        this.kind = selector;
        this.player = target;
        this.item = payload;
    }

    /**
     * @param payload dispatch-specific object #1
     * @param target the enclosing JalrarenMediaPlayer instance
     */
    public MediaPlayerTask(
            final JalrarenMediaPlayer.MediaItem payload,
            final JalrarenMediaPlayer target) {
        this.kind = 2;
        this.item = payload;
        this.player = target;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 both use openLink; 2 and any other value use openItemLink with the
        // arguments swapped to match that helper's parameter order.
        switch (kind) {
            case 0:
                openLink(player, item);
                return;
            case 1:
                openLink(player, item);
                return;
            default:
                openItemLink(item, player);
                return;
        }
    }

    private void openLink(final JalrarenMediaPlayer targetService,
            final JalrarenMediaPlayer.MediaItem object) {
        final Bitmap placeholderBitmap = JalrarenMediaPlayer.placeholderBitmap;

        JalrarenHelper.handleLink(object.style.span.title, targetService);
    }

    private void openItemLink(final JalrarenMediaPlayer.MediaItem targetService,
            final JalrarenMediaPlayer object) {
        JalrarenHelper.handleLink(targetService.style.span.title, object);
    }
}
