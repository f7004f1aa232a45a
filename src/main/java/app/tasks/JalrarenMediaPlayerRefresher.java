/*
 * In mode 0, rebuilds the track lists of every visible player page of type 69. In any other mode,
 * it collects each page's text views and adds a progress row. The two modes toggle autoPlay2: the
 * collect pass sets it true and stamps lastUpdateMillis, and the rebuild pass sets it false and
 * also turns dragging off.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.Iterator;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.logging.IconCache;

/**
 * Loads or refreshes the top-level media player view.
 */
public final class JalrarenMediaPlayerRefresher implements Runnable {
    public final int mode;
    public final JalrarenMediaPlayer player;

    public JalrarenMediaPlayerRefresher(JalrarenMediaPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                JalrarenMediaPlayer player = this.player;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                for (WidgetElement candidate : player.getVisibleApplets(69)) {
                    PageHostView.SlidingPageView slidingPage = (PageHostView.SlidingPageView) candidate.view;
                    // The container is emptied first so the buffered views moved in below are its
                    // only rows.
                    slidingPage.trackContainer.removeAllViews();
                    // Holding the textViews lock keeps the buffer from changing while it is
                    // cleared, refilled and drained.
                    synchronized (slidingPage.textViews) {
                        // When the helper mode is non-zero, the buffer is discarded and the local
                        // music library entry is added through addPlayerItem.
                        if (JalrarenHelper.mode != 0) {
                            slidingPage.textViews.clear();
                            player.addPlayerItem(0, player.thread.context.getString(R.string.local_music_library), "0", 0,
                                    (Drawable) player.iconMap.get(IconCache.current().libraryIcon), true);
                        }
                        if (!slidingPage.textViews.isEmpty()) {
                            Iterator iterator = slidingPage.textViews.iterator();
                            while (iterator.hasNext()) {
                                AXTextView textView = (AXTextView) iterator.next();
                                // A view can have only one parent, so it is detached before
                                // addView; that parent must be a LinearLayout or the cast throws.
                                if (textView.getParent() != null) {
                                    ((LinearLayout) textView.getParent()).removeView(textView);
                                }
                                ViewGroup.LayoutParams param = textView.getLayoutParams();
                                slidingPage.trackContainer.addView(textView, param);
                            }
                            slidingPage.textViews.clear();
                        }
                        // The track switch is skipped only for a dual-track page while the player
                        // is shuffled.
                        if (!(slidingPage instanceof PageHostView.DualTrackPageView)
                                || !player.isShuffled) {
                            slidingPage.switchTrack(true);
                        }
                    }
                }
                player.autoPlay2 = false;
                player.dragEnabled = false;
                return;
            default:
                JalrarenMediaPlayer player2 = this.player;
                player2.autoPlay2 = true;
                for (WidgetElement candidate : player2.getVisibleApplets(69)) {
                    PageHostView.SlidingPageView slidingPage = (PageHostView.SlidingPageView) candidate.view;
                    slidingPage.collectTextViews();
                    player2.addProgressRow(slidingPage, false);
                }
                player2.lastUpdateMillis = System.currentTimeMillis();
        }
    }
}
