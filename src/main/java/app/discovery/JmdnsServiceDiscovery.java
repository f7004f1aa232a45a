package app.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.applet.ExportTask;
import k5.c_2;
import k5.d_2;
import k5.e_2;
import l5.l_2;
import l5.q_2;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Discovery builds on JmDNS solution
 */

public final class JmdnsServiceDiscovery extends ServiceDiscovery {
    public e_2 jmdnsListener;
    public l_2 jmdns;
    public WifiManager.MulticastLock multicastLock;
    public ServiceDiscoveryListener listener;
    /**
     * Raised when a service is added and lowered when it is resolved.
     */
    public int pendingCount = 0;

    public final int getPendingCount() {
        return pendingCount;
    }

    public JmdnsServiceDiscovery(Context context, InetAddress address) {
        // y handles an added service, n a removal, and E a resolved service.
        jmdnsListener = new e_2() {
            @Override
            public final void y(c_2 event) {
                ScrollPanel service = new ScrollPanel(event, null);
                d_2 info = event.h();
                if(info != null) {
                    InetAddress[] addrs = info.y();
                    // Events without any address are dropped and never counted.
                    if(addrs != null && addrs.length > 0) {
                        for (InetAddress addr: addrs) {
                        }
                        if(listener != null) {
                            pendingCount++;
                            listener.onServiceAdded(service);
                            // Requests service info for the event's type and name. The returned
                            // object is the one waited on below.
                            q_2 lock = jmdns.g0(event.s(), event.m(), "",
                                    false);

                            // Give the service info up to about a second to complete.
                            synchronized(lock) {
                                // Five waits of 200 ms give about one second. The check runs
                                // before each wait, so completed info skips the remaining waits.
                                // An interrupt just moves on to the next round.
                                for(int i = 0; i < 5; i++) {
                                    if(!lock.L()) {
                                        try {
                                            lock.wait(200);
                                        } catch(InterruptedException e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public final void n(c_2 event) {
                if(listener != null)
                    listener.onServiceRemoved();
            }

            @Override
            public final void E(c_2 event) {
                ScrollPanel service = new ScrollPanel(event, null);
                d_2 info = event.h();
                if(info != null) {
                    InetAddress[] addrs = info.y();
                    if(addrs != null && addrs.length > 0) {
                        for (InetAddress addr : addrs) {
                        }
                        if(listener != null) {
                            // Balances the increment made when the service was added.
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
            // Not reference counted, so the single release in stop() drops the lock however often
            // it was acquired.
            this.multicastLock.setReferenceCounted(false);
            this.multicastLock.acquire();
            // If this throws, jmdns stays null and discover() reports a start failure.
            this.jmdns = new l_2(address);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    final public void stop() {
        if(jmdns != null) {
            // The lock is released only when jmdns was created. Shutdown continues on a separate
            // thread.
            multicastLock.release();
            new Thread(new ExportTask(this, 11)).start();
        }
    }

    @Override
    public final void discover(String serviceType) {
        // Appends the mDNS domain, e.g. "_http._tcp" becomes "_http._tcp.local.".
        serviceType += ".local.";
        if(listener != null) {
            // Started is reported before the null check, so a failed start sends both callbacks.
            listener.onDiscoveryStarted();
        }
        if (jmdns == null) {
            if (listener != null) {
                listener.onStartFailed(serviceType, "empty service.");
            }
            return;
        }

        try {
            jmdns.N(serviceType, jmdnsListener,false);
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
