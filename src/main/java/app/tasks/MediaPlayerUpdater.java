/*
 * Updates the media player's track pages in one of three ways. Mode 0 clears updatePending and, on
 * its first run only, switches each page to the track view with a "now playing" title. Mode 1
 * marks the player as loading, replaces each page's track rows with a progress indicator and
 * resets the datastore position to 0. Any other mode, including the two-argument constructor's
 * mode 2, puts the current album art on the playing-track icon of bold-styled widgets.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import app.applet.PageHostView;
import app.layout.WidgetElement;
import com.jalraren.mobileapp.R;

import java.util.Set;

public final class MediaPlayerUpdater implements Runnable {
    public final int mode;
    public final JalrarenMediaPlayer player;
    public final Set tracks;

    public MediaPlayerUpdater(final JalrarenMediaPlayer player, final Set tracks, final int mode) {
        this.mode = mode;
        this.player = player;
        this.tracks = tracks;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.player.updatePending = false;
                // isStarted guards the page switch, so later mode-0 runs only clear updatePending.
                if (!this.player.isStarted) {
                    for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                        final PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) widget.view;
                        page.switchTrack(true);
                        page.textView.setText(this.player.thread.context.getString(R.string.now_playing));
                    }
                    // Set after all pages are switched, so a widget added to the set later is not
                    // switched by this mode.
                    this.player.isStarted = true;
                }
                break;
            }
            case 1: {
                this.player.loading = true;
                for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                    final PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) widget.view;
                    // Called before removeAllViews, while the old rows are still attached.
                    page.collectTextViews();
                    page.trackContainer.removeAllViews();
                    page.trackContainer.addView(page.getProgressIndicator());
                }
                // Reset after the pages show the indicator, so the next load starts from the first
                // entry.
                this.player.datastore.position = 0;
                break;
            }
            default: {
                for (final WidgetElement widget : (Set<WidgetElement>) this.tracks) {
                    // Only bold-styled widgets get the icon, and their views must implement
                    // PlayingTrackHolder.
                    if (JalrarenMediaPlayer.TextStyle.fromElement(widget).isBold) {
                        ((PageHostView.PlayingTrackHolder) widget.view).getPlayingTrackLayout().iconView.setImageBitmap(this.player.albumArt);
                    }
                }
                break;
            }
        }
    }

    /**
     * A shortcut constructor that always selects mode 2, the album-art branch.
     */
    public MediaPlayerUpdater(final Set tracks, final JalrarenMediaPlayer player) {
        this.mode = 2;
        this.tracks = tracks;
        this.player = player;
    }
}
