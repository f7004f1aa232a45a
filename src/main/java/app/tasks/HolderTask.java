/*
 * Runs one of two actions on the Sonos held by the stored browse parser. Kind 0 clears the loading
 * flag and empties the track container of every bit-2 applet's sliding page; any other kind passes
 * the Sonos's extraField3 and the Sonos itself to JalrarenHelper.handleLink.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;

public final class HolderTask implements Runnable {

    public final int kind;
    public final SonosBrowseParser parser;

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                Sonos owner = parser.sonos;
                owner.loading = false;

                for (WidgetElement applet : owner.getAppletsByBit(2)) {
                    final PageHostView.SlidingPageView state = (PageHostView.SlidingPageView) applet.view;
                    state.trackContainer.removeAllViews();
                }

                break;
            }

            default: {
                Sonos o = parser.sonos;
                JalrarenHelper.handleLink(o.extraField3, o);
            }
        }
    }

    public HolderTask(SonosBrowseParser h, int ident) {
        parser = h;
        kind = ident;
    }
}
