/*
 * Resets the player's elapsed time and its paused and shuffled flags. On each given sliding page
 * it switches the track view, scrolls to a fraction of the content height and shows the stored
 * title.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Set;

/** Resets the player state and scrolls every page back to the given fraction. */
public final class PlayerResetRunnable implements Runnable {
    public final JalrarenMediaPlayer player;
    public final Set targets;
    public final float fraction;

    @Override // java.lang.Runnable
    public final void run() {
        this.player.elapsedMs = 0;
        this.player.isPaused = false;
        for (WidgetElement element : (Set<WidgetElement>) this.targets) {
            PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) element.view;
            view.switchTrack(true);
            // Scrolls only when the content is taller than the viewport: 1000 px at 0.25 gives
            // 250, otherwise 0.
            int v2 = (view.trackContainer.getHeight() > view.scrollView.getHeight()) ? (int) (((float) view.trackContainer.getHeight()) * this.fraction) : 0;
            view.scrollView.scrollChanged = true;
            view.scrollView.scrollTo(0, v2);
            view.textView.setText(this.player.datastore.title);
        }
        this.player.isShuffled = false;
    }

    public PlayerResetRunnable(JalrarenMediaPlayer player, Set targets, float fraction) {
        this.player = player;
        this.targets = targets;
        this.fraction = fraction;
    }
}
