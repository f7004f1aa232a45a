/*
 * Holds the state of one network device and manages its background helpers and timers.
 * ensureWorker and ensurePinger each create and start a single ObjectHandler or VariableHandler on
 * first use, and the matching is...Alive methods read their ready flags. scheduleStaleTimeout and
 * scheduleExpiry share one Timer that is created when first needed. Arming expiry cancels any
 * pending stale task. When a task fires, it clears its own field unless a newer task has replaced
 * it. toString builds the multi-line description that appears in the stale log message.
 */
package app.device2;

import app.device.ObjectHandler;
import app.device.VariableHandler;
import app.logging.CommandHolder;
import app.logging.LogHandler;
import app.logging.ZoneManager;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import util.RateLimiter;

public final class Device {
    public VariableHandler pinger;
    public InetAddress address;
    public boolean stopped;
    public Timer timer;
    public TimerTask staleTask;
    public String host;
    public boolean online;
    public boolean local;
    public TimerTask expiryTask;
    public String label;
    public boolean staticIp;
    public int deviceType;
    /**
     * Each device creates its own instance, and isCached compares it by identity with a zone's
     * bound input.
     */
    public final CommandHolder cache;
    public ObjectHandler worker;
    public int lastIndex;
    public int index;
    public int resolvedId;
    public String name;
    public final RateLimiter stats;
    public String guid;

    /**
     * The index fields and resolvedId start at -1. deviceType starts at 2, which toString shows as
     * Ethernet device, and guid and address stay null until they are set.
     */
    public Device() {
        this.index = -1;
        this.lastIndex = -1;
        this.deviceType = 2;
        this.resolvedId = -1;
        this.guid = null;
        this.address = null;
        this.cache = new CommandHolder();
        this.stats = new RateLimiter();
    }

    /**
     * Uses the same defaults as the no-argument constructor, but sets the given GUID and address.
     */
    public Device(String guid, InetAddress address) {
        this.index = -1;
        this.lastIndex = -1;
        this.deviceType = 2;
        this.resolvedId = -1;
        this.cache = new CommandHolder();
        this.stats = new RateLimiter();
        this.guid = guid;
        this.address = address;
    }

    /**
     * Synchronized on the device so that concurrent callers share one worker; it is started once,
     * when it is created, and that same instance is returned from then on.
     */
    public final synchronized ObjectHandler ensureWorker() {
        if (worker != null) {
            return worker;
        }
        worker = new ObjectHandler(this);
        worker.start();
        return worker;
    }

    /**
     * Reads socketReady while holding the worker's own lock, and returns false if no worker has
     * been created yet.
     */
    public final boolean isWorkerAlive() {
        boolean z = false;
        if (worker != null) {
            synchronized (worker) {
                z = worker.socketReady;
            }
        }
        return z;
    }

    /**
     * Replaces any pending stale task with one that fires once after 60000 ms (60 seconds); it
     * logs, runs the callback if it is not null, and then clears staleTask.
     */
    public final synchronized void scheduleStaleTimeout(final Runnable runnable) {
        if (timer == null) {
            timer = new Timer();
        }
        if (staleTask != null) {
            staleTask.cancel();
        }
        staleTask = new TimerTask() {
            public final void run() {
                LogHandler.logDebug("Device", Device.this.toString() + " has become stale");
                if (runnable != null) {
                    runnable.run();
                }
                synchronized (Device.this) {
                    // Clears the field only if no newer task has replaced this one in the
                    // meantime.
                    if (staleTask == this) {
                        staleTask = null;
                    }
                }
            }
        };
        // Timer.schedule throws IllegalStateException once the timer has been cancelled; the
        // exception is ignored, so no stale task runs.
        try {
            timer.schedule(this.staleTask, 60000);
        } catch (IllegalStateException unused) {
        }
    }

    /**
     * Arming expiry also cancels and drops any pending stale task, so only the expiry can fire;
     * the delay is given in seconds, so i = 30 gives 30000 ms.
     */
    public final synchronized void scheduleExpiry(int i) {
        if (timer == null) {
            timer = new Timer();
        }
        if (expiryTask != null) {
            expiryTask.cancel();
        }
        if (staleTask != null) {
            staleTask.cancel();
            staleTask = null;
        }
        expiryTask = new TimerTask() {
            public final void run() {
                // A static address survives expiry.
                if (!staticIp) {
                    address = null;
                }
                synchronized (Device.this) {
                    if (expiryTask == this) {
                        expiryTask = null;
                    }
                }
            }
        };
        try {
            timer.schedule(expiryTask, (long) (i * 1000));
        } catch (IllegalStateException unused) {
        }
    }

    /**
     * True only when i is a valid zone slot and that zone's boundInput is this device's own cache
     * object; for example, i = -1 returns false without consulting ZoneManager.
     */
    public final boolean isCached(int i) {
        return i >= 0 && i < ZoneManager.MAX_ZONES && cache == ZoneManager.getInstance().zones[i].boundInput;
    }

    public final boolean hasStaleTask() {
        return staleTask != null;
    }

    /**
     * Creates and starts the pinger once, under the same lock and in the same way as ensureWorker.
     */
    public final synchronized VariableHandler ensurePinger() {
        if (pinger != null) {
            return pinger;
        }
        pinger = new VariableHandler(this);
        pinger.start();
        return pinger;
    }

    /**
     * Returns the pinger's active flag, read under the pinger's lock, or false if no pinger exists
     * yet.
     */
    public final boolean isPingerAlive() {
        boolean z = false;
        if (pinger != null) {
            synchronized (pinger) {
                z = pinger.active;
            }
        }
        return z;
    }

    /**
     * Every line ends in CRLF. Name always appears, and is empty when null. GUID and Host appear
     * only when set, and the address prints as empty when it is null.
     */
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        String str = "\r\n";
        stringBuilder.append("Name: ");
        String str2 = "";
        stringBuilder.append(name != null ? name : str2);
        stringBuilder.append(str);
        if (guid != null) {
            stringBuilder.append("GUID: ");
            stringBuilder.append(guid);
            stringBuilder.append(str);
        }
        if (host != null) {
            stringBuilder.append("Host: ");
            stringBuilder.append(host);
            stringBuilder.append(str);
        }
        stringBuilder.append("IPAddress: ");
        InetAddress inetAddress = address;
        if (inetAddress != null) {
            str2 = inetAddress.toString();
        }
        stringBuilder.append(str2);
        stringBuilder.append(str);
        stringBuilder.append("StaticIP: ");
        stringBuilder.append(staticIp ? "yes" : "no");
        stringBuilder.append(str);
        stringBuilder.append("Type: ");
        String str3 = "unknown";
        // Only types 0 to 3, 6 and 7 have labels; any other value, such as 4, prints as unknown.
        switch (deviceType) {
            case 0:
                str3 = "IR device";
                break;
            case 1:
                str3 = "RS232 device";
                break;
            case 2:
                str3 = "Ethernet device";
                break;
            case 3:
                str3 = "DALI device";
                break;
            default:
                switch (deviceType) {
                    case 6:
                        str3 = "Amp";
                        break;
                    case 7:
                        str3 = "AMM";
                        break;
                }
        }
        stringBuilder.append(str3);
        stringBuilder.append(str);
        return stringBuilder.toString();
    }
}
