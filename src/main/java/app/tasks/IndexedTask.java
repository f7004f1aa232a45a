/*
 * Performs an index-driven connection or UI step, with kind choosing how target and index are
 * used. Kind 0 either reconnects a playback request's player with its credentials or resets the
 * player to its root container. Kind 1 shows one lighting entry's value as a speed label on every
 * visible applet. Other kinds move the selected style in a Request's list from its current index
 * to index.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Luxom_Lighting;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.layout.WidgetElement;

public final class IndexedTask implements Runnable {

    public final int index;

    /**
     * Set to 0 for {@code JalrarenMediaPlayer.PlaybackRequest}, to 1 for
     * {@code Luxom_Lighting}, or to anything else for {@code Request}.
     */
    public final int kind;

    public final Object target;

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                JalrarenMediaPlayer.PlaybackRequest state = (JalrarenMediaPlayer.PlaybackRequest)target;

                // Reconnecting needs both credentials; lastUri and savedCredentials are cleared
                // first, and index is passed on to connectWithCredentials.
                if((state.username != null) && (state.password != null)) {
                    JalrarenMediaPlayer mp = state.player;
                    mp.lastUri = null;
                    mp.savedCredentials = null;
                    mp.connectWithCredentials(state.username, state.password, state.params, index);
                } else {
                    JalrarenMediaPlayer mp = state.player;
                    mp.dragEnabled = true;
                    mp.postNow(new MediaPlayerRefreshTask(mp, 3));
                    mp.connected = false;
                    mp.currentContainerId = "_axroot_";
                    mp.pageSize = 256;
                    mp.onIdle();
                }

                break;
            }

            case 1: {
                Luxom_Lighting owner = (Luxom_Lighting)target;
                int idx = index;
                // Column 3 of entry idx is the number shown; 50 becomes "50 km/h".
                final String speedText = String.format("%d km/h", owner.entries[idx][3]);

                for(WidgetElement applet : owner.getVisibleApplets(-1)) {
                    ((Luxom_Lighting.LightingView)applet.view).lowerLabel.setText(speedText);
                }

                break;
            }

            default: {
                final Request owner = (Request)target;
                final int targetIdx = index;
                // Captured before the loop, so each applet restyles its old row even though
                // currentIndex is reassigned inside the loop.
                final int prevIdx = owner.currentIndex;

                for(final WidgetElement applet : owner.getVisibleApplets(-1)) {
                    final PageHostView.DualTrackPageView state = (PageHostView.DualTrackPageView)applet.view;
                    // getChildAt yields null for an index outside the layout, and such a row is
                    // simply not restyled.
                    final AXTextView child = (AXTextView)state.scrollView.layout.getChildAt(prevIdx);

                    if(child != null) {
                        owner.applyNormalStyle(child);
                    }

                    owner.currentIndex = targetIdx;
                    final AXTextView newChild = (AXTextView)state.scrollView.layout.getChildAt(targetIdx);

                    if(newChild != null) {
                        owner.applySelectedStyle(newChild);
                    }
                }
            }
        }
    }

    public IndexedTask(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }
}
