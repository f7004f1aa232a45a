package app.resolver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import javax.jmdns.ServiceInfo;

/**
 * mDNS listener book-keeping, as JmDNS keeps it for each service listener.
 */
public final class ListenerStatus {
    /** A service listener and the services already reported to it, keyed by type and name. */
    public static final class ServiceListenerStatus {
        public static final Logger LOG = Logger.getLogger(ServiceListenerStatus.class.getName());
        public final javax.jmdns.ServiceListener owner;
        public final ConcurrentMap<String, ServiceInfo> resolved = new ConcurrentHashMap<>();

        public ServiceListenerStatus(javax.jmdns.ServiceListener owner) {
            this.owner = owner;
        }
    }
}
