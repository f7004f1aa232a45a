/*
 * Tests UpdateManager and UpdateTask against an UpdateServer on this machine, whose base address
 * is saved as the "default.server" setting before each test. An UpdateDevice is also used, which
 * answers on the LAN. The work runs on background threads, so the tests poll with idleUntil, which
 * alternates idling the main looper with short sleeps. The static layout, device and firmware
 * lists and the JalrarenHelper session fields are reset in freshPhone, because they are shared by
 * every instance and would carry entries from one test into the next. The last test goes through
 * the real UI: it taps a page button in MainActivity, drags the pager and taps list rows.
 */
package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalraren.mobileapp.R;

import android.net.Uri;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import standin.UpdateDevice;
import standin.UpdateServer;

/** The update manager against the update server stand-in that the "default.server" setting names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	Application app;
	UpdateServer server;

	/**
	 * Starts each test with no device id, no session, empty static lists and a new server, whose
	 * base address is saved as the "default.server" setting that UpdateManager reads.
	 */
	@Before
	public void freshPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JalrarenApplication.appContext = app;
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		JalrarenHelper.deviceUuid = null;
		JalrarenHelper.session = null;
		UpdateManager.layoutsList.clear();
		UpdateManager.devicesList.clear();
		UpdateManager.firmwaresList.clear();
		server = new UpdateServer();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default.server", server.base()).commit();
	}

	@After
	public void stop() {
		// Only the LAN firmware test turns real view animations on, and it is turned back off here
		// so later tests run without them.
		server.close();
		ShadowView.setUseRealViewAnimations(false);
	}

	/**
	 * Polls until done holds, for at most 400 rounds of 25 ms, about ten seconds. Each round idles
	 * the main looper so posted results such as onPostExecute are delivered, then sleeps so the
	 * background threads can progress. It ends with an assertion so a timeout fails the test.
	 */
	static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Turns path, text pairs into a map of UTF-8 bytes, in the order given. An odd count of
	 * arguments throws ArrayIndexOutOfBoundsException on the last path. A repeated path keeps its
	 * first position with the last text.
	 */
	static Map<String, byte[]> files(String... pathAndText) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int i = 0; i < pathAndText.length; i += 2) {
			files.put(pathAndText[i], pathAndText[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return files;
	}

	// The layouts of the project are listed; the chosen one installs only with its password, a
	// wrong one is told
	@Test
	public void listedLayoutInstallsWithItsPasswordOnly() throws Exception {
		// The published layout's version.txt uses CRLF line ends, and its second line, Home, is
		// the name that is later read back from slot 0.
		server.publish(new UpdateServer.Layout("P-7", "G-1", "Home", "1.2.0.0", "secret",
				files("version.txt", "1.0\r\nHome\r\n5.1\r\nG-1\r\nP-7\r\n1.2.0.0\r\n", "layout.xml", "<LAYOUT/>")));
		server.publish(new UpdateServer.Layout("P-8", "G-2", "Office", "1.0.0.0", null, files("layout.xml", "<LAYOUT/>")));
		Intent intent = new Intent("LIST").putExtra("projecthash", "P-7");
		UpdateManager manager = Robolectric.buildActivity(UpdateManager.class, intent).setup().get();
		// Both conditions are needed, because the task finishing does not by itself mean the list
		// has been put on screen.
		idleUntil(() -> manager.updateTask.getStatus() == AsyncTask.Status.FINISHED && manager.listShown);
		assertEquals("func=list&projecthash=P-7&type=MobileApp&include_custom_firmware", server.requests.get(0));
		ListView list = manager.findViewById(R.id.layoutsListView);
		// Only the layout of project P-7 is listed, though P-8 is also published.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The idle lets the row's selection settle and the install form appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Button install = manager.findViewById(R.id.button_install);
		((EditText) manager.findViewById(R.id.passwordEntry)).setText("guess");
		install.performClick();
		idleUntil(() -> manager.updateTask.getStatus() == AsyncTask.Status.FINISHED);
		// The install request carries the device id G-1 from the chosen layout and a hash of the
		// typed password, not the password itself.
		assertTrue(server.requests.get(1).startsWith("func=install&projecthash=P-7&device=G-1&passwordhash="));
		assertTrue(((TextView) manager.findViewById(R.id.status_text)).getText().toString().contains("Wrong password"));
		File slot = new File(app.getExternalFilesDir(null), "0");
		// A wrong password leaves slot 0 without a layout.xml.
		assertTrue(!new File(slot, "layout.xml").exists());

		// the button takes clicks again a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) manager.findViewById(R.id.passwordEntry)).setText("secret");
		install.performClick();
		idleUntil(() -> manager.updateTask.getStatus() == AsyncTask.Status.FINISHED);
		// The third request is the retry with the right password, and the install writes the
		// layout into slot 0.
		assertTrue(server.requests.get(2).endsWith("&passwordhash=5EF50BDFAEBA5BE9DABDC9804099A663"));
		assertEquals("<LAYOUT/>", new String(Files.readAllBytes(new File(slot, "layout.xml").toPath()), StandardCharsets.UTF_8));
		// loadVersionInfo()[0][1] is the second line of slot 0's version.txt, as installed.
		assertEquals("Home", JalrarenHelper.loadVersionInfo()[0][1]);
		assertTrue(manager.updateTask.statusText.toString().contains("Installing layout - OK"));
	}

	// A check asks for one layout of the project; a layout the server does not know lists nothing
	@Test
	public void checkAsksForOneLayoutOfTheProject() throws Exception {
		server.publish(new UpdateServer.Layout("P-7", "G-1", "Home", "1.3.0.2", null, files("layout.xml", "<LAYOUT/>")));
		server.publish(new UpdateServer.Layout("P-7", "G-3", "Garden", "1.0.0.0", null, files("layout.xml", "<LAYOUT/>")));
		Intent intent = new Intent("CHECK").putExtra("projecthash", "P-7").putExtra("deviceguid", "G-1");
		ActivityController<UpdateManager> controller = Robolectric.buildActivity(UpdateManager.class, intent).setup();
		UpdateManager manager = controller.get();
		idleUntil(() -> manager.updateTask.getStatus() == AsyncTask.Status.FINISHED && manager.listShown);
		assertEquals("func=check&projecthash=P-7&device=G-1", server.requests.get(0));
		assertEquals(1, UpdateManager.layoutsList.size());
		UpdateTask.UpdateInfo item = (UpdateTask.UpdateInfo) UpdateManager.layoutsList.get(0);
		assertEquals("Home", item.name);
		assertEquals(3, item.versionMinor);
		assertEquals(2, item.versionBeta);

		// Cleared by hand so that the second check's result is counted on its own.
		UpdateManager.layoutsList.clear();
		// The new intent is delivered between pause and resume, as Android does for a running
		// activity. G-9 is a device the server does not know.
		controller.pause().newIntent(new Intent("CHECK").putExtra("projecthash", "P-7").putExtra("deviceguid", "G-9")).resume();
		idleUntil(() -> manager.updateTask.getStatus() == AsyncTask.Status.FINISHED && manager.listShown);
		assertEquals(0, UpdateManager.layoutsList.size());
		// An unknown layout is still a successful check, with nothing listed.
		assertTrue(manager.updateTask.succeeded);
	}

	// An update link in the jalraren scheme is opened over https at the link's host
	@Test
	public void updateLinkIsOpenedOverHttps() throws Exception {
		File slot = new File(app.getExternalFilesDir(null), "0");
		slot.mkdirs();
		// The fifth line of this version.txt, P-7, is the project hash that the test later expects
		// the task to hold.
		Files.write(new File(slot, "version.txt").toPath(), "1.0\r\nHome\r\n5.1\r\nG-1\r\nP-7\r\n1.2.0.0\r\n".getBytes(StandardCharsets.UTF_8));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("upload_slots", 1).commit();
		// Port 0 takes a free port on the loopback address. The accept timeout of 10 s makes the
		// test fail instead of hanging when no connection comes.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			host.setSoTimeout(10000);
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalraren://127.0.0.1:" + host.getLocalPort() + "/update.php?x=1"));
			UpdateManager manager = Robolectric.buildActivity(UpdateManager.class, link).setup().get();
			// The jalraren scheme is swapped for https, the host and port are kept, and the query
			// ?x=1 is dropped.
			assertEquals("https://127.0.0.1:" + host.getLocalPort() + "/update.php", manager.updateTask.uri.toString());
			try (Socket tls = host.accept()) {
				// a TLS handshake record opens the connection
				assertEquals(0x16, tls.getInputStream().read());
			}
			assertEquals("P-7", manager.updateTask.projectHash);
		}
	}

	// Each update found while no manager is open adds its name to the one notification, which
	// opens the manager's list; stopping the service takes it away
	@Test
	public void updateNotificationNamesTheUpdatesAndOpensTheList() throws Exception {
		// Two starts with different names, with start ids 1 and 2, on one service instance.
		ServiceController<UpdateTask.UpdateServiceManager> service = Robolectric.buildService(UpdateTask.UpdateServiceManager.class,
				new Intent().putExtra("name", "Home")).create().startCommand(0, 1);
		service.withIntent(new Intent().putExtra("name", "Amp")).startCommand(0, 2);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both starts share one notification, with id 413, whose text lists the names in the order
		// they came.
		assertEquals(1, shadowOf(notifications).size());
		Notification shown = shadowOf(notifications).getNotification(413);
		assertEquals("Update available", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Update available for Home, Amp", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(UpdateManager.class.getName(), open.getComponent().getClassName());
		// The notification opens UpdateManager with the action NONE.
		assertEquals("NONE", open.getAction());
		// Destroying the service cancels the notification.
		service.destroy();
		assertEquals(0, shadowOf(notifications).size());
	}

	// Started from a page's update button, the update manager's pull to refresh asks the devices
	// on the LAN by broadcast; a device answers, and its firmware, chosen in the list, is
	// installed over TCP with its progress shown
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void firmwareOfALanDeviceIsInstalled() throws Exception {
		// stand-ins of concurrent runs answer the broadcast too: this one is told by its GUID
		String guid = "g-" + java.util.UUID.randomUUID();
		// Real animations are needed so that the pull-to-refresh spinner's animation runs when
		// frames are drawn.
		ShadowView.setUseRealViewAnimations(true);
		try (UpdateDevice device = new UpdateDevice(guid, "AX1250", "Amp", "2.0.0.7")) {
			device.firmware = "2.1.3.0";
			device.firmwareUrl = "http://127.0.0.1/fw.bin";
			// A one-page layout with a single button of class 210. The test expects a tap on it to
			// start UpdateManager for a result.
			MainActivity activity = PageHarness.start("<LAYOUT><PAGE><ID>1</ID><BUTTON><ID>1</ID><LEFT>20</LEFT><TOP>20</TOP><WIDTH>200</WIDTH>"
					+ "<HEIGHT>80</HEIGHT><CLASS>210</CLASS></BUTTON></PAGE></LAYOUT>");
			PageHarness.tap(activity, activity.findViewById(65535 + 1), 10, 10);
			// The intent that the tap started is replayed here to build UpdateManager, as if it
			// had been launched from the page.
			UpdateManager manager = Robolectric.buildActivity(UpdateManager.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
			idleUntil(() -> manager.listShown);
			// pulled down: the spinner's animation, drawn, ends in the refresh
			PageHarness.drag(manager, manager.viewPager, 200, 100, 200, 600, 20);
			// 1000 ms of frames is about 63 drawn frames of 16 ms, enough for the spinner to
			// finish and start the refresh.
			PageHarness.frames(manager, 1000);
			// Waits until the broadcast answer from this test's own device has put its firmware
			// into the list.
			idleUntil(() -> firmware(guid) != null);
			// to the firmware page, two swipes to the left
			for (int i = 0; i < 2; i++) {
				// Each drag runs from x 400 to 40 in 10 frames, and the second of time after it
				// lets the pager settle on the next page.
				PageHarness.drag(manager, manager.viewPager, 400, 300, 40, 300, 10);
				PageHarness.pass(1000);
			}
			assertEquals(2, manager.viewPager.getCurrentItem());
			ListView list = manager.findViewById(R.id.firmwaresListView);
			// The row is picked by its index in firmwaresList, which takes the list's child index
			// to equal the adapter position.
			PageHarness.tap(manager, list.getChildAt(UpdateManager.firmwaresList.indexOf(firmware(guid))), 10, 10);
			PageHarness.pass(1000);
			PageHarness.tap(manager, manager.findViewById(R.id.button_install), 10, 10);
			TextView status = manager.findViewById(R.id.status_text);
			idleUntil(() -> status.getText().toString().contains("Updating Amp - OK"));
			// The device got the bundle URL that was set on it.
			assertEquals("INSTALL_BUNDLE http://127.0.0.1/fw.bin", device.commands.get(0));
			assertEquals("2.1.3.0", device.installed);
			// a second install finds nothing to install and says why
			PageHarness.pass(1000);
			PageHarness.tap(manager, manager.findViewById(R.id.button_install), 10, 10);
			idleUntil(() -> status.getText().toString().contains("Updating Amp - No update"));
		}
	}

	/**
	 * Finds the firmware entry whose guid is this test's device. It locks the list while reading,
	 * since a background thread fills it. It returns null until that entry has arrived.
	 */
	static UpdateTask.UpdateInfo firmware(String guid) {
		synchronized (UpdateManager.firmwaresList) {
			for (Object item : UpdateManager.firmwaresList) {
				if (guid.equals(((UpdateTask.UpdateInfo) item).guid)) return (UpdateTask.UpdateInfo) item;
			}
		}
		return null;
	}
}
