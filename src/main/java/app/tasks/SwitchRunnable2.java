/*
 * Packs a target, an argument and a case number into one Runnable, with run() casting both to the
 * types its case needs. Cases pass page buttons to applet methods, set status text, highlight a
 * pressed row, and open a blocking event-stream connection that follows one redirect by hand
 * before handing off to a worker task. Others start a browse session only for the latest of
 * overlapping requests, check a device, wait up to about four seconds for discovery to settle, and
 * add items to a queue that resolves them once it is ready.
 */
package app.tasks;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.applet.PageHostView;
import app.applet.TaskRunnable2;
import app.components.PendingQueue;
import app.device2.Device;
import app.discovery.ServiceDiscovery;
import app.layout.ActionButton;
import app.layout.WidgetElement;
import app.logging.ListenerRegistry;
import app.logging.LogHandler;
import app.providers.PendingItem;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.Nest;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

/** Runs one of several small tasks, selected by {@link #classId}, on the given target and argument. */
public final class SwitchRunnable2 implements Runnable {

    /**
     * Selects the case; values other than 0 to 15 fall through to the pending-queue default.
     */
    public final int classId;
    public final Object arg;
    /**
     * Object the case acts on: an applet, a page set, a text view, a view group, a registry, a
     * discovery service or a pending queue.
     */
    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                AppleTV appleTV = (AppleTV) this.target;
                ActionButton actionButton = (ActionButton) this.arg;
                // Cases 0, 2, 4 and 11 give the button to the applet once for each page selected
                // by the given bit.
                Iterator it = appleTV.getAppletsByBit(2).iterator();
                while (it.hasNext()) {
                    appleTV.stepBackward(actionButton, (WidgetElement) it.next());
                }
                return;
            case 1:
                ((PageHostView.StackedPageView) this.arg).textView.setText(((AppleTV) this.target).thread.context.getString(R.string.now_playing));
                return;
            case 2:
                JalrarenMediaPlayer jalrarenMediaPlayer = (JalrarenMediaPlayer) this.target;
                ActionButton actionButton2 = (ActionButton) this.arg;
                Iterator<WidgetElement> it2 = jalrarenMediaPlayer.getAppletsByBit(3).iterator();
                while (it2.hasNext()) {
                    jalrarenMediaPlayer.scrollDown(actionButton2, it2.next());
                }
                return;
            case 3:
                AXTextView aXTextView = (AXTextView) this.target;
                JalrarenMediaPlayer jalrarenMediaPlayer2 = (JalrarenMediaPlayer) this.arg;
                // Acts only if the row is still pressed when this runs: the row takes the
                // highlight colour of its tag's style and is selected, and the player's elapsed
                // time is reset.
                if (aXTextView.isPressed()) {
                    aXTextView.setBackgroundColor(((JalrarenMediaPlayer.MediaItem) aXTextView.getTag()).style.highlightColor);
                    aXTextView.setSelected(true);
                    jalrarenMediaPlayer2.elapsedMs = 0;
                    return;
                }
                return;
            case 4:
                GraceReciva graceReciva = (GraceReciva) this.target;
                ActionButton actionButton3 = (ActionButton) this.arg;
                Iterator<WidgetElement> it3 = graceReciva.getAppletsByBit(1).iterator();
                while (it3.hasNext()) {
                    graceReciva.scrollToPreviousPage(actionButton3, it3.next());
                }
                return;
            case 5:
                ((GraceReciva) this.target).addPlaylistViews((AXTextView) this.arg);
                return;
            case 6:
                for (WidgetElement widgetElement : (Set<WidgetElement>) this.target) {
                    ((PageHostView.StackedPageView) widgetElement.view).textView.setText(((GraceReciva) this.arg).thread.context.getString(R.string.loading));
                }
                return;
            case 7:
                Nest nest = (Nest) this.target;
                Nest.NestMarker nestMarker = (Nest.NestMarker) this.arg;
                try {
                    // Builds the event-stream URL from the applet's stored scheme, host, port and
                    // auth token; a redirect below rewrites these fields for later connections.
                    nest.activeConnection = (HttpURLConnection) new URL(nest.apiScheme + "://" + nest.apiHost + ":" + nest.apiPort + "/?auth=" + nest.authToken).openConnection();
                    nest.activeConnection.setInstanceFollowRedirects(true);
                    nest.activeConnection.addRequestProperty("Accept", "text/event-stream");
                    // getInputStream sends the request; its IOException goes to the outer catch,
                    // which closes the connection.
                    nest.responseReader = new BufferedReader(new InputStreamReader(nest.activeConnection.getInputStream()));
                    try {
                        // Codes 301, 302, 303, 307 and 308 are followed here, 200 to 206 pass
                        // silently, and any other code is only logged.
                        int responseCode = nest.activeConnection.getResponseCode();
                        if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                            // Remember the redirect target's scheme, host and port, then reconnect to it
                            String str = nest.activeConnection.getHeaderField("Location");
                            nest.apiScheme = str.substring(0, str.indexOf("://"));
                            int indexOf = str.indexOf("/", nest.apiScheme.length() + 3);
                            // The host runs from just after :// to the next slash, or to the end
                            // of the Location value.
                            nest.apiHost = str.substring(nest.apiScheme.length() + 3, indexOf < 0 ? str.length() : indexOf);
                            // Without a colon in the host, the port defaults to 443; a host part
                            // h:8443 gives host h and port 8443.
                            String str2 = "443";
                            if (nest.apiHost.indexOf(":") > 0) {
                                str2 = nest.apiHost.substring(nest.apiHost.indexOf(":") + 1);
                                nest.apiHost = nest.apiHost.substring(0, nest.apiHost.indexOf(":"));
                            }
                            nest.apiPort = Integer.parseInt(str2);
                            try {
                                nest.responseReader.read();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The old reader and connection are closed and nulled before the
                                // fields point at the redirect target.
                                if (nest.responseReader != null) {
                                    nest.responseReader.close();
                                    nest.responseReader = null;
                                }
                                if (nest.activeConnection != null) {
                                    nest.activeConnection.disconnect();
                                    nest.activeConnection = null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Reconnects to the full Location value, so the path and query come
                            // from the redirect rather than from the rebuilt fields.
                            nest.activeConnection = (HttpURLConnection) new URL(str).openConnection();
                            nest.activeConnection.setInstanceFollowRedirects(true);
                            nest.activeConnection.addRequestProperty("Accept", "text/event-stream");
                            nest.responseReader = new BufferedReader(new InputStreamReader(nest.activeConnection.getInputStream()));
                        } else if (responseCode < 200 || responseCode > 206) {
                            LogHandler.logWarning("Nest Applet", "Failed with Code: " + responseCode);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Unless the applet is closing, a worker task with case 8 carries the marker
                    // on, also after a logged error code or a caught IOException from the response
                    // check.
                    if (!nest.closing) {
                        nest.thread.postToWorker(new TaskRunnable2(nest, nestMarker, 8));
                    }
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                    return;
                } catch (IOException e3) {
                    e3.printStackTrace();
                    nest.closeConnection();
                    return;
                }
                return;
            case 8:
                Request request = (Request) this.target;
                PageHostView.DualTrackPageView dualTrackPageView = (PageHostView.DualTrackPageView) this.arg;
                dualTrackPageView.textView.setText(request.thread.context.getString(R.string.now_playing));
                // Removing all views first also detaches trackLayout if it is already a child,
                // because addView rejects a child that still has a parent; the scroll view ends
                // with trackLayout as its only child.
                dualTrackPageView.scrollView.removeAllViews();
                dualTrackPageView.scrollView.addView(dualTrackPageView.trackLayout);
                return;
            case 9:
                // Same as case 7 of DispatchRunnable: sets the extra text on every visible page.
                for (WidgetElement widgetElement2 : ((Request) this.target).getVisibleApplets(-1)) {
                    ((PageHostView.DualTrackPageView) widgetElement2.view).trackLayout.extraView.setText((String) this.arg);
                }
                return;
            case 10:
                Roku roku = (Roku) this.target;
                InputMethodManager inputMethodManager = (InputMethodManager) this.arg;
                // Focus is cleared and requested again before the keyboard is asked for; flag 1 is
                // SHOW_IMPLICIT.
                roku.inputView.clearFocus();
                roku.inputView.requestFocus();
                inputMethodManager.showSoftInput(roku.inputView, 1);
                roku.inputView.requestFocus();
                roku.inputView.setText("");
                return;
            case 11:
                Sonos sonos = (Sonos) this.target;
                ActionButton actionButton4 = (ActionButton) this.arg;
                Iterator it4 = sonos.getAppletsByBit(2).iterator();
                while (it4.hasNext()) {
                    sonos.scrollUpPage(actionButton4, (WidgetElement) it4.next());
                }
                return;
            case 12:
                Sonos sonos2 = (Sonos) this.target;
                int ownRequest;
                synchronized (sonos2.pendingRequests) {
                    // Each run takes the next counter value under the list's lock, so the values
                    // are unique and increasing.
                    ownRequest = ++sonos2.requestCounter;
                    sonos2.pendingRequests.add(Integer.valueOf(ownRequest));
                }
                int intValue;
                // Only the most recently queued request goes on
                synchronized (sonos2.pendingRequests) {
                    // A run carries on only if its own counter value is still the last entry.
                    // If another run has queued a later value in the meantime, this one returns.
                    // An empty list also returns.
                    int size = sonos2.pendingRequests.size() - 1;
                    if (size == -1 || sonos2.pendingRequests.indexOf(Integer.valueOf(ownRequest)) != size) {
                        return;
                    }
                    intValue = ((Integer) sonos2.pendingRequests.get(size)).intValue();
                }
                // Only the run holding the latest request gets here; it leaves the root, pushes
                // the current navigation entry, and sets the root title and source type 1.
                sonos2.atRoot = false;
                sonos2.pushNavEntry();
                sonos2.rootTitle = sonos2.thread.context.getString(R.string.spotify_service);
                sonos2.sourceType = 1;
                try {
                    // Host and port come from the device address. A malformed address skips only
                    // the accounts request, and the reset below still runs when the device has a
                    // udn.
                    URL url = new URL(sonos2.device.address);
                    String host = url.getHost();
                    int port = url.getPort();
                    sonos2.browseFilter.request("http://" + host + ":" + port + "/status/accounts", null, null, null, new AccountResponseReader(sonos2), sonos2.eventHandler);
                } catch (MalformedURLException unused) {
                }
                // With a udn, browsing restarts at object id root with no items and loading set; a
                // case-3 task is posted, and login uses this run's counter value.
                if (sonos2.device.udn != null) {
                    sonos2.currentDeviceUdn = null;
                    sonos2.previousDeviceUdn = null;
                    sonos2.currentObjectId = "root";
                    sonos2.currentTitle = sonos2.rootTitle;
                    sonos2.itemCount = 0;
                    sonos2.focusedIndex = 0;
                    sonos2.loading = true;
                    sonos2.postNow(new SonosTask2(sonos2, 3));
                    sonos2.loginSmapi(intValue);
                }
                return;
            case 13:
                ((ViewGroup) this.target).removeView((View) this.arg);
                return;
            case 14:
                ListenerRegistry listenerRegistry = (ListenerRegistry) this.target;
                Device device = (Device) this.arg;
                // A device without an address is skipped. The registry is flushed only when
                // checkDevice returns true, and an IOException from either call ends the task
                // without output.
                if (device.address != null) {
                    try {
                        if (listenerRegistry.checkDevice(device)) {
                            listenerRegistry.flush();
                            return;
                        }
                        return;
                    } catch (IOException e4) {
                        return;
                    }
                }
                return;
            case 15:
                ServiceDiscovery serviceDiscovery = (ServiceDiscovery) this.target;
                Runnable runnable = (Runnable) this.arg;
                int i = 0;
                // Sleeps one second before each check and stops once nothing is pending; i runs
                // from 0 to 3, so after at most four sleeps, about four seconds, the runnable runs
                // anyway.
                do {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException unused2) {
                    }
                    if (serviceDiscovery.getPendingCount() == 0) {
                        break;
                    }
                    i++;
                } while (i <= 3);
                // Runs on this thread whether or not discovery has finished.
                runnable.run();
                return;
            default:
                PendingQueue pendingQueue = (PendingQueue) this.target;
                PendingItem pendingItem = (PendingItem) this.arg;
                synchronized (pendingQueue) {
                    // Before ready exists, items wait unresolved in pending; after that, each item
                    // is resolved at once. Holding the queue's lock makes the check and the add
                    // one step for other code that locks the same queue.
                    if (pendingQueue.ready == null) {
                        pendingQueue.pending.add(pendingItem);
                    } else {
                        pendingQueue.ready.add(pendingItem.resolve());
                    }
                }
                return;
        }
    }

    /**
     * Arguments come in the order target, arg, case number.
     */
    public SwitchRunnable2(Object obj, Object obj2, int i) {
        this.classId = i;
        this.target = obj;
        this.arg = obj2;
    }
}
