/*
 * Adapts one stored target to several callback interfaces, and each callback casts target to the
 * type it needs. Packets fan out to a ConnectivityMonitor's listeners, cursor rows are grouped
 * into a Map, HTTP responses go to an AppleTV, and service changes feed a LegacyServiceDiscovery
 * resolver queue. Depth-0 XML elements post a Sonos update, layout items are tested against a
 * Page's width, and create returns target unchanged.
 */
package app.tasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;

import app.async.HttpExchange;
import app.async.HttpResponseHandler;
import app.async.ResponseHandler;
import app.core.AppHelper;
import app.persistence.EventStore;
import app.mdns.UpdateQueue;
import app.http.ConnectivityMonitor;
import http.PacketListener;
import app.http.XmlElementHandler;
import app.layout.LayoutItem;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.LogHandler;
import app.discovery.LegacyServiceDiscovery;
import components.ComponentContainer;
import components.ComponentFactory;
import app.layout2.ScaledLayout;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

public final class CallbackAdapter implements ResponseHandler, XmlElementHandler,
         LayoutItem.LayoutItemFilter, EventStore.CursorFunction,
        UpdateQueue.ServiceChangeListener, HttpResponseHandler,
        ComponentFactory {
    /**
     * Shared by every callback; its runtime type decides which of them can run without a
     * ClassCastException.
     */
    public final Object target;

    @Override
    public void onPacketReceived(SocketAddress socketAddress,
            InetAddress inetAddress,
            int port,
            byte[] data,
            int length) {
        ConnectivityMonitor connectivityMonitor = (ConnectivityMonitor) this.target;
        // The monitor's own lock is held across the loop, so code that changes listeners under the
        // same lock cannot run mid-iteration.
        synchronized (connectivityMonitor) {
            for (PacketListener packetListener : connectivityMonitor.listeners) {
                // Each listener gets the body HttpExchange.bodyOf extracts from data and length,
                // the sender's address, and the local address and port; socketAddress must be an
                // InetSocketAddress.
                packetListener.onPacket(HttpExchange.bodyOf(data, length),
                        ((InetSocketAddress) socketAddress).getAddress(), inetAddress, port);
            }
        }
    }


    @Override
    public Object apply(Object rows) {
        Map cache = (Map) target;
        Cursor cursor = (Cursor) rows;
        com.google.android.datatransport.Encoding logTag = EventStore.DEFAULT_TAG;

        // Group the metadata pairs of each row by its id.
        while (cursor.moveToNext()) {
            long l = cursor.getLong(0);
            Set set = (Set) cache.get(l);

            if (set == null) {
                set = new HashSet();
                cache.put(l, set);
            }
            set.add(new EventStore.EventMetadata(cursor.getString(1), cursor.getString(2)));
        }

        return null;
    }

    @Override
    public void onResponse(InputStream inputStream, HttpURLConnection connection, Object extra) {
        AppleTV appleTV = (AppleTV) this.target;
        Bitmap bitmap = AppleTV.BLANK_BITMAP;
        try {
            int responseCode = connection.getResponseCode();

            // A 500 reply is still parsed as play status, the same as codes 200 to 206.
            if (responseCode == 500) {
                appleTV.parsePlayStatus(AppHelper.readAllBytes(inputStream));
            } else {
                switch (responseCode) {
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                    case 205:
                    case 206:
                        appleTV.parsePlayStatus(AppHelper.readAllBytes(inputStream));
                        break;
                    default:
                        LogHandler.logWarning("AppleTV Applet", "5 Failed with Code: " + responseCode);
                        // Any other code is logged, and only one byte of the body is read.
                        inputStream.read();
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null info adds or replaces the pending entry for the name and starts a resolve task if
     * none exists. A null info removes the name from pending.
     */
    public void onServiceChanged(Object name, Object info) {
        LegacyServiceDiscovery.ResolverState resolverState = (LegacyServiceDiscovery.ResolverState) this.target;
        String serviceName = (String) name;
        NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) info;

        if (nsdServiceInfo != null) {
            synchronized (resolverState.pending) {
                resolverState.pending.put(serviceName, nsdServiceInfo);
            }
            // Start resolving unless a resolve task already runs.
            if (resolverState.resolveTask == null) {
                synchronized (resolverState.pending) {
                    // Checked under the lock, so the task starts only while pending entries are
                    // present.
                    if (!resolverState.pending.isEmpty()) {
                        resolverState.resolveTask = new LegacyServiceDiscovery.ResolverState.ResolveTask();
                        LegacyServiceDiscovery.ResolverState.ResolveTask resolveTask = resolverState.resolveTask;
                        // The task runs on the shared AsyncTask thread pool with resolverState as
                        // its argument.
                        resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolverState);
                    }
                }
            }
        } else {
            // Removal takes the owner lock before the pending lock.
            synchronized (resolverState.owner) {
                synchronized (resolverState.pending) {
                    resolverState.pending.remove(serviceName);
                }
            }
        }
    }

    public CallbackAdapter(Object object) {
        this.target = object;
    }

    @Override
    public Object create(ComponentContainer request) {
        return target;
    }

    @Override
    public void onElement(String name, int depth, Attributes attributes,
            Object value, Object extra) {
        Sonos sonos = (Sonos) this.target;
        byte[] marker = Sonos.axrMarker;

        // Only the root element at depth 0 posts a SonosUpdater of kind 2; nested elements are
        // ignored.
        if (depth == 0) {
            sonos.postNow(new SonosUpdater(sonos, 2));
        }
    }

    @Override
    public boolean matches(LayoutItem layoutItem) {
        Page page = (Page) this.target;
        ScaledLayout scaledLayout = MainActivity.rootView;
        // True for widget elements that start left of the page's width. With a width of 1080, x
        // 500 matches and x 1080 does not.
        return layoutItem instanceof WidgetElement &&
                layoutItem.getNode().getLayoutX() < page.getNode().getLayoutWidth();
    }
}
