/*
 * Publishes a media server hosted on the phone over UPnP, through one shared instance. The
 * constructor builds a fixed description and a ContentDirectory service with four actions: Browse
 * is answered by this object and the other three by Constant. init creates the instance once and
 * calls refresh, which registers two handlers on the local HttpServer, opens the multicast socket
 * whose receiver thread feeds onPacket, and announces. onPacket and announce build SSDP messages
 * with a %s placeholder that send fills with the description URL for each destination, rewriting
 * device.address and device.location every time. release undoes refresh under the class lock and
 * then the instance lock that refresh and send also take.
 */
package app.device2;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import app.applet.ContentDirectory;
import app.async.HttpExchange;
import app.async.HttpServer;
import app.http.Action;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.Dispatcher;
import app.http.HttpResourceLoader;
import app.http.Macro;
import app.http.StateVariable;
import app.http.UpnpException;
import app.tasks.DispatchTask;
import app.tasks.NestEventHandler;
import jobs.scheduling.SchedulerConfigFactory;
import net.jalvovia.header.NameValuePair;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.jar.Attributes;

/**
 * The phone's own UPnP MediaServer: a root device whose ContentDirectory answers Browse from the
 * phone's music library (ContentDirectory). Its description and service are served by the loaders'
 * local HttpServer, and it answers SSDP searches, so renderers and the applets' own searches find
 * it (the applets leave device out of their lists of other servers). refresh announces it again;
 * stop says byebye; release also closes the SSDP socket and takes the pages off the server.
 */
public final class Registry implements Action.Invoker {
	public static Registry instance;

	public final CachedResponse device;
	public final ContentDirectoryService service;
	public final ContentDirectory directory;
	public final String path;
	public MulticastSocket socket;
	public Timer timer;

	public Registry(Activity activity) {
		// Name-based UUID from "MediaServer" plus the ANDROID_ID, so the same phone gets the same
		// UDN and page paths on every run.
		String id = UUID.nameUUIDFromBytes(("MediaServer" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes(StandardCharsets.UTF_8)).toString();
		path = "/" + id;
		// The SCPD, control and event URLs in the description all start with this path, which
		// refresh hands to service.requestHandler.
		String servicePath = path + "/urn:upnp-org:serviceId:ContentDirectory";
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
				+ "<friendlyName>" + Build.MODEL + "</friendlyName><manufacturer>Jalraren</manufacturer><modelName>" + Build.MODEL + "</modelName>"
				+ "<UDN>uuid:" + id + "</UDN><serviceList><service>"
				+ "<serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
				+ "<SCPDURL>" + servicePath + "/scpd.xml</SCPDURL><controlURL>" + servicePath + "/control</controlURL>"
				+ "<eventSubURL>" + servicePath + "/event</eventSubURL></service></serviceList></device></root>";
		// the urls of the service read here resolve against a location; send() sets the one renderers reach
		device = new CachedResponse(xml, "http://localhost" + path, null);
		service = new ContentDirectoryService();
		service.device = device;
		// The list is emptied first so that it holds only this service object, whatever the
		// constructor put there.
		device.services.clear();
		device.services.add(service);
		directory = new ContentDirectory(activity.getApplicationContext(), this);

		StateVariable updateId = new StateVariable("SystemUpdateID", "ui4", true);
		// Starts at "0", the same value that the GetSystemUpdateID constant below always returns.
		updateId.value = "0";
		service.addStateVariable(updateId);
		addAction(this, "Browse", new String[] { "ObjectID", "BrowseFlag", "Filter", "StartingIndex", "RequestedCount", "SortCriteria" },
				new String[] { "Result", "NumberReturned", "TotalMatches", "UpdateID" });
		addAction(new Constant("SearchCaps", ""), "GetSearchCapabilities", new String[0], new String[] { "SearchCaps" });
		addAction(new Constant("SortCaps", ""), "GetSortCapabilities", new String[0], new String[] { "SortCaps" });
		addAction(new Constant("Id", "0"), "GetSystemUpdateID", new String[0], new String[] { "Id" });
	}

	/** A hosted action; each argument has a state variable A_ARG_TYPE_name of its own. */
	private void addAction(Action.Invoker invoker, String name, String[] in, String[] out) {
		Action action = new Action(name, invoker);
		action.service = service;
		// Inputs are indexed first, then outputs: for Browse, i from 0 to 5 are the inputs, and 6
		// to 9 are Result, NumberReturned, TotalMatches and UpdateID.
		for (int i = 0; i < in.length + out.length; i++) {
			String arg = i < in.length ? in[i] : out[i - in.length];
			StateVariable v = service.findStateVariable(arg.equals("Id") ? "SystemUpdateID" : "A_ARG_TYPE_" + arg);
			if (v == null) {
				// The whole name must end in one of these words to get ui4: StartingIndex,
				// RequestedCount, NumberReturned, TotalMatches and UpdateID become ui4, while
				// ObjectID, Filter and Result stay string.
				v = new StateVariable("A_ARG_TYPE_" + arg, arg.matches(".*(Index|Count|Returned|Matches|UpdateID)") ? "ui4" : "string", false);
				service.addStateVariable(v);
			}
			// Code 1 marks an input, 3 the first output and 2 any later output; for Browse, Result
			// gets 3 and the other three outputs get 2.
			action.arguments.add(new Action.Argument(arg, i < in.length ? 1 : i == in.length ? 3 : 2, v));
		}
		service.actions.add(action);
	}

	public static final class Constant implements Action.Invoker {
		public final String name;
		public final String value;

		public Constant(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public void invoke(Attributes in, ArrayList<NameValuePair> out) {
			out.add(new NameValuePair(name, value));
		}
	}

	/** Browse: ContentDirectory fills the four results. */
	@Override
	public void invoke(Attributes in, ArrayList<NameValuePair> out) throws UpnpException {
		SchedulerConfigFactory result = new SchedulerConfigFactory(), returned = new SchedulerConfigFactory(),
				total = new SchedulerConfigFactory(), update = new SchedulerConfigFactory();
		try {
			// An absent argument reaches Long.parseLong as null, which it rejects just as it
			// rejects non-numeric text, so both cases become error 402.
			directory.browse(in.getValue("ObjectID"), in.getValue("BrowseFlag"), in.getValue("Filter"), Long.parseLong(in.getValue("StartingIndex")),
					Long.parseLong(in.getValue("RequestedCount")), result, returned, total, update);
		} catch (NumberFormatException e) {
			throw new UpnpException(402, "Invalid Args");
		}
		out.add(new NameValuePair("Result", String.valueOf(result.clockProvider)));
		out.add(new NameValuePair("NumberReturned", String.valueOf(returned.clockProvider)));
		out.add(new NameValuePair("TotalMatches", String.valueOf(total.clockProvider)));
		out.add(new NameValuePair("UpdateID", String.valueOf(update.clockProvider)));
	}

	/**
	 * Only the first call creates the instance, but every call runs refresh, so each later init
	 * registers the pages again and announces again.
	 */
	public static synchronized void init(Activity activity) {
		if (instance == null)
			instance = new Registry(activity);
		instance.refresh();
	}

	/** Puts the pages on the local server, opens the SSDP socket and announces the device. */
	public synchronized void refresh() {
		HttpServer server = HttpResourceLoader.getBackgroundExecutor();
		// Without the local server nothing is registered, opened or announced, because LOCATION
		// needs that server's port.
		if (server == null)
			return;
		server.register(path, new NestEventHandler(device));
		server.register(path + "/urn:upnp-org:serviceId:ContentDirectory", service.requestHandler);
		if (socket == null) {
			// kept only once it listens, as release may read it meanwhile
			MulticastSocket opened = null;
			try {
				// Created unbound so that address reuse can be switched on before bind, where it
				// takes effect; this lets other listeners share the SSDP port.
				opened = new MulticastSocket(null);
				opened.setReuseAddress(true);
				opened.bind(new InetSocketAddress(Dispatcher.port));
				opened.joinGroup(InetAddress.getByName(Dispatcher.address));
				socket = opened;
				new Dispatcher.Receiver(socket, (from, local, port, data, len) -> onPacket(from, data, len)).start();
				// Daemon timer, so it does not keep the process alive; its task first runs after
				// 60 seconds and then every 60 seconds until release cancels it.
				timer = new Timer(true);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						new DispatchTask(Registry.this, 8).run();
					}
				}, 60000, 60000);
			} catch (Exception e) {
				e.printStackTrace();
				// After a failure socket stays null and timer may be unset; the next refresh tries
				// again, and release returns early without reaching the timer.
				socket = null;
				if (opened != null)
					opened.close();
			}
		}
		// Sent even when the socket setup failed, since send opens a socket of its own.
		announce("ssdp:alive");
	}

	public void stop() {
		announce("ssdp:byebye");
	}

	public static synchronized void release() {
		Registry registry = instance;
		if (registry == null)
			return;
		// Taking the instance lock after the class lock waits out a running refresh or send.
		synchronized (registry) {
		// A null socket means it was never opened or is already released, so a second call does
		// nothing; the instance stays for the next init.
		if (registry.socket == null)
			return;
		registry.stop();
		registry.socket.close();
		registry.socket = null;
		registry.timer.cancel();
		HttpServer server = HttpResourceLoader.getBackgroundExecutor();
		if (server != null) {
			synchronized (server.registry.handlers) {
				server.registry.handlers.entries.remove(registry.path);
				server.registry.handlers.entries.remove(registry.path + "/urn:upnp-org:serviceId:ContentDirectory");
			}
		}
		}
	}

	public static void clear() {
		release();
	}

	/**
	 * Releases the shared instance, which need not be this object.
	 */
	public void shutdown() {
		release();
	}

	/** Drops the subscriptions that were not renewed in time. */
	public void prune() {
		long now = System.currentTimeMillis();
		synchronized (service) {
			for (Iterator<Macro> it = service.subscriptions.values().iterator(); it.hasNext();) {
				Macro sub = it.next();
				// Renewed at 1,000 ms with a timeout of 1,800,000 ms, a subscription is kept until
				// now passes 1,801,000.
				if (sub.lastRenewed + sub.timeoutMs < now)
					it.remove();
			}
		}
	}

	/** The search targets the device answers to: root device, its UDN, its type and its service. */
	private String[] targets() {
		return new String[] { "upnp:rootdevice", device.udn, device.deviceType, service.serviceType };
	}

	private String usn(String target) {
		// The UDN is its own USN; any other target is appended after "::", giving
		// UDN::upnp:rootdevice for the root device.
		return target.equals(device.udn) ? target : device.udn + "::" + target;
	}

	public void onPacket(SocketAddress from, byte[] data, int len) {
		HttpExchange search = HttpExchange.bodyOf(data, len);
		if (search == null || !search.method.equals("M-SEARCH"))
			return;
		String st = search.getHeader("ST");
		for (String target : targets()) {
			// ssdp:all matches all four targets and gets four responses; any other ST gets at most
			// one, for the target equal to it.
			if (st.equals("ssdp:all") || st.equals(target))
				send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: %s\r\nSERVER: POSIX, UPnP/1.0, Jalraren\r\nST: " + target
						+ "\r\nUSN: " + usn(target) + "\r\n\r\n", from);
		}
	}

	private void announce(String nts) {
		// NOTIFY goes to the multicast group, while search responses go back to the address the
		// search came from.
		InetSocketAddress group = new InetSocketAddress(Dispatcher.address, Dispatcher.port);
		for (String target : targets())
			send("NOTIFY * HTTP/1.1\r\nHOST: " + Dispatcher.address + ":" + Dispatcher.port + "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: %s\r\nNT: " + target
					+ "\r\nNTS: " + nts + "\r\nSERVER: POSIX, UPnP/1.0, Jalraren\r\nUSN: " + usn(target) + "\r\n\r\n", group);
	}

	/** Sends a message whose LOCATION is the description's URL on the address that reaches to. */
	private synchronized void send(String message, SocketAddress to) {
		HttpServer server = HttpResourceLoader.getBackgroundExecutor();
		if (server == null)
			return;
		try (DatagramSocket out = new DatagramSocket()) {
			// Connecting picks the route to the destination, so getLocalAddress gives the phone's
			// address on that destination's network.
			out.connect(to);
			device.address = AddressUtil.format(out.getLocalAddress());
			device.location = "http://" + device.address + ":" + server.getPort() + path;
			byte[] bytes = String.format(message, device.location).getBytes(StandardCharsets.UTF_8);
			out.send(new DatagramPacket(bytes, bytes.length));
		} catch (Exception e) {
			// A failed send only prints its stack trace; that message is lost and the remaining
			// ones still go out.
			e.printStackTrace();
		}
	}
}
