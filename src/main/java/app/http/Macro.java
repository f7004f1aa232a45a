/*
 * Holds one subscription's random uuid sid, callback URL, event sequence counter, timeout in
 * milliseconds and last renewal time, starting at creation; 1800 s becomes 1800000 ms.
 */
package app.http;

import java.util.UUID;

/**
 * A GENA subscription to a hosted service.
 */
public final class Macro {
    public final String sid = "uuid:" + UUID.randomUUID();
    public final String callbackUrl;
    public int sequence;
    public int timeoutMs;
    public long lastRenewed;

    public Macro(int timeoutSec, String callbackUrl) {
        this.callbackUrl = callbackUrl;
        this.timeoutMs = timeoutSec * 1000;
        this.lastRenewed = System.currentTimeMillis();
    }
}
