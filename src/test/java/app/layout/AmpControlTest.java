package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.logging.ZoneManager;
import com.jalraren.mobile.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AxAmplifier;

/**
 * Buttons, sliders and texts of a page driving the zones of an AX amplifier (the stand-in), and
 * the zone state the amplifier sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmpControlTest {
	static AxAmplifier amp;

	@BeforeClass
	public static void startAmp() throws Exception {
		amp = new AxAmplifier();
	}

	@AfterClass
	public static void stopAmp() throws Exception {
		amp.close();
	}

	static String definitions() {
		return "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE>"
				+ "<AXIUMDEVICE>00112233-4455-6677-8899-aabbccddeeff<AXIUMAMPSTACK></AXIUMAMPSTACK><ID>0</ID><NAME>Amp</NAME>"
				+ "<PORT>" + amp.port() + "</PORT><IP_ADDRESS>127.0.0.1</IP_ADDRESS></AXIUMDEVICE></DEFINITIONS>";
	}

	static String button(int id, int zone, int cls) {
		return "<BUTTON><ID>" + id + "</ID><LEFT>20</LEFT><TOP>" + (id * 60) + "</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT>"
				+ "<ZONE>" + zone + "</ZONE><CLASS>" + cls + "</CLASS></BUTTON>";
	}

	static String page(String items) {
		return "<LAYOUT><PAGE><ID>1</ID><ZONE>0</ZONE>" + items + "</PAGE></LAYOUT>";
	}

	@Test(timeout = 60000)
	public void powerButtonSwitchesTheZoneAndLightsFromTheAmp() throws Exception {
		MainActivity activity = Screen.start(definitions(), page(button(1, 3, 1)));
		ActionButton power = Screen.find(activity, 65535 + 1);
		Screen.tap(power);
		assertEquals("010301", amp.next("01"));
		assertTrue(amp.powered[3]);
		Screen.waitFor(() -> ZoneManager.getInstance().zones[3].powered);
		assertTrue(power.toggled);
		// switched off at the amplifier: the zone and the button follow
		amp.send("010300");
		Screen.waitFor(() -> !power.toggled);
		assertFalse(ZoneManager.getInstance().zones[3].powered);
	}
}
