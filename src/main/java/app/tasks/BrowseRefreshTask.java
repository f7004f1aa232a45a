/*
 * Runnable whose kind picks one of two jobs, with the target cast to match that kind. Kind 0
 * treats the target as a GraceReciva and rebuilds its browse root menu in each container from
 * getAppletsByBit(2). It does so only while the request it serves is still the newest pending one.
 * Any other kind treats the target as a Loader and passes the reload flag to setLoading. A target
 * of the wrong type for its kind throws ClassCastException in run.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView;
import app.device2.Registry;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;
import app.loader.Loader;
import app.logging.IconCache;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobileapp.R;

import java.util.HashSet;
import java.util.Iterator;

public final class BrowseRefreshTask implements Runnable {

    /**
     * Cast to GraceReciva for kind 0 and to Loader for any other kind.
     */
    public final Object target;
    /**
     * In kind 0 it makes each container show its loading item; otherwise it is the argument to
     * setLoading.
     */
    public final boolean forceReload;
    public final int kind;

    public BrowseRefreshTask(Object target, boolean forceReload, int kind) {
        this.kind = kind;
        this.target = target;
        this.forceReload = forceReload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GraceReciva reciva = (GraceReciva) this.target;
                boolean reloading = this.forceReload;
                // The pending list is locked while it is checked and cleared, so two tasks cannot
                // both pass the check.
                synchronized (reciva.pendingRequests) {
                    // only the most recent pending request rebuilds the menu
                    int lastIndex = reciva.pendingRequests.size() - 1;
                    // An empty list gives lastIndex -1 and the task stops. Example: pending [3, 4]
                    // with requestCounter 3 gives index 0, not 1, so this stale task stops and the
                    // task for 4 does the work.
                    if (lastIndex == -1 || reciva.pendingRequests.indexOf(reciva.requestCounter) != lastIndex) {
                        return;
                    }
                    // Clearing the list makes any later task for the same request find it empty
                    // and stop.
                    reciva.pendingRequests.clear();
                }
                reciva.browseInProgress = false;
                Bitmap bitmap = IconCache.instance().radioIcon;
                Bitmap podcastIcon = IconCache.instance().podcastIcon;
                Bitmap myStuffIcon = IconCache.instance().myStuffIcon;
                Bitmap localMusicIcon = IconCache.instance().localMusicIcon;
                Bitmap serverIcon = IconCache.instance().serverIcon;
                Registry instance = Registry.instance;
                // True only when the registry and its device both exist; the server loop below
                // uses it.
                boolean hasActiveMediaServer = (instance == null || instance.device == null) ? false : true;
                for (WidgetElement applet : reciva.getAppletsByBit(2)) {
                    PageHostView.SlidingPageView container = (PageHostView.SlidingPageView) applet.view;
                    container.textView.setText(reciva.menuTitle);
                    if (reloading) {
                        reciva.showLoadingItem(container, true);
                    }
                    // Old rows are removed, then six fixed entries take positions 0 to 5. Radio
                    // and Personal Radio share the radio icon, and My Stuff and Presets share one
                    // icon.
                    container.trackContainer.removeAllViews();
                    reciva.addMenuItem(container, 0, "Internet Radio", "irad:", bitmap);
                    reciva.addMenuItem(container, 1, "Personal Radio", "prad:", bitmap);
                    reciva.addMenuItem(container, 2, "Podcasts", "pod:", podcastIcon);
                    reciva.addMenuItem(container, 3, "My Stuff", "mystuff:", myStuffIcon);
                    reciva.addMenuItem(container, 4, "Presets", "presets:", myStuffIcon);
                    reciva.addMenuItem(container, 5, reciva.thread.context.getString(R.string.local_music_library), "local:", localMusicIcon);

                    HashSet devices = reciva.devices;
                    if (devices != null) {
                        // The shared device set is locked so it is not changed while it is
                        // iterated.
                        synchronized (devices) {
                            Iterator iterator = ((HashSet) reciva.devices).iterator();
                            // Server rows follow the fixed entries: the first listed server goes
                            // at 6, the next at 7, and a skipped device takes no position.
                            int count = 0;
                            while (iterator.hasNext()) {
                                ContentDirectoryService service = (ContentDirectoryService) iterator.next();
                                // the active media server is not listed again
                                if (service.device != null && (!hasActiveMediaServer || !service.device.udn.equals(Registry.instance.device.udn))) {
                                    // Each server row links to "upnp:" plus the device UDN and is
                                    // labeled with its friendly name.
                                    reciva.addMenuItem(container, count + 6, service.device.friendlyName, "upnp:" + service.device.udn, serverIcon);
                                    count++;
                                }
                            }
                        }
                    }
                }
                // Cleared only after every container has been rebuilt; the stale-request return
                // above leaves it untouched.
                reciva.browsing = false;
                return;
            }
            default: {
                Loader loader = (Loader) this.target;
                boolean forceReload = this.forceReload;
                Object obj2 = Loader.lock;
                loader.setLoading(forceReload);
                return;
            }
        }
    }
}
