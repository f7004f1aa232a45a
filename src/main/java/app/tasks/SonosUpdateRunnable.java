/*
 * Runs one of three deferred tasks for a Sonos applet. Action 0 creates the applet's resource
 * loader on first use and later only refreshes its hosts. Action 1 consumes a pending album name
 * by loading its XML menu. Any other code resets every bit-2 page to the root title and hides its
 * loading row.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Iterator;

import app.applet.PageHostView;
import app.http.HttpResourceLoader;
import app.layout.WidgetElement;

public final class SonosUpdateRunnable implements java.lang.Runnable {
    public final int action;
    public final Sonos sonos;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                Sonos sonos = this.sonos;
                HttpResourceLoader loader = sonos.eventListener;
                if (loader != null) {
                    loader.refreshHosts();
                    return;
                } else {
                    // The loader is built with two UPnP device type URNs and the applet itself;
                    // storing it in eventListener sends later runs to the refreshHosts branch.
                    sonos.eventListener = new HttpResourceLoader("urn:schemas-upnp-org:device:ZonePlayer:1", "urn:schemas-upnp-org:device:MediaServer:1", sonos);
                    return;
                }
            }
            case 1: {
                Sonos sonos = this.sonos;
                String albumName = sonos.albumName;
                if (albumName != null) {
                    sonos.loadXmlMenu(albumName);
                    // Clearing the name after loading makes each name load once: a second run
                    // without a new name does nothing.
                    sonos.albumName = null;
                }
                return;
            }
            default: {
                Sonos sonos = this.sonos;
                byte[] marker = Sonos.axrMarker;
                Iterator rows = sonos.getAppletsByBit(2).iterator();
                while (((Iterator) rows).hasNext()) {
                    WidgetElement widget = (WidgetElement) rows.next();
                    PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) widget.view;
                    view.textView.setText(sonos.rootTitle);
                    // Both steps run for each page, so the title and the loading row change
                    // together.
                    sonos.showLoadingRow(view, false);
                }
                return;
            }
        }
    }

    public SonosUpdateRunnable(Sonos sonos, int action) {
        this.action = action;
        this.sonos = sonos;
    }
}
