/*
 * Runnable that builds a ScrollToFractionTask from the stored item set and level with kind 1, and
 * passes it to the Sonos applet's postNow instead of scrolling in this task.
 */
package app.tasks;

import app.applet.AppletBase;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Set;

public final class SonosSetTask implements Runnable {
    public final Sonos sonos;
    public final Set items;
    public final float level;

    public SonosSetTask(Sonos sonos, Set items, float level) {
        this.sonos = sonos;
        this.items = items;
        this.level = level;
    }

    @Override
    public final void run() {
        AppletBase sonos = this.sonos;
        Set items = this.items;
        float level = this.level;
        ScrollToFractionTask task = new ScrollToFractionTask(items, level, 1);
        byte[] arr = Sonos.axrMarker;
        sonos.postNow(task);
    }
}
