/*
 * Discovers services through Android's NsdManager. discover() starts one DiscoveryCallback per
 * service type. Each found service is announced to the listener and then resolved with a fresh
 * ResolveCallback, whose success or final failure is forwarded. pendingCount counts found services
 * whose resolution has not ended, guarded by the instance lock that getPendingCount also takes.
 * stop() ends every discovery and nulls nsdManager so that later callbacks start no resolves.
 */
package app.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Collection;
import java.util.HashMap;

public class NsdServiceDiscovery extends ServiceDiscovery {
    public final class ResolveCallback implements NsdManager.ResolveListener {
        public int attempts = 0;

        public ResolveCallback() {
        }

        @Override
        final public void onResolveFailed(NsdServiceInfo info, int error) {
            // Another resolve is still running: retry a limited number of times.
            if (error == NsdManager.FAILURE_ALREADY_ACTIVE) {
                boolean retry = false;
                synchronized (NsdServiceDiscovery.this) {
                    // attempts is pre-incremented, so failures 1 through 24 retry at once and the
                    // 25th gives up: at most 25 resolve calls per service. The nsdManager check
                    // covers a stop() that ran in the meantime.
                    if ((++attempts < 25) && nsdManager != null) {
                        retry = true;
                        nsdManager.resolveService(info, this);
                    }
                }
                if (retry) {
                    return;
                }
            }
            // Any other error, or giving up, ends this resolve and undoes the increment from
            // onServiceFound.
            synchronized (NsdServiceDiscovery.this) {
                pendingCount--;
            }
        }

        @Override
        final public void onServiceResolved(NsdServiceInfo info) {
            synchronized (NsdServiceDiscovery.this) {
                pendingCount--;
            }
            if (listener != null) {
                listener.onServiceResolved(new ServiceRecord(info, null));
            }
        }
    }

    public HashMap listeners;
    public ServiceDiscoveryListener listener;
    public NsdManager nsdManager;
    public int pendingCount = 0;

    public final synchronized int getPendingCount() {
        return pendingCount;
    }

    public NsdServiceDiscovery(Context context) {
        // "servicediscovery" is the value of Context.NSD_SERVICE.
        nsdManager = (NsdManager) context.getSystemService("servicediscovery");
        listeners = new HashMap(4);
    }

    public void stop() {
        Collection<DiscoveryCallback> values = listeners.values();
        for (DiscoveryCallback listener : values) {
            try {
                nsdManager.stopServiceDiscovery(listener);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        listeners.clear();
        // Nulling under the lock that the callbacks take makes onServiceFound and retries skip any
        // further resolve.
        synchronized (this) {
            nsdManager = null;
        }
    }

    public void discover(String serviceType) {
        DiscoveryCallback listener = new DiscoveryCallback();
        // A new callback is made on each call, and any earlier one for the same type is stopped
        // first, so one discovery runs per type.
        DiscoveryCallback previous = (DiscoveryCallback) listeners.put(serviceType, listener);
        if (previous != null) {
            try {
                nsdManager.stopServiceDiscovery(previous);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    public final void setListener(ServiceDiscoveryListener listener) {
        this.listener = listener;
    }

    public class DiscoveryCallback implements NsdManager.DiscoveryListener {
        public DiscoveryCallback() {
        }

        @Override
        public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
            if(listener != null) {
                listener.onStartFailed(serviceType, String.valueOf(errorCode));
            }
        }

        @Override
        public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
            if(listener != null) {
                listener.onStopFailed(String.valueOf(errorCode));
            }
        }

        @Override
        public final void onDiscoveryStarted(String serviceType) {
            if(listener != null) {
                listener.onDiscoveryStarted();
            }
        }

        @Override
        public final void onDiscoveryStopped(String serviceType) {
            if(listener != null) {
                listener.onDiscoveryStopped(serviceType);
            }
        }

        @Override
        public void onServiceFound(final NsdServiceInfo service) {
            synchronized (NsdServiceDiscovery.this) {
                // Counting, announcing and resolving happen in one locked step, so stop() cannot
                // null nsdManager partway through.
                if (nsdManager != null && listener != null) {
                    pendingCount++;
                    final ServiceRecord panel = new ServiceRecord(service, null);
                    listener.onServiceAdded(panel);
                    nsdManager.resolveService(service, new ResolveCallback());
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // Reports a removal without identifying the lost service, and pendingCount is left
            // unchanged.
            if(listener != null) {
                listener.onServiceRemoved();
            }
        }
    }
}
