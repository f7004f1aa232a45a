/*
 * Applies a stored scroll fraction to a set of page views, either directly or by posting a
 * ScrollRunnable through the owner. Kind 0 also resets the player's elapsed, paused and shuffle
 * state around the updates; kind 1 posts ScrollRunnable kind 1, and any other kind posts
 * ScrollRunnable kind 0.
 */
package app.tasks;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.Set;

/**
 * Runs one of three bodies chosen by kind. owner must be an JalrarenMediaPlayer for kinds 0 and 1 and
 * a GraceReciva otherwise.
 */
public final class DeferredTask implements Runnable {

    /**
     * Fraction of the track container's height to scroll to; 0.5 lands halfway down.
     */
    public final float scale;
    public final AppletBase owner;
    public final Set items;

    /**
     * Selects the body of {@link #run()}: 0 and 1 for {@code JalrarenMediaPlayer},
     * anything else for {@code GraceReciva}.
     */
    public final int kind;

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                JalrarenMediaPlayer player = (JalrarenMediaPlayer)owner;
                Set query = items;
                float offs = scale;

                player.elapsedMs = 0;
                player.paused = false;

                for(WidgetElement applet : (Set<WidgetElement>)query) {
                    final PageHostView.SlidingPageView state = (PageHostView.SlidingPageView)applet.view;
                    state.switchTrack(true);

                    // Scrolls only when the container is taller than its scroll view: height 2000,
                    // view height 800 and scale 0.25 give 500; otherwise the view goes back to the
                    // top.
                    final int scrollTo = (state.trackContainer.getHeight() > state.scrollView.getHeight())?
                            ((int)(state.trackContainer.getHeight() * offs)) : 0;

                    final PagingScrollView2 scrollView = state.scrollView;
                    scrollView.scrollChanged = true;
                    scrollView.scrollTo(0, scrollTo);

                    state.textView.setText(player.containerTitle);
                }

                // Cleared once, after every view in the set has been updated.
                player.isShuffled = false;
                break;
            }

            case 1: {
                JalrarenMediaPlayer player = (JalrarenMediaPlayer)owner;
                player.postNow(new ScrollRunnable(items, scale, 1));
                break;
            }
            default: {
                GraceReciva radio = (GraceReciva)owner;
                radio.postNow(new ScrollRunnable(items, scale, 0));
            }
        }
    }

    public DeferredTask(AppletBase parent, Set scrollNeeded, float offs, int ident) {
        kind = ident;
        owner = parent;
        items = scrollNeeded;
        scale = offs;
    }
}
