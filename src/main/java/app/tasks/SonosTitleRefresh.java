/*
 * Sets the root title on each container from getAppletsByBit(2) and passes the force flag to
 * showLoadingRow for each one. Containers must be SlidingPageView instances.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Iterator;

public final class SonosTitleRefresh implements Runnable {
    public final Sonos sonos;
    public final boolean force;

    public SonosTitleRefresh(Sonos sonos, boolean z) {
        this.sonos = sonos;
        this.force = z;
    }

    @Override
    public final void run() {
        Sonos sonos = this.sonos;
        boolean z = this.force;
        byte[] bArr = Sonos.axrMarker;
        Iterator it = sonos.getAppletsByBit(2).iterator();
        while (it.hasNext()) {
            PageHostView.SlidingPageView container = (PageHostView.SlidingPageView) ((WidgetElement) it.next()).view;
            // rootTitle is read again for each container.
            String str = sonos.rootTitle;
            container.textView.setText(str);
            sonos.showLoadingRow(container, z);
        }
    }
}
