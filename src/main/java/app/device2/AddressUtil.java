package app.device2;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Addresses of this phone and their text forms. An instance finds the network interface in use:
 * the one holding the Wi-Fi address, else an Ethernet or VPN interface that the network callback
 * has named.
 */
public final class AddressUtil {
    public final WifiManager wifiManager;
    public HashSet<String> ethernetInterfaces;
    public HashSet<String> vpnInterfaces;
    public ArrayList addresses;

    public static final class AddressException extends Exception {
        public AddressException(String message) {
            super(message);
        }
    }

    public AddressUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public final NetworkInterface getInterface() {
        try {
            int ip = wifiManager != null ? wifiManager.getConnectionInfo().getIpAddress() : 0;
            NetworkInterface fallback = null;
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp())
                    continue;
                if (fallback == null && ethernetInterfaces != null && ethernetInterfaces.contains(iface.getName()))
                    fallback = iface;
                if (fallback == null && vpnInterfaces != null && vpnInterfaces.contains(iface.getName()))
                    fallback = iface;
                // the Wi-Fi address is an int in little-endian order
                for (InetAddress address : Collections.list(iface.getInetAddresses()))
                    if (ip != 0 && Integer.reverseBytes(toInt(address)) == ip)
                        return iface;
            }
            return fallback;
        } catch (SocketException | NullPointerException e) {
        }
        return null;
    }

    public final List<InetAddress> readAddresses() throws AddressException {
        NetworkInterface iface = getInterface();
        if (iface == null)
            throw new AddressException("No network interface");
        return Collections.list(iface.getInetAddresses());
    }

    public final void clearAll() {
        ethernetInterfaces = null;
        vpnInterfaces = null;
        addresses = null;
    }

    /**
     * An IPv4 address as an int, first byte highest; 0 for other addresses.
     */
    public static int toInt(InetAddress address) {
        byte[] b = address.getAddress();
        if (b.length != 4)
            return 0;
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static String toAddressString(InetAddress address) {
        return address.getHostAddress();
    }

    /**
     * The host part of a URL: an IPv6 address goes in brackets.
     */
    public static String format(InetAddress address) {
        return address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
    }

    public static String toHostString(InetAddress address) {
        return format(address);
    }

    public static String toHost(InetAddress address) {
        return format(address);
    }

    public static String formatHost(String host) {
        return host.indexOf(':') != host.lastIndexOf(':') && !host.startsWith("[") ? "[" + host + "]" : host;
    }
}
