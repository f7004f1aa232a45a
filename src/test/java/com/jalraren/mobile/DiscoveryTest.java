package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.device2.Device;
import com.jalraren.mobileapp.R;
import app.logging.AppRuntime;
import app.logging.ZoneManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.MdnsAdvertiser;
import standin.UpdateServer;


/**
 * Finding the AX devices and projects on the LAN, the phone's Wi-Fi address being 127.0.0.1: the
 * devices through NSD (a shadow here, fed as the platform feeds it), the projects through the JmDNS
 * back end on the loopback interface with an advertising stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	Application app;

	@Before
	public void wifiOnLoopback() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JalrarenApplication.appContext = app;
		JalrarenHelper.wifiHelper = null;
		JalrarenHelper.networkInterface = null;
		JalrarenHelper.mode = 0;
		JalrarenHelper.session = null;
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setDhcpInfo(new android.net.DhcpInfo());
		// the template download that follows discovery finds no server
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default.server", "http://127.0.0.1:1").commit();
		ZoneManager.reset();
	}

	@After
	public void backToNsd() {
		JalrarenApplication.nsdErrorIgnored = false;
		ZoneManager.reset();
	}

	static <T> T await(java.util.concurrent.Callable<T> poll) throws Exception {
		for (int i = 0; i < 400; i++) {
			T value = poll.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	// An amplifier resolved by NSD becomes the primary amplifier: the zone thread connects to the
	// port of its record and the zones of its TXT record are bound to it
	@Test
	public void ampOnTheLanBecomesThePrimaryAmpAndGetsItsZones() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		JalrarenHelper.initStorage(activity);
		final ProgressDialog dialog = new ProgressDialog(activity);
		ServerSocket amp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		amp.setSoTimeout(10000);
		Thread loader = new Thread(() -> JalrarenHelper.runDiscovery(activity, dialog, "cosmos", 1));
		loader.start();

		final ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
		NsdManager.DiscoveryListener browser = await(() -> nsd.getDiscoveryListeners("_ax-amp._tcp") == null
				? null : nsd.getDiscoveryListeners("_ax-amp._tcp").get(0));
		assertNotNull(nsd.getDiscoveryListeners("_ax-amm._tcp"));
		assertNotNull(nsd.getDiscoveryListeners("_ax-ctrl._tcp"));
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("AXSTR4-00A1");
		found.setServiceType("_ax-amp._tcp.");
		browser.onServiceFound(found);
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setServiceName("AXSTR4-00A1");
		resolved.setServiceType("._ax-amp._tcp");
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(amp.getLocalPort());
		resolved.setAttribute("id", "70000");
		resolved.setAttribute("vers", "2.13beta 5");
		resolved.setAttribute("zones", "3,17,x,99");
		resolved.setAttribute("model", "AXSTR4");
		resolved.setAttribute("project", "P-1");
		List<NsdManager.ResolveListener> resolvers = nsd.getResolveListeners(found);
		resolvers.get(0).onServiceResolved(resolved);

		Socket zoneLink = amp.accept();
		zoneLink.close();
		amp.close();
		await(() -> loader.isAlive() ? null : true);

		Device device = AppRuntime.getInstance().device;
		assertEquals("AXSTR4-00A1", device.guid);
		assertEquals(6, device.deviceType);
		assertEquals("127.0.0.1", device.address.getHostAddress());
		assertEquals("AXSTR4 (auto)", device.name);
		assertEquals("P-1", device.label);
		assertEquals(0x1170, device.cache.id);
		assertEquals(2, device.cache.major);
		assertEquals(13, device.cache.minor);
		assertEquals(5, device.cache.beta);
		ZoneManager zones = ZoneManager.getInstance();
		assertSame(device.cache, zones.zones[3].boundInput);
		assertSame(device.cache, zones.zones[17].boundInput);
		assertTrue(zones.locked);
	}

	// With no layout installed, the start finds the projects that controllers on the LAN announce
	// (here through the JmDNS back end on the loopback interface with advertising stand-ins) and asks
	// the update manager for the layouts of each, one manager screen a request as Android starts an
	// activity for a result; the loading goes on once every project has answered
	@Test
	public void startWithoutLayoutWaitsForTheLayoutsOfEveryProjectOnTheLan() throws Exception {
		JalrarenApplication.nsdErrorIgnored = true;
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		try (UpdateServer server = new UpdateServer();
				MdnsAdvertiser controllers = new MdnsAdvertiser(InetAddress.getByName("127.0.0.1"), "_ax-ctrl._tcp", "AXCTRL-0B2", 4000, Map.of("model", "AXCTRL", "project", "P-7"))) {
			controllers.add("_ax-ctrl._tcp", "AXCTRL-0B3", 4001, Map.of("model", "AXCTRL", "project", "P-8"));
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default.server", server.base()).commit();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			// the requests go out 75 ms apart
			Intent[] requests = {await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent, null};
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			requests[1] = shadowOf(activity).getNextStartedActivityForResult().intent;
			for (Intent request : requests) {
				assertEquals(UpdateManager.class.getName(), request.getComponent().getClassName());
				assertEquals("LIST", request.getAction());
				assertNotNull(request.getStringExtra("layouts_only"));
			}
			assertEquals(Set.of("P-7", "P-8"), Set.of(requests[0].getStringExtra("projecthash"), requests[1].getStringExtra("projecthash")));
			// the first project answers (no layouts) and the user leaves its screen: the loading waits
			UpdateManager manager = Robolectric.buildActivity(UpdateManager.class, requests[0]).setup().get();
			await(() -> JalrarenHelper.pendingRequests == 1);
			manager.onBackPressed();
			assertTrue(manager.isFinishing());
			shadowOf(activity).receiveResult(requests[0], shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(activity.findViewById(R.id.no_wifi_layout));
			// the second answers too: its screen closes by itself, and the loading goes on (no layout)
			UpdateManager last = Robolectric.buildActivity(UpdateManager.class, requests[1]).setup().get();
			await(last::isFinishing);
			shadowOf(activity).receiveResult(requests[1], shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
			await(() -> activity.findViewById(R.id.no_wifi_layout));
			assertEquals(0, JalrarenHelper.pendingRequests);
		}
	}
}
