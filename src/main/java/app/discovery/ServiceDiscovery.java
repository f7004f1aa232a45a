/*
 * Common base for the three discovery back ends, with create() choosing one. Callers set a
 * listener, call discover() for each service type, read getPendingCount() for resolves still
 * outstanding, and finally call stop().
 */
package app.discovery;

import android.content.Context;
import android.os.Build;

import com.jalraren.mobile.JalrarenApplication;

import java.net.InetAddress;

public abstract class ServiceDiscovery {
    // JmDNS when flagged, own mDNS queries below Android 7.0, plain NSD otherwise.
    public static ServiceDiscovery create(final Context context, InetAddress address) {
        if(JalrarenApplication.nsdErrorIgnored) {
            return new JmdnsServiceDiscovery(context, address);
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new LegacyServiceDiscovery(context, address);
        } else {
            return new NsdServiceDiscovery(context);
        }
    }
    /**
     * Number of found services still waiting for resolution in the concrete back end.
     */
    public abstract int getPendingCount();
    public abstract void setListener(ServiceDiscoveryListener listener);
    public abstract void discover(String serviceType);
    public abstract void stop();
}
