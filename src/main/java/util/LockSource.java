package util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The two app-wide locks: one held while power state is read, one while the network is set up.
 */
public final class LockSource {
    public final PowerLock powerLock = new PowerLock();
    public final NetworkLock networkLock = new NetworkLock();

    public static final class PowerLock extends ReentrantLock {
    }

    public static final class NetworkLock extends ReentrantLock {
    }
}
