/*
 * Runs one of three steps on a GraceReciva renderer. Kind 0 creates its HttpResourceLoader session
 * on the first run and refreshes that session's hosts on later runs. Kind 1 removes every child of
 * the scroll layout in each bit-1 applet's sliding page. Kind 2 and any other value open the
 * renderer's homeUrl through JalrarenHelper.handleLink.
 */
package app.tasks;

import app.applet.PageHostView;
import app.http.HttpResourceLoader;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

public final class RendererTask implements Runnable {

    public final GraceReciva renderer;
    public final int kind;

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                GraceReciva r = renderer;

                if(r.session != null) {
                    r.session.refreshHosts();
                } else {
                    // The loader is given the UPnP MediaRenderer and MediaServer device types,
                    // with the renderer as its owner.
                    r.session = new HttpResourceLoader("urn:schemas-upnp-org:device:MediaRenderer:1",
                            "urn:schemas-upnp-org:device:MediaServer:1", r);
                }

                break;
            }
            case 1: {
                GraceReciva r = renderer;

                for(final WidgetElement applet : r.getAppletsByBit(1)) {
                    final PageHostView.SlidingPageView state = (PageHostView.SlidingPageView)applet.view;
                    state.scrollView.layout.removeAllViews();
                }

                break;
            }
            case 2:
            default: {
                GraceReciva r = renderer;
                JalrarenHelper.handleLink(r.homeUrl, r);
            }
        }
    }

    public RendererTask(GraceReciva obj, int ident) {
        kind = ident;
        renderer = obj;
    }
}
