/*
 * Runs one of several deferred tasks for a Sonos applet, chosen by the action code. Action 0
 * resumes the applet's event listener and refreshes the shared device registry, each only if
 * present. Actions 1 and 2 show and hide the loading row on every bit-2 page. Actions 3 and 5 pass
 * extraField1 and extraField2 to the shared link handler, and any code outside 0 to 5 handles
 * extraField1 like action 3.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Iterator;

import app.applet.PageHostView;
import app.device2.Registry;
import app.http.HttpResourceLoader;
import app.layout.WidgetElement;

public final class SonosActionRunnable implements java.lang.Runnable {
    public final int action;
    public final Sonos sonos;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                HttpResourceLoader loader = sonos.eventListener;
                // Either the loader or the registry may be unset; each is checked on its own so
                // the other still runs.
                if (loader != null) {
                    loader.resume();
                }
                Registry registry = Registry.instance;
                if (registry != null) {
                    registry.refresh();
                }
                return;
            }
            case 1: {
                Sonos sonos = this.sonos;
                byte[] marker = Sonos.axrMarker;
                Iterator rows = sonos.getAppletsByBit(2).iterator();
                while (((Iterator) rows).hasNext()) {
                    WidgetElement widget = (WidgetElement) rows.next();
                    // true shows the loading row; action 2 passes false to hide it on the same
                    // pages.
                    sonos.showLoadingRow((PageHostView.SlidingPageView) widget.view, true);
                }
                return;
            }
            case 2: {
                Sonos sonos = this.sonos;
                byte[] marker = Sonos.axrMarker;
                Iterator rows = sonos.getAppletsByBit(2).iterator();
                while (((Iterator) rows).hasNext()) {
                    WidgetElement widget = (WidgetElement) rows.next();
                    sonos.showLoadingRow((PageHostView.SlidingPageView) widget.view, false);
                }
                return;
            }
            case 3: {
                Sonos sonos = this.sonos;
                JalrarenHelper.handleLink(sonos.extraField1, sonos);
                return;
            }
            case 4: {
                Sonos sonos = this.sonos;
                byte[] marker = Sonos.axrMarker;
                return;
            }
            case 5: {
                Sonos sonos = this.sonos;
                JalrarenHelper.handleLink(sonos.extraField2, sonos);
                return;
            }
            default: {
                Sonos sonos = this.sonos;
                JalrarenHelper.handleLink(sonos.extraField1, sonos);
                return;
            }
        }
    }

    public SonosActionRunnable(Sonos sonos, int action) {
        this.action = action;
        this.sonos = sonos;
    }
}
