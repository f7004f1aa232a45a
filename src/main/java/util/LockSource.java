package util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The shared locks for power and network access.
 */
public final class LockSource {
	public final PowerLock powerLock = new PowerLock();
	public final NetworkLock networkLock = new NetworkLock();

	public static final class PowerLock extends ReentrantLock {
	}

	public static final class NetworkLock extends ReentrantLock {
	}
}
