/*
 * Keeps Wi-Fi and the CPU awake while at least one caller holds it. Callers are tracked in a set,
 * so each distinct holder adds exactly one reference to both reference-counted locks.
 */
package app.device2;

import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.HashSet;

public final class WifiWakeLock {
    public final WifiManager.WifiLock wifiLock;
    public final PowerManager.WakeLock wakeLock;
    public final HashSet holders;

    public WifiWakeLock(Object obj, Object obj2) {
        WifiManager wifiManager = (WifiManager) obj;
        PowerManager powerManager = (PowerManager) obj2;
        wifiLock = wifiManager.createWifiLock(3, "Lumenfield:WifiLock");
        wifiLock.setReferenceCounted(true);
        holders = new HashSet<>();
        wakeLock = powerManager.newWakeLock(1, "Lumenfield:WifiLockWakeLock");
        wakeLock.setReferenceCounted(true);
    }

    /**
     * A holder that is already in the set is ignored, so one release balances any number of
     * acquire calls from that holder.
     */
    public final synchronized void acquire(Object obj) {
        if (holders.add(obj)) {
            wifiLock.acquire();
            wakeLock.acquire();
        }
    }

    public final synchronized void release(Object obj) {
        try {
            if (holders.remove(obj)) {
                wifiLock.release();
                wakeLock.release();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Releases both locks once for each tracked holder and then empties the set; if a release
     * fails, one more wake-lock release is tried.
     */
    public final synchronized void releaseAll() {
        try {
            int size = holders.size();
            for (int i = 0; i < size; i++) {
                wifiLock.release();
                wakeLock.release();
            }
            holders.clear();
        } catch (Exception unused) {
            try {
                wakeLock.release();
            } catch (Exception unused2) {
            }
        }
    }
}
