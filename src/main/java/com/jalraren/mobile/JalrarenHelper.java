package com.jalraren.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.action.ContextTask;
import app.action.DeviceDiscoveryListener;
import app.action.DialogRunnable;
import app.action.LayoutTaskRunnable;
import app.action.LayoutUpdateDialogRunnable;
import app.action.ProgressMessageRunnable;
import app.action.TemplateLoader;

import app.applet.TaskRunnable2;

import app.core.AppHelper;
import app.core.CommandUtils;

import app.device.Charsets;
import app.device.IpCommandThread;
import app.device.IrCommandThread;
import app.device.MacroRunner;
import app.device.RouterCommand;

import app.device2.AddressUtil;
import app.device2.Device;
import app.device2.WifiWakeLock;

import app.discovery.ServiceDiscovery;
import app.discovery.ServiceDiscoveryListener;
import app.discovery.ServiceRecord;

import app.layout.Container;
import app.layout.LayoutUtils;

import app.logging.LogHandler;
import app.logging.MdnsResolver;
import app.logging.ZoneManager;

import app.tasks.IntegraTask;
import app.tasks.SwitchRunnable;
import app.tasks.SwitchRunnable2;

import util.LockSource;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jcifs.context.SingletonContext;
import jcifs.netbios.UniAddress;

/**
 * Static helpers for settings, layout files, device discovery and file transfer.
 */
public final class JalrarenHelper {
	/**
	 * Current app state; dispatchAction ignores device (8) and macro (7) actions while it is null,
	 * and runDiscovery reuses it instead of a fresh AppState in demo mode.
	 */
	public static AppState session;
	public static boolean pendingFlagA;
	// from preferences
	public static boolean checkboxPref = true;
	public static boolean checkboxPref2 = true;
	public static boolean adpUpdates = true;
	public static boolean sounds = true;
	// use the system fonts (not ones downloaded)
	public static boolean systemFonts;
	public static boolean nightfallChecked;
	public static boolean nightfallPending;
	/** whether logging is enabled */
	public static boolean logging;
	public static int counter;
	public static boolean updateCheck;
	public static boolean pendingFlag;
	public static boolean started;
	/**
	 * networkLock guards networkInterface in acquireNetwork and hasNetwork; both locks are
	 * assigned once in the static block below.
	 */
	public static final LockSource.PowerLock powerLock;
	public static final LockSource.NetworkLock networkLock;
	// Wi-Fi and power locks
	public static WifiWakeLock wifiAndPower;
	// active Wi-Fi network to use
	public static NetworkInterface networkInterface;
	// Helper for finding/using a Wi-Fi interface
	public static AddressUtil wifiHelper;
	public static final UUID EMPTY_UUID = new UUID(0,0);
	// system audio manager
	public static AudioManager audioManager;
	// 0 for normal operation, otherwise demo mode
	public static byte mode = 0;
	/** selected layout: 0 auto, 1 cosmos, 2 darkness, 3 nightfall, 10 and up an uploaded slot */
	public static byte layoutIndex;
	// sub directory of the active layout below baseDir
	public static String layoutSubdir;
	// bit mask of downloaded template layouts (1 cosmos, 2 darkness, 4 nightfall)
	public static byte downloadedLayouts;
	// directory of the active template layout
	public static String layoutDir;
	// number of uploaded layout slots
	public static byte uploadSlots;
	/**
	 * Slot that receiveFiles last wrote into; -1 until a transfer picks one.
	 */
	public static byte currentSlot = -1;
	public static boolean readyFlag;
	/**
	 * Layout version text; initStorage sets it to "0" for slot layouts or to the first line of a
	 * legacy version.txt.
	 */
	public static String version = "0";
	public static String layoutName;
	/**
	 * Value kept when no adp_version.txt exists; initStorage treats 3.2 and up as the slot layout
	 * with subdirectory "0/", and downloadTemplateForScreen may overwrite it from a template's
	 * version.txt.
	 */
	public static float adpVersion = 2.3f;
	public static ArrayList pendingItems;
	/**
	 * Second line of adp_version.txt; initStorage generates and writes a random UUID when it is
	 * missing.
	 */
	public static String deviceUuid;
	/**
	 * Used by handleLink and handleUri, where the first capture group of each successive match
	 * becomes the next token.
	 */
	public static final Pattern pattern = Pattern.compile("", Pattern.UNICODE_CASE);
	/**
	 * Root of every layout path, set by initStorage with a trailing slash; paths here are built by
	 * plain concatenation onto it, so it must be set before any of them is used.
	 */
	public static String baseDir;
	// set while pressBack() forwards the back key
	public static boolean backPressed;
	/**
	 * One player shared by every SoundThread; each new sound resets it, so a sound started while
	 * another plays stops the earlier one.
	 */
	public static final MediaPlayer player = new MediaPlayer();
	// number of layout list requests sent
	public static int pendingRequests;
	/**
	 * Result of the last downloadTemplate call: false after a successful unzip, true after any
	 * failure.
	 */
	public static boolean downloadFailed;
	public static int selectedIndex = -1;
	
	static {
		// shared locks for network and power access
		final LockSource source = new LockSource();
		// Both final locks are taken from one LockSource created when the class loads.
		powerLock = source.powerLock;
		networkLock = source.networkLock;
	}

	/** An active top level activity, used for running actions on the UI thread */
	public static Activity mainActivity;

	/**
	 * Directory of the active layout: baseDir ".../files/" plus layoutSubdir "0/" gives
	 * ".../files/0/"; layoutSubdir is empty for legacy flat layouts.
	 */
	public static String getLayoutDir() {
		return baseDir + layoutSubdir;
	}

	/**
	 * Template layouts (indexes 1 to 9) keep all assets directly in layoutDir, as does any layout
	 * while layoutName is null (runDiscovery clears it); auto (0) and uploaded slots (10 and up)
	 * keep them in the backgrounds/ folder of the active layout directory.
	 */
	public static String getBackgroundsDir() {
		if (layoutIndex != 0 && layoutIndex < 10) {
			return layoutDir;
		}
		if (layoutName == null) {
			return layoutDir;
		}
		return baseDir + layoutSubdir + "backgrounds/";

	}
	/**
	 * Same selection rule as getBackgroundsDir, ending in button_images/ for an active layout.
	 */
	public static String getButtonImagesDir() {
		if (layoutIndex != 0 && layoutIndex < 10) {
			return layoutDir;
		}
		if (layoutName == null) {
			return layoutDir;
		}
		return baseDir + layoutSubdir + "button_images/";
	}

	/**
	 * Same selection rule again, ending in fonts/.
	 */
	public static String getFontsDir() {
		if (layoutIndex != 0 && layoutIndex < 10) {
			return layoutDir;
		}
		if (layoutName == null) {
			return layoutDir;
		}
		return baseDir + layoutSubdir + "fonts/";
	}


	/**
	 * Find the active network interface, waiting up to a second for the network lock.
	 */
	public static synchronized boolean acquireNetwork() {
		// Synchronized on the class, so concurrent callers queue here before trying the lock;
		// without an application context nothing is looked up and false is returned.
		final Context context = JalrarenApplication.appContext;
		if (context != null) {
			// The Wi-Fi and power lock holder is created once, on the first call that has a
			// context.
			if (wifiAndPower == null) {
				wifiAndPower = new WifiWakeLock(context.getSystemService(Context.WIFI_SERVICE), context.getSystemService(Context.POWER_SERVICE));
			}
			// wait to acquire before continuing
			try {
				// Waits at most one second; a timeout or an interrupt leaves networkInterface
				// untouched and returns false, and the interrupt is swallowed.
				if (networkLock.tryLock(1000, TimeUnit.MILLISECONDS)) {
					try {
						// The cached helper is reused when present; a new one is built otherwise
						// and only stored in wifiHelper once it has produced an interface.
						AddressUtil helper = wifiHelper;
						if (helper == null) {
							helper = new AddressUtil(context);
						}
						// networkInterface is overwritten even with null, so a failed lookup
						// clears an interface found earlier.
						networkInterface = helper.getInterface();
						if (networkInterface != null) {
							wifiHelper = helper;
							return true;
						}
					} finally {
						networkLock.unlock();
					}
				}
			} catch (InterruptedException e) {}
		}
		return false;
	}

	/**
	 * Return true if a network interface is known or Wi-Fi is enabled (does not check validity).
	 */
	public static boolean hasNetwork() {
		// tryLock without waiting: if another thread holds the lock, the cached interface is not
		// consulted and the answer falls back to the Wi-Fi state.
		if (networkLock.tryLock()) {
			try {
				if (networkInterface != null) {
					return true;
				}
			} finally {
				networkLock.unlock();
			}
		}
		final Context context = JalrarenApplication.appContext;
		if (context != null) {
			// An enabled Wi-Fi radio counts as network even when no interface has been found.
			final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (manager != null && manager.isWifiEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also fetches the AudioManager on the first call that finds an application context; later
	 * calls only replace the activity.
	 */
	public static void setMainActivity(Activity act) {
		mainActivity = act;
		if (JalrarenHelper.audioManager == null) {
			final Context context = JalrarenApplication.appContext;
			if (context != null) {
				JalrarenHelper.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}
		}
	}

	/** A helper for sending a UI-safe message. */
	public static void sendMessage(int cmd, Object msg) {
		// The handler is held weakly, so the message is dropped without notice when none is
		// registered or it has been collected.
		final Handler handler = getHandler();
		if (handler != null) {
			handler.obtainMessage(cmd, msg).sendToTarget();
		}
	}

	public static void sendStatus(Object msg) {
		// Status messages use what 3 and arg1 1, the same shape the default branch of
		// dispatchAction uses for its error text.
		final Handler handler = getHandler();
		if (handler != null) {
			handler.obtainMessage(3, 1, 0, msg).sendToTarget();
		}
	}

	public static void dispatchOnUi(int count, String[] data, int type, Object arg) {
		// Nothing runs without a registered activity.
		final Activity activity = mainActivity;
		if (activity != null) {
			// actions touching the views run on the UI thread
			if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4 && type != 12) {
				// Types other than 0 to 4 and 12 run right here on the caller's thread, with the
				// activity as context.
				dispatchAction(activity, count, data, type, null, arg);
			} else {
				// Types 0 to 4 and 12 start activities or call MainActivity view methods, so they
				// are wrapped in an IntegraTask and run on the UI thread.
				activity.runOnUiThread(new IntegraTask(count, data, type, arg));
			}
		}
	}

	public static void handleLink(String link, Object arg) {
		if (link == null) {
			return;
		}
		// Room for five tokens only; a link producing a sixth match throws
		// ArrayIndexOutOfBoundsException.
		final String data[] = new String[5];
		int count = 0;
		Matcher matcher = pattern.matcher(link);
		// Each match's first group fills the next slot: data[0] is the command name, the rest its
		// arguments.
		while (matcher.find()) {
			data[count] = matcher.group(1);
			count++;
		}
		// A command and at least one argument are required; zero or one token does nothing.
		if (count > 1) {
			final int type = CommandUtils.parseCommandType(data[0]);
			dispatchOnUi(count, data, type, arg);
		}
	}

	public static void handleUri(Context context, String uri) {
		if (uri == null) {
			return;
		}
		final String groups[] = new String[5];
		int count = 0;
		Matcher matcher = pattern.matcher(uri);
		while (matcher.find()) {
			groups[count] = matcher.group(1);
			count++;
		}
		// Same tokenizing as handleLink; with fewer than two tokens nothing happens.
		if (count > 1) {
			final int type = CommandUtils.parseCommandType(groups[0]);
			// A null context drops the command after parsing.
			if (context != null) {
				if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4 && type != 12) {
					// Non-UI types run at once against the activity that LayoutUtils finds for the
					// context.
					dispatchAction(LayoutUtils.getActivity(context), count, groups, type, null, null);
				} else {
					// UI types are posted to the main handler as a ContextTask and are lost when
					// no handler is registered.
					final Handler handler = getHandler();
					if (handler != null) {
						handler.post(new ContextTask(context, count, groups, type));
					}
				}
			}
		}
	}

	public static void retryAction(Context context, int count, String[] data, int type, int[] retries, Object arg) {
		// retries is one counter shared along the whole retry chain; after the fifth retry the
		// action is abandoned silently.
		if (++retries[0] <= 5) {
			final Handler handler = getHandler();
			if (handler != null) {
				// The delay is 10 shifted left by the attempt number: 20, 40, 80, 160 and 320 ms,
				// about 620 ms in all before giving up.
				handler.postDelayed(() -> dispatchAction(context, count, data, type, retries, arg), 10 << retries[0]);
			}
		}
	}

	/**
	 * Runs one parsed action: data[0] is the command, data[1] onward its fields, count the number
	 * of tokens filled. Numeric fields go through Integer.parseInt, so a malformed or missing
	 * field throws NumberFormatException out of this method. retries is null on a first attempt,
	 * and the view actions allocate a counter when they first need a retry.
	 */
	public static void dispatchAction(Context context, int count, String[] data, int type, int[] retries, Object extra) {
		switch (type) {
		case 0:
			// open a URI, or launch an installed package
			try {
				// Type 0: a value with a scheme is opened with ACTION_VIEW, one without is taken
				// as a package name and launched if installed; any failure, such as no matching
				// activity, is swallowed.
				Uri dataUri = Uri.parse(data[1]);
				if (dataUri.getScheme() != null) {
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(dataUri);
					context.startActivity(i);
				} else {
					final Intent intent = context.getPackageManager().getLaunchIntentForPackage(data[1]);
					if (intent != null) {
						context.startActivity(intent);
					}
				}
			} catch (Exception e) {}
			break;
		case 1:
			// Type 1 switches page, data[1] being the page id and data[2] the panel. It counts as
			// done once pageLayout exists, even when the page is already current and nothing runs;
			// before that it is retried.
			if (context instanceof MainActivity) {
				boolean success = false;
				MainActivity activity = (MainActivity) context;
				final int page = Integer.parseInt(data[1]);
				final int panel = Integer.parseInt(data[2]);
				if (activity.pageLayout != null) {
					if (page != activity.currentPageId) {
						new RetryRunnable(activity, page, panel, extra).run();
					}
					success = true;
				}
				if (!success) {
					retryAction(context, count, data, type, retries == null ? new int[1] : retries, extra);
				}
			}
			break;
		case 2:
			if (context instanceof MainActivity) {
				// Type 2 hides a view; a false return from MainActivity schedules a retry.
				if (!((MainActivity) context).hideViewById(Integer.parseInt(data[1]), Integer.parseInt(data[2]))) {
					retryAction(context, count, data, type, retries == null ? new int[1] : retries, extra);
				}
			}
			break;
		case 3:
			if (context instanceof MainActivity) {
				// Type 3 animates one view and type 4 below all views; as with type 2, a false
				// return schedules a retry.
				if (!((MainActivity) context).animateViewById(Integer.parseInt(data[1]), Integer.parseInt(data[2]))) {
					retryAction(context, count, data, type, retries == null ? new int[1] : retries, extra);
				}
			}
			break;
		case 4:
			if (context instanceof MainActivity) {
				if (!((MainActivity) context).animateAllViews(Integer.parseInt(data[1]))) {
					retryAction(context, count, data, type, retries == null ? new int[1] : retries, extra);
				}
			}
			break;
		case 11:
			// Type 11 plays the file named by data[1], resolved against the active layout's sound
			// folder.
			SoundPlayer.playSound(data[1]);
			break;
		case 12:
			// Type 12 scrolls to a panel and, unlike types 1 to 4, is never retried.
			if (context instanceof MainActivity) {
				((MainActivity) context).scrollToPanel(Integer.parseInt(data[1]), Integer.parseInt(data[2]));
			}
			break;
		case 6:
			// Type 6 sends a network command on its own thread built from three fields.
			Thread ipThread = new IpCommandThread(data[1], data[2], data[3]);
			ipThread.start();
			break;
		case 8:
			// run a device action
			if (session != null) {
				// Type 8: data[1] is the command, data[2] the device index and data[3], when
				// present, a pin number that defaults to 0.
				final int pin = count > 3 ? Integer.parseInt(data[3]) : 0;
				final int devIndex = Integer.parseInt(data[2]);
				// Only the first device with a matching index gets the command; with no match
				// nothing happens.
				for (Device device : session.devices) {
					if (device.index == devIndex) {
						new RouterCommand(device, data[1], pin, 0).start();
						break;
					}
				}
			}
			break;
		case 9:
			// Type 9 sends an IR command; data[2] must be numeric.
			Thread irThread = new IrCommandThread(context, data[1], Integer.parseInt(data[2]));
			irThread.start();
			break;
		case 7:
			// run a macro of the ID specified..
			if (session != null) {
				// Type 7 runs a macro by numeric id; the context is passed as an Activity only
				// when it is one, otherwise null.
				new MacroRunner(context instanceof Activity ? (Activity) context : null, Integer.parseInt(data[1]), extra);
			}
			break;
		default:
			// report an unsupported action
			final Handler handler = JalrarenHelper.getHandler();
			// Types 5, 10 and every unknown value report the action_err string through the
			// handler; context must be non-null for getString.
			if (handler != null) {
				handler.obtainMessage(3, 1, 0, context.getString(R.string.action_err)).sendToTarget();
			}
		}
	}

	public static void postDelayedTask(Runnable task, int delay) {
		final Handler handler = getHandler();
		if (handler != null) {
			// Every task posted here shares the ZoneUpdate class as its token, so removing that
			// token first cancels any earlier pending task: two calls within the delay run only
			// the second task.
			handler.removeCallbacksAndMessages(ZoneManager.ZoneUpdate.class);
			// postAtTime with an uptime deadline is used because it is the Handler call that takes
			// a token.
			handler.postAtTime(task, ZoneManager.ZoneUpdate.class, SystemClock.uptimeMillis() + delay);
		}
	}

	/**
	 * Browses three mDNS service types and adds each resolved service to addresses as {name,
	 * project attribute}. On the first resolve a SwitchRunnable2 thread, given the discovery and
	 * callback, is started. If all three browses stop with nothing resolved, callback runs
	 * directly, and it also runs at once when no discovery can be created or setup throws. Returns
	 * the discovery so the caller can stop it, or null.
	 */
	public static ServiceDiscovery startDiscovery(final Context context, final List<String[]> addresses, final Runnable callback) {
		ServiceDiscovery serviceDiscovery = null;
		// The result is not checked; a failure leaves networkInterface null and the Wi-Fi fallback
		// below is tried.
		acquireNetwork();
		try {
			final NetworkInterface networkInterfaces = networkInterface;
			if (networkInterfaces != null) {
				for (Enumeration<InetAddress> addrs = networkInterfaces.getInetAddresses(); addrs.hasMoreElements();) {
					final InetAddress addr = addrs.nextElement();
					// Binds discovery to the first IPv4 address of the interface that is not
					// loopback.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						serviceDiscovery = ServiceDiscovery.create(context, addr);
						break;
					}
				}
			}
			if (serviceDiscovery == null) {
				final AddressUtil helper = JalrarenHelper.wifiHelper;
				if (helper != null) {
					final int ipAddress = helper.wifiManager.getConnectionInfo().getIpAddress();
					// the Wi-Fi address is little-endian
					InetAddress addr = InetAddress.getByAddress(new byte[]{(byte) ipAddress, (byte) (ipAddress >> 8),
							(byte) (ipAddress >> 16), (byte) (ipAddress >> 24)});
					serviceDiscovery = ServiceDiscovery.create(context, addr);
				}
			}
			if (serviceDiscovery != null) {
				final ServiceDiscovery fServiceDiscovery = serviceDiscovery;
				fServiceDiscovery.setListener(new ServiceDiscoveryListener() {
					// One flag per service type, cleared as each browse stops or fails to start.
					public boolean ampPending = true;
					public boolean ammPending = true;
					public boolean ctrlPending = true;
					// Started at most once, on the first resolved service; its NEW state also
					// tells onDiscoveryStopped that nothing has been resolved yet.
					public final Thread thread = new Thread(new SwitchRunnable2(fServiceDiscovery, callback, 15));
					@Override
					public final void onStartFailed(String regType, String errorCode) {
						// A failed start is counted as a stop, so the all-stopped check below can
						// still complete.
						onDiscoveryStopped(regType);
					}
					@Override
					public final void onStopFailed(String regType) {}
					@Override
					public final void onServiceAdded(ServiceRecord service) {}
					@Override
					public final void onServiceResolved(ServiceRecord serviceInfo) {
						final String[] address = new String[2];
						address[0] = serviceInfo.getName();
						// The project attribute may be null; discoverProjects skips such entries.
						address[1] = serviceInfo.getAttribute("project");
						addresses.add(address);
						// Locks on callback, the same monitor onDiscoveryStopped uses, so the
						// state check and the thread start happen as one step relative to the
						// direct-callback check.
						synchronized (callback) {
							if (thread.getState() == Thread.State.NEW) {
								thread.start();
							}
						}
					}
					@Override
					public final void onServiceRemoved() {}
					@Override
					public final void onDiscoveryStarted() {}
					@Override
					public final void onDiscoveryStopped(String regType) {
						switch (regType) {
							case "_ax-ctrl._tcp":
								ctrlPending = false;
								break;
							case "_ax-amm._tcp":
								ammPending = false;
								break;
							case "_ax-amp._tcp":
								ampPending = false;
								break;
							default:
								break;
						}
						synchronized (callback) {
							// Once the thread has been started, the direct callback here is
							// skipped.
							if (thread.getState() != Thread.State.NEW) {
								return;
							}
							// callback runs here only when all three service types have stopped
							// with nothing resolved.
							if (!ampPending && !ammPending && !ctrlPending) {
								callback.run();
							}
						}
					}
				});
				// The three browses are started one after another on the same discovery object.
				serviceDiscovery.discover("_ax-ctrl._tcp");
				serviceDiscovery.discover("_ax-amm._tcp");
				serviceDiscovery.discover("_ax-amp._tcp");
			} else {
				// No usable address: callback runs at once so a caller waiting on it is released.
				LogHandler.logWarning("discover_devices", "");
				callback.run();
			}
		} catch (Exception e) {
			// Any setup failure also runs callback immediately; a discovery created before the
			// failure is still returned.
			LogHandler.logWarning("discover_devices", "mdns Exception");
			e.printStackTrace();
			callback.run();
		}
		return serviceDiscovery;
	}

	/**
	 * When addresses is null, runs its own discovery and waits for it. It then sends one LIST
	 * request per distinct project hash through MainActivity and blocks until context is notified.
	 * context must be a MainActivity. Returns app unchanged when at least one request went out and
	 * null when none did.
	 */
	public static AppState discoverProjects(Context context, AppState app, List<String[]> addresses) {
		final HashSet<String> usedProjectHashes = new HashSet<>();
		if (addresses == null) {
			addresses = new ArrayList<>(4);
			// The calling thread object and flags are handed to TaskRunnable2 so completion can be
			// signalled through them; the loop below waits while flags[0] stays true.
			final Thread thread = Thread.currentThread();
			final boolean[] flags = new boolean[1];
			flags[0] = true;
			final ServiceDiscovery serviceDiscovery = startDiscovery(context, addresses, new TaskRunnable2(thread, flags, 15));
			// wait up to five seconds for the discovery
			synchronized(thread) {
				// Each round waits 500 ms or until notified; an interrupt just starts the next
				// round, and the loop ends as soon as flags[0] reads false.
				for (int i = 0; i < 10 && flags[0]; i++) {
					try {
						thread.wait(500);
					} catch (InterruptedException e) {}
				}
			}
			// Discovery is stopped whether or not it finished, so late results no longer reach
			// addresses.
			if (serviceDiscovery != null) {
				serviceDiscovery.stop();
			}
		}
		int delay = 0;
		for (String[] address : addresses) {
			// HashSet.add returns false for a repeat, so each project hash is requested once;
			// entries without a project attribute are skipped.
			if (address[1] != null && usedProjectHashes.add(address[1])) {
				synchronized (JalrarenHelper.class) {
					// Incremented under the class lock before the request is sent.
					++pendingRequests;
				}
				((MainActivity) context).sendRequest("LIST", delay, // stagger requests
						new String[]{"projecthash", address[1]},
						new String[]{"layouts_only", ""},
						new String[]{"close_if_no_results", ""});
				// Requests are spaced 75 ms apart: the first at 0, the second at 75, the third at
				// 150.
				delay += 75;
			}
		}
		if (usedProjectHashes.size() != 0) {
			// Blocks with no timeout until context is notified; interrupts are ignored and the
			// wait restarts, so without a notify this thread does not return.
			synchronized (context) {
				for (;;) {
					try {
						context.wait(0);
						break;
					} catch (InterruptedException e) {}
				}
			}
		} else {
			// With no project hash found, null is returned in place of app.
			app = null;
		}
		return app;
	}

	/**
	 * Discovers devices for a layout, then waits on the calling thread while the TemplateLoader's
	 * state[0] says to. In normal mode, the first call for layout type 3 only records that the
	 * nightfall prompt is due and returns. Afterwards it attaches log threads, selects the active
	 * zone from the first page and stops discovery. It blocks for several seconds or more.
	 */
	public static void runDiscovery(final MainActivity context, final ProgressDialog dialog, final String ipAddress, int layoutType) {
		// Checked only while nightfallChecked is false, and never in demo mode.
		if (layoutType == 3 && !nightfallChecked && mode == 0) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference is written before returning, so this early return happens once per
			// install and the next call goes on to discovery.
			if (!preferences.getBoolean("nightfall_loaded", false)) {
				preferences.edit().putBoolean("nightfall_loaded", true).apply();
				nightfallPending = true;
				return;
			}
		}
		context.runOnUiThread(new DialogRunnable(dialog, 1));
		// Demo mode reuses the existing session when there is one; otherwise a fresh AppState is
		// filled.
		final AppState app = mode != 0 && session != null ? session : new AppState();
		// Clearing layoutName makes the asset directory getters and playSound fall back to
		// layoutDir.
		layoutName = null;
		ServiceDiscovery serviceDiscovery = null;
		final Thread thread = Thread.currentThread();
		final int[] state = new int[1];
		// The loader receives this thread and the state array; the wait loop below reads state[0]
		// and waits on this thread object.
		final TemplateLoader loader = new TemplateLoader(app, thread, state, ipAddress, context, layoutType, dialog);
		if (mode == 0) {
			acquireNetwork();
			try {
				final NetworkInterface networkInterfaces = networkInterface;
				if (networkInterfaces != null) {
					for (final Enumeration<InetAddress> addresses = networkInterfaces.getInetAddresses(); addresses.hasMoreElements();) {
						final InetAddress address = addresses.nextElement();
						// Same address choice as startDiscovery: the first non-loopback IPv4
						// address, else the Wi-Fi address.
						if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
							serviceDiscovery = ServiceDiscovery.create(context, address);
							break;
						}
					}
				}
				final AddressUtil helper = JalrarenHelper.wifiHelper;
				if (serviceDiscovery == null && helper != null) {
					// The little-endian int from WifiManager becomes four address bytes, as in
					// startDiscovery.
					final int wifiAddress = helper.wifiManager.getConnectionInfo().getIpAddress();
					// the Wi-Fi address is little-endian
					final InetAddress address = InetAddress.getByAddress(new byte[]{(byte) wifiAddress, (byte) (wifiAddress >> 8),
							(byte) (wifiAddress >> 16), (byte) (wifiAddress >> 24)});
					serviceDiscovery = ServiceDiscovery.create(context, address);
				}
				if (serviceDiscovery != null) {
					// DeviceDiscoveryListener is given the app state, the discovery and the
					// loader.
					serviceDiscovery.setListener(new DeviceDiscoveryListener(app, serviceDiscovery, loader));
					serviceDiscovery.discover("_ax-ctrl._tcp");
					serviceDiscovery.discover("_ax-amm._tcp");
					serviceDiscovery.discover("_ax-amp._tcp");
				} else {
					LogHandler.logWarning("discover_jalraren_devices", "");
					// No discovery possible: the loader runs directly on this thread.
					loader.run();
				}
			} catch (Exception e) {
				LogHandler.logWarning("discover_jalraren_devices", "mdns Exception");
				e.printStackTrace();
				loader.run();
			}
		} else {
			LogHandler.logInfo("discover_jalraren_devices", " demo mode so no discovery..");
			// Demo mode skips discovery entirely.
			loader.run();
		}
		synchronized (thread) {
			// Waits in 500 ms rounds: at most 10 rounds (about five seconds) while state[0] is 0,
			// without limit while it is 1, and any other value ends the wait. State 1 reached
			// after three rounds keeps the loop going past round 10 until it changes.
			for (int i = 0; (i < 10 && state[0] == 0) || state[0] == 1; i++) {
				try {
					thread.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		LogHandler.getInstance().attachThreads();
		if ((app.pages != null) && (app.pages.size() > 0)) {
			// The zone comes from the first page's selectedIndex, capped at MAX_ZONES - 1 so a
			// larger index selects the last zone.
			ZoneManager.getInstance().setActiveZone(context, app, Math.min(ZoneManager.MAX_ZONES - 1, app.pages.get(0).selectedIndex));
		}
		// Discovery is stopped only after the wait, so services found during it still reach the
		// listener.
		if (serviceDiscovery != null) {
			serviceDiscovery.stop();
		}
	}

	/**
	 * Resolve a host name, trying DNS, NetBIOS and mDNS; ".local" names try mDNS first.
	 */
	public static InetAddress resolveHost(String host) {
		if (host != null) {
			// Names ending in .local try mDNS, then NetBIOS, then DNS; other names try DNS,
			// NetBIOS, then mDNS. The first success wins, and a null host or three failures give
			// null.
			if (host.endsWith(".local")) {
				try {
					// The fully qualified app.mdns resolver, a different class from the
					// MdnsResolver imported for broadcast scans.
					return app.mdns.MdnsResolver.resolve(host);
				} catch (UnknownHostException e) {
					try {
						// The NetBIOS lookup goes through the name service client of the jcifs
						// singleton context.
						return ((UniAddress) SingletonContext.getInstance().getNameServiceClient().getByName(host)).toInetAddress();
					} catch (UnknownHostException e2) {
						try {
							return InetAddress.getByName(host);
						} catch (UnknownHostException e3) {}
					}
				}
			} else {
				try {
					return InetAddress.getByName(host);
				} catch (UnknownHostException e) {
					try {
						return ((UniAddress) SingletonContext.getInstance().getNameServiceClient().getByName(host)).toInetAddress();
					} catch (UnknownHostException e2) {
						try {
							return app.mdns.MdnsResolver.resolve(host);
						} catch (UnknownHostException e3) {}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetches and decodes an image, giving null on any I/O or URI failure or when BitmapFactory
	 * cannot decode the data. For non-https URLs the host is resolved here with resolveHost so
	 * .local and NetBIOS names work, the request goes to the numeric address, and the name is kept
	 * in the Host header; https URLs are opened as given. keepPath true copies the raw file part
	 * and fragment unchanged, false rebuilds the URL through URI. readTimeout is in milliseconds,
	 * and the connect timeout is fixed at 3 seconds.
	 */
	public static Bitmap loadBitmap(String address, boolean keepPath, Map headers, int readTimeout) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(address);
			final String protocol = url.getProtocol();
			final String host = url.getHost();
			if (!"https".equals(protocol)) {
				// connect to the resolved address so local names work as well
				final InetAddress resolved = resolveHost(host);
				// An unresolvable host throws UnknownHostException, which the IOException catch
				// turns into a null result.
				if (resolved == null) {
					throw new UnknownHostException();
				}
				if (keepPath) {
					final String ref = url.getRef();
					// The fragment is added back by hand because getFile holds only the path and
					// query.
					final String file = ref != null ? url.getFile() + "#" + ref : url.getFile();
					url = new URL(protocol, resolved.getHostAddress(), url.getPort(), file);
				} else {
					// The multi-argument URI constructor quotes characters not allowed in a URI,
					// so a space in the path becomes %20, and a % already present is quoted again.
					url = new URI(protocol, url.getUserInfo(), resolved.getHostAddress(), url.getPort(), url.getPath(),
							url.getQuery(), url.getRef()).toURL();
				}
			}
			final URLConnection connection = url.openConnection();
			// User info such as user:pa%20ss is URL-decoded to "user:pa ss" and sent as a Basic
			// Authorization header in Base64 without line breaks.
			if (url.getUserInfo() != null) {
				connection.setRequestProperty("Authorization",
						"Basic " + new String(Base64.encode(URLDecoder.decode(url.getUserInfo(), "UTF-8").getBytes(), Base64.NO_WRAP)));
			}
			// Host keeps the name from the URL even though the connection targets the resolved
			// address.
			connection.setRequestProperty("Host", host);
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(readTimeout);
			// Extra headers are added after the built-in ones; keys and values must be Strings or
			// the casts throw ClassCastException.
			if (headers != null) {
				for (String key : (Set<String>) headers.keySet()) {
					connection.addRequestProperty(key, (String) headers.get(key));
				}
			}
			bitmap = BitmapFactory.decodeStream(connection.getInputStream());
		} catch (IOException | URISyntaxException e) {}
		return bitmap;
	}

	public static Bitmap loadBitmap(String address) {
		// Plain load with the path rebuilt through URI and an 8 second read timeout.
		return loadBitmap(address, false, null, 8000);
	}

	public static Bitmap loadBitmapRawPath(String address) {
		// Same as loadBitmap, but the path and fragment are kept exactly as written.
		return loadBitmap(address, true, null, 8000);
	}

	/**
	 * Get the handler reference
	 */
	public static Handler getHandler() {
		// Null until handlerRef points at a live handler, and again once that handler has been
		// collected; every caller here checks for null.
		return handlerRef.get();
	}

	/**
	 * Starts out empty; the weak reference does not keep the handler alive.
	 */
	public static WeakReference<Handler> handlerRef = new WeakReference<>(null);

	public static void pressBack(Activity act) {
		// backPressed is true only while onBackPressed runs, so code it reaches can tell the press
		// came through here.
		backPressed = true;
		act.onBackPressed();
		backPressed = false;
	}

	public static void freeVersionMigration() {
		// Only on API 28 and lower, where the shared external storage path is built directly;
		// copies everything under that fixed directory into baseDir, which must be set, and copy
		// failures are only logged.
		if (Build.VERSION.SDK_INT <= 28) {
			final String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.jalraren.mobile/files/";
			try {
				org.apache.commons.io.FileUtils.copyDirectory(new File(path), new File(baseDir));
			} catch (IOException e) {
				LogHandler.logError("freeVersionMigration", " - ", e);
			}
		}
	}

	/** Connection values used for the layout file transfer */
	public static final class CommsManager {
		/**
		 * Port shared by the listening socket in receiveFiles and the client connect in
		 * sendDeviceInfo.
		 */
		public static int PORT = 9999;
		/**
		 * The current transfer thread; each start method closes the previous one's sockets before
		 * replacing it.
		 */
		public static CommsThread commsThread;

		/**
		 * Synchronized on CommsManager, so concurrent starts replace commsThread one at a time;
		 * the old thread is told to close its sockets but not joined.
		 */
		public static synchronized void startComms(Activity parent, boolean receiveMode, boolean sendMode, 
				InetAddress address, boolean upgrade) {
			if (commsThread != null) {
				LogHandler.logDebug("TCPClient", "start -- closing mCommsThread");
				commsThread.closeSockets();
				commsThread = null;
			}
			commsThread = new CommsThread(parent, receiveMode, sendMode, address, upgrade);
			commsThread.start();
		}
		/**
		 * Same replacement rule for a transfer that reads a stream the caller has already opened;
		 * the new thread receives in upgrade mode and closes only that stream.
		 */
		public static synchronized void startReceiving(Activity parent, InputStream is, String uploadName) {
			if (commsThread != null) {
				LogHandler.logDebug("TCPClient", "remote start -- closing mCommsThread");
				commsThread.closeSockets();
				commsThread = null;
			}
			commsThread = new CommsThread(parent, is, uploadName);
			commsThread.start();
		}

		public static final class CommsThread extends Thread {

			public static final int DEFAULT_MODE = 0;

			/**
			 * Total size from the upgrade header, compared with bytesReceived to decide success.
			 */
			public long expectedBytes;
			/**
			 * Sum of finished file bytes; the file in progress is counted through ticker.
			 */
			public long bytesReceived;
			/**
			 * cs is the client socket opened by sendDeviceInfo, sss the listening socket and ss
			 * the data socket receiveFiles reads; in upgrade mode ss is the same socket as cs.
			 */
			public Socket cs;
			public ServerSocket sss;
			public boolean sendMode = false;
			public boolean stopped = false;
			public String uploadName = null;
			/**
			 * Upload slot being written; -1 from the header means choose by uploadName.
			 */
			public byte index = 0;
			/**
			 * ticker[0] counts bytes of the current file copied so far and ticker[1] holds its
			 * size; ticker[1] is 0 between files, which getTransferStats uses to skip the partial
			 * count.
			 */
			public long[] ticker = new long[2];
			/**
			 * Weak so the transfer does not keep a finished activity alive; run clears it at the
			 * end.
			 */
			public WeakReference<Activity> parent;
			public InputStream is;
			public final InetAddress address;
			public boolean upgrade;
			public Socket ss;
			/**
			 * True when the stream came from outside; closeSockets then closes only that stream.
			 */
			public boolean autoClosed;
			public boolean receiveMode;

			/**
			 * Network mode: run calls receiveFiles when receiveMode is set, else sendDeviceInfo
			 * when sendMode is set; upgrade selects the slot protocol, whose stream starts with a
			 * size and slot header.
			 */
			public CommsThread(Activity parent, boolean receiveMode, boolean sendMode, InetAddress address, boolean upgrade) {
				this.parent = new WeakReference<>(parent);
				this.address = address;
				this.receiveMode = receiveMode;
				this.sendMode = sendMode;
				this.upgrade = upgrade;
				this.is = null;
				autoClosed = false;
			}

			/**
			 * Stream mode: always an upgrade receive into a slot, with uploadName used to find the
			 * slot when the header gives -1.
			 */
			public CommsThread(Activity parent, InputStream is, String uploadName) {
				this.parent = new WeakReference<>(parent);
				this.is = is;
				this.uploadName = uploadName;
				this.address = null;
				this.upgrade = true;
				this.ss = null;
				this.autoClosed = true;
				this.receiveMode = true;
			}

			/**
			 * Null once run has finished or the activity has been collected; savePreferences,
			 * which receives this, ignores a null context.
			 */
			public final Activity getMainActivity() {
				if (parent == null) {
					return null;
				} else {
					return parent.get();
				}
			}

			/** Receive files from remote connection */
			public final void receiveFiles() {
				// Captured once; user-facing error messages go through it.
				final Handler handler = JalrarenHelper.getHandler();
				boolean created = false;
				// Repeats only through the continue further down; every other path returns after
				// one transfer.
				for (;;) {
					// Upgrade mode reads from ss, the socket sendDeviceInfo connected, unless an
					// outside stream was supplied; with no socket there is nothing to read and it
					// returns.
					if (upgrade) {
						try {
							if (!autoClosed) {
								final Socket socket = ss;
								if (socket == null) {
									return;
								}
								is = socket.getInputStream();
							}
						} catch (IOException e) {
							LogHandler.logError("CommsThread", "ReceiveFiles setup failed", e);
							return;
						}
					} else {
						try {
							// Non-upgrade mode waits for the sender to connect back, listening on
							// PORT on the first IPv4 address of the interface, or on all local
							// addresses when none was found.
							acquireNetwork();
							InetAddress inetAddress = null;
							final NetworkInterface ni = networkInterface;
							if (ni != null) {
								for (Enumeration<InetAddress> nets = ni.getInetAddresses(); nets.hasMoreElements();) {
									final InetAddress local = nets.nextElement();
									if (!local.isLoopbackAddress() && local instanceof Inet4Address) {
										inetAddress = local;
										break;
									}
								}
							}
							// Backlog of 50; accept blocks until one connection arrives, and
							// keeping the listener in sss lets closeSockets end that wait by
							// closing it.
							final ServerSocket serverSocket = new ServerSocket(PORT, 50, inetAddress);
							sss = serverSocket;
							serverSocket.setReuseAddress(true);
							final Socket socket = serverSocket.accept();
							ss = socket;
							// Two minutes for the first header; lowered to 10 seconds once the
							// first file record starts.
							socket.setSoTimeout(120000);
							is = socket.getInputStream();
						} catch (IOException e) {
							LogHandler.logError("CommsThread", "ReceiveFiles setup failed", e);
							return;
						}
					}

					// Resets the template selection to auto with no downloaded templates and saves
					// it before any file is written.
					downloadedLayouts = 0;
					layoutIndex = 0;
					savePreferences(getMainActivity());
					expectedBytes = 0;
					bytesReceived = 0;
					final File baseDirectory;
					final File oldBaseDirectory;
					final DataInputStream dataInputStream;
					if (upgrade) {
						// Upgrade header: 8 bytes of total size, low byte first, then one signed
						// byte for the slot.
						dataInputStream = new DataInputStream(is);
						try {
							final byte[] bytes = new byte[8];
							dataInputStream.readFully(bytes, 0, 8);
							for (int i = 0; i < 8; i++) {
								// Bytes combine low byte first: 10, 27, then six zeros read as 10
								// + 27 * 256 = 6922.
								expectedBytes |= (long) ((bytes[i] & 255) << i * 8);
							}
							index = dataInputStream.readByte();
						} catch (IOException e) {
							LogHandler.logError("CommsThread", "ReceiveFiles failed to read upload header", e);
							return;
						}
						// -1 asks for the slot whose stored name equals uploadName.
						if (index == -1) {
							// find the slot holding the layout of the same name
							if (uploadName != null && uploadSlots > 0) {
								// uploadName is compared with field [2] of loadVersionInfo, the
								// fourth line of each slot's version.txt.
								final String[][] layouts = JalrarenHelper.loadVersionInfo();
								for (byte i = 0; i < layouts.length; i++) {
									if (uploadName.equals(layouts[i][2])) {
										index = i;
										break;
									}
								}
								if (index == -1) {
									final Activity activity = getMainActivity();
									if (activity != null) {
										boolean[] flags = new boolean[1];
										flags[0] = true;
										// No slot matched: the UI thread is handed this thread,
										// the layouts and flags through LayoutTaskRunnable, and
										// this thread then waits on itself.
										activity.runOnUiThread(new LayoutTaskRunnable(this, activity, layouts, flags, 1));
										synchronized (this) {
											// The flag is cleared after the first return from
											// wait, so one notify ends the wait.
											while (flags[0]) {
												try {
													wait();
													flags[0] = false;
												} catch (InterruptedException e) {}
											}
										}
									}
								}
							}
							// Still -1 after all this: slot 0 receives the upload.
							if (index == -1) {
								index = 0;
							}
						}
						// A slot at or past the current count extends it: with 2 slots and index 3
						// the count becomes 4. created makes a failed transfer decrement the count
						// once.
						if (index >= uploadSlots) {
							uploadSlots = (byte) (index + 1);
							JalrarenHelper.savePreferences(getMainActivity());
							created = true;
						}
						currentSlot = index;
						// For slot 2 and baseDir ".../files/", the target is ".../files/2/" and
						// the backup ".../files/2.axrtemp".
						final String destDir = baseDir + index + "/";
						baseDirectory = new File(destDir);
						final String tempDirectory = destDir.substring(0, destDir.length()-1) + ".axrtemp";
						oldBaseDirectory = new File(tempDirectory);
						// A stale backup is deleted, the current slot directory is renamed to the
						// backup name and a fresh empty tree is created, so a failure can bring
						// the old files back.
						deleteRecursive(oldBaseDirectory);
						renameFile(baseDirectory, oldBaseDirectory.getName());
						createDirectories(destDir);
					} else {
						// keep the old base dir until the transfer succeeded
						baseDirectory = new File(baseDir);
						// The backup name drops the trailing slash of baseDir and adds .axrtemp,
						// so ".../files/" is kept as ".../files.axrtemp".
						oldBaseDirectory = new File(baseDir.substring(0, baseDir.length()-1) + ".axrtemp");
						deleteRecursive(oldBaseDirectory);
						renameFile(baseDirectory, oldBaseDirectory.getName());
						createDirectories(baseDir);
						dataInputStream = new DataInputStream(is);
					}
					boolean timerStarted = false;
					boolean failed = false;

					try {
						try {
							for (;;) {
								// Each record holds an 8-byte directory-name length, the directory
								// name, an 8-byte file-name length, the file name, an 8-byte
								// content size and then the content, all lengths low byte first.
								// The loop only ends by an exception, and EOFException counts as
								// the normal end of the stream.
								byte[] bytes = new byte[8];
								dataInputStream.readFully(bytes, 0, 8);
								long readSize = 0;
								for (int i = 0; i < 8; i++) {
									readSize |= (long) ((bytes[i] & 255) << i * 8);
								}
								final int nameLength = (int) readSize;
								if (!timerStarted) {
									final Socket socket = ss;
									if (socket != null) {
										// Once the first record has begun, a 10 second read
										// timeout replaces the long initial wait.
										socket.setSoTimeout(10000);
									}
									timerStarted = true;
								}
								// a directory length of -1 means no sub directory
								String directory;
								// An empty name also means no sub directory; any other negative
								// length makes the allocation throw NegativeArraySizeException,
								// caught below as a failure.
								if (nameLength != -1) {
									bytes = new byte[nameLength];
									dataInputStream.readFully(bytes, 0, nameLength);
									// Names are decoded with Charsets.DEFAULT; a directory name
									// gets a trailing slash so it joins the file name.
									directory = new String(bytes, Charsets.DEFAULT);
									if (!directory.equals("")) {
										directory = directory + "/";
									}
								} else {
									directory = "";
								}
								bytes = new byte[8];
								dataInputStream.readFully(bytes, 0, 8);
								readSize = 0;
								for (int i = 0; i < 8; i++) {
									readSize |= (long) ((bytes[i] & 255) << i * 8);
								}
								final int fileNameLength = (int) readSize;
								bytes = new byte[fileNameLength];
								dataInputStream.readFully(bytes, 0, fileNameLength);
								final String fileName = directory + new String(bytes, Charsets.DEFAULT);
								LogHandler.logInfo("receive file", fileName);
								bytes = new byte[8];
								dataInputStream.readFully(bytes, 0, 8);
								long fileSize = 0;
								for (int i = 0; i < 8; i++) {
									fileSize |= (long) ((bytes[i] & 255) << i * 8);
								}
								// The content size is narrowed to int for copyBytes.
								final int size = (int) fileSize;
								ticker[0] = 0;
								ticker[1] = fileSize;
								// Slot transfers write under baseDir/<slot>/, others directly
								// under baseDir.
								final String targetDir = upgrade ? baseDir + (int) index + "/" : baseDir;
								final File target = new File(targetDir + fileName);
								// Rejects names that resolve outside the target directory, such as
								// "../x"; the IOException is handled below like any other transfer
								// failure.
								if (!isWithinDirectory(new File(targetDir), target)) {
									throw new IOException("Invalid file name: " + fileName);
								}
								final BufferedOutputStream dest = new BufferedOutputStream(
									new FileOutputStream(target));
								// copyBytes gets the declared size and ticker, which
								// getTransferStats reads while the copy runs; its return value is
								// added to bytesReceived.
								bytesReceived += AppHelper.copyBytes(dataInputStream, dest, size, ticker);
								// Back to 0 between files so the finished file is not counted
								// twice.
								ticker[1] = 0;
							}
						} catch (EOFException e) {
							// End of stream ends the transfer; success is decided after the loop.
							LogHandler.logInfo("CommsThread", "End of stream");
						} catch (IOException e) {
							// A ConnectException shows connection_timed_out and any other I/O
							// failure download_failed; the message is sent only when both an
							// activity and a handler exist.
							int resId = R.string.download_failed;
							final Context context = getMainActivity();
							if (context != null && handler != null) {
								if (e instanceof ConnectException) {
									resId = R.string.connection_timed_out;
								}
								handler.obtainMessage(3, context.getString(resId)).sendToTarget();
							}
							LogHandler.logError("CommsThread", "Failed to download", e);
							failed = true;
						} catch (NegativeArraySizeException e) {
							// A negative length in a record lands here and is handled like an I/O
							// failure.
							if (getMainActivity() != null && handler != null) {
								handler.obtainMessage(3, R.string.download_failed).sendToTarget();
							}
							LogHandler.logError("CommsThread", "Failed to download", e);
							failed = true;
						}
					} catch (Throwable e) {
						// Anything else, such as an unchecked exception from a helper, restores
						// the backup exactly as a failure does and is then rethrown out of the
						// thread.
						stopped = true;
						if (created) {
							uploadSlots--;
							JalrarenHelper.savePreferences(getMainActivity());
						}
						deleteRecursive(baseDirectory);
						final String newName = oldBaseDirectory.getName();
						// Strips .axrtemp from the backup name to rename it back: "2.axrtemp"
						// becomes "2".
						renameFile(oldBaseDirectory, newName.substring(0, newName.indexOf(".axrtemp")));
						MdnsResolver.getInstance().restartBroadcastScan();
						throw e;
					}
					stopped = true;
					// Upgrade transfers also fail when the byte total differs from the header,
					// even after a clean end of stream.
					if (failed || (upgrade && bytesReceived != expectedBytes)) {
						// restore the previous files
						if (created) {
							// Only a slot count extension made by this transfer is undone.
							uploadSlots--;
							JalrarenHelper.savePreferences(getMainActivity());
						}
						deleteRecursive(baseDirectory);
						final String newName = oldBaseDirectory.getName();
						renameFile(oldBaseDirectory, newName.substring(0, newName.indexOf(".axrtemp")));
						MdnsResolver.getInstance().restartBroadcastScan();
					} else {
						// Success: the backup is no longer needed.
						deleteRecursive(oldBaseDirectory);
						final Activity activity = getMainActivity();
						if (activity != null && upgrade) {
							// Per-slot user overrides are cleared for the replaced layout.
							Container.clearUserOverrides(activity, (int) index + "/");
							// The slot's adp_version.txt is moved up to baseDir, where initStorage
							// reads it.
							final File file = new File(baseDir + index + "/adp_version.txt");
							if (file.exists()) {
								file.renameTo(new File(baseDir + "adp_version.txt"));
							}
							// A backgrounds folder directly under baseDir marks a legacy flat
							// layout; its asset folders are deleted now that a slot holds the
							// layout.
							final File backgrounds = new File(baseDir + "backgrounds/");
							if (backgrounds.exists()) {
								deleteRecursive(backgrounds);
								deleteRecursive(new File(baseDir + "button_images/"));
								deleteRecursive(new File(baseDir + "fonts/"));
								deleteRecursive(new File(baseDir + "sounds/"));
								deleteRecursive(new File(baseDir + "html/"));
							}
						}
					}
					if (!stopped) {
						try {
							if (upgrade) {
								final Socket socket = ss;
								if (socket == null || !socket.isConnected() || socket.isClosed()) {
									MainActivity.restartApp(getMainActivity(), false);
									return;
								}
							}
						} catch (Exception e) {
							LogHandler.logError("CommsThread", "Finishing task", e);
							return;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
						continue;
					}
					is = null;
					// Once the transfer is over, failed or not, the stream is dropped and the app
					// is restarted.
					MainActivity.restartApp(getMainActivity(), false);
					return;
				}
			}

			public final void closeSockets() {
				// Make sure our connection is closed
				try {
					// In stream mode the supplied stream is the only resource to close.
					if (autoClosed) {
						if (is != null) {
							is.close();
							is = null;
						}
					} else {
						// Closing the listening socket also makes a blocked accept in receiveFiles
						// throw, which ends that transfer.
						if (cs != null) {
							cs.close();
							cs = null;
						}
						if (sss != null) {
							sss.close();
							sss = null;
						}
						if (ss != null) {
							ss.close();
							ss = null;
						}
					}
				} catch (IOException e) {
					LogHandler.logDebugWithTrace("CommsThread", "close of sockets failed", e);
				} finally {
					// stopped is set even when a close throws.
					stopped = true;
				}
			}

			@Override
			public final void run() {
				// receiveMode wins when both flags are set.
				if (receiveMode) {
					receiveFiles();
				} else if (sendMode) {
					sendDeviceInfo();
				}
				// The activity reference is dropped before closing, so nothing holds it after the
				// thread ends.
				parent = null;
				closeSockets();
			}

			private void sendDeviceInfo() {
				final InetAddress address = this.address;
				LogHandler.logWarning("SendDeviceInformation", "Starting..");
				// A socket left from an earlier attempt is closed first.
				if (cs != null) {
					try {
						cs.close();
					} catch (IOException e) {}
					cs = null;
				}
				try {
					// One retry follows a failure, skipped when closeSockets has stopped the
					// thread meanwhile.
					sendDeviceInfo(address);
				} catch (IOException e) {
					LogHandler.logError("SendDeviceInformation", "Failed first attempt", e);
					if (!stopped) {
						try {
							if (cs != null) {
								try {
									cs.close();
								} catch (IOException e2) {}
								cs = null;
							}
							sendDeviceInfo(address);
						} catch (IOException e2) {
							LogHandler.logError("SendDeviceInformation", "Retry failed", e2);
						}
					}
				}
				// Non-upgrade: the device has announced itself, so a new receive-mode thread takes
				// over and listens for the sender to connect back. Upgrade: the reply comes on the
				// same connection, still held in ss, so this thread receives directly.
				if (!stopped) {
					if (!upgrade) {
						closeSockets();
						// startComms closes the sockets of the current thread, normally this one,
						// and installs the new thread; this one then returns through run.
						CommsManager.startComms(getMainActivity(), true, false, address, upgrade);
					} else {
						// cs is cleared while ss keeps the same socket for receiveFiles.
						cs = null;
						receiveFiles();
					}
				}
			}

			/**
			 * Connects to address on PORT and writes a CRLF-terminated line with manufacturer and
			 * model. Upgrade mode adds a second line with the slot count and the stored layout
			 * names separated by |, any | inside a name written as &pipe;, so 2 slots named Home
			 * and A|B give 2|Home|A&pipe;B. writeBytes keeps only the low byte of each char, so
			 * names outside Latin-1 are altered. Only the flush is guaranteed; the socket stays
			 * open.
			 */
			public final void sendDeviceInfo(InetAddress address) throws IOException {
				String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
				cs = new Socket();
				DataOutputStream sockOutputStream;
				if (!upgrade) {
					cs.setSoTimeout(2000); // 2 second read timeout
				} else {
					// In upgrade mode the same socket is kept as ss, with no read timeout set, so
					// receiveFiles reads the reply on it.
					ss = cs;
				}
				cs.connect(new InetSocketAddress(address, PORT));
				sockOutputStream = new DataOutputStream(cs.getOutputStream());
				try {
					sockOutputStream.writeBytes(deviceName + "\r\n");
					if (upgrade) {
						// send the slot count and the names of the uploaded layouts
						final String[] names = JalrarenHelper.loadVersionNames();
						final StringBuilder sb = new StringBuilder();
						sb.append(uploadSlots);
						for (int i = 0; i < names.length; i++) {
							sb.append('|');
							sb.append(names[i].replace("|", "&pipe;"));
						}
						sockOutputStream.writeBytes(sb.append('\r').append('\n').toString());
					}
				} finally {
					sockOutputStream.flush();
				}
			}
		}

		/**
		 * Returns {received, expected, 0, 0}, where received is the bytes of finished files plus,
		 * while a file is copying, its bytes so far. With bytesReceived 5000 and ticker {1200,
		 * 4000} it reports 6200. Without a transfer thread all four values are 0.
		 */
		public static long[] getTransferStats() {
			long[] values = new long[4];
			final CommsThread thread = commsThread;
			if (thread != null) {
				values[0] = thread.bytesReceived + (thread.ticker[1] != 0 ? thread.ticker[0] : 0);
				values[1] = thread.expectedBytes;
			}
			return values;
		}
	}

	public static final SoundPlayer soundPlayer = new SoundPlayer();

	/** Sound playback related functions */
	public static final class SoundPlayer {

		/** Play a sound in a new thread*/
		public static void playSound(String file) {
			// Same path rule as getBackgroundsDir with the sounds/ folder; && binds tighter than
			// ||, so the condition reads "index 1 to 9, or layoutName null".
			new SoundThread((layoutIndex != 0 && layoutIndex < 10 || layoutName == null ? layoutDir : baseDir + layoutSubdir + "sounds/") + file);
		}

		/** thread to play the sound file */
		public static final class SoundThread extends Thread {
			public final String strFile;

			public SoundThread(String file) {
				strFile = file;
				// The thread starts itself from the constructor, so creating one plays the file.
				start();
			}

			@Override
			public final void run() {
				try {
					// Reset first because the shared player may be in any state left by an earlier
					// sound; a missing file or bad state is ignored.
					player.reset();
					player.setDataSource(strFile);
					player.prepare();
					player.start();
				} catch (IllegalStateException | IOException e) {
				}
			}
		}

		/**
		 * Perform a simple button click sound
		 */
		public static void playClickSound() {
			final AudioManager manager = JalrarenHelper.audioManager;
			if (manager != null) {
				// The music stream's current volume index is passed as the effect volume.
				manager.playSoundEffect(AudioManager.FX_KEY_CLICK, (float) manager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	}

	/**
	 * Maps a device type string to a numeric model id; null and unlisted types give (byte) 255,
	 * which reads as -1 as a signed byte.
	 */
	public static byte deviceModelId(String itemType) {
		if (itemType != null) {
			switch (itemType) {
				case "AXSTR4": {
					return 2;
				}
				case "AXMINI+": {
					return 3;
				}
				case "AX1250": {
					return 4;
				}
				case "AMM": {
					return 5;
				}
				case "AX1255": {
					return 6;
				}
				case "AX2125": {
					return 7;
				}
				case "AX255": {
					return 8;
				}
				case "VIRTUAL_OBMELIO": {
					return 9;
				}
				case "AX820": {
					return 10;
				}
				case "AX800": {
					return 1;
				}
				case "AX400": {
					return 0;
				}
				case "MEDIA_SERVER": {
					return 20;
				}
			}
		}
		return (byte) 255;
	}

	/**
	 * Sets inSampleSize and, when still needed, a density pair for a decode with o. o must already
	 * hold outWidth and outHeight, for example from a bounds-only decode. The target w is the
	 * larger of the two requested sides.
	 */
	public static void calculateSampleSize(BitmapFactory.Options o, int wNew, int hNew) {
		final int w = Math.max(wNew, hNew);
		int rcf = 1;
		// Doubles the sample size while half of each sampled side is still at least w. For a
		// 4000x3000 image and w 500, 1 passes (2000, 1500), 2 passes (1000, 750) and 4 fails on
		// height (375), so 4 stays. The largest value it can leave is 16, set just before the
		// check above 8 ends the loop.
		while (true) {
			o.inSampleSize = rcf;
			if (o.inSampleSize <= 8) {
				if (((o.outWidth / 2) / o.inSampleSize) >= w && ((o.outHeight / 2) / o.inSampleSize) >= w) {
					rcf = o.inSampleSize << 1;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		// rf is w / (side x inSampleSize) for each side and the smaller wins; with 4000x3000, w
		// 500 and sample 4 that is 500 / 16000 = 0.03125.
		final float rf = Math.min(
				(float) w / o.outWidth / o.inSampleSize,
				(float) w / o.outHeight / o.inSampleSize);
		// Below 1 the decoder scales by inTargetDensity / inDensity, here 313 / 10000; at 1 or
		// more the densities are left unchanged.
		if (rf < 1) {
			o.inDensity = 10000;
			o.inTargetDensity = Math.round(10000 * rf);
		}
	}

	/**
	 * Writes update to baseDir/<index>/update, replacing that file; the directory must exist. The
	 * stream is closed on both paths, and I/O errors are only printed.
	 */
	public static void writeUpdate(int index, UpdateTask.UpdateInfo update) {
		final File bin = new File(baseDir + index + "/update");
		try {
			final OutputStream os = new BufferedOutputStream(new FileOutputStream(bin));
			try {
				update.write(os);
			} catch (Throwable e) {
				try {
					os.close();
				} catch (Throwable e2) {}
				throw e;
			}
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null context saves nothing; values go through apply and are written in the background.
	 */
	public static void savePreferences(final Context context) {
		if (context != null) {
			final String layoutAuto  = context.getString(R.string.auto);
			final String layoutCosmos = context.getString(R.string.cosmos);
			final String layoutDarkness = context.getString(R.string.darkness);
			final String layoutNightfall = context.getString(R.string.nightfall);
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("checkboxPref", checkboxPref);
			editor.putBoolean("checkboxPref2", checkboxPref2);
			editor.putBoolean("default.adp_updates", adpUpdates);
			editor.putBoolean("default.sounds", sounds);
			editor.putBoolean("default.systemfonts", systemFonts);
			// Indexes 0 to 3 store the localized layout name, which loadPreferences matches back.
			switch (layoutIndex) {
				case 0:
					editor.putString("layoutName", layoutAuto);
					break;
				case 1:
					editor.putString("layoutName", layoutCosmos);
					break;
				case 2:
					editor.putString("layoutName", layoutDarkness);
					break;
				case 3:
					editor.putString("layoutName", layoutNightfall);
					break;
				default:
					try {
						// Uploaded layouts store "<slot>: <name>" with slot = layoutIndex - 10, so
						// index 12 named Den stores "2: Den". Indexes 4 to 9, or a slot past the
						// names, throw here and leave layoutName unwritten. loadVersionNames may
						// shrink uploadSlots and call savePreferences again; that inner call finds
						// every remaining slot file, so it does not shrink again.
						editor.putString("layoutName", (layoutIndex - 10)+ ": " + loadVersionNames()[layoutIndex - 10]);
					} catch (Exception e) {
					}
			}
			// Stored as int but held as a byte; loadPreferences narrows it back.
			editor.putInt("downloaded_layouts", downloadedLayouts);
			editor.putInt("upload_slots", uploadSlots);
			editor.putBoolean("default.ripple_drawable", rippleDrawable);
			editor.putBoolean("default.update_check", updateCheck);
			editor.putBoolean("default.logging", logging);
			editor.apply();
		}
	}

	/**
	 * Reads every preference back into the static state and, once per version code change,
	 * migrates older installs. It builds paths from baseDir, so initStorage must have run. It can
	 * block the calling thread up to 20 seconds on a dialog and then on a template download.
	 */
	@SuppressLint("NewApi")
	public static void loadPreferences(Activity activity, ProgressDialog dialog) {
		final String layoutAuto = activity.getString(R.string.auto);
		final String layoutCosmos = activity.getString(R.string.cosmos);
		final String layoutDarkness = activity.getString(R.string.darkness);
		final String layoutNightfall = activity.getString(R.string.nightfall);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		checkboxPref = preferences.getBoolean("checkboxPref", true);
		checkboxPref2 = preferences.getBoolean("checkboxPref2", true);
		adpUpdates = preferences.getBoolean("default.adp_updates", true);
		sounds = preferences.getBoolean("default.sounds", true);
		systemFonts = preferences.getBoolean("default.systemfonts", false);
		// The layout is stored by display name; the chain below turns it back into an index.
		final String selectedLayout = preferences.getString("layoutName", layoutAuto);
		downloadedLayouts = (byte) preferences.getInt("downloaded_layouts", 0);
		// A stored 200 narrows to -56; negative counts are clamped to 0 further down.
		uploadSlots = (byte) preferences.getInt("upload_slots", 0);
		if (layoutAuto.equals(selectedLayout)) {
			layoutIndex = 0;
		} else if (layoutCosmos.equals(selectedLayout)) {
			layoutIndex = 1;
		} else if (layoutDarkness.equals(selectedLayout)) {
			layoutIndex = 2;
		} else if (!layoutNightfall.equals(selectedLayout)) {
			// uploaded layouts are stored as "<slot>: <name>" and use index slot + 10
			layoutIndex = 0;
			// Names that match nothing fall back to auto (0); "2: Den" matches slot 2 and gives
			// index 12.
			final String[] names = loadVersionNames();
			for (int i = 0; i < names.length; i++) {
				if ((i + ": " + names[i]).equals(selectedLayout)) {
					layoutIndex = (byte) (i + 10);
					break;
				}
			}
		} else {
			layoutIndex = 3;
		}
		rippleDrawable = preferences.getBoolean("default.ripple_drawable", false);
		updateCheck = preferences.getBoolean("default.update_check", false);
		logging = preferences.getBoolean("default.logging", false);
		if (uploadSlots < 0) {
			uploadSlots = 0;
		}
		final int lastVersionCode = preferences.getInt("LAST_VERSION_CODE", 0);
		// The new code is recorded before migrating, so a migration that throws is not run again.
		if (lastVersionCode != 222) {
			preferences.edit().putInt("LAST_VERSION_CODE", 222).apply();
			// Only installs that already saved layout preferences are migrated; a fresh install
			// just records the code.
			if (preferences.contains("downloaded_layouts")) {
				// 0 means no code was recorded yet, the oldest installs: settings.cfg is dropped
				// and, for an auto layout with no uploads and no nightfall template, the nightfall
				// template is offered.
				if (lastVersionCode == 0) {
					new File(baseDir + "settings.cfg").delete();
					if (layoutIndex == 0 && uploadSlots == 0 && (downloadedLayouts & 4) != 4) {
						final Thread thread = Thread.currentThread();
						// [0] receives the shown dialog, [1] whether to download the nightfall layout
						final Object[] result = {null, Boolean.FALSE};
						// The runnable runs on the UI thread with the dialog, the shared result
						// array and this thread.
						activity.runOnUiThread(new LayoutUpdateDialogRunnable(activity, dialog, result, thread));
						synchronized (thread) {
							// Polls in 200 ms rounds, at most 100 (20 seconds), while the dialog
							// is not yet created or still showing and no download was chosen; a
							// notify on this thread ends a round early.
							for (int i = 0; i < 100
									&& (result[0] == null || ((androidx.appcompat.app.AlertDialog) result[0]).isShowing())
									&& !(Boolean) result[1]; i++) {
								try {
									thread.wait(200);
								} catch (InterruptedException e) {}
							}
							// A dialog still open after the wait is closed here.
							if (result[0] instanceof androidx.appcompat.app.AlertDialog) {
								((androidx.appcompat.app.AlertDialog) result[0]).dismiss();
							}
						}
						if ((Boolean) result[1]) {
							final Point size = getScreenSize(activity);
							// Points layoutDir at the template for the mapped screen size, such as
							// "templates/nightfall/1920x1080/" under baseDir, before downloading
							// into it.
							layoutDir = baseDir + "templates/nightfall" + '/' + size.x + 'x' + size.y + '/';
							layoutIndex = 3;
							downloadTemplateForScreen(3, size, activity, dialog);
						}
					}
					// Every migrated oldest install also copies the old external files directory.
					freeVersionMigration();
				} else if (lastVersionCode < 209) {
					// Codes 1 to 208 only copy the old files.
					freeVersionMigration();
				} else if (lastVersionCode < 212) {
					// move "files*" directories into "files"
					final File parentFile = activity.getExternalFilesDir(null).getParentFile();
					// Codes 209 to 211: "files2" ends up as "files/2"; a directory is moved when
					// the target is free and otherwise copied over it and deleted, and a plain
					// file replaces the target. Codes from 212 on, other than 222, migrate
					// nothing.
					final File[] files = parentFile.listFiles();
					final File filesDir = new File(parentFile, "files");
					for (File file : files) {
						if (!file.equals(filesDir) && file.getName().startsWith("files")) {
							final File target = new File(filesDir, file.getName().substring(5));
							if (file.isDirectory()) {
								try {
									if (!target.exists()) {
										org.apache.commons.io.FileUtils.moveDirectory(file, target);
									} else {
										org.apache.commons.io.FileUtils.copyDirectory(file, target);
										org.apache.commons.io.FileUtils.deleteDirectory(file);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								target.delete();
								file.renameTo(target);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false and requests WRITE_EXTERNAL_STORAGE when it is not granted, setting nothing
	 * until a later call finds it granted. Otherwise sets baseDir and the layout fields and
	 * returns whether baseDir exists.
	 */
	public static boolean initStorage(Activity activity) {
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			permission.PermissionHelper.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
			return false;
		}
		// Synchronized on the activity, so two calls with the same activity set the paths one at a
		// time.
		synchronized (activity) {
			try {
				// baseDir is the app's external files directory with a trailing slash.
				baseDir = activity.getExternalFilesDir(null).getPath() + "/";
				final File file = new File(baseDir + "adp_version.txt");
				if (file.exists()) {
					final InputStream fstream = new FileInputStream(file);
					final BufferedReader in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
					final String strLine = in.readLine();
					if (strLine != null) {
						try {
							adpVersion = Float.parseFloat(strLine);
							deviceUuid = in.readLine();
						} catch (NumberFormatException e) {}
					}
					in.close();
					fstream.close();
				}
				// 3.2 and up means the slot layout, with the active layout in subdirectory "0/".
				if (adpVersion >= 3.2f) {
					layoutSubdir = "0/";
					version = "0";
					layoutName = "";
				} else {
					layoutSubdir = "";
					final File versionFile = new File(getLayoutDir() + "version.txt");
					if (versionFile.exists()) {
						version = "1.00";
						final InputStream fstream = new FileInputStream(versionFile);
						final BufferedReader in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
						String strLine = in.readLine();
						if (strLine != null) {
							version = strLine;
							strLine = in.readLine();
							if (strLine != null) {
								layoutName = strLine;
								strLine = in.readLine();
								if (strLine != null) {
									try {
										adpVersion = Float.parseFloat(strLine);
									} catch (NumberFormatException e) {}
								}
							}
						}
						in.close();
						fstream.close();
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("versionNumber", true).apply();
						// A legacy layout without layout.xml triggers a broadcast scan.
						if (!new File(getLayoutDir() + "layout.xml").exists()) {
							MdnsResolver.getInstance().restartBroadcastScan();
						}
					} else {
						// No legacy version file either: the slot layout is used, as for 3.2.
						adpVersion = 3.2f;
						layoutSubdir = "0/";
						version = "0";
						layoutName = "";
					}
				}
				// Also creates templates/ under baseDir through createDirectories.
				createDirectories(getLayoutDir());
				if (deviceUuid == null) {
					deviceUuid = UUID.randomUUID().toString();
					// Overwrites adp_version.txt with the current adpVersion and the new UUID,
					// each line ending in CRLF.
					final Writer writer = new FileWriter(file, false);
					writer.write(adpVersion + "\r\n");
					writer.write(deviceUuid + "\r\n");
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				// After any failure it still tries to create baseDir, so the existence check below
				// can succeed.
				e.printStackTrace();
				new File(baseDir).mkdirs();
			}
		}
		return new File(baseDir).exists();
	}

	/**
	 * Creates dir with all parents and then its five asset folders; mkdir on an existing folder
	 * just returns false. The templates folder under baseDir is made on every call, whatever dir
	 * is.
	 */
	public static void createDirectories(String dir) {
		try {
			new File(dir).mkdirs();
			new File(dir + "backgrounds/").mkdir();
			new File(dir + "button_images/").mkdir();
			new File(dir + "fonts/").mkdir();
			new File(dir + "sounds/").mkdir();
			new File(dir + "html/").mkdir();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new File(baseDir + "templates/").mkdir();
	}

	/**
	 * Renames within the same parent directory; the boolean result of renameTo is not returned.
	 */
	public static void renameFile(final File file, String name) {
		final File parent = file.getParentFile();
		final File newFile = new File(parent, name);
		file.renameTo(newFile);
	}

	/**
	 * Saved and loaded with the other preferences under default.ripple_drawable.
	 */
	public static boolean rippleDrawable;
	// Load version number..
	public static String[] loadVersionNames() {
		final String[] layoutArray = new String[uploadSlots];
		for (int i = 0; i < layoutArray.length; i++) {
			layoutArray[i] = "";
			final File file = new File(baseDir + i + "/version.txt");
			try {
				// The first slot without version.txt ends the list: uploadSlots shrinks to that
				// index and is saved, and the names so far are returned. With 3 slots and slot 1
				// missing, the count becomes 1 and only slot 0's name comes back.
				if (!file.exists()) {
					uploadSlots = (byte) i;
					savePreferences(JalrarenApplication.appContext);
					final String[] newList = new String[uploadSlots];
					System.arraycopy(layoutArray, 0, newList, 0, newList.length);
					return newList;
				}
				final InputStream fstream = new FileInputStream(file);
				final BufferedReader in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
				String strLine;
				if (in.readLine() != null) {
					strLine = in.readLine();
					if (strLine != null) {
						layoutArray[i] = strLine;
						if (in.readLine() != null) {
							if (in.readLine() != null) {
								if (in.readLine() != null) {
									in.readLine();
								}
							}
						}
					}
				}
				//Close the input stream
				in.close();
				fstream.close();
				// Every readable slot sets the versionNumber preference again.
				PreferenceManager.getDefaultSharedPreferences(JalrarenApplication.appContext).edit().putBoolean("versionNumber", true).apply();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return layoutArray;
	}

	// PROCESS uploaded version information..
	public static String[][] loadVersionInfo() {
		final String[][] layoutArray = new String[uploadSlots][4];
		// The bound reads uploadSlots on each pass, but the only change to it inside the loop
		// returns at once.
		for (int i = 0; i < uploadSlots; i++) {
			final File file = new File(baseDir + i + "/version.txt");
			FileInputStream fstream = null;
			BufferedReader in = null;
			try {
				// Same truncation as loadVersionNames: the first missing file shrinks uploadSlots,
				// saves it and returns copies of the rows before it.
				if (!file.exists()) {
					uploadSlots = (byte) i;
					savePreferences(JalrarenApplication.appContext);
					final String[][] newList = new String[uploadSlots][4];
					for (int j = 0; j < newList.length; j++) {
						System.arraycopy(layoutArray[j], 0, newList[j], 0, newList[j].length);
					}
					return newList;
				}
				fstream = new FileInputStream(file);
				in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
				String strLine = in.readLine();
				if (strLine != null) {
					layoutArray[i][0] = strLine;
					strLine = in.readLine();
					if (strLine != null) {
						layoutArray[i][1] = strLine;
						if (in.readLine() != null) {
							strLine = in.readLine();
							if (strLine != null) {
								layoutArray[i][2] = strLine;
								strLine = in.readLine();
								if (strLine != null) {
									layoutArray[i][3] = strLine;
									strLine = in.readLine();
									if (strLine != null) {
										layoutArray[i][0] = strLine;
									}
								}
							}
						}
					}
				}
				PreferenceManager.getDefaultSharedPreferences(JalrarenApplication.appContext).edit().putBoolean("versionNumber", true).apply();
			} catch (FileNotFoundException e) {} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Both readers are closed here whatever happened above.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fstream != null) {
					try {
						fstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return layoutArray;
	}

	/**
	 * Depth-first, children before their directory, since only an empty directory can be deleted.
	 * A missing path does nothing and delete results are ignored; the class lock is re-entrant, so
	 * the recursive calls take it again without blocking.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		synchronized(JalrarenHelper.class) {
			if (fileOrDirectory.isDirectory()) {
				final File[] childFiles = fileOrDirectory.listFiles();
				if (childFiles != null) {
					for (File child : childFiles) {
						deleteRecursive(child);
					}
				}
				fileOrDirectory.delete();
			} else if (fileOrDirectory.isFile()) {
				fileOrDirectory.delete();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
	 * prefix stops "/a/1" from accepting "/a/10/x", and the directory itself does not count as
	 * inside. Dir "/d/2" with "/d/2/../3/a" gives "/d/3/a", which fails.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		final String dirPath = dir.getCanonicalPath();
		final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Extracts layoutsDir + filename into layoutsDir, which needs its trailing slash. Returns true
	 * once every entry is written and false on an I/O error; a SecurityException is not an
	 * IOException and leaves the method.
	 */
	public static boolean unzipFile(String layoutsDir, String filename) {

		boolean success = false;
		try {
			FileInputStream fis = new FileInputStream(layoutsDir + filename);
			ZipInputStream zins = new ZipInputStream(new BufferedInputStream(fis));

			byte[] buffer = new byte[1024];  // location to store bytes
			int read = 0;                  // # of bytes actually read

			// Loop over all of the files...
			ZipEntry ze;
			while ((ze = zins.getNextEntry()) != null) {

				// Get the name of the file from the entry
				String zipName = ze.getName();

				// reject entries outside the target directory
				File outFile = new File(layoutsDir, zipName);
				String canonicalPath = outFile.getCanonicalPath();
				// Each entry must canonically resolve inside layoutsDir, compared with the string
				// exactly as given.
				if (!canonicalPath.startsWith(layoutsDir)) {
					throw new SecurityException("Zip Path Traversal");
				}

				// Directory entries are created with all their parents.
				if (ze.isDirectory()) {
					outFile.mkdirs();
				} else {
					// Open the file and fill it with stuff
					FileOutputStream fos = new FileOutputStream(layoutsDir + zipName);
					// A file entry needs its parent folder to exist already, or FileOutputStream
					// throws and the method returns false; the entry is copied in 1 KB chunks
					// until read reports its end.
					while ((read = zins.read(buffer)) != -1) {
						fos.write(buffer, 0, read);
					}
					fos.close();
					zins.closeEntry();
				}
			}
			zins.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	// The "default.server" preference, when set, replaces the scheme and host of the update and template servers
	public static String serverBase(Context context, String base) {
		// Returns base unless the preference is set; callers append paths to whatever comes back.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("default.server", base);
	}

	/**
	 * Downloads <server>/auto-discover/<layout>.zip to templates/<layout>, unpacks it into
	 * templates/ and deletes the archive; downloadFailed mirrors the result. Only the connect
	 * timeout is set, and reading has no timeout.
	 */
	public static boolean downloadTemplate(String layout, Activity parent, final ProgressDialog dialog) {
		try {
			URL url = new URL(serverBase(parent, "http://templates.vendor.example") + "/auto-discover/" + layout + ".zip");
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(3000);
			InputStream in = urlConnection.getInputStream();

			String layoutsDir = baseDir + "templates/";

			File delFile = new File(layoutsDir + layout);

			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(delFile));
			AppHelper.copyStream(in, out);

			if (dialog != null) {
				// Updates the dialog on the UI thread before unpacking.
				parent.runOnUiThread(new ProgressMessageRunnable(dialog, 1));
			}

			if (unzipFile(layoutsDir, layout)) {
				//archive has been extracted
				delFile.delete();  // we dont need the zip file now (so delete it)
				downloadFailed = false;
				return true;
			} else {
				downloadFailed = true;
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// An archive missing on the server surfaces as FileNotFoundException.
			LogHandler.logWarning("DownloadTemplate", "File not found");
		} catch (SocketTimeoutException ste) {
			LogHandler.logWarning("DownloadTemplate", "Connection or read timeout");
		} catch (IOException e) {
			LogHandler.logError("DownloadTemplate", " - ", e);
		}
		downloadFailed = true;
		return false;
	}

	/**
	 * Makes sure the template for layout 1, 2 or 3 (bits 1, 2 and 4 of downloadedLayouts) is
	 * present for size sz, which should come from getScreenSize. Reads layoutDir/version.txt
	 * first, so layoutDir must already point at the template. Returns true when the bit stays set
	 * or after a successful download; false for an unlisted size, a failed download or any other
	 * layout value.
	 */
	public static boolean downloadTemplateForScreen(int layout, Point sz, Activity parent, final ProgressDialog dialog) {

		switch (layout) {
			case 1:
				// The first line is the template version; below 1.3 or unreadable, the cosmos bit
				// is cleared so the template is fetched again.
				File verifyFile = new File(layoutDir + "version.txt");
				float verifyVersion = 0;
				boolean valid = false;
				try {
					if (verifyFile.exists()) {
						InputStream fstream = new FileInputStream(verifyFile);
						BufferedReader in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
						String strLine = in.readLine();
						if (strLine != null) {
							verifyVersion = Float.parseFloat(strLine);
							valid = verifyVersion >= 1.3f;
							// With a second line present, a third line, if any, becomes
							// adpVersion; a file of only one line sets adpVersion to 5.1.
							if (in.readLine() != null) {
								strLine = in.readLine();
								if (strLine != null) {
									try {
										verifyVersion = Float.parseFloat(strLine);
										adpVersion = verifyVersion;
									} catch (NumberFormatException nfe) {}
								}
							} else {
								adpVersion = 5.1f;
							}
						}
						in.close();
						fstream.close();
					}
				} catch (NumberFormatException nfe) {   /* bad version */ } catch (IOException e) {}
				if (!valid) {
					// bad version..so we need to download the current compatible version
					downloadedLayouts = (byte) (downloadedLayouts & ~0x01);
				}
				// Only a missing or cleared bit leads to a download; otherwise true is returned
				// without network use.
				if ((downloadedLayouts & 0x01) != 0x01) {
					if (dialog != null) {
						parent.runOnUiThread(new DialogRunnable(dialog, 0));
					}
					// Template names are <width>x<height>_cosmos, so sz 1920x1080 asks for
					// "1920x1080_cosmos"; each listed size sets the bit and saves on success, and
					// an unlisted width or height ends with false.
					switch (sz.x) {
						case 1776:
							if (sz.y == 1080) {
								if (downloadTemplate("1776x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1920:
							if (sz.y == 1080) {
								if (downloadTemplate("1920x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1152) {
								if (downloadTemplate("1920x1152_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1200) {
								if (downloadTemplate("1920x1200_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2000:
							if (sz.y == 1200) {
								if (downloadTemplate("2000x1200_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2001:
							if (sz.y == 1125) {
								if (downloadTemplate("2001x1125_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2008:
							if (sz.y == 1080) {
								if (downloadTemplate("2008x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2048:
							if (sz.y == 1536) {
								if (downloadTemplate("2048x1536_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2160:
							if (sz.y == 1080) {
								if (downloadTemplate("2160x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1620) {
								if (downloadTemplate("2160x1620_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2208:
							if (sz.y == 1242) {
								if (downloadTemplate("2208x1242_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1325) {
								if (downloadTemplate("2208x1325_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2220:
							if (sz.y == 1080) {
								if (downloadTemplate("2220x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2224:
							if (sz.y == 1668) {
								if (downloadTemplate("2224x1668_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2340:
							if (sz.y == 1080) {
								if (downloadTemplate("2340x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2360:
							if (sz.y == 1640) {
								if (downloadTemplate("2360x1640_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2388:
							if (sz.y == 1668) {
								if (downloadTemplate("2388x1668_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2400:
							if (sz.y == 1080) {
								if (downloadTemplate("2400x1080_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2436:
							if (sz.y == 1125) {
								if (downloadTemplate("2436x1125_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2532:
							if (sz.y == 1170) {
								if (downloadTemplate("2532x1170_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2560:
							if (sz.y == 1440) {
								if (downloadTemplate("2560x1440_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1536) {
								if (downloadTemplate("2560x1536_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1600) {
								if (downloadTemplate("2560x1600_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1700) {
								if (downloadTemplate("2560x1700_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1800) {
								if (downloadTemplate("2560x1800_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2688:
							if (sz.y == 1242) {
								if (downloadTemplate("2688x1242_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2732:
							if (sz.y == 2048) {
								if (downloadTemplate("2732x2048_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2778:
							if (sz.y == 1284) {
								if (downloadTemplate("2778x1284_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2880:
							if (sz.y == 1440) {
								if (downloadTemplate("2880x1440_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1800) {
								if (downloadTemplate("2880x1800_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2960:
							if (sz.y == 1440) {
								if (downloadTemplate("2960x1440_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3120:
							if (sz.y == 1440) {
								if (downloadTemplate("3120x1440_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3200:
							if (sz.y == 1800) {
								if (downloadTemplate("3200x1800_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1920) {
								if (downloadTemplate("3200x1920_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3840:
							if (sz.y == 2160) {
								if (downloadTemplate("3840x2160_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 320:
							if (sz.y == 240) {
								if (downloadTemplate("320x240_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 420:
							if (sz.y == 240) {
								if (downloadTemplate("420x240_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 480:
							if (sz.y == 320) {
								if (downloadTemplate("480x320_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 800:
							if (sz.y == 400) {
								if (downloadTemplate("800x400_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 480) {
								if (downloadTemplate("800x480_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 600) {
								if (downloadTemplate("800x600_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 854:
							if (sz.y == 480) {
								if (downloadTemplate("854x480_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 960:
							if (sz.y == 540) {
								if (downloadTemplate("960x540_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 576) {
								if (downloadTemplate("960x576_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 640) {
								if (downloadTemplate("960x640_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 976:
							if (sz.y == 600) {
								if (downloadTemplate("976x600_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1024:
							if (sz.y == 600) {
								if (downloadTemplate("1024x600_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 768) {
								if (downloadTemplate("1024x768_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1024x800_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1136:
							if (sz.y == 640) {
								if (downloadTemplate("1136x640_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1280:
							if (sz.y == 720) {
								if (downloadTemplate("1280x720_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 768) {
								if (downloadTemplate("1280x768_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1280x800_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 850) {
								if (downloadTemplate("1280x850_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 900) {
								if (downloadTemplate("1280x900_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1334:
							if (sz.y == 750) {
								if (downloadTemplate("1334x750_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1334x800_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1366:
							if (sz.y == 768) {
								if (downloadTemplate("1366x768_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 820) {
								if (downloadTemplate("1366x820_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1480:
							if (sz.y == 720) {
								if (downloadTemplate("1480x720_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1440:
							if (sz.y == 900) {
								if (downloadTemplate("1440x900_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 720) {
								if (downloadTemplate("1440x720_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1520:
							if (sz.y == 720) {
								if (downloadTemplate("1520x720_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1600:
							if (sz.y == 900) {
								if (downloadTemplate("1600x900_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 960) {
								if (downloadTemplate("1600x960_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1200) {
								if (downloadTemplate("1600x1200_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1624:
							if (sz.y == 750) {
								if (downloadTemplate("1624x750_cosmos", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x01);
									savePreferences(parent);
									return true;
								}
							}
							break;
					}
				} else {
					return true;
				}
				// Reached when the size is not listed or the download failed.
				return false;
			// Darkness uses bit 2 and accepts template versions from 1.2.
			case 2:
				verifyFile = new File(layoutDir + "version.txt");
				verifyVersion = 0;
				valid = false;
				try {
					if (verifyFile.exists()) {
						InputStream fstream = new FileInputStream(verifyFile);
						BufferedReader in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
						String strLine = in.readLine();
						if (strLine != null) {
							verifyVersion = Float.parseFloat(strLine);
							valid = verifyVersion >= 1.2f;
							if (in.readLine() != null) {
								strLine = in.readLine();
								if (strLine != null) {
									try {
										verifyVersion = Float.parseFloat(strLine);
										adpVersion = verifyVersion;
									} catch (NumberFormatException nfe) {}
								}
							} else {
								adpVersion = 5.1f;
							}
						}
						in.close();
						fstream.close();
					}
				} catch (NumberFormatException nfe) {   /* bad version */ } catch (IOException e) {}
				if (!valid) {
					// bad version..so we need to download the current compatible version
					downloadedLayouts = (byte) (downloadedLayouts & ~0x02);
				}
				if ((downloadedLayouts & 0x02) != 0x02) {
					if (dialog != null) {
						parent.runOnUiThread(new SwitchRunnable(dialog, 15));
					}
					// Same size table as cosmos, with names ending in _darkness.
					switch (sz.x) {
						case 1776:
							if (sz.y == 1080) {
								if (downloadTemplate("1776x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1920:
							if (sz.y == 1080) {
								if (downloadTemplate("1920x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1152) {
								if (downloadTemplate("1920x1152_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1200) {
								if (downloadTemplate("1920x1200_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2000:
							if (sz.y == 1200) {
								if (downloadTemplate("2000x1200_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2001:
							if (sz.y == 1125) {
								if (downloadTemplate("2001x1125_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2008:
							if (sz.y == 1080) {
								if (downloadTemplate("2008x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2048:
							if (sz.y == 1536) {
								if (downloadTemplate("2048x1536_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2160:
							if (sz.y == 1080) {
								if (downloadTemplate("2160x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1620) {
								if (downloadTemplate("2160x1620_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2208:
							if (sz.y == 1242) {
								if (downloadTemplate("2208x1242_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1325) {
								if (downloadTemplate("2208x1325_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2220:
							if (sz.y == 1080) {
								if (downloadTemplate("2220x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2224:
							if (sz.y == 1668) {
								if (downloadTemplate("2224x1668_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2340:
							if (sz.y == 1080) {
								if (downloadTemplate("2340x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2360:
							if (sz.y == 1640) {
								if (downloadTemplate("2360x1640_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2388:
							if (sz.y == 1668) {
								if (downloadTemplate("2388x1668_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2400:
							if (sz.y == 1080) {
								if (downloadTemplate("2400x1080_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2436:
							if (sz.y == 1125) {
								if (downloadTemplate("2436x1125_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2532:
							if (sz.y == 1170) {
								if (downloadTemplate("2532x1170_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2560:
							if (sz.y == 1440) {
								if (downloadTemplate("2560x1440_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1536) {
								if (downloadTemplate("2560x1536_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1600) {
								if (downloadTemplate("2560x1600_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1700) {
								if (downloadTemplate("2560x1700_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1800) {
								if (downloadTemplate("2560x1800_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2688:
							if (sz.y == 1242) {
								if (downloadTemplate("2688x1242_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2732:
							if (sz.y == 2048) {
								if (downloadTemplate("2732x2048_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2778:
							if (sz.y == 1284) {
								if (downloadTemplate("2778x1284_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2880:
							if (sz.y == 1440) {
								if (downloadTemplate("2880x1440_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1800) {
								if (downloadTemplate("2880x1800_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2960:
							if (sz.y == 1440) {
								if (downloadTemplate("2960x1440_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3120:
							if (sz.y == 1440) {
								if (downloadTemplate("3120x1440_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3200:
							if (sz.y == 1800) {
								if (downloadTemplate("3200x1800_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1920) {
								if (downloadTemplate("3200x1920_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3840:
							if (sz.y == 2160) {
								if (downloadTemplate("3840x2160_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 320:
							if (sz.y == 240) {
								if (downloadTemplate("320x240_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 420:
							if (sz.y == 240) {
								if (downloadTemplate("420x240_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 480:
							if (sz.y == 320) {
								if (downloadTemplate("480x320_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 800:
							if (sz.y == 400) {
								if (downloadTemplate("800x400_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 480) {
								if (downloadTemplate("800x480_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 600) {
								if (downloadTemplate("800x600_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 854:
							if (sz.y == 480) {
								if (downloadTemplate("854x480_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 960:
							if (sz.y == 540) {
								if (downloadTemplate("960x540_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 576) {
								if (downloadTemplate("960x576_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 640) {
								if (downloadTemplate("960x640_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 976:
							if (sz.y == 600) {
								if (downloadTemplate("976x600_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1024:
							if (sz.y == 600) {
								if (downloadTemplate("1024x600_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 768) {
								if (downloadTemplate("1024x768_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1024x800_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1136:
							if (sz.y == 640) {
								if (downloadTemplate("1136x640_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1280:
							if (sz.y == 720) {
								if (downloadTemplate("1280x720_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 768) {
								if (downloadTemplate("1280x768_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1280x800_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 850) {
								if (downloadTemplate("1280x850_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 900) {
								if (downloadTemplate("1280x900_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1334:
							if (sz.y == 750) {
								if (downloadTemplate("1334x750_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1334x800_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1366:
							if (sz.y == 768) {
								if (downloadTemplate("1366x768_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 820) {
								if (downloadTemplate("1366x820_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1480:
							if (sz.y == 720) {
								if (downloadTemplate("1480x720_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1440:
							if (sz.y == 900) {
								if (downloadTemplate("1440x900_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 720) {
								if (downloadTemplate("1440x720_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1520:
							if (sz.y == 720) {
								if (downloadTemplate("1520x720_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1600:
							if (sz.y == 900) {
								if (downloadTemplate("1600x900_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 960) {
								if (downloadTemplate("1600x960_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1200) {
								if (downloadTemplate("1600x1200_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1624:
							if (sz.y == 750) {
								if (downloadTemplate("1624x750_darkness", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x02);
									savePreferences(parent);
									return true;
								}
							}
							break;
					}
				} else {
					return true;
				}
				return false;
			// Nightfall uses bit 4 and accepts template versions from 1.1; loadPreferences calls
			// this with layout 3.
			case 3:
				verifyFile = new File(layoutDir + "version.txt");
				verifyVersion = 0;
				valid = false;
				try {
					if (verifyFile.exists()) {
						InputStream fstream = new FileInputStream(verifyFile);
						BufferedReader in = new BufferedReader(new InputStreamReader(fstream, Charsets.DEFAULT));
						String strLine = in.readLine();
						if (strLine != null) {
							verifyVersion = Float.parseFloat(strLine);
							valid = verifyVersion >= 1.1f;
							if (in.readLine() != null) {
								strLine = in.readLine();
								if (strLine != null) {
									try {
										verifyVersion = Float.parseFloat(strLine);
										adpVersion = verifyVersion;
									} catch (NumberFormatException nfe) {}
								}
							} else {
								adpVersion = 5.1f;
							}
						}
						in.close();
						fstream.close();
					}
				} catch (NumberFormatException nfe) {   /* bad version */ } catch (IOException e) {}
				if (!valid) {
					// bad version..so we need to download the current compatible version
					downloadedLayouts = (byte) (downloadedLayouts & ~0x04);
				}
				if ((downloadedLayouts & 0x04) != 0x04) {
					if (dialog != null) {
						parent.runOnUiThread(new ProgressMessageRunnable(dialog, 0));
					}
					// Same size table again, with names ending in _nightfall.
					switch (sz.x) {
						case 1776:
							if (sz.y == 1080) {
								if (downloadTemplate("1776x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1920:
							if (sz.y == 1080) {
								if (downloadTemplate("1920x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1152) {
								if (downloadTemplate("1920x1152_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1200) {
								if (downloadTemplate("1920x1200_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2000:
							if (sz.y == 1200) {
								if (downloadTemplate("2000x1200_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2001:
							if (sz.y == 1125) {
								if (downloadTemplate("2001x1125_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2008:
							if (sz.y == 1080) {
								if (downloadTemplate("2008x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2048:
							if (sz.y == 1536) {
								if (downloadTemplate("2048x1536_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2160:
							if (sz.y == 1080) {
								if (downloadTemplate("2160x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1620) {
								if (downloadTemplate("2160x1620_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2208:
							if (sz.y == 1242) {
								if (downloadTemplate("2208x1242_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1325) {
								if (downloadTemplate("2208x1325_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2220:
							if (sz.y == 1080) {
								if (downloadTemplate("2220x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2224:
							if (sz.y == 1668) {
								if (downloadTemplate("2224x1668_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2340:
							if (sz.y == 1080) {
								if (downloadTemplate("2340x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2360:
							if (sz.y == 1640) {
								if (downloadTemplate("2360x1640_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2388:
							if (sz.y == 1668) {
								if (downloadTemplate("2388x1668_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2400:
							if (sz.y == 1080) {
								if (downloadTemplate("2400x1080_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2436:
							if (sz.y == 1125) {
								if (downloadTemplate("2436x1125_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2532:
							if (sz.y == 1170) {
								if (downloadTemplate("2532x1170_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2560:
							if (sz.y == 1440) {
								if (downloadTemplate("2560x1440_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1536) {
								if (downloadTemplate("2560x1536_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1600) {
								if (downloadTemplate("2560x1600_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1700) {
								if (downloadTemplate("2560x1700_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1800) {
								if (downloadTemplate("2560x1800_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2688:
							if (sz.y == 1242) {
								if (downloadTemplate("2688x1242_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2732:
							if (sz.y == 2048) {
								if (downloadTemplate("2732x2048_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2778:
							if (sz.y == 1284) {
								if (downloadTemplate("2778x1284_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2880:
							if (sz.y == 1440) {
								if (downloadTemplate("2880x1440_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1800) {
								if (downloadTemplate("2880x1800_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 2960:
							if (sz.y == 1440) {
								if (downloadTemplate("2960x1440_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3120:
							if (sz.y == 1440) {
								if (downloadTemplate("3120x1440_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3200:
							if (sz.y == 1800) {
								if (downloadTemplate("3200x1800_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1920) {
								if (downloadTemplate("3200x1920_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 3840:
							if (sz.y == 2160) {
								if (downloadTemplate("3840x2160_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 320:
							if (sz.y == 240) {
								if (downloadTemplate("320x240_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 420:
							if (sz.y == 240) {
								if (downloadTemplate("420x240_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 480:
							if (sz.y == 320) {
								if (downloadTemplate("480x320_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 800:
							if (sz.y == 400) {
								if (downloadTemplate("800x400_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 480) {
								if (downloadTemplate("800x480_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 600) {
								if (downloadTemplate("800x600_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 854:
							if (sz.y == 480) {
								if (downloadTemplate("854x480_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 960:
							if (sz.y == 540) {
								if (downloadTemplate("960x540_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 576) {
								if (downloadTemplate("960x576_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 640) {
								if (downloadTemplate("960x640_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 976:
							if (sz.y == 600) {
								if (downloadTemplate("976x600_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1024:
							if (sz.y == 600) {
								if (downloadTemplate("1024x600_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 768) {
								if (downloadTemplate("1024x768_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1024x800_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1136:
							if (sz.y == 640) {
								if (downloadTemplate("1136x640_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1280:
							if (sz.y == 720) {
								if (downloadTemplate("1280x720_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 768) {
								if (downloadTemplate("1280x768_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1280x800_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 850) {
								if (downloadTemplate("1280x850_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 900) {
								if (downloadTemplate("1280x900_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1334:
							if (sz.y == 750) {
								if (downloadTemplate("1334x750_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 800) {
								if (downloadTemplate("1334x800_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1366:
							if (sz.y == 768) {
								if (downloadTemplate("1366x768_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 820) {
								if (downloadTemplate("1366x820_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1480:
							if (sz.y == 720) {
								if (downloadTemplate("1480x720_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1440:
							if (sz.y == 900) {
								if (downloadTemplate("1440x900_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 720) {
								if (downloadTemplate("1440x720_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1520:
							if (sz.y == 720) {
								if (downloadTemplate("1520x720_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1600:
							if (sz.y == 900) {
								if (downloadTemplate("1600x900_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 960) {
								if (downloadTemplate("1600x960_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							} else if (sz.y == 1200) {
								if (downloadTemplate("1600x1200_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
						case 1624:
							if (sz.y == 750) {
								if (downloadTemplate("1624x750_nightfall", parent, dialog)) {
									downloadedLayouts = (byte) (downloadedLayouts | 0x04);
									savePreferences(parent);
									return true;
								}
							}
							break;
					}
				} else {
					return true;
				}
			// Nightfall reaches this by falling through when no size matched and ends with false.
			default:
				break;
		}
		return false;
	}

	/**
	 * Map the real display size to the nearest supported template size (x the longer side).
	 */
	public static Point getScreenSize(final Context context) {
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		int x = 0;
		int y = 0;
		// API 16 and lower read raw sizes through reflection, falling back to the metrics that
		// leave out system decorations; newer versions use getRealMetrics for the full panel.
		if (Build.VERSION.SDK_INT <= 16) {
			try {
				final Method mGetRawW = Display.class.getMethod("getRawWidth");
				x  = (Integer) mGetRawW.invoke(display);
				final Method mGetRawH = Display.class.getMethod("getRawHeight");
				y = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				display.getMetrics(displayMetrics);
				x = displayMetrics.widthPixels;
				y = displayMetrics.heightPixels;
			}
		} else {
			display.getRealMetrics(displayMetrics);
			x = displayMetrics.widthPixels;
			y =  displayMetrics.heightPixels;
		}

		// Swaps so x is the longer side whatever the orientation: a portrait 1080x2400 panel
		// becomes x 2400, y 1080.
		if (x <= y) {
			int t = x;
			x = y;
			y = t;
		}

		class SortedPoint extends Point {
			public SortedPoint(int x, int y) {
				this.x = x;
				this.y = y;
			}
		}

		// Built with the sides swapped, but every return below overwrites both fields with a
		// template size.
		final Point size = new SortedPoint (y, x);
		// Checks run roughly from large to small and the first whose minimums both fit wins, so
		// apart from the last fallback the result never exceeds the panel. For 2400x1080 every
		// earlier check needs a larger x or y, and the 2400x1080 check returns it.
		if(x >= 3840 && y >= 2160) {
			size.x = 3840; size.y = 2160;
			return size;
		}

		// At least 3200 wide: 1920 rows or more map to 3200x1920, 1800 to 1919 rows to 3200x1800.
		if (x >= 3200 && y >= 1800) {
			if (y >= 1920) {
				size.x = 3200; size.y = 1920; return size;
			} else {
				size.x = 3200; size.y = 1800; return size;
			}
		}

		if( x >= 3120 && y >= 1440) {
			size.x = 3120; size.y = 1440; return size;
		}

		if( x >= 2960 && y >= 1440) {
			size.x = 2960; size.y = 1440; return size;
		}

		// At 2880 or wider, a y below 1440 skips this block and its else branch and falls through
		// to smaller sizes.
		if( x >= 2880) {
			if (y >= 1800) {
				size.x = 2880; size.y = 1800; return size;
			}
			else if (y >= 1440) {
				size.x = 2880; size.y = 1440; return size;
			}
		} else if (x >= 2778 && y >= 1284) {
			size.x = 2778; size.y = 1284; return size;
		}
		if (x >= 2732 && y >= 2048) {
			size.x = 2732; size.y = 2048; return size;
		}

		// For 2560x1600, 1800 and 1700 fail and 1600 matches, giving 2560x1600.
		if(x >= 2560) {
			if (y >= 1800) {
				size.x = 2560; size.y = 1800; return size;
			} else if (y >= 1700) {
				size.x = 2560; size.y = 1700; return size;
			} else if (y >= 1600) {
				size.x = 2560; size.y = 1600; return size;
			} else if (y >= 1536) {
				size.x = 2560; size.y = 1536; return size;
			}else  if (y >= 1440) {
				size.x = 2560; size.y = 1440; return size;
			}
		}

		if(x >= 2688 && y >= 1242) {
			size.x = 2688; size.y = 1242; return size;
		}
		if(x >= 2532 && y >= 1170) {
			size.x = 2532; size.y = 1170; return size;
		}

		if (x >= 2436  && y >= 1125) {
			size.x = 2436; size.y = 1125; return size;
		}

		if (x >= 2388  && y >= 1668) {
			size.x = 2388; size.y = 1668; return size;
		}

		if (x >= 2360  && y >= 1640) {
			size.x = 2360; size.y = 1640; return size;
		}

		if (x >= 2224  && y >= 1668) {
			size.x = 2224; size.y = 1668; return size;
		}

		if (x >= 2160  && y >= 1620) {
			size.x = 2160; size.y = 1620; return size;
		}

		if (x >= 2400  && y >= 1080) {
			size.x = 2400; size.y = 1080; return size;
		}
		if (x >= 2340  && y >= 1080) {
			size.x = 2340; size.y = 1080; return size;
		}

		if (x >= 2220  && y >= 1080) {
			size.x = 2220; size.y = 1080; return size;
		}
		if (x >= 2208  && y >= 1242) {
			if (y >= 1325) {
				size.x = 2208; size.y = 1325; return size;
			}
			else {
				size.x = 2208; size.y = 1242; return size;
			}
		}

		if(x >= 2160 && y >= 1080) {
			size.x = 2160; size.y = 1080; return size;
		}

		if(x >= 2048 && y >= 1536) {
			size.x = 2048; size.y = 1536; return size;
		}

		if (x >= 2008 && y >= 1080) {
			size.x = 2008; size.y = 1080; return size;
		}
		if (x >= 2000 && y >= 1200) {
			size.x = 2000; size.y = 1200; return size;
		}
		if (x >= 2001 && y >= 1125) {
			size.x = 2001; size.y = 1125; return size;
		}
		if (x >= 1920) {
			if(y >= 1200) {
				size.x = 1920; size.y = 1200; return size;
			} else if (y >= 1152) {
				size.x = 1920; size.y = 1152; return size;
			} else if (y >= 1080) {
				size.x = 1920; size.y = 1080; return size;
			}
		}
		if (x >= 1776 && y >= 1080) {
			size.x = 1776; size.y = 1080; return size;
		}
		if (x >= 1624 && y >= 750) {
			size.x = 1624; size.y = 750; return size;
		}
		if (x >= 1600) {
			if (y >= 1200) {
				size.x = 1600; size.y = 1200; return size;
			} else if (y >= 960) {
				size.x = 1600; size.y = 960; return size;
			} else if (y >= 900) {
				size.x = 1600; size.y = 900; return size;
			}
		}
		if (x >= 1520 && y >= 720) {
			size.x = 1520; size.y = 720; return size;
		}
		if (x >= 1480 && y >= 720) {
			size.x = 1480; size.y = 720; return size;
		}
		if (x >= 1440) {
			if (y >= 900) {
				size.x = 1440; size.y = 900; return size;
			} else if (y >= 720) {
				size.x = 1440; size.y = 720; return size;
			}
		}
		if (x >= 1366 && y >= 768) {
			if (y >= 820) {
				size.x = 1366; size.y = 820; return size;
			} else {
				size.x = 1366; size.y = 768; return size;
			}
		}
		if (x >= 1334 && y >= 750) {
			if (y >= 800) {
				size.x = 1334; size.y = 800; return size;
			} else {
				size.x = 1334; size.y = 750; return size;
			}
		}
		if (x >= 1280) {
			if (y >= 900) {
				size.x = 1280; size.y = 900; return size;
			} else if (y >= 850) {
				size.x = 1280; size.y = 850; return size;
			} else if (y >= 800) {
				size.x = 1280; size.y = 800; return size;
			} else 	if (y >= 768) {
				size.x = 1280; size.y = 768; return size;
			} else if (y >= 720) {
				size.x = 1280; size.y = 720; return size;
			}
		}
		if (x >= 1136 && y >= 640) {
			size.x = 1136; size.y = 640; return size;
		}
		if (x >= 1024) {
			if (y >= 800) {
				size.x = 1024; size.y = 800; return size;
			} else 	if (y >= 768) {
				size.x = 1024; size.y = 768; return size;
			} else 	if (y >= 600) {
				size.x = 1024; size.y = 600; return size;
			}
		}
		if (x >= 976 && y >= 600) {
			size.x = 976; size.y = 600; return size;
		}
		if (x >= 960) {
			if (y >= 640) {
				size.x = 960; size.y = 640; return size;
			} else if (y >= 576) {
				size.x = 960; size.y = 576; return size;
			} else if (y >= 540) {
				size.x = 960; size.y = 540; return size;
			}
		}
		if (x >= 854 && y >= 480) {
			size.x = 854; size.y = 480; return size;
		}
		if (x >= 800) {
			if (y >= 600) {
				size.x = 800; size.y = 600; return size;
			} else if  (y >= 480) {
				size.x = 800; size.y = 480; return size;
			} else if  (y >= 400) {
				size.x = 800; size.y = 400; return size;
			}
		}
		if (x >= 480 && y >= 320) {
			size.x = 480; size.y = 320; return size;
		}
		if (x >= 420 && y >= 240) {
			size.x = 420; size.y = 240; return size;
		}
		// Anything smaller than every listed size, such as 400x240, falls back to 320x240.
		size.x = 320; size.y = 240;
		return size;
	}

	/**
	 * Reads a byte as unsigned: (byte) -1 gives 255.
	 */
	public static short toUnsigned(byte value) {
		return (short) (value & 0xFF);
	}

	/**
	 * Read a UUID of known size directly from the provided byte array, using
	 * little-endian order for the first three components.
	 */
	public static UUID readUuid(byte[] bytes, int offset) {
		// Needs 16 bytes from offset: the first 4, the next 2 and the next 2 are each reversed,
		// and the last 8 are copied unchanged.
		final byte[] uuidBytes = new byte[16];
		uuidBytes[0] = bytes[offset+3];
		uuidBytes[1] = bytes[offset+2];
		uuidBytes[2] = bytes[offset+1];
		uuidBytes[3] = bytes[offset];
		uuidBytes[4] = bytes[offset+5];
		uuidBytes[5] = bytes[offset+4];
		uuidBytes[6] = bytes[offset+7];
		uuidBytes[7] = bytes[offset+6];
		System.arraycopy(bytes, offset+8, uuidBytes, 8, 8);
		long most = 0;
		long least = 0;
		// Packs bytes big-endian: bytes 0 to 7 form the most significant long and 8 to 15 the
		// least.
		for (int i = 0; i < 8; i++) {
			most = (most << 8) | (uuidBytes[i] & 255);
		}
		for (int i = 8; i < 16; i++) {
			least = (least << 8) | (uuidBytes[i] & 255);
		}
		return new UUID(most, least);
	}

	/**
	 * Builds the byte layout readUuid expects: the first three groups low byte first, the fourth
	 * and fifth high byte first, 16 bytes in all. Group lengths are not checked; only the low
	 * bytes of each parsed group are kept.
	 */
	public static byte[] uuidFromString(String uuidString) {
		if (uuidString == null) {
			throw new NullPointerException("uuid == null");
		}
		// splitChar with 5 allows up to six parts, so an extra dash gives six and fails the length
		// check.
		String[] components = splitChar(uuidString, '-', 0x05);
		if (components.length != 0x05) {
			throw new IllegalArgumentException("Invalid UUID: " + uuidString);
		}
		final long most = parseHexLong(components[0]);
		final long mid = parseHexLong(components[1]);
		final long leastHi = parseHexLong(components[2]);
		final long leastHi2 = parseHexLong(components[3]);
		final long leastLo = parseHexLong(components[4]);
		final byte[] uuidBytes = new byte[16];
		// Group "00112233" is stored as 33 22 11 00.
		uuidBytes[0] = (byte) most;
		uuidBytes[1] = (byte) (most >> 8);
		uuidBytes[2] = (byte) (most >> 16);
		uuidBytes[3] = (byte) (most >> 24);
		uuidBytes[4] = (byte) mid;
		uuidBytes[5] = (byte) (mid >> 8);
		uuidBytes[6] = (byte) leastHi;
		uuidBytes[7] = (byte) (leastHi >> 8);
		// The fourth group goes high byte first: "8899" gives 88 then 99.
		uuidBytes[8] = (byte) (leastHi2 >> 8);
		uuidBytes[9] = (byte) leastHi2;
		// The last group supplies six bytes, most significant first.
		uuidBytes[10] = (byte) (leastLo >> 40);
		uuidBytes[11] = (byte) (leastLo >> 32);
		uuidBytes[12] = (byte) (leastLo >> 24);
		uuidBytes[13] = (byte) (leastLo >> 16);
		uuidBytes[14] = (byte) (leastLo >> 8);
		uuidBytes[15] = (byte) leastLo;
		return uuidBytes;
	}

	/** Split a text line into at most levels + 1 components. The separator is not inserted back in. */
	public static String[] splitChar(String line, char splitToken, int levels) {
		// Room for levels + 1 parts: levels splits plus the remainder.
		String[] strs1 = new String[levels + 1];
		int token = line.indexOf(splitToken, 0);
		int count = 0, offset = 0;
		// Stops after levels splits, and the rest of the line, separators included, becomes the
		// last part: "a-b-c" with levels 1 gives "a" and "b-c".
		while (token >= 0 && --levels >= 0) {
			strs1[count++] = line.substring(offset, token);
			offset = token + 1;
			token = line.indexOf(splitToken, offset);
		}
		strs1[count] = line.substring(offset);
		// An empty remainder, or one that is only the separator, is dropped, so "a-" gives just
		// "a"; empty parts between two separators are kept.
		if (strs1[count].length() > 1 || (strs1[count].length() == 1 && strs1[count].charAt(0) != splitToken)) {
			++count;
		}
		String[] strs = new String[count];
		System.arraycopy(strs1, 0, strs, 0, count);
		return strs;
	}

	/**
	 * Split a string at a key that matches a token
	 */
	public static String[] splitString(String s, String token, int limit) {
		// Same scheme with a string separator: at most limit splits, then the remainder, dropped
		// when empty or equal to token. "k=v=w" with "=" and limit 1 gives "k" and "v=w".
		String[] strs1 = new String[limit + 1];
		int start = s.indexOf(token, 0);
		int startIndex = 0;
		int count = 0;
		while (start >= 0 && limit > 0) {
			strs1[count++] = s.substring(startIndex, start);
			startIndex = start + token.length();
			start = s.indexOf(token, startIndex);
			limit--;
		}
		strs1[count] = s.substring(startIndex);
		if (!(strs1[count].isEmpty() || token.contentEquals(strs1[count]))) {
			++count;
		}
		String[] strs = new String[count];
		System.arraycopy(strs1, 0, strs, 0, count);
		return strs;
	}

	/**
	 * Parse a color string into an integer value for Android. The color string
	 * should be provided in the form "FFFFFF" or "000000", in hexadecimal form
	 * from 00 to FF. The alpha is always assumed to be FF (full opaque).
	 */
	public static int parseColor(String color) {
		// "FF8800" gives 0xFFFF8800. Alpha is ORed in, so any alpha digits in the value end up FF,
		// and a value above 7FFFFFFF makes parseInt throw NumberFormatException.
		return (0xff000000 | Integer.parseInt(color, 16));
	}

	/**
	 * Parse a hex value from bytes 0 and 1 (assumed known size of 2 bytes).
	 */
	public static int parseHexPair(byte[] rawLine) {
		// Two hex characters give 0 to 255: "3F" is 3 * 16 + 15 = 63; non-hex characters count as
		// 0.
		return (hexDigitValue((char) rawLine[0]) * 16 + hexDigitValue((char) rawLine[1]));
	}

	/**
	 * Parse from a string of numbers, with specified offset and number of
	 * digits (at most 9). Allows quickly parsing integers of any base up to base 16.
	 */
	public static int parseDigits(char[] chars, int offset, int digits, int base) {
		// digits becomes the end index. The first character is always read, even when digits is 0,
		// and at most nine are used. "1234" from offset 0 with 3 digits in base 10 gives 1, 12,
		// then 123.
		digits += offset;
		int value = hexDigitValue(chars[offset++]);
		if (offset < digits) {
			value = value * base + hexDigitValue(chars[offset++]);
			if (offset < digits) {
				value = value * base + hexDigitValue(chars[offset++]);
				if (offset < digits) {
					value = value * base + hexDigitValue(chars[offset++]);
					if (offset < digits) {
						value = value * base + hexDigitValue(chars[offset++]);
						if (offset < digits) {
							value = value * base + hexDigitValue(chars[offset++]);
							if (offset < digits) {
								value = value * base + hexDigitValue(chars[offset++]);
								if (offset < digits) {
									value = value * base + hexDigitValue(chars[offset++]);
									if (offset < digits) {
										value = value * base + hexDigitValue(chars[offset]);
									}
								}
							}
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Parse a hexadecimal long from the provided string. Grouping of digits is
	 * not supported.
	 * 
	 * @param s
	 *            The string to parse.
	 * @return The long value.
	 */
	public static long parseHexLong(String s) {
		int len = s.length();
		long value = 0;
		for (int i = 0; i < len; i++) {
			// Builds the value as a negative number and negates it at the end: "1F" goes 0, -1,
			// -31 and returns 31. Character.digit gives -1 for a non-hex character, which then
			// adds 1 at that position.
			value = value * 16 - Character.digit(s.charAt(i), 16);
		}
		return -value;
	}

	/**
	 * Parse a hex digit.
	 */
	public static int hexDigitValue(char ch) {
		// Accepts 0-9, A-F and a-f, so 'c' gives 12; every other character returns 0 instead of
		// failing.
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'A' && ch <= 'F') {
			return ch - ('A' - 10);
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - ('a' - 10);
		}
		return 0;
	}
}
