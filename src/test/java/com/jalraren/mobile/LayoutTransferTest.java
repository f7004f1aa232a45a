package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.DesignerPc;
import standin.LayoutPackage;

/**
 * A layout pushed from the designer PC over the LAN: the designer is on 127.0.0.1, scans the
 * code's port (UDP 9999) and names its transfer port (an ephemeral one) in the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTransferTest {
	/**
	 * The phone, its storage granted and no layout loaded, on a Wi-Fi. The scan listener needs a
	 * non-loopback address on the Wi-Fi interface: the phone's Wi-Fi address is one of this
	 * machine's own; the DHCP netmask is left 0 (unknown).
	 */
	static Application wifiOnThisMachine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JalrarenApplication.appContext = app;
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		JalrarenHelper.session = null;
		InetAddress own = null;
		for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(iface.getInetAddresses())) {
				if (own == null && iface.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
					own = address;
				}
			}
		}
		assertNotNull("this machine has no IPv4 address besides loopback", own);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(own);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
		JalrarenHelper.wifiHelper = null;
		JalrarenHelper.networkInterface = null;
		return app;
	}

	static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	// The app starts without a layout and listens for the designer; the designer's scan makes it
	// connect back, say what it is and take the layout into the slot the designer names (1), which
	// the restart then shows
	@Test
	public void layoutPushedByTheDesignerIsInstalledAndShown() throws Exception {
		Application app = wifiOnThisMachine();
		Map<String, byte[]> files = files();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idleUntil(LayoutTransferTest::scanning);
		assertNull(JalrarenHelper.session);
		DesignerPc designer = new DesignerPc(0, 9999, LayoutPackage.encode(1, files));
		designer.start();
		idleUntil(() -> !designer.isAlive() && JalrarenHelper.session != null);

		assertNull(designer.failure);
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, designer.deviceLines.get(0));
		assertEquals("0", designer.deviceLines.get(1));
		File slot = new File(app.getExternalFilesDir(null), "1");
		assertEquals("Living room", Files.readAllLines(new File(slot, "version.txt").toPath()).get(1));
		assertEquals(3, new File(slot, "sounds/click.wav").length());
		assertNotNull(JalrarenHelper.session);
		assertEquals(1, JalrarenHelper.session.pages.size());
	}

	static Map<String, byte[]> files() {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("version.txt", "1.0\r\nLiving room\r\n".getBytes(StandardCharsets.UTF_8));
		files.put("definitions.xml", "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><HOMEPAGE>1</HOMEPAGE></DEFINITIONS>".getBytes(StandardCharsets.UTF_8));
		files.put("layout.xml", ("<LAYOUT><PAGE><ID>1</ID><ZONE>0</ZONE><BUTTON><ID>1</ID><LEFT>20</LEFT><TOP>20</TOP>"
				+ "<WIDTH>200</WIDTH><HEIGHT>80</HEIGHT><TEXT>Power</TEXT></BUTTON></PAGE></LAYOUT>").getBytes(StandardCharsets.UTF_8));
		files.put("sounds/click.wav", new byte[] { 1, 2, 3 });
		return files;
	}

	// A phone whose storage is that of a designer before upload slots (3.1, a layout folder of its
	// own) takes a push the older way: it says what it is, closes and listens on the designer's
	// port itself; the designer connects there and sends the files, which it then shows
	@Test
	public void olderPhoneListensForTheDesignersPush() throws Exception {
		Application app = wifiOnThisMachine();
		// a phone with such storage has taken no upload into a slot (the other tests' transfers did)
		JalrarenHelper.currentSlot = -1;
		float adpVersion = JalrarenHelper.adpVersion;
		File base = app.getExternalFilesDir(null);
		Files.write(new File(base, "adp_version.txt").toPath(), "3.1\r\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(base, "version.txt").toPath(), "1.0\r\nOld\r\n".getBytes(StandardCharsets.UTF_8));
		try {
			Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
			idleUntil(LayoutTransferTest::scanning);
			DesignerPc designer = new DesignerPc(0, 9999, LayoutPackage.encode(0, files()));
			designer.start();
			idleUntil(() -> !designer.isAlive() && JalrarenHelper.session != null);

			assertNull(designer.failure);
			assertEquals(Collections.singletonList(Build.MANUFACTURER + " " + Build.MODEL), designer.deviceLines);
			assertEquals("Living room", Files.readAllLines(new File(base, "version.txt").toPath()).get(1));
			assertEquals(3, new File(base, "sounds/click.wav").length());
			assertEquals(1, JalrarenHelper.session.pages.size());
		} finally {
			JalrarenHelper.adpVersion = adpVersion;
		}
	}

	static boolean scanning() {
		app.logging.MdnsResolver.BroadcastScanner scanner = app.logging.MdnsResolver.getInstance().broadcastScanner;
		return scanner != null && scanner.socket != null && scanner.socket.isBound();
	}

	// A transfer cut short, or one naming a file outside its slot, leaves the slot's previous
	// layout in place
	@Test
	public void failedTransferKeepsThePreviousLayout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JalrarenApplication.appContext = app;
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
		JalrarenHelper.initStorage(activity);
		File slot = new File(app.getExternalFilesDir(null), "0");
		slot.mkdirs();
		Files.write(new File(slot, "layout.xml").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		JalrarenHelper.uploadSlots = 1;
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("layout.xml", "new".getBytes(StandardCharsets.UTF_8));
		files.put("definitions.xml", "<DEFINITIONS/>".getBytes(StandardCharsets.UTF_8));
		byte[] whole = LayoutPackage.encode(0, files);
		Map<String, byte[]> escaping = new LinkedHashMap<>();
		escaping.put("layout.xml", "new".getBytes(StandardCharsets.UTF_8));
		escaping.put("../1/layout.xml", "x".getBytes(StandardCharsets.UTF_8));

		for (byte[] stream : new byte[][] { java.util.Arrays.copyOf(whole, whole.length - 4), LayoutPackage.encode(0, escaping) }) {
			JalrarenHelper.CommsManager.startReceiving(activity, new java.io.ByteArrayInputStream(stream), "Home");
			JalrarenHelper.CommsManager.commsThread.join(10000);
			assertEquals("old", new String(Files.readAllBytes(new File(slot, "layout.xml").toPath()), StandardCharsets.UTF_8));
			assertEquals(false, new File(slot, "definitions.xml").exists());
			assertEquals(false, new File(app.getExternalFilesDir(null), "1/layout.xml").exists());
		}
	}
}
