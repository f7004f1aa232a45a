/*
 * Discovery for older Android versions that still finds services with NsdManager but resolves them
 * with its own multicast DNS queries instead of NsdManager.resolveService. discover() registers a
 * LegacyDiscoveryListener and a fresh ResolverState for the type. Found services are counted and
 * posted by full name into that state's serviceCache, and lost ones are posted with null.
 * ResolveTask drains the state's pending map on a background thread, calling queryService for each
 * key and reporting each answer as resolved. pendingCount and resolved change only while this
 * instance's lock is held, the same lock getPendingCount takes.
 */
package app.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import app.mdns.MdnsPacket;
import app.mdns.UpdateQueue;
import app.tasks.CallbackAdapter;
import com.jalraren.mobile.JalrarenHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Legacy Networking (mDNS) implementation for OS<=23
 */
final public class LegacyServiceDiscovery extends NsdServiceDiscovery {
    /**
     * Keyed by the exact service type string passed to discover(). Values are ResolverState
     * objects, cast back on lookup.
     */
    public HashMap resolvers;
    public WifiManager.MulticastLock multicastLock;

    public LegacyServiceDiscovery(Context context, InetAddress address) {
        super(context);
        resolvers = new HashMap(4);
        {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            this.multicastLock = wm.createMulticastLock("nsdsc_multicastlock");
            // With reference counting off, the one release in stop() frees the lock.
            this.multicastLock.setReferenceCounted(false);
            this.multicastLock.acquire();
        }
    }

    @Override
    public final void stop() {
        // Drops the per-type states first, then the lock, then lets the parent stop every NSD
        // listener and clear nsdManager.
        resolvers.clear();
        multicastLock.release();
        super.stop();
    }

    @Override
    public final void discover(String serviceType) {
        // Uses the subclass callback, so found services go to the type's ResolverState rather than
        // to NsdManager.resolveService.
        DiscoveryCallback listener = new LegacyDiscoveryListener();
        listeners.put(serviceType, listener);
        ResolverState state = new ResolverState(this);
        resolvers.put(serviceType, state);
        try {
            // Exceptions from discoverServices are swallowed, and no failure is reported for them.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch(Exception ignored) {
        }
    }

    public final MdnsPacket.ServiceRecord queryService(String serviceType) throws IOException {
        // The query goes to the mDNS multicast group on port 5353, and answers are collected for
        // up to one second.
        InetAddress group = InetAddress.getByName("224.0.0.251");

        MulticastSocket multicastSocket = new MulticastSocket();
        try {
        byte[] queryData = MdnsPacket.buildQuery(serviceType, 1, 33, 16);
        DatagramPacket queryPacket = new DatagramPacket(queryData, queryData.length, group, 5353);
        multicastSocket.setTimeToLive(255);
        // In Java's API, true disables local loopback, so this host does not receive its own
        // query.
        multicastSocket.setLoopbackMode(true);
        // Sends and joins the group on the interface held in JalrarenHelper.
        multicastSocket.setNetworkInterface(JalrarenHelper.networkInterface);
        multicastSocket.joinGroup(new InetSocketAddress(group, 5353), JalrarenHelper.networkInterface);
        multicastSocket.send(queryPacket);

        // Ok, now let's listen for responses to our query.
        byte[] responseData = new byte[1024];
        DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length);
        // Set a one second timeout so that we don't block forever.
        long endTime = System.currentTimeMillis() + 1000;
        MdnsPacket.ServiceRecord responseInfo = new MdnsPacket.ServiceRecord();
        // Each received packet is parsed into the same record. The loop ends once host, port and
        // address are all non-null or the deadline has passed.
        while(responseInfo.host == null || responseInfo.port == null || responseInfo.address == null) {
            int remainingTime = (int)(endTime - System.currentTimeMillis());
            if (remainingTime <= 0) {
                break;
            }
            // If no packet arrives within the remaining time, receive throws
            // SocketTimeoutException, an IOException, which leaves the method through the finally
            // block. A deadline already past breaks instead and returns a possibly partial record.
            multicastSocket.setSoTimeout(remainingTime);
            multicastSocket.receive(responsePacket);
            MdnsPacket.parseResponse(responsePacket.getData(), responsePacket.getLength(), responseInfo);
        }
        return responseInfo;
        } finally {
            // Closing the socket also drops its group membership.
            multicastSocket.close();
        }
    }

    /**
     * Per-type resolver state: resolved records by service name, a pending map that ResolveTask
     * drains oldest first, and the serviceCache that discovery callbacks post into.
     */
    public static final class ResolverState {
        public final HashMap<String, MdnsPacket.ServiceRecord> resolved;
        public final LinkedHashMap pending;
        public final UpdateQueue<String, NsdServiceInfo> serviceCache;
        public final LegacyServiceDiscovery owner;
        public ResolveTask resolveTask;

        /**
         * Queries pending keys one at a time. pendingCount drops once per key whether the query
         * returns or throws.
         */
        public final static class ResolveTask extends AsyncTask {
            @Override
            public final Object doInBackground(Object[] objects) {
                // The task must be executed with the state to drain as its first parameter.
                ResolverState state = (ResolverState) objects[0];

                while(!isCancelled()) {
                    String key;
                    NsdServiceInfo info;
                    LinkedHashMap pendingMap = state.pending;

                    // Take the oldest pending service; stop when none is left.
                    synchronized (pendingMap) {
                        // A LinkedHashMap keeps insertion order, so the first key is the oldest
                        // entry. Removing it under the map's lock means each key is taken once.
                        Iterator it = state.pending.keySet().iterator();
                        if (!it.hasNext()) {
                            // An empty map ends the task, and the state is handed to
                            // onPostExecute.
                            return state;
                        }
                        key = (String) it.next();
                        info = (NsdServiceInfo) state.pending.get(key);
                        it.remove();
                    }

                    try {
                        MdnsPacket.ServiceRecord responseInfo = state.owner.queryService(key);
                        synchronized (state.owner) {
                            state.owner.pendingCount -= 1;
                        }
                        ServiceRecord service = new ServiceRecord(info, responseInfo);
                        synchronized (state.owner) {
                            state.resolved.put(key, responseInfo);
                        }
                        // Runs on the AsyncTask worker thread, so the listener is called off the
                        // main thread.
                        state.owner.listener.onServiceResolved(service);
                    } catch(IOException e) {
                        synchronized (state.owner) {
                            state.owner.pendingCount -= 1;
                        }
                        e.printStackTrace();
                    }
                }
                return state;
            }

            @Override
            final public void onPostExecute(Object obj) {
                // Runs on the main thread after the loop ends and clears the reference to the
                // finished task.
                ResolverState state = (ResolverState)obj;
                state.resolveTask = null;
            }
        }

        public ResolverState(LegacyServiceDiscovery owner) {
            this.owner = owner;
            this.resolved = new HashMap<>();
            this.pending = new LinkedHashMap();
            this.serviceCache = new UpdateQueue<>(new CallbackAdapter(this));
        }
    }

    public final class LegacyDiscoveryListener extends DiscoveryCallback {
        @Override
        public final void onServiceFound(NsdServiceInfo service) {
            if(listener != null) {
                ResolverState state = null;
                String serviceType = service.getServiceType();
                // Reduce the reported type to the "_ax-..._tcp" key used by discover().
                int indexOfSlash = serviceType.indexOf("_ax-");
                int lastIndexOfSlash = serviceType.lastIndexOf("._tcp");
                if (indexOfSlash != -1 && lastIndexOfSlash != -1) {
                    lastIndexOfSlash = lastIndexOfSlash + 5;
                    serviceType = serviceType.substring(indexOfSlash, lastIndexOfSlash);
                }
                state = (ResolverState)resolvers.get(serviceType);
                if(state != null) {
                    String serviceName;
                    // Uses the same monitor as getPendingCount and ResolveTask, so the count and
                    // the post change together.
                    synchronized (LegacyServiceDiscovery.this) {
                        // The name "box" with reported type "_ax-foo._tcp." gives
                        // "box._ax-foo._tcp.local". The untrimmed reported type is used here.
                        serviceName = new StringBuilder().append(service.getServiceName()).append(".").append(service.getServiceType()).append("local").toString();
                        pendingCount++;
                        state.serviceCache.post(serviceName, service);
                    }
                }
            }
        }

        @Override
        public final void onServiceLost(NsdServiceInfo service) {
            if(listener != null) {
                ResolverState state = null;
                String serviceType = service.getServiceType();
                int indexOfSlash = serviceType.indexOf("_ax-");
                int lastIndexOfSlash = serviceType.lastIndexOf("._tcp");
                if (indexOfSlash != -1 && lastIndexOfSlash != -1) {
                    lastIndexOfSlash = lastIndexOfSlash + 5;
                    serviceType = serviceType.substring(indexOfSlash, lastIndexOfSlash);
                }
                state = (ResolverState)resolvers.get(serviceType);
                if(state != null) {
                    String serviceName;
                    synchronized (LegacyServiceDiscovery.this) {
                        serviceName = new StringBuilder().append(service.getServiceName()).append(".").append(service.getServiceType()).append("local").toString();
                        MdnsPacket.ServiceRecord responseInfo = state.resolved.get(serviceName);
                        // Posts null under the service's name in place of a service info.
                        state.serviceCache.post(serviceName, null);
                    }
                }
                // Called whenever a listener is set, even when no ResolverState matches the type.
                // The callback carries no service.
                listener.onServiceRemoved();
            }
        }
    }
}
