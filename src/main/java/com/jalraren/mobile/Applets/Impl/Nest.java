package com.jalraren.mobile.Applets.Impl;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.async.RequestHeaders;
import app.async.ResponseHandler;
import app.device.Base91Codec;
import app.device.Charsets;
import app.device.AesCipher;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.DispatchTask;
import app.tasks.HttpRequestTask;
import app.tasks.SwitchRunnable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class Nest extends AppletBase {

	/**
	 * This class represents a Nest thermostat device.
	 */
	public static final class Thermostat {
		public boolean online;
		public byte humidity;
		public float ambientTemp;
		public float targetTemp;
		public float targetTempHigh;
		public float targetTempLow;
		public String hvacMode;
		public String deviceId;
		public boolean useCelsius;
		public int fanTimerSeconds;
		public boolean emergencyHeat;
		public Timer fanTimer;
		public boolean hasLeaf;
		public boolean fanTimerActive;
		public String heatCallback = null;
		public String coolCallback = null;
		public String heatCoolCallback = null;
		public String offCallback = null;
		
		// Indicates if the thermostat has received data from the Nest API yet.
		public boolean hasData = false;
		
		@Override
		public boolean equals(Object o) {
			return o instanceof Thermostat && this.deviceId != null && this.deviceId.equals(((Thermostat)o).deviceId);
		}
		
		@Override
		public int hashCode() {
			return 12772 + (this.deviceId != null ? this.deviceId.hashCode() : 0);
		}
		
		public void cancelFanTimer() {
			if (this.fanTimer != null) {
				this.fanTimer.cancel();
				this.fanTimer = null;
			}
		}
	}
	
	public final class FanTimerTask extends TimerTask {
		
		public Thermostat thermostat;
		
		public FanTimerTask(final Thermostat t) {
			thermostat = t;
		}
		
		@Override
		public void run() {
			
			if (closing || thermostat == null) {
				return;
			}
			
			if (thermostat.fanTimerActive) {
				if (thermostat.fanTimerSeconds > 0) {
					thermostat.fanTimerSeconds -= 30;
					postResult(new NetworkEvent(this, 0, 255));
				}
				if (thermostat.fanTimerSeconds <= 0) {
					thermostat.fanTimerActive = false;
					thermostat.cancelFanTimer();
				}
			} else {
				thermostat.cancelFanTimer();
			}
		}
	}
	
	/**
	 * This class represents a Nest Protect device.
	 */
	public static final class SmokeAlarm {
		public String deviceId;
		public boolean batteryBad;
		public String batteryCallback = null;
		public String smokeCallback = null;
		public String coCallback = null;
		public String smokeState;
		public String coState;
		public boolean valid = false;
		public boolean online;
		
		@Override
		public boolean equals(Object o) {
			return o instanceof SmokeAlarm && this.deviceId != null && this.deviceId.equals(((SmokeAlarm)o).deviceId);
		}
		
		@Override
		public int hashCode() {
			return 13824 + (this.deviceId != null ? this.deviceId.hashCode() : 0);
		}
	}
	
	/** The Nest API authentication token. */
	public String authToken = null;
	
	/** The user's Nest structure id. */
	public String structureId = null;
	public String onHomeUrl = null;
	public String onAwayUrl = null;
	public String structureMode;
	
	public interface NestMarker { }
	
	/**
	 * Bitmask used to indicate that there are pending HTTP requests to the Nest API.
	 */
	public int pendingFlags = 0;
	private static final int REQUEST_REFRESH = 0x01;
	
	/** The Nest API connection host name. */
	public String apiHost = "developer-api.nest.com";
	
	/** The Nest API connection host port number. */
	public int apiPort = 443;
	
	/** The Nest API connection host URL scheme. */
	public String apiScheme = "https";
	
	public static final byte[] KEY = "AXR$".getBytes();
	
	/** A set of all thermostats which should be checked if they are online. */
	public final HashSet<Thermostat> thermostats = new HashSet<Thermostat>();
	
	/** A set of all Nest protects which should be checked if they are online. */
	public final HashSet<SmokeAlarm> smokeAlarms = new HashSet<SmokeAlarm>();
	
	public BufferedReader responseReader = null;
	public HttpURLConnection activeConnection = null;
	public boolean closing = false;
	
	public static String formatNumber(double d) {
		if (d == (long) d) {
			return String.format("%d",(long)d);
		}
		return String.format("%s",d);
	}
	
	public ResponseHandler redirectHandler = new ResponseHandler() {
		
		@Override
		public void onResponse(InputStream stream, final HttpURLConnection urlConnection, final Object data) {
			try {
				String method = urlConnection.getRequestMethod();
				switch (urlConnection.getResponseCode()) {
				case 200: // The remote server returned a standard response. We're all good.
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
					// Drain the response stream
					if (stream != null) {
						while (stream.read() != -1);
					}
					return;
				case HttpURLConnection.HTTP_MOVED_PERM: // redirect
				case HttpURLConnection.HTTP_MOVED_TEMP: // redirect
					break;
				case HttpURLConnection.HTTP_SEE_OTHER: // See other
					method = "GET";
					// and redirect
					break;
				case 307: // Temporary redirect (the method should not be rewritten)
				case 308: // Permanent redirect (the method should not be rewritten)
					break;
				default:
					// Discard the rest of the stream so that the connection can be re-used.
					if (stream != null) {
						while (stream.read() != -1);
					}
					final InputStream err = urlConnection.getErrorStream();
					if (err != null) {
						while (err.read() != -1);
						err.close();
					}
					return;
				}
				
				final String to = urlConnection.getHeaderField("Location");
				final HttpURLConnection http = (HttpURLConnection)new URL(to).openConnection();
				http.setInstanceFollowRedirects(true);
				http.setConnectTimeout(5000);
				http.setReadTimeout(10000);
				http.setRequestMethod(method);
				
				// Copy the request headers to the redirected request
				if (data instanceof RequestHeaders) {
					for (final Map.Entry<String, List<String>> kv:((RequestHeaders)data).headers.entrySet()) {
						for (final String v:kv.getValue()) {
							http.addRequestProperty(kv.getKey(), v);
						}
					}
				}
				
				// Drain the old response's stream
				if (stream != null) {
					while (stream.read() != -1);
				}
				
				executeRequest(http, null, data, this);
				
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	public Nest(final AppletSocketThread commThread) {
		super(commThread);
		commThread.device = this;
	}
	
	public Thermostat findThermostat(final String id) {
		
		for (final Thermostat t:thermostats) {
			if (id.equals(t.deviceId)) {
				return t;
			}
		}
		
		return null;
	}
	
	public SmokeAlarm findSmokeAlarm(final String id) {
		
		for (final SmokeAlarm s:smokeAlarms) {
			if (id.equals(s.deviceId)) {
				return s;
			}
		}
		
		return null;
	}
	
	/**
	 * Retrieve the Nest device ID from an action button, slider or text element.
	 * If no device ID is found, return an empty string.
	 */
	public String resolveDeviceId(final Object src) {
		
		String out = "";
		
		if (src instanceof ActionButton) {
			out = ((ActionButton) src).dataKey;
			if (out != null) {
				return out;
			}
		} else if (src instanceof SliderView) {
			out = ((SliderView) src).variableLabel;
			if (out != null) {
				return out;
			}
		} else if (src instanceof TextElement) {
			out = ((TextElement) src).formatPattern;
			if (out != null) {
				return out;
			}
		}
		
		return "";
	}
	
	/**
	 * Attempt to start a connection to the host.
	 */
	@Override
	public boolean startApplet() {
		
		enabled = true;
		
		LogHandler.logInfo("Nest Applet", "init");
		
		pendingFlags |= REQUEST_REFRESH;
		
		thread.autoReconnect = false;
		thread.legacyHandshake = true;
		thread.useThreadPool = true;
		
		// The "nest.server" preference, when set, replaces the scheme, host and port of the API
		final URI server = URI.create(android.preference.PreferenceManager.getDefaultSharedPreferences(thread.context).getString("nest.server", apiScheme + "://" + apiHost + ":" + apiPort));
		apiScheme = server.getScheme();
		apiHost = server.getHost();
		apiPort = server.getPort();
		
		try {
			thread.endpoint = new Device();
			thread.endpoint.address = InetAddress.getByAddress(new byte[] {(byte) 255,(byte) 255,(byte) 255,(byte) 255});
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		}
		
		thread.start();
		
		super.startApplet();
		return true;
	}
	
	public void closeConnection() {
		
		try {
			
			if (responseReader != null) {
				responseReader.close();
				responseReader = null;
			}
			
			if (activeConnection != null) {
				activeConnection.disconnect();
				activeConnection = null;
			}
			
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void close2() {
		closing = true;
		synchronized (this) {
			for (final Thermostat thermostat:thermostats) {
				thermostat.cancelFanTimer();
			}
			thermostats.clear();
			smokeAlarms.clear();
		}
		new Thread(new SwitchRunnable(this, 5)).start();
		super.close2();
	}
	
	@Override
	public boolean closeConnections() {
		// Stop the connections and cancel the fan timers
		if (super.closeConnections()) {
			synchronized (this) {
				for (final Thermostat thermostat:thermostats) {
					thermostat.cancelFanTimer();
				}
			}
			thread.postToWorker(new DispatchTask(this, 3));
			return true;
		}
		return false;
	}
	
	/**
	 * Execute an HTTP request.
	 * @param urlConnection The HTTP request to execute.
	 * @param json A JSON string to send with the request, or null if no JSON should be sent.
	 * @param data The {@link RequestHeaders} that should be passed to the {@link ResponseHandler} once the request finishes, or null if no such data should be passed.
	 * @param handler The ResponseHandler which should be notified when the response is available.
	 */
	public void executeRequest(final HttpURLConnection urlConnection, final String json, final Object data, final ResponseHandler handler) {
		
		try {
			byte[] body = null;
			if (json != null || (data instanceof RequestHeaders && (body = ((RequestHeaders)data).body) != null)) {
				// Allocate the data to send
				if (data instanceof RequestHeaders) {
					if (((RequestHeaders)data).body == null) {
						body = json.getBytes();
						((RequestHeaders)data).body = body;
					} else {
						body = ((RequestHeaders)data).body;
					}
				} else {
					body = json.getBytes();
				}
				urlConnection.setDoOutput(true);
				urlConnection.setFixedLengthStreamingMode(body.length);
				urlConnection.addRequestProperty("Content-Type", "application/json");
				final OutputStream output = new BufferedOutputStream(urlConnection.getOutputStream());
				output.write(body);
				output.flush();
			}
			
			handler.onResponse(urlConnection.getInputStream(), urlConnection, data);
			
		} catch (final IOException e) {
			e.printStackTrace();
			// Give the error data to the data consumer
			handler.onResponse(urlConnection.getErrorStream(), urlConnection, data);
		} finally {
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Send the API update to the Nest servers.
	 * @param json The JSON text that the Nest server will update with
	 * @return true if the request was sent to the worker thread; false if there is no auth token specified or the request could not be created.
	 */
	public boolean sendUpdate(final String json) {
		// Form the API request string
		if (authToken == null) {
			return false;
		}
		
		try {
			
			// Try to connect to the Nest server
			final URL url = new URI(apiScheme, null, apiHost, apiPort, "/", "auth=" + authToken, null).toURL();
			final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestMethod("PUT");
			urlConnection.addRequestProperty("Accept", "application/json");
			thread.postToWorker(new HttpRequestTask(this, urlConnection, json));
			
		} catch (final URISyntaxException e) {
			e.printStackTrace();
			return false;
		} catch (final MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean runCycle() {
		
		if (super.runCycle()) {
			synchronized (this) {
				thread.connected = true;
			}
			onIdle();
			return true;
		}
		
		return false;
	}
	
	/**
	 * This is called when the layout being used by the applet is paused (such as when navigating to a pause menu).
	 */
	@Override
	public void pause() {
		paused = true;
		
		// Stop the connection to the server
		thread.connected = false;
		try {
			thread.endpoint.address = InetAddress.getByAddress(new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 });
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resume the connection loop.
	 */
	@Override
	public void wakeThread() {
		
		super.wakeThread();
		
		// Mark the connection as established again
		thread.connected = true;
		try {
			thread.endpoint.address = InetAddress.getByAddress(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public String getTextOverride(final int type, final ActionButton prop) {
		Thermostat t;
		
		switch (type) {
		case 10025: // Target Temperature
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				if (!t.useCelsius) {
					return thread.context.getString(R.string.format_fahrenheit,(int)(t.targetTemp));
				}
				return thread.context.getString(R.string.format_celsius,t.targetTemp);
			}
			break;
		case 10024: // Ambient Temperature
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				if (!t.useCelsius) {
					return thread.context.getString(R.string.format_fahrenheit,(int)(t.ambientTemp));
				}
				return thread.context.getString(R.string.format_celsius,t.ambientTemp);
			}
			break;
		case 10026: // Target Max Temperature
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				if (!t.useCelsius) {
					return thread.context.getString(R.string.format_fahrenheit,(int)(t.targetTempHigh));
				}
				return thread.context.getString(R.string.format_celsius,t.targetTempHigh);
			}
			break;
		case 10027: // Target Min Temperature
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				if (!t.useCelsius) {
					return thread.context.getString(R.string.format_fahrenheit,(int)(t.targetTempLow));
				}
				return thread.context.getString(R.string.format_celsius,t.targetTempLow);
			}
			break;
		case 10028: // Humidity
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				return Integer.toString(t.humidity);
			}
			break;
		case 10029: // The current HVAC mode
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				return t.hvacMode;
			}
			break;
		case 10023: // The remaining fan timer time (in minutes)
			if ((t = findThermostat(resolveDeviceId(prop))) != null && t.hasData) {
				return Integer.toString(t.fanTimerActive ? (t.fanTimerSeconds / 60) : 0);
			}
			break;
		}
		return null;
	}
	
	/**
	 * This function is used for highlighting action buttons.
	 */
	@Override
	public boolean handleEvent(final int type, final ActionButton prop) {
		
		Thermostat t;
		
		switch (type) {
		case 10000: // Online
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return t.online;
			}
			SmokeAlarm a;
			if ((a = findSmokeAlarm(resolveDeviceId(prop))) != null) {
				return a.online;
			}
			return false;
		case 10001: // Emergency Heat
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return t.emergencyHeat;
			}
			return false;
		case 10002: // Has Leaf
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return t.hasLeaf;
			}
			return false;
		case 10003: // Battery bad
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null) {
					return s.batteryBad;
				}
			}
			return false;
		case 10004: // CO danger
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null && s.valid) {
					return !"ok".equals(s.coState);
				}
			}
			return false;
		case 10005: // Smoke danger
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null && s.valid) {
					return !"ok".equals(s.smokeState);
				}
			}
			return false;
		case 10006: // Any danger
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null && s.valid) {
					return !("ok".equals(s.coState) && "ok".equals(s.smokeState));
				}
			}
			return false;
		case 10007: // CO emergency
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null && s.valid) {
					return "emergency".equals(s.coState);
				}
			}
			return false;
		case 10008: // Smoke emergency
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null && s.valid) {
					return "emergency".equals(s.smokeState);
				}
			}
			return false;
		case 10009: // Any emergency
			{
				SmokeAlarm s;
				if ((s = findSmokeAlarm(resolveDeviceId(prop))) != null && s.valid) {
					return "emergency".equals(s.coState) || "emergency".equals(s.smokeState);
				}
			}
			return false;
		case 10010: // Heat
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return "heat".equals(t.hvacMode);
			}
			return false;
		case 10011: // Cool
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return "cool".equals(t.hvacMode);
			}
			return false;
		case 10012: // Auto
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return "heat-cool".equals(t.hvacMode);
			}
			return false;
		case 10013: // Off
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return "off".equals(t.hvacMode);
			}
			return false;
		case 10014: // Fan timer active
			if ((t = findThermostat(resolveDeviceId(prop))) != null) {
				return t.fanTimerActive;
			}
			return false;
		case 10015: // Home
			return "home".equals(this.structureMode);
		case 10016: // Away
			return "away".equals(this.structureMode) || "auto-away".equals(this.structureMode);
		}
		return false;
	}
	
	/**
	 * This function handles all the different API actions.
	 */
	@Override
	public int dispatch(final int type, final boolean down, final boolean upDown, final ActionButton prop) {
		if (!down) {
			Thermostat t;
			String key, command;
			switch (type) {
			case 10017: // Start Temperature Up
			case 10018: // Start Temperature Down
			case 10021: // Start Target Min Temperature Up
			case 10022: // Start Target Min Temperature Down
			case 10019: // Start Target Max Temperature Up
			case 10020: // Start Target Max Temperature Down
				if ((t = findThermostat(resolveDeviceId(prop))) != null) {
					value:
					switch(type) {
					case 10017: // Start Temperature Up
						if (t.useCelsius) {
							key = "\"target_temperature_c\": " + formatNumber(t.targetTemp + 0.5f);
						} else {
							key = "\"target_temperature_f\": " + formatNumber(t.targetTemp + 1.0f);
						}
						break value;
					case 10018: // Start Temperature Down
						if (t.useCelsius) {
							key = "\"target_temperature_c\": " + formatNumber(t.targetTemp - 0.5f);
						} else {
							key = "\"target_temperature_f\": " + formatNumber(t.targetTemp - 1.0f);
						}
						break value;
					case 10021: // Start Target Min Temperature Up
						if (t.useCelsius) {
							key = "\"target_temperature_low_c\": " + formatNumber(t.targetTempLow + 0.5f);
						} else {
							key = "\"target_temperature_low_f\": " + formatNumber(t.targetTempLow + 1.0f);
						}
						break value;
					case 10022: // Start Target Min Temperature Down
						if (t.useCelsius) {
							key = "\"target_temperature_low_c\": " + formatNumber(t.targetTempLow - 0.5f);
						} else {
							key = "\"target_temperature_low_f\": " + formatNumber(t.targetTempLow - 1.0f);
						}
						break value;
					case 10019: // Start Target Max Temperature Up
						if (t.useCelsius) {
							key = "\"target_temperature_high_c\": " + formatNumber(t.targetTempHigh + 0.5f);
						} else {
							key = "\"target_temperature_high_f\": " + formatNumber(t.targetTempHigh + 1.0f);
						}
						break value;
					case 10020: // Start Target Max Temperature Down
						if (t.useCelsius) {
							key = "\"target_temperature_high_c\": " + formatNumber(t.targetTempHigh - 0.5f);
						} else {
							key = "\"target_temperature_high_f\": " + formatNumber(t.targetTempHigh - 1.0f);
						}
						break value;
					default:
						key = null;
						break value;
					}
					command = "{\"devices\": {\"thermostats\": {\"" + t.deviceId + "\": {" + key + "}}}}";
					sendUpdate(command);
				}
				break;
			case 10010: // Heat mode
				if ((t = findThermostat(resolveDeviceId(prop))) != null) {
					command = "{\"devices\": {\"thermostats\": {\"" + t.deviceId + "\": {\"hvac_mode\": \"heat\"}}}}";
					sendUpdate(command);
				}
				break;
			case 10011: // Cool mode
				if ((t = findThermostat(resolveDeviceId(prop))) != null) {
					command = "{\"devices\": {\"thermostats\": {\"" + t.deviceId + "\": {\"hvac_mode\": \"cool\"}}}}";
					sendUpdate(command);
				}
				break;
			case 10012: // Auto mode
				if ((t = findThermostat(resolveDeviceId(prop))) != null) {
					command = "{\"devices\": {\"thermostats\": {\"" + t.deviceId + "\": {\"hvac_mode\": \"heat-cool\"}}}}";
					sendUpdate(command);
				}
				break;
			case 10013: // Off mode
				if ((t = findThermostat(resolveDeviceId(prop))) != null) {
					command = "{\"devices\": {\"thermostats\": {\"" + t.deviceId + "\": {\"hvac_mode\": \"off\"}}}}";
					sendUpdate(command);
				}
				break;
			case 10014: // Fan timer toggle
				if((t = findThermostat(resolveDeviceId(prop))) != null) {
					command = "{\"devices\": {\"thermostats\": {\"" + t.deviceId + "\": {\"fan_timer_active\":";
					command += t.fanTimerActive ? "false" : "true";
					command += "}}}}";
					sendUpdate(command);
				}
				break;
			case 10015: // Home
				command = "{\"structures\": {\"" + this.structureId + "\": {\"away\": \"home\"}}}";
				sendUpdate(command);
				break;
			case 10016: // Away
				command = "{\"structures\": {\"" + this.structureId + "\": {\"away\": \"away\"}}}";
				sendUpdate(command);
				break;
			}
		}
		return 0;
	}
	
	@Override
	public int parseResponse(final byte[] response, final int length, final int off) {
		postResult(new NetworkEvent(this, 0, 255));
		return 0;
	}
	
	@Override
	public boolean isSupportedType(final int type) {
		return type >= 10000 && type <= 10029;
	}
	
	@Override
	public int getType() {
		
		int workMask, mask;
		
		if (paused) {
			paused = false;
			
			onIdle();
			
			return 1000;
		}
		
		// No connection - wait for more information
		if (!thread.connected) {
			return 800;
		}
		
		// Loop through all pending HTTP requests
		for (mask = 0x01; mask <= REQUEST_REFRESH; mask <<= 1) {
			
			// If there is a pending request
			if ((pendingFlags & mask) > 0) {
				
				workMask = 0;
				
				switch (mask) {
				
				case REQUEST_REFRESH:
					// Post the refresh request to a worker
					thread.postToWorker(new androidx.emoji2.text.l_2(this, 2));
					
					workMask = 1;
					break;
				}
				
				if (workMask != 0) {
					pendingFlags &= ~mask;
				}
			}
		}
		
		// Check again soon
		return 100;
	}
	
	@Override
	public void onIdle() {
		pendingFlags |= REQUEST_REFRESH;
	}
	
	@Override
	public int getValue(final Object prop) {
		
		return 0;
	}
	
	@Override
	public int getMaxValue(final Object prop) {
		
		return 100;
	}
	
	@Override
	public void onMaxChanged(final SliderView slider) {
		
		slider.setOnSliderChangeListener(new SliderListenerStub());
	}
	
	@Override
	public void setStatus(final String encoded) {
		
		try {
			
			// Split the status string into its parameters
			final String[] params = JalrarenHelper.splitChar(encoded, '|', 128);
			int index = 0;
			
			this.authToken = params[index++].replace("&pipe;", "|");
			if (!"".equals(this.authToken)) {
				// Decrypt the stored auth token
				byte[] decrypt = JalrarenHelper.session.sessionHandle.projectGuid;
				
				decrypt = ByteSearch.decrypt(decrypt, "N3ST".getBytes(), KEY);
				final AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(decrypt);
				this.authToken = new String(cipher.crypt(Base91Codec.decode(this.authToken.getBytes())), Charsets.UTF_8);
			}
			this.structureId = params[index++];
			this.onHomeUrl = params[index++].replace("&pipe;", "|");
			this.onAwayUrl = params[index++].replace("&pipe;", "|");
			final int len = Integer.parseInt(params[index++]);
			
			Thermostat newObj1;
			SmokeAlarm newObj2;
			
			// Read each device's settings and its links
			for (int i = 0; i < len; i++) {
				switch (Integer.parseInt(params[index++])) {
				case 0: // Thermostat
					newObj1 = new Thermostat();
					newObj1.deviceId = params[index++];
					thermostats.add(newObj1);
					
					newObj1.heatCallback = params[index++].replace("&pipe;", "|");
					newObj1.coolCallback = params[index++].replace("&pipe;", "|");
					newObj1.heatCoolCallback = params[index++].replace("&pipe;", "|");
					newObj1.offCallback = params[index++].replace("&pipe;", "|");
					break;
				case 1: // Protect
					newObj2 = new SmokeAlarm();
					newObj2.deviceId = params[index++];
					smokeAlarms.add(newObj2);
					
					newObj2.batteryCallback = params[index++].replace("&pipe;", "|");
					newObj2.smokeCallback = params[index++].replace("&pipe;", "|");
					newObj2.coCallback = params[index++].replace("&pipe;", "|");
					break;
				default:
					LogHandler.logWarning("Nest", "Unknown Nest device!");
					return;
				}
			}
			
		} catch (final Exception e) {
			LogHandler.logWarning("Nest Applet", "parse options failed");
			this.close2();
		}
	}
	
	public boolean parseThermostats(final JSONObject data) {
		
		final JSONObject thermostatData = data.optJSONObject("thermostats");
		
		if (thermostatData != null) {
			
			Object bool;
			String s1;
			double d1;
			long l1;
			
			for (final Thermostat t:thermostats) {
				
				final JSONObject thermostatList = thermostatData.optJSONObject(t.deviceId);
				
				if (thermostatList != null) {
					
					t.hasData = true;
					
					// Update each thermostat's status
					
					// Check if the thermostat is online
					bool = thermostatList.opt("is_online");
					if (bool != null) t.online = (bool instanceof Boolean && ((Boolean)bool).booleanValue());
					// Check if the thermostat is using emergency heat
					bool = thermostatList.opt("is_using_emergency_heat");
					if (bool != null) t.emergencyHeat = (bool instanceof Boolean && ((Boolean)bool).booleanValue());
					// Check if the thermostat's fan timer has turned on
					bool = thermostatList.opt("fan_timer_active");
					if (bool != null) {
						t.fanTimerActive = (bool instanceof Boolean && ((Boolean)bool).booleanValue());
						if (!t.fanTimerActive) t.cancelFanTimer(); // Disable the timer countdown stuff if the fan timer was deactivated
					}
					// Check if the thermostat has leaf
					bool = thermostatList.opt("has_leaf");
					if (bool != null) t.hasLeaf = (bool instanceof Boolean && ((Boolean)bool).booleanValue());
					// Update the fan timer progress bar
					s1 = thermostatList.optString("fan_timer_timeout");
					if (t.fanTimerActive && s1 != null && s1.length() > 0) {
						s1 = s1.replace("Z", "+0000Z"); // Make the UTC designator parseable by the Z pattern
						Date date;
						try {
							date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(s1);
						} catch (final ParseException e) {
							e.printStackTrace();
							date = new Date();
						}
						l1 = System.currentTimeMillis();
						// Convert to seconds and cap to 15 minutes
						t.fanTimerSeconds = Math.max(0, Math.min(15 * 60, Math.round((date.getTime() - l1) / 1000.0f)));
						synchronized (this) {
							// Create the fan timer update task
							if (t.fanTimer != null) {
								t.fanTimer.cancel();
							}
							t.fanTimer = new Timer();
							final TimerTask task = new FanTimerTask(t);
							t.fanTimer.scheduleAtFixedRate(task, 30 * 1000, 30 * 1000); // Count the timer down every 30 seconds.
						}
					}
					
					// Update the temperature
					s1 = thermostatList.optString("temperature_scale");
					if (s1 != null) t.useCelsius = s1.equals("C");
					
					if (t.useCelsius) {
						d1 = thermostatList.optDouble("target_temperature_c", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.targetTemp = (float)d1;
					} else {
						d1 = thermostatList.optDouble("target_temperature_f", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.targetTemp = (float)Math.round(d1);
					}
					
					if (t.useCelsius) {
						d1 = thermostatList.optDouble("target_temperature_high_c", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.targetTempHigh = (float)d1;
					} else {
						d1 = thermostatList.optDouble("target_temperature_high_f", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.targetTempHigh = (float)Math.round(d1);
					}
					
					if (t.useCelsius) {
						d1 = thermostatList.optDouble("target_temperature_low_c", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.targetTempLow = (float)d1;
					} else {
						d1 = thermostatList.optDouble("target_temperature_low_f",Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.targetTempLow = (float)Math.round(d1);
					}
					
					s1 = thermostatList.optString("hvac_mode");
					if (s1 != null) {
						// Check links for state changes
						if (t.hvacMode != null) {
							if (t.heatCallback != null && "heat".equals(s1) && !"heat".equals(t.hvacMode)) {
								JalrarenHelper.handleLink(t.heatCallback,t);
							} else if(t.coolCallback != null && "cool".equals(s1) && !"cool".equals(t.hvacMode)) {
								JalrarenHelper.handleLink(t.coolCallback,t);
							} else if(t.heatCoolCallback != null && "heat-cool".equals(s1) && !"heat-cool".equals(t.hvacMode)) {
								JalrarenHelper.handleLink(t.heatCoolCallback,t);
							} else if(t.offCallback != null && "off".equals(s1) && !"off".equals(t.hvacMode)) {
								JalrarenHelper.handleLink(t.offCallback,t);
							}
						}
						t.hvacMode = s1;
					}
					
					if (t.useCelsius) {
						d1 = thermostatList.optDouble("ambient_temperature_c", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.ambientTemp = (float)d1;
					} else {
						d1 = thermostatList.optDouble("ambient_temperature_f", Double.MIN_VALUE);
						if (d1 != Double.MIN_VALUE) t.ambientTemp = (float)Math.round(d1);
					}
					
					l1 = thermostatList.optInt("humidity", -1);
					if (l1 != -1l) t.humidity = (byte)l1;
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean parseSmokeAlarms(final JSONObject data) {
		
		final JSONObject protects = data.optJSONObject("smoke_co_alarms");
		
		if (protects != null) {
			
			boolean bool;
			Object bool2;
			String s1;
			
			JSONObject o1;
			for (final SmokeAlarm s:smokeAlarms) {
				o1 = protects.optJSONObject(s.deviceId);
				if (o1 != null) {
					s.valid = true;
					
					//Whether or not the Nest Protect is online
					bool2 = o1.opt("is_online");
					if (bool2 != null) {
						s.online = bool2 instanceof Boolean && ((Boolean)bool2).booleanValue();
					}
					
					// Handle battery health changes
					s1 = o1.optString("battery_health");
					if (s1 != null) {
						bool = !"ok".equals(s1);
						if (s.batteryCallback != null && bool && s.batteryBad != bool) {
							JalrarenHelper.handleLink(s.batteryCallback,s);
						}
						s.batteryBad = bool;
					}
					
					// Handle CO status changes
					s1 = o1.optString("co_alarm_state");
					if (s1 != null) {
						if (s.coCallback != null && s.coState != null && !"ok".equals(s1) && !s1.equals(s.coState)) {
							JalrarenHelper.handleLink(s.coCallback,s);
						}
						s.coState = s1;
					}
					
					// Handle smoke status changes
					s1 = o1.optString("smoke_alarm_state");
					if (s1 != null) {
						if (s.smokeCallback != null && s.smokeState != null && !"ok".equals(s1) && !s1.equals(s.smokeState)) {
							JalrarenHelper.handleLink(s.smokeCallback,s);
						}
						s.smokeState = s1;
					}
				}
			}
			
			return true;
		}
		return false;
	}
	
	public boolean parseStructure(final JSONObject data) {
		final JSONObject structureData = data.optJSONObject("structures");
		
		if (structureData != null) {
			
			String s1;
			
			final JSONObject structureList = structureData.optJSONObject(this.structureId);
			if (structureList != null) {
				s1 = structureList.optString("away");
				if (s1 != null) {
					// Check for on-away
					if (this.onAwayUrl != null && "home".equals(this.structureMode)) {
						if ("away".equals(s1) || "auto-away".equals(s1)) {
							JalrarenHelper.handleLink(this.onAwayUrl,this);
						}
					} else if (this.onHomeUrl != null && ("away".equals(this.structureMode) || "auto-away".equals(this.structureMode))) {
						// Check for on-home
						if ("home".equals(s1)) {
							JalrarenHelper.handleLink(this.onHomeUrl,this);
						}
					}
					// Update the mode
					this.structureMode = s1;
				}
			}
			return true;
		}
		return false;
	}
}
