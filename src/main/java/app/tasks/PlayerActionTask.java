/*
 * Runs one of four player actions picked by the action code. Code 0 resumes the current HTTP
 * loader and, while the player is active, refreshes the registry. Code 1 hides overlays. Code 2
 * shuffles the playlist under its lock, replaces every entry with its clone, then fetches metadata
 * for the new second entry and schedules a subtitle update. Any other code clears dataLoaded.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.device2.Registry;
import app.http.HttpResourceLoader;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.ArrayList;
import java.util.Random;

public final class PlayerActionTask implements Runnable {
    public final int action;
    public final JalrarenMediaPlayer player;

    public PlayerActionTask(JalrarenMediaPlayer player, int i) {
        this.action = i;
        this.player = player;
    }

    @Override
    public final void run() {
        JalrarenMediaPlayer.MediaItem itemTag2;
        JalrarenMediaPlayer mediaPlayer = this.player;
        switch (this.action) {
            case 0: {
                HttpResourceLoader switchDelegate = mediaPlayer.currentTask;
                if (switchDelegate != null) {
                    switchDelegate.resume();
                }
                if (mediaPlayer.active) {
                    Registry instance = Registry.instance;
                    if (instance != null) {
                        instance.refresh();
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                mediaPlayer.hideOverlays();
                return;
            }
            case 2: {
                // Size, shuffle and cloning all happen under the playlist lock, so other threads
                // see either the old list or the finished one.
                synchronized (mediaPlayer.playlist) {
                    int mediaItemCount = mediaPlayer.playlist.size();
                    int i = 0;
                    if (!mediaPlayer.isUnsupported()) {
                        // keep the current entry at the front and shuffle the rest
                        JalrarenMediaPlayer.MediaItem itemTag = mediaPlayer.getCurrentEntry();
                        mediaPlayer.currentIndex2 = 0;
                        if (itemTag != null) {
                            ArrayList arrayList = mediaPlayer.playlist;
                            // The nested set swaps entries: the current entry moves to 0, and the
                            // old first entry moves to the current entry's index. Example: [A, B,
                            // C] with current C at 2 becomes [C, B, A].
                            arrayList.set(0, (JalrarenMediaPlayer.MediaItem) arrayList.set(itemTag.index, (JalrarenMediaPlayer.MediaItem) arrayList.get(0)));
                            // Shuffling starts at 1 so the front entry stays put; without a
                            // current entry, or when unsupported, the whole list is shuffled from
                            // 0.
                            i = 1;
                        }
                    } else {
                        mediaPlayer.currentIndex2 = 0;
                    }
                    JalrarenMediaPlayer.shuffleFrom(mediaPlayer.playlist, i, new Random());
                    // The next item is the entry at index 1, and there is none for lists with
                    // fewer than two entries.
                    if (mediaItemCount > 1) {
                        itemTag2 = (JalrarenMediaPlayer.MediaItem) mediaPlayer.playlist.get(1);
                    } else {
                        itemTag2 = null;
                    }
                    for (int index = 0; index < mediaItemCount; index++) {
                        ArrayList arrayList2 = mediaPlayer.playlist;
                        arrayList2.set(index, (JalrarenMediaPlayer.MediaItem) ((JalrarenMediaPlayer.MediaItem) arrayList2.get(index)).clone());
                    }
                }
                JalrarenMediaPlayer.MediaItem nextItem = itemTag2;
                // The metadata fetch is skipped when there is no next item or flag 32 is set. The
                // subtitle update is scheduled in every case.
                if (nextItem == null || mediaPlayer.testFlag((byte) 32)) {
                    mediaPlayer.scheduleSubtitleUpdate(0, mediaPlayer.currentSubId);
                    return;
                }
                mediaPlayer.browseMetadata(nextItem, true);
                mediaPlayer.scheduleSubtitleUpdate(0, mediaPlayer.currentSubId);
                return;
            }
            default: {
                mediaPlayer.dataLoaded = false;
                return;
            }
        }
    }
}
