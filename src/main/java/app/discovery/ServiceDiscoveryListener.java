/*
 * Callbacks the discovery back ends use to report starts, finds, resolves, removals and failures.
 * A removal carries no service.
 */
package app.discovery;

public interface ServiceDiscoveryListener {
    void onDiscoveryStarted();
    void onServiceAdded(ServiceRecord service);
    void onServiceResolved(ServiceRecord service);
    void onStartFailed(String serviceType, String errorCode);
    void onServiceRemoved();
    void onStopFailed(String errorCode);
    void onDiscoveryStopped(String serviceType);
}
