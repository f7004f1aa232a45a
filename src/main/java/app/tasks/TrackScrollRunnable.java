package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;

/**
 * Scrolls a player track view to the given fraction of its content height,
 * or to the top when the content is not taller than the scroll view.
 * Does nothing while the player is buffering.
 *
 * @see JalrarenMediaPlayer
 * @see PageHostView.SlidingPageView
 * @see PagingScrollView2
 */
public final class TrackScrollRunnable implements Runnable {
    public final JalrarenMediaPlayer player;
    public final PageHostView.SlidingPageView track;
    public final float ratio;

    @Override
    public final void run() {
        JalrarenMediaPlayer player = this.player;
        PageHostView.SlidingPageView track = this.track;
        float ratio = this.ratio;
        if (!player.buffering) {
            // Example: content 2000 px in an 800 px view at ratio 0.25 gives scrollY 500. Content
            // of 600 px gives 0. The cast drops the fraction.
            int scrollY = track.trackContainer.getHeight() > track.scrollView.getHeight() ? (int) (track.trackContainer.getHeight() * ratio) : 0;
            PagingScrollView2 scrollView = track.scrollView;
            // The flag is set before scrollTo, so it is already set when the scroll happens.
            scrollView.scrollChanged = true;
            scrollView.scrollTo(0, scrollY);
        }
    }

    public TrackScrollRunnable(JalrarenMediaPlayer player, PageHostView.SlidingPageView track, float ratio) {
        this.player = player;
        this.track = track;
        this.ratio = ratio;
    }
}
