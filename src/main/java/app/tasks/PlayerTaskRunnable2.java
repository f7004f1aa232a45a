/*
 * Runs one of three jobs for a media item, chosen by kind. Kind 0 follows the item's album link,
 * and kind 1 creates a song station from the track token and refreshes the list under a new
 * generation number. Any other kind follows the title link, and the two-argument constructor with
 * the item first sets kind 2 for that case.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import radio.client.Song;

public final class PlayerTaskRunnable2 implements Runnable {
    public final JalrarenMediaPlayer player;
    public final JalrarenMediaPlayer.MediaItem item;
    public final int kind;

    /**
     * kind is stored as given; every value other than 0 and 1 falls through to the title link.
     */
    public PlayerTaskRunnable2(JalrarenMediaPlayer player, JalrarenMediaPlayer.MediaItem item, int kind) {
        this.kind = kind;
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JalrarenMediaPlayer p = player;
                JalrarenMediaPlayer.MediaItem mi = item;
                JalrarenHelper.handleLink(mi.style.span.album, p);
                break;
            }
            case 1: {
                JalrarenMediaPlayer f = player;
                JalrarenMediaPlayer.MediaItem track = item;
                f.session.createStation(((Song) track.payload).trackToken, "song");
                int idx;
                synchronized (f.pendingRequests) {
                    // Pre-increment stores and returns the new value, so generation 7 yields 8,
                    // which is queued and then passed to populateList.
                    idx = ++f.generation;
                    f.pendingRequests.add(idx);
                }
                f.populateList(idx);
                break;
            }
            default: {
                JalrarenMediaPlayer.MediaItem mi = item;
                JalrarenMediaPlayer p = player;
                JalrarenHelper.handleLink(mi.style.span.title, p);
                break;
            }
        }
    }

    public PlayerTaskRunnable2(JalrarenMediaPlayer.MediaItem item, JalrarenMediaPlayer player) {
        this.kind = 2;
        this.item = item;
        this.player = player;
    }
}
