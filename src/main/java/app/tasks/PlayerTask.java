/*
 * Runs one of two jobs for a media item, chosen by the constructor that built the task. Passing
 * the player first gives kind 0, which creates an artist station from the item's song token and
 * then refreshes the list under a new generation number. Passing the item first gives kind 1,
 * which follows the item's album link.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import radio.client.Song;

public final class PlayerTask
implements Runnable {
    public final JalrarenMediaPlayer player;
    public final JalrarenMediaPlayer.MediaItem item;
    public final int kind;

    public PlayerTask(JalrarenMediaPlayer jalrarenMediaPlayer, JalrarenMediaPlayer.MediaItem mediaItem) {
        this.kind = 0;
        this.player = jalrarenMediaPlayer;
        this.item = mediaItem;
    }

    public PlayerTask(JalrarenMediaPlayer.MediaItem mediaItem, JalrarenMediaPlayer jalrarenMediaPlayer) {
        this.kind = 1;
        this.item = mediaItem;
        this.player = jalrarenMediaPlayer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The payload must be a Song here, or the cast throws.
                this.player.session.createStation(((Song)this.item.payload).trackToken, "artist");
                int n2 = 0;
                // The generation bump and the queueing of its number both happen under the
                // pendingRequests lock, so two tasks never get the same number. For example,
                // generation 4 becomes 5, 5 is queued, and populateList(5) then runs outside the
                // lock.
                synchronized (this.player.pendingRequests) {
                    n2 = 1 + this.player.generation;
                    this.player.generation = n2;
                    this.player.pendingRequests.add(n2);
                }
                this.player.populateList(n2);
                return;
            }
            default: {
                JalrarenHelper.handleLink(this.item.style.span.album, this.player);
                return;
            }
        }
    }
}
