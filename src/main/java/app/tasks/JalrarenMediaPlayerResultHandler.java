/*
 * Turns the root element of a browse response into a playback call on the player. It uses the
 * stored item's title and the DIDL from the Result attribute after normalizeDidl.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.jar.Attributes;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;

/** Routes a response `Result` to the player for playback:
 *    if depth == 0:
 *      if mode == 1: playUri(title, normalizeDidl(Result), false, level == 2 ? new PlayerItemUpdater(...) : null)
 *      else:         playUri(title, normalizeDidl(Result), true, null) and remember the title as the next URI
 */
public final class JalrarenMediaPlayerResultHandler implements XmlElementHandler {
    public JalrarenMediaPlayerResultHandler(JalrarenMediaPlayer player, int mode,
                                         JalrarenMediaPlayer.MediaItem tag, int level,
                                         JalrarenMediaPlayer.PlaybackTask task,
                                         ContentDirectoryService listener) {
        this.player = player;
        this.mode = mode;
        this.tag = tag;
        this.level = level;
        this.task = task;
        this.listener = listener;
    }

    public final JalrarenMediaPlayer player;
    public final int mode;
    public final JalrarenMediaPlayer.MediaItem tag;
    /**
     * Only compared with 2, where it decides whether playback gets a PlayerItemUpdater built from
     * task, listener and this level.
     */
    public final int level;
    public final JalrarenMediaPlayer.PlaybackTask task;
    public final ContentDirectoryService listener;

    @Override
    public final void onElement(String n, int depth, Attributes a, Object u, Object v) {
        JalrarenMediaPlayer player = this.player;
        int mode = this.mode;
        JalrarenMediaPlayer.MediaItem tag = this.tag;
        int level = this.level;
        JalrarenMediaPlayer.PlaybackTask task = this.task;
        ContentDirectoryService listener = this.listener;
        Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
        // Nested elements are ignored; only the depth 0 element triggers playback.
        if (depth == 0) {
            if (mode == 1) {
                // java.util.jar.Attributes.getValue returns null when Result is absent, and that
                // null is passed to normalizeDidl.
                player.playUri(tag.title, player.normalizeDidl(a.getValue("Result")), false,
                        level == 2 ? new PlayerItemUpdater(player, task, listener, level) : null);
            } else {
                player.playUri(tag.title, player.normalizeDidl(a.getValue("Result")), true, null);
                // Set after playUri returns, so nextUri is updated only in modes other than 1.
                player.nextUri = tag.title;
            }
        }
    }
}
