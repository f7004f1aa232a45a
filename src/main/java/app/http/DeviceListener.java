package app.http;

/**
 * Told when a UPnP device answers a search or announces itself, and when its time-to-live runs out.
 */
public interface DeviceListener {
    void onDeviceFound(CachedResponse device);

    void onDeviceLost(CachedResponse device);
}
