package app.applet;

import app.layout.Page2;
import app.logging.NetworkEvent;

/**
 * Runs on the UI handler. Kind 0 (postRefresh) binds the items of the thread's current page that
 * belong to the applet, for one zone or 255 for all, and sends them the applet's state.
 */
public final class BrowseParser implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public BrowseParser(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppletBase applet = (AppletBase) target;
                Page2 page = applet.thread.settings;
                if (page != null) {
                    applet.updateChildren(page.detach, value);
                }
                applet.postResult(new NetworkEvent(applet, 0, value));
                return;
            }
            default:
                return;
        }
    }
}
