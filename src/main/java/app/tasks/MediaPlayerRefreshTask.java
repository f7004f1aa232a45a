/*
 * Runs one of several updates on a JalrarenMediaPlayer, chosen by type. Types 0 and 3 do the same
 * thing: they add a progress row with the flag true to each page returned for 69 and record the
 * time. Type 2 also sets canScroll, scrolls each page to the top and adds the row with false. Type
 * 1 stops the current task, releases the Registry when the player is active, and marks the player
 * as needing an update. Any other type sends transport action 32.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView.SlidingPageView;
import app.device2.Registry;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class MediaPlayerRefreshTask implements Runnable {
    public final int type;
    public final JalrarenMediaPlayer player;

    public MediaPlayerRefreshTask(JalrarenMediaPlayer jalrarenMediaPlayer, int i) {
        this.type = i;
        this.player = jalrarenMediaPlayer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                for (WidgetElement widgetElement : jalrarenMediaPlayer.getVisibleApplets(69)) {
                    // Each visible element's view must be a SlidingPageView for this cast.
                    jalrarenMediaPlayer.addProgressRow((SlidingPageView) widgetElement.view, true);
                }
                // The timestamp is recorded after the loop, even when no page was returned.
                jalrarenMediaPlayer.lastUpdateMillis = System.currentTimeMillis();
                return;
            case 1:
                JalrarenMediaPlayer jalrarenMediaPlayer2 = this.player;
                // stopAndClear runs only when a task exists, and the field itself is not cleared
                // here.
                if (jalrarenMediaPlayer2.currentTask != null) {
                    jalrarenMediaPlayer2.currentTask.stopAndClear();
                }
                // Release needs both an active player and an existing Registry instance;
                // needsUpdate is set in every case.
                if (jalrarenMediaPlayer2.active && Registry.instance != null) {
                    Registry.instance.release();
                }
                jalrarenMediaPlayer2.needsUpdate = true;
                return;
            case 2:
                JalrarenMediaPlayer jalrarenMediaPlayer3 = this.player;
                jalrarenMediaPlayer3.canScroll = true;
                for (WidgetElement widgetElement2 : jalrarenMediaPlayer3.getVisibleApplets(69)) {
                    SlidingPageView slidingPageView = (SlidingPageView) widgetElement2.view;
                    // Each page is scrolled to its origin before its progress row is added with
                    // false, unlike the true used by types 0 and 3.
                    slidingPageView.scrollView.scrollTo(0, 0);
                    jalrarenMediaPlayer3.addProgressRow(slidingPageView, false);
                }
                jalrarenMediaPlayer3.lastUpdateMillis = System.currentTimeMillis();
                return;
            case 3:
                JalrarenMediaPlayer jalrarenMediaPlayer4 = this.player;
                Bitmap bitmap2 = JalrarenMediaPlayer.placeholderBitmap;
                for (WidgetElement widgetElement3 : jalrarenMediaPlayer4.getVisibleApplets(69)) {
                    jalrarenMediaPlayer4.addProgressRow((SlidingPageView) widgetElement3.view, true);
                }
                jalrarenMediaPlayer4.lastUpdateMillis = System.currentTimeMillis();
                return;
            default:
                JalrarenMediaPlayer jalrarenMediaPlayer5 = this.player;
                Bitmap bitmap3 = JalrarenMediaPlayer.placeholderBitmap;
                // Every type other than 0 to 3 ends up here.
                jalrarenMediaPlayer5.sendTransportAction(32, true);
                return;
        }
    }
}
