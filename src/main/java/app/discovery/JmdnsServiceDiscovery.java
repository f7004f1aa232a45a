/*
 * Wraps JmDNS as a ServiceDiscovery. The constructor holds a Wi-Fi multicast lock and creates the
 * JmDNS instance. discover() subscribes jmdnsListener to one service type, and stop() releases the
 * lock and hands JmDNS shutdown to another thread. The listener forwards adds, removals and
 * resolves to the single ServiceDiscoveryListener set through setListener. If JmDNS creation
 * fails, jmdns stays null and each later discover() reports a start failure.
 */
package app.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.applet.ExportTask;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Discovery builds on JmDNS solution
 */

public final class JmdnsServiceDiscovery extends ServiceDiscovery {
    public ServiceListener jmdnsListener;
    public JmDNS jmdns;
    public WifiManager.MulticastLock multicastLock;
    public ServiceDiscoveryListener listener;
    /**
     * Counts reported adds minus reported resolves. Only the two listener callbacks below change
     * it.
     */
    public int pendingCount = 0;

    public final int getPendingCount() {
        return pendingCount;
    }

    public JmdnsServiceDiscovery(Context context, InetAddress address) {
        jmdnsListener = new ServiceListener() {
            @Override
            public final void serviceAdded(ServiceEvent event) {
                ServiceRecord service = new ServiceRecord(event, null);
                ServiceInfo info = event.getInfo();
                if(info != null) {
                    InetAddress[] addrs = info.getInetAddresses();
                    // An add is reported, counted and followed by an info request only when the
                    // event already carries at least one address and a listener is set.
                    if(addrs != null && addrs.length > 0) {
                        for (InetAddress addr: addrs) {
                        }
                        if(listener != null) {
                            pendingCount++;
                            listener.onServiceAdded(service);
                            // Requests service info for the event's type and name and gives it
                            // up to about a second to complete.
                            jmdns.requestServiceInfo(event.getType(), event.getName(), false, 1000);
                        }
                    }
                }
            }

            @Override
            public final void serviceRemoved(ServiceEvent event) {
                if(listener != null)
                    listener.onServiceRemoved();
            }

            @Override
            public final void serviceResolved(ServiceEvent event) {
                ServiceRecord service = new ServiceRecord(event, null);
                ServiceInfo info = event.getInfo();
                if(info != null) {
                    InetAddress[] addrs = info.getInetAddresses();
                    if(addrs != null && addrs.length > 0) {
                        for (InetAddress addr : addrs) {
                        }
                        if(listener != null) {
                            // Balances the increment made in serviceAdded. A resolve with no
                            // addresses or no listener leaves the count unchanged.
                            pendingCount--;
                            listener.onServiceResolved(service);
                        }
                    }
                }
            }
        };

        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            this.multicastLock = wm.createMulticastLock("jmdns_multicastlock");
            // With reference counting off, the single release in stop() frees the lock however
            // many times acquire ran. Android needs this lock held for Wi-Fi to deliver multicast
            // packets.
            this.multicastLock.setReferenceCounted(false);
            this.multicastLock.acquire();
            this.jmdns = JmDNS.create(address);
        } catch (IOException e) {
            // On failure jmdns stays null, which discover() turns into onStartFailed.
            e.printStackTrace();
        }
    }

    @Override
    final public void stop() {
        // Releases the lock before the JmDNS null check, so the lock is freed even when creation
        // failed.
        multicastLock.release();
        if(jmdns != null) {
            // Shutdown continues on a separate thread.
            new Thread(new ExportTask(this, 11)).start();
        }
    }

    @Override
    public final void discover(String serviceType) {
        // A bare type such as "_ax-foo._tcp" becomes "_ax-foo._tcp.local.".
        serviceType += ".local.";
        if(listener != null) {
            // Started is reported before the null check, so a failed start produces
            // onDiscoveryStarted followed by onStartFailed.
            listener.onDiscoveryStarted();
        }
        if (jmdns == null) {
            if (listener != null) {
                listener.onStartFailed(serviceType, "empty service.");
            }
            return;
        }

        try {
            jmdns.addServiceListener(serviceType, jmdnsListener);
        } catch(Exception e) {
            if(listener != null) {
                listener.onStartFailed(serviceType, e.getMessage());
            }
        }
    }

    public final void setListener(ServiceDiscoveryListener listener) {
        this.listener = listener;
    }
}
