package app.logging;

import app.device2.Device;

import java.io.IOException;

/**
 * The protocol thread of the AMM master (device type 7); it works as AppRuntime does.
 */
public final class ListenerRegistry extends AppRuntime {
	public static final ListenerRegistry INSTANCE = new ListenerRegistry();

	public String layoutName;

	private ListenerRegistry() {
		super("AXPICommsThread");
	}

	public static ListenerRegistry getInstance() {
		return INSTANCE;
	}

	public static ListenerRegistry getWorker() {
		return INSTANCE;
	}

	public synchronized void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	public boolean checkDevice(Device device) throws IOException {
		return addDevice(device);
	}

	public void flush() {
		wake();
	}

	/**
	 * Drops the connection; the thread connects again to the device set by then.
	 */
	public void cancel() {
		synchronized (this) {
			wakes++;
		}
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	public void reset() {
		cancel();
	}

	public void refresh() {
		wake();
	}
}
