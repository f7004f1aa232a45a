/*
 * Applies one of two resets to the media player's track pages. Mode 0 empties each page's track
 * container and clears the player's layoutDone flag. Any other mode switches the player to the
 * default artwork, sends media command 3, and shows that artwork on the playing-track icon of
 * bold-styled widgets.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.logging.IconCache;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Set;

public final class MediaPlayerRefresher implements Runnable {
    public final int mode;
    public final JalrarenMediaPlayer player;
    public final Set tracks;

    public MediaPlayerRefresher(final JalrarenMediaPlayer player, final Set tracks, final int mode) {
        this.mode = mode;
        this.player = player;
        this.tracks = tracks;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                    ((PageHostView.SlidingPageView) widget.view).trackContainer.removeAllViews();
                }
                // The flag is cleared only after every page has been emptied.
                this.player.layoutDone = false;
                break;
            }
            default: {
                // The artwork is set before the command and the loop, so the loop shows the
                // default image.
                this.player.albumArt = IconCache.getInstance().defaultArtwork;
                this.player.dispatchMediaCommand(3);
                for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                    // Only bold-styled widgets are touched, and their views must implement
                    // PlayingTrackHolder for the cast below.
                    if (JalrarenMediaPlayer.TextStyle.fromElement(widget).isBold) {
                        ((PageHostView.PlayingTrackHolder) widget.view).getPlayingTrackLayout().iconView.setImageBitmap(this.player.albumArt);
                    }
                }
                break;
            }
        }
    }
}
