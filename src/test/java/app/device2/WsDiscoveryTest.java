package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.WsCamera;

/**
 * ONVIF cameras announcing themselves: the group address and port are the code's own, the phone's
 * Wi-Fi interface (which the listener joins the group on) is the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
public class WsDiscoveryTest {
	/**
	 * Polls up to 200 times at 25 ms, about 5 seconds in all, and stops early once the condition
	 * holds. The last check fails with "timed out" if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	// A camera's Hello is kept with its transport address until its Bye
	@Test
	public void cameraIsKeptFromHelloToBye() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JalrarenApplication.appContext = app;
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		JalrarenHelper.wifiHelper = null;
		JalrarenHelper.acquireNetwork();
		WsDiscovery discovery = WsDiscovery.instance = new WsDiscovery();
		try (WsCamera camera = new WsCamera(JalrarenHelper.networkInterface, "http://127.0.0.1:8080/onvif/device_service")) {
			// The Hello is sent only after the listener's sender is set, so the announcement does
			// not go out before the discovery is ready.
			waitFor(() -> discovery.sender != null);
			camera.hello();
			waitFor(() -> discovery.services.containsKey(camera.endpoint));
			WsDiscovery.ServiceEntry entry = (WsDiscovery.ServiceEntry) discovery.services.get(camera.endpoint);
			assertEquals(camera.xAddr, entry.xAddrs.get(0));
			assertEquals("http://www.onvif.org/ver10/network/wsdl:NetworkVideoTransmitter", WsDiscovery.QualifiedName.toQualifiedString(entry.types.get(0)));
			camera.bye();
			waitFor(() -> discovery.services.isEmpty());
		} finally {
			// The stopped flag, the interrupt and the socket close together end the listener
			// thread.
			discovery.stopped = true;
			discovery.interrupt();
			discovery.socket.close();
			WsDiscovery.instance = null;
		}
	}
}
