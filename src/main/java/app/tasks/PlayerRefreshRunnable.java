/*
 * Applies a pending player state to a set of widgets, chosen by mode. Mode 0 clears the paused
 * flag and, only when the player is marked shuffled, switches every track view, retitles it and
 * then clears the shuffled mark. Any other mode copies the current album art into the overlay icon
 * of each widget whose text style is bold.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Iterator;
import java.util.Set;

import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.layout.WidgetElement;

public final class PlayerRefreshRunnable implements java.lang.Runnable {
    public final int mode;
    public final JalrarenMediaPlayer player;
    public final Set tracks;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                JalrarenMediaPlayer player = this.player;
                Set tracks = this.tracks;
                // isPaused is cleared on every mode-0 run, even when nothing is shuffled.
                player.isPaused = false;
                if (player.isShuffled) {
                    Iterator items = tracks.iterator();
                    while (((Iterator) items).hasNext()) {
                        WidgetElement item = (WidgetElement) items.next();
                        PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) item.view;
                        view.switchTrack(true);
                        // Compact mode shows the container title; otherwise the datastore's track
                        // title is used.
                        if (player.compactMode) {
                            view.textView.setText(player.containerTitle);
                        } else {
                            view.textView.setText(player.datastore.title);
                        }
                    }
                    // Cleared only after the loop, so a second mode-0 run finds no shuffle mark
                    // and only resets isPaused.
                    player.isShuffled = false;
                    return;
                } else {
                    return;
                }
            }
            default: {
                JalrarenMediaPlayer player = this.player;
                Set tracks = this.tracks;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                Iterator items = tracks.iterator();
                while (((Iterator) items).hasNext()) {
                    WidgetElement item = (WidgetElement) items.next();
                    JalrarenMediaPlayer.TextStyle style = JalrarenMediaPlayer.TextStyle.fromElement(item);
                    // Non-bold elements are skipped; bold ones must hold views that are both
                    // TextPageView and PlayingTrackHolder, or the casts below throw.
                    if (style.isBold) {
                        PageHostView.TextPageView textView = (PageHostView.TextPageView) item.view;
                        PageHostView.PlayingTrackHolder pageView = (PageHostView.PlayingTrackHolder) textView;
                        MediaInfo.PlayerOverlayView layout = pageView.getPlayingTrackLayout();
                        Bitmap art = player.albumArt;
                        layout.iconView.setImageBitmap(art);
                    }
                }
                return;
            }
        }
    }

    public PlayerRefreshRunnable(JalrarenMediaPlayer player, Set tracks, int mode) {
        this.mode = mode;
        this.player = player;
        this.tracks = tracks;
    }
}
