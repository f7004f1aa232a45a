package app.logging;

import com.jalraren.mobile.MainActivity;

import app.device2.Device;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.Timer;

/**
 * The protocol thread of the primary amplifier (device type 6). It connects to the device at the
 * address and port the layout or discovery gave it (Device.address, Device.lastIndex), hands
 * every line it reads to ProtocolHandler.readMessages, and writes the command lines of buttons
 * and sliders through send. After a lost connection it waits until it is woken.
 */
public class AppRuntime extends Thread {
	public static final AppRuntime INSTANCE = new AppRuntime("JalrarenCommsThread");
	private static final int BUFFER_SIZE = 4096;

	public Set<Device> devices;
	public Device device;
	public MainActivity handler;
	public volatile boolean running;
	public volatile boolean connected;
	public volatile boolean enabled;
	public boolean paused;
	public int wakes;
	public Socket socket;
	public OutputStream output;
	public Timer keepAliveTimer;
	public Thread workerThread;

	protected AppRuntime(String name) {
		super(name);
	}

	public static AppRuntime getInstance() {
		return INSTANCE;
	}

	public static AppRuntime instance() {
		return INSTANCE;
	}

	public static AppRuntime getWorker() {
		return INSTANCE;
	}

	public synchronized void setDevices(Set<Device> devices) throws IOException {
		this.devices = devices;
	}

	public synchronized void setHandler(MainActivity handler) {
		this.handler = handler;
	}

	public synchronized void setDevice(Device device) {
		// a layout's device is set as its address is read, before it joins the set: its announcement needs it there
		if (devices != null)
			devices.add(device);
		this.device = device;
		// a thread whose link was lost waits for a wake: a new layout's device is one
		wake();
	}

	/**
	 * Adds the device to the set and makes it the one connected to. Returns true when that
	 * changed the device; a connection to the previous one is closed.
	 */
	public synchronized boolean addDevice(Device device) throws IOException {
		if (devices != null)
			devices.add(device);
		if (this.device == device)
			return false;
		this.device = device;
		if (socket != null)
			socket.close();
		return true;
	}

	public void persist() {
		wake();
	}

	/**
	 * Asks for the state of the system once connected; the thread is woken if it waits.
	 */
	public void begin() {
		wake();
	}

	public synchronized void wake() {
		wakes++;
		paused = false;
		notifyAll();
	}

	public synchronized void notifyWork() {
		notifyAll();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnected(CommandHolder info) {
		return connected && info != null;
	}

	public String getDeviceAddress() {
		Device current = device;
		return current != null && current.address != null ? current.address.getHostAddress() : null;
	}

	public String getHostAddress() {
		return getDeviceAddress();
	}

	/**
	 * Writes a command line. Returns false when there is no connection or the write fails.
	 */
	public boolean send(byte[] data, int length) {
		OutputStream out = output;
		if (!connected || out == null)
			return false;
		try {
			synchronized (out) {
				out.write(data, 0, length);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			LogHandler.logWarning(getName(), "send: " + e.getMessage());
			return false;
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		for (;;) {
			Device target;
			int seen;
			synchronized (this) {
				while (paused || device == null || device.address == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				target = device;
				seen = wakes;
			}
			try {
				Socket s = new Socket();
				s.setTcpNoDelay(true);
				s.connect(new InetSocketAddress(target.address, target.lastIndex));
				socket = s;
				output = s.getOutputStream();
				InputStream in = new BufferedInputStream(s.getInputStream(), BUFFER_SIZE);
				connected = true;
				enabled = true;
				running = true;
				LogHandler.logInfo(getName(), "Connected to " + target.address);
				sendPending();
				while (running) {
					in.mark(1);
					if (in.read() < 0)
						break;
					in.reset();
					ProtocolHandler.readMessages(handler, devices, in, buffer);
				}
			} catch (IOException | IllegalArgumentException e) {
				LogHandler.logWarning(getName(), "Connection: " + e.getMessage());
			} finally {
				running = false;
				connected = false;
				enabled = false;
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e) {
				}
				socket = null;
				output = null;
				// a wake during the connection makes the thread connect again at once
				synchronized (this) {
					if (wakes == seen)
						paused = true;
				}
			}
		}
	}

	/**
	 * Sends the commands kept for devices while there was no connection.
	 */
	private void sendPending() {
		Set<Device> set = devices;
		if (set == null)
			return;
		for (Device d : set) {
			String command = d.cache.pendingCommand;
			if (command != null) {
				d.cache.pendingCommand = null;
				byte[] b = command.getBytes();
				if (!send(b, b.length) && d.cache.pendingCommand == null)
					d.cache.pendingCommand = command;
			}
		}
	}
}
