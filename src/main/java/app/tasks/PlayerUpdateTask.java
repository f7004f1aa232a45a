/*
 * Visitor over layout items that shows or hides each item passing the player's zone-and-flags test
 * with argument 1. It passes the opposite of isUnsupported to Container.updateVisibility, with 1
 * and true as the other arguments, and leaves unmatched items alone.
 */
package app.tasks;

import android.view.View;

import app.layout.Container;
import app.layout.LayoutItem;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class PlayerUpdateTask extends Container.ContainerVisitor {
    public final JalrarenMediaPlayer player;

    public PlayerUpdateTask(JalrarenMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        LayoutItem v = this.item;
        boolean match = JalrarenMediaPlayer.matchesZoneAndFlags(this.player, v, 1);
        if (match) {
            int dur = 1;
            boolean playing = this.player.isUnsupported();
            Container.updateVisibility(v, dur, !playing, true);
        }
    }
}
