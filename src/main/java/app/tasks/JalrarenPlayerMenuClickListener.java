/*
 * Handles a choice from a media-player row's context menu. It records the row's index as the
 * scroll index and then acts on the item id. Id 1 sets play flags and posts a MediaPlayerTask
 * after 10 ms, and id 2 only sets flags. Ids 3 and 4 hand a worker task to the player thread, but
 * only when the item is of kind 1 and has a payload. In compact mode the flags are the top
 * stateFlags bit plus an updateFlags bit; otherwise a stateFlags bit is set only when the matching
 * options bit is on.
 */
package app.tasks;

import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

public final class JalrarenPlayerMenuClickListener implements MenuItem.OnMenuItemClickListener {

    public final JalrarenMediaPlayer myApplet;

    public final AXTextView textView;

    public final JalrarenMediaPlayer.MediaItem mediaItem;

    public JalrarenPlayerMenuClickListener(JalrarenMediaPlayer myApplet, AXTextView textView, JalrarenMediaPlayer.MediaItem mediaItem) {
        this.myApplet = myApplet;
        this.textView = textView;
        this.mediaItem = mediaItem;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        JalrarenMediaPlayer myApplet = this.myApplet;
        View view = this.textView;
        JalrarenMediaPlayer.MediaItem mediaItem = this.mediaItem;
        // The index comes from the view's tag, while the actions below use the mediaItem captured
        // at construction.
        myApplet.currentScrollIndex = ((JalrarenMediaPlayer.MediaItem) view.getTag()).index;
        int id = menuItem.getItemId();
        if (id != 1) {
            if (id != 2) {
                if (id != 3) {
                    if (id == 4) {
                        if (mediaItem.kind == 1 && mediaItem.payload != null) {
                            myApplet.thread.postToWorker(new PlayerTask(myApplet,mediaItem));
                        }
                    }
                } else if (mediaItem.kind == 1 && mediaItem.payload != null) {
                    myApplet.thread.postToWorker(new JalrarenPlayerTask(myApplet,mediaItem,1));
                }
                // Ids 3 and 4 and any unknown id all return false, leaving the event unconsumed
                // even when a task was posted.
                return false;
            } else if (myApplet.compactMode) {
                // Id 2 uses updateFlags bit 0x200 and options bit 4096, where id 1 below uses
                // 0x100 and 1024.
                myApplet.stateFlags |= 0x80000000;
                myApplet.updateFlags |= 0x200;
            } else if ((myApplet.options & 4096) != 0) {
                myApplet.stateFlags |= 0x800000;
            }
            return true;
        }
        if (myApplet.compactMode) {
            myApplet.stateFlags |= 0x80000000;
            myApplet.updateFlags |= 0x100;
        } else if ((myApplet.options & 1024) != 0) {
            myApplet.stateFlags |= 0x200000;
        }
        myApplet.postDelayed(new MediaPlayerTask(myApplet,mediaItem,1), 10);
        return true;
    }
}
