package app.http;

import java.net.InetAddress;

/**
 * Told of each SSDP search response: sender, USN without its "::" suffix, max-age in seconds and
 * the description URL.
 */
public interface SsdpListener {
    void onDeviceFound(InetAddress address, String usn, int maxAge, String location);
}
