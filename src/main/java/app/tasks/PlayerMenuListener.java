/*
 * Handles context menu clicks for a media player and returns whether the click was consumed. When
 * the player has current item data, items 1 and 2 post worker tasks for the current entry. Without
 * current item data, and only when option bit 0x100 is set, item 1 sets one of two state flags
 * chosen by the player's maximum volume.
 */
package app.tasks;

import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class PlayerMenuListener implements MenuItem.OnMenuItemClickListener {
    public final com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer player;

    public PlayerMenuListener(JalrarenMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        boolean z = false;
        JalrarenMediaPlayer player = this.player;
        int itemId;

        // With current item data, ids other than 1 and 2 leave z false, so the click is not
        // consumed.
        if (player.currentItemData != null) {
            JalrarenMediaPlayer.MediaItem item = player.getCurrentEntry();
            itemId = menuItem.getItemId();
            switch (itemId) {
                case 1:
                    // The click counts as consumed even when there is no entry or payload, in
                    // which case no task is posted.
                    if (item != null && item.payload != null) {
                        PlayerTaskRunnable2 local = new PlayerTaskRunnable2(player, item, 1);
                        player.thread.postToWorker(local);
                    }
                    z = true;
                    break;
                case 2:
                    if (item != null && item.payload != null) {
                        ArtistQueryTask executor = new ArtistQueryTask(player, item);
                        player.thread.postToWorker(executor);
                    }
                    z = true;
                    break;
            }
        } else if ((player.options & 0x100) != 0 && menuItem.getItemId() == 1) {
            int maxVolume = player.maxVolume;
            // A maxVolume of exactly 255 sets bit 0x10000; any other value, such as 100, sets
            // 0x20000.
            if (maxVolume == 255) {
                player.stateFlags |= 0x10000;
            } else {
                player.stateFlags |= 0x20000;
            }
            z = true;
        }
        return z;
    }
}
