/*
 * Runs one of three UI refreshes over a set of player widgets, chosen by the action code. Action 0
 * updates progress bars and time text wherever each element's text style asks for them. Action 1
 * retitles track views. Any other code sets autoPlay2, resets each dual-track view to show only a
 * progress indicator and zeroes lastRefreshTime.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Iterator;
import java.util.Set;

import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.layout.WidgetElement;

public final class PlayerSetRunnable implements java.lang.Runnable {
    public final int action;
    public final JalrarenMediaPlayer player;
    public final Set tracks;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                JalrarenMediaPlayer player = this.player;
                Set tracks = this.tracks;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                Iterator items = tracks.iterator();
                while (((Iterator) items).hasNext()) {
                    WidgetElement item = (WidgetElement) items.next();
                    JalrarenMediaPlayer.TextStyle style = JalrarenMediaPlayer.TextStyle.fromElement(item);
                    MediaInfo.PlayerOverlayView layout = ((PageHostView.PlayingTrackHolder) ((PageHostView.TextPageView) item.view)).getPlayingTrackLayout();
                    // The progress bar needs a nonzero duration and a selectable style; the time
                    // text needs an italic style and canSeek. For example, duration 0 with an
                    // italic style on a seekable player updates only the time text.
                    if (player.datastore.duration != 0) {
                        if (style.isSelectable) {
                            layout.updateProgressBar();
                        }
                    }
                    if (style.isItalic) {
                        if (player.canSeek()) {
                            layout.updateTimeText();
                        }
                    }
                }
                return;
            }
            case 1: {
                JalrarenMediaPlayer player = this.player;
                Set tracks = this.tracks;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                Iterator items = tracks.iterator();
                while (((Iterator) items).hasNext()) {
                    WidgetElement item = (WidgetElement) items.next();
                    PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) item.view;
                    // A view is skipped only when the player is shuffled and the view is a
                    // DualTrackPageView; any other combination gets the datastore title.
                    if (!player.isShuffled || !(view instanceof PageHostView.DualTrackPageView)) {
                        view.textView.setText(player.datastore.title);
                    }
                }
                return;
            }
            default: {
                JalrarenMediaPlayer player = this.player;
                Set tracks = this.tracks;
                player.autoPlay2 = true;
                Iterator items = tracks.iterator();
                while (((Iterator) items).hasNext()) {
                    WidgetElement item = (WidgetElement) items.next();
                    // Every element must hold a DualTrackPageView here, or this cast throws.
                    PageHostView.SlidingPageView view = (PageHostView.DualTrackPageView) item.view;
                    // collectTextViews is called while the container still holds its old children,
                    // before they are removed on the next line.
                    view.collectTextViews();
                    view.trackContainer.removeAllViews();
                    view.trackContainer.addView(view.getProgressIndicator());
                }
                // Zeroed once, after every view has been rebuilt.
                player.lastRefreshTime = 0;
                return;
            }
        }
    }

    public PlayerSetRunnable(JalrarenMediaPlayer player, Set tracks, int action) {
        this.action = action;
        this.player = player;
        this.tracks = tracks;
    }
}
