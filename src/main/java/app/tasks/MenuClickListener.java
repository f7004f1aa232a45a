/*
 * Handles clicks on context-menu items. Type 0 serves the AppleTV track list: it records the
 * chosen playlist index and sets one pendingActions bit for item id 1 or 2. Any other type serves
 * a media player row: it records the row's index, sets the top bit of stateFlags and one
 * updateFlags bit, and usually posts a follow-up task 10 ms later. Returning true consumes the
 * click; false tells Android the item was not handled here.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final Object first;
    public final Object second;
    public final int type;

    public MenuClickListener(Object obj, Object obj2, int i) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.type) {
            case 0:
                AppleTV appleTV = (AppleTV) this.first;
                AppleTV.PlaylistItem playlistItem = (AppleTV.PlaylistItem) this.second;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                // queueIndex is set before the id is checked, so even an unknown id leaves it
                // changed.
                appleTV.queueIndex = playlistItem.index;
                int itemId = menuItem.getItemId();
                // Id 1 sets bit 0x1000 and id 2 sets bit 0x400; these match the two items added by
                // ContextMenuCreator.
                if (itemId == 1) {
                    appleTV.pendingActions |= 0x1000;
                    return true;
                } else if (itemId != 2) {
                    return false;
                } else {
                    appleTV.pendingActions |= 0x400;
                    return true;
                }
            default:
                AXTextView aXTextView = (AXTextView) this.first;
                JalrarenMediaPlayer jalrarenMediaPlayer = (JalrarenMediaPlayer) this.second;
                // The row's tag must be a MediaItem. selectedIndex changes before the item id is
                // known, even if the click goes unhandled.
                JalrarenMediaPlayer.MediaItem mediaItem = (JalrarenMediaPlayer.MediaItem) aXTextView.getTag();
                jalrarenMediaPlayer.selectedIndex = mediaItem.index;
                // For kind2 2, ids 1 to 3 set updateFlags bits 2, 4 and 8 and post
                // PlayerTaskRunnable, PlayerTaskRunnable2 and ArtistQueryTask in turn.
                if (mediaItem.kind2 == 2) {
                    int itemId2 = menuItem.getItemId();
                    if (itemId2 == 1) {
                        // 0x80000000 is the int sign bit, so after this OR stateFlags reads as
                        // negative.
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 2;
                        // Each task is posted 10 ms later, so it runs only after this click
                        // handler has returned.
                        jalrarenMediaPlayer.postDelayed(new PlayerTaskRunnable(mediaItem, jalrarenMediaPlayer), 10);
                        return true;
                    } else if (itemId2 == 2) {
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 4;
                        jalrarenMediaPlayer.postDelayed(new PlayerTaskRunnable2(mediaItem, jalrarenMediaPlayer), 10);
                        return true;
                    } else if (itemId2 == 3) {
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 8;
                        jalrarenMediaPlayer.postDelayed(new ArtistQueryTask(mediaItem, jalrarenMediaPlayer), 10);
                        return true;
                    }
                } else if (mediaItem.kind2 == 1) {
                    // For kind2 1, ids 1 to 4 set bits 2, 16, 4 and 8. Id 2 sets its bit and posts
                    // no task.
                    int itemId3 = menuItem.getItemId();
                    if (itemId3 == 1) {
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 2;
                        jalrarenMediaPlayer.postDelayed(new MediaPlayerTask(mediaItem, jalrarenMediaPlayer), 10);
                        return true;
                    } else if (itemId3 == 2) {
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 16;
                        return true;
                    } else if (itemId3 == 3) {
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 4;
                        jalrarenMediaPlayer.postDelayed(new JalrarenPlayerTask(mediaItem, jalrarenMediaPlayer), 10);
                        return true;
                    } else if (itemId3 == 4) {
                        jalrarenMediaPlayer.stateFlags |= 0x80000000;
                        jalrarenMediaPlayer.updateFlags |= 8;
                        jalrarenMediaPlayer.postDelayed(new PlayerTask(mediaItem, jalrarenMediaPlayer), 10);
                        return true;
                    }
                }
                // Reached for any other kind2, or for an id that the row's kind does not list.
                return false;
        }
    }
}
