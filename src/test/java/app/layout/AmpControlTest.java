package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.logging.AppRuntime;
import app.logging.ZoneManager;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;
import com.jalraren.mobileapp.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AxAmplifier;

/**
 * Buttons, sliders and texts of a page driving the zones of an AX amplifier (the stand-in), and
 * the zone state the amplifier sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmpControlTest {
	static final String AMP = "00112233-4455-6677-8899-aabbccddeeff";
	static final String RECEIVER = "0a0b0c0d-1111-2222-3333-444455556666";
	static AxAmplifier amp;

	@BeforeClass
	public static void startAmp() throws Exception {
		amp = new AxAmplifier(AMP);
	}

	@AfterClass
	public static void stopAmp() throws Exception {
		amp.close();
	}

	static String definitions() {
		return "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE>"
				+ "<AXIUMDEVICE>" + AMP + "<AXIUMAMPSTACK></AXIUMAMPSTACK><ID>0</ID><NAME>Amp</NAME>"
				+ "<PORT>" + amp.port() + "</PORT><IP_ADDRESS>127.0.0.1</IP_ADDRESS></AXIUMDEVICE>"
				+ "<AXIUMDEVICE>" + RECEIVER + "<ID>1</ID><NAME>Receiver</NAME><IP_ADDRESS>127.0.0.1</IP_ADDRESS></AXIUMDEVICE></DEFINITIONS>";
	}

	static MainActivity start(String layout) throws Exception {
		MainActivity activity = Screen.start(definitions(), layout);
		// the amp thread, waiting since an earlier layout's amp went away, is woken as a resume on
		// a network does (DispatchTask 5); the test host has no network interface for that path
		if (AppRuntime.getInstance().getState() == Thread.State.WAITING)
			AppRuntime.getInstance().wake();
		return activity;
	}

	static String button(int id, int zone, int cls) {
		return "<BUTTON><ID>" + id + "</ID><LEFT>20</LEFT><TOP>" + (id * 60) + "</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT>"
				+ "<ZONE>" + zone + "</ZONE><CLASS>" + cls + "</CLASS></BUTTON>";
	}

	static String slider(int id, int zone, int cls) {
		return "<SLIDER><ID>" + id + "</ID><MODE>0</MODE><ZONE>" + zone + "</ZONE><CLASS>" + cls + "</CLASS>"
				+ "<LEFT>20</LEFT><TOP>400</TOP><WIDTH>400</WIDTH><HEIGHT>40</HEIGHT><DISPLAY_BOUNDS>0,0,400,40</DISPLAY_BOUNDS></SLIDER>";
	}

	static String text(int id, int zone, int cls) {
		return "<IMAGE><ID>" + id + "</ID><LEFT>20</LEFT><TOP>500</TOP><WIDTH>200</WIDTH><HEIGHT>40</HEIGHT>"
				+ "<ZONE>" + zone + "</ZONE><CLASS>" + cls + "</CLASS><DISPLAY_BOUNDS>0,0,200,40</DISPLAY_BOUNDS></IMAGE>";
	}

	static String page(String items) {
		return "<LAYOUT><PAGE><ID>1</ID><ZONE>0</ZONE>" + items + "</PAGE></LAYOUT>";
	}

	@Test(timeout = 60000)
	public void powerButtonSwitchesTheZoneAndLightsFromTheAmp() throws Exception {
		MainActivity activity = start(page(button(1, 3, 1)));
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

	@Test(timeout = 60000)
	public void heldVolumeButtonRepeatsUntilReleased() throws Exception {
		MainActivity activity = start(page(button(1, 4, 3).replace("</BUTTON>", "<ACTIONOPTION>2</ACTIONOPTION></BUTTON>") + button(2, 4, 1)));
		ActionButton up = Screen.find(activity, 65535 + 1);
		long down = SystemClock.uptimeMillis();
		Screen.touch(up, MotionEvent.ACTION_DOWN, down);
		// the first repeat after 500 ms, then every 200 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
		for (int i = 0; i < 3; i++)
			assertEquals("110400", amp.next("11"));
		Screen.touch(up, MotionEvent.ACTION_UP, down);
		assertEquals("110400", amp.next("11"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// nothing more until the next press, of another button
		Screen.tap(Screen.find(activity, 65535 + 2));
		assertEquals("010401", amp.next("01"));
		// the amplifier stepped the volume four times, and the zone took its answers
		assertEquals(16, amp.volume[4]);
		Screen.waitFor(() -> ZoneManager.getInstance().zones[4].volume == 16);
	}

	@Test(timeout = 60000)
	public void slidingTheLevelSendsIt() throws Exception {
		MainActivity activity = start(page(slider(2, 5, 0)));
		SliderView level = Screen.find(activity, 131070 + 2);
		shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 80, true);
		assertEquals("040550", amp.next("04"));
		assertEquals(80, amp.volume[5]);
		assertEquals(80, ZoneManager.getInstance().zones[5].volume);
	}

	@Test(timeout = 60000)
	public void textShowsTheZoneLevelTheAmpReports() throws Exception {
		MainActivity activity = start(page(text(3, 6, 0)));
		TextElement level = Screen.find(activity, 196605 + 3);
		amp.send("040664");
		Screen.waitFor(() -> "62".equals(level.label.getText().toString()));
	}

	@Test(timeout = 60000)
	public void zoneStateAndNameComeFromTheStatusOfAnAmpThatAnnouncesItself() throws Exception {
		MainActivity activity = start(page(text(3, 8, 0)));
		Screen.waitFor(() -> AppRuntime.getInstance().isConnected());
		// an amp serving zone 8 comes onto the link; the app asks it for the zone's status
		amp.volume[8] = 80;
		amp.names[8] = "Lounge";
		amp.add(new AxAmplifier.Unit(4, 0x0084, "5e6f7a8b-0000-1111-2222-333344445555", new int[] {8}));
		TextElement level = Screen.find(activity, 196605 + 3);
		// the level's line comes before the name's, and the text shows it as soon as it is read
		Screen.waitFor(() -> "50".equals(level.label.getText().toString()) && "Lounge".equals(ZoneManager.getInstance().zones[8].name));
	}

	@Test(timeout = 60000)
	public void tapOrLongPressOnTheConfigButtonOpensTheAmpsPage() throws Exception {
		MainActivity activity = start(page(button(1, 0, 195).replace("</BUTTON>", "<LONGPRESSACTION>0</LONGPRESSACTION></BUTTON>") + button(2, 0, 195)));
		Screen.waitFor(() -> AppRuntime.getInstance().isConnected());
		PageHarness.tap(activity, Screen.find(activity, 65535 + 2), 10, 10);
		assertEquals("http://127.0.0.1/config/", shadowOf(activity).getNextStartedActivity().getDataString());
		ActionButton config = Screen.find(activity, 65535 + 1);
		long down = SystemClock.uptimeMillis();
		Screen.touch(config, MotionEvent.ACTION_DOWN, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Screen.touch(config, MotionEvent.ACTION_UP, down);
		Screen.idle();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://127.0.0.1/config/", page.getDataString());
	}

	@Test(timeout = 60000)
	public void receiverPresetButtonSelectsAndShowsThePreset() throws Exception {
		// purpose 2 (receiver), command 1 (preset), instruction 1 (select), parameter 2
		String packed = Integer.toString((2 << 24) | (1 << 16) | (1 << 8) | 2);
		MainActivity activity = start(page(button(1, 7, 297).replace("<CLASS>", "<CLASS OPTIONAL_DATA=\"" + packed + "\">")));
		Screen.waitFor(() -> AppRuntime.getInstance().isConnected());
		// a receiver serving zone 7 comes onto the amp's link
		amp.add(new AxAmplifier.Unit(2, 0x0501, RECEIVER, new int[] {7}, "Radio", "Jazz", "Rock"));
		ZoneManager.Zone zone = ZoneManager.getInstance().zones[7];
		Screen.waitFor(() -> zone.commandState != null && "Rock".equals(zone.commandState.commandNames[2]));
		ActionButton jazz = Screen.find(activity, 65535 + 1);
		Screen.tap(jazz);
		assertEquals("5707020101" + "02", amp.next("57"));
		Screen.waitFor(() -> jazz.toggled);
		assertEquals("Jazz", jazz.displayText);
		assertEquals(2, zone.commandState.preset);
	}

	/** A zone's box in a group container: chosen by a tap in group mode, its button (279) starts the choice. */
	static String zoneBox(int id, int zone, int top) {
		return "<CONTAINER><ID>" + id + "</ID><ZONE>" + zone + "</ZONE><YGNODE><size width=\"400\" height=\"60\"/><position Left=\"0\" Top=\"" + top
				+ "\" Type=\"1\"/></YGNODE><ATTRIBUTES><parentage_id>8</parentage_id><allowed_selection_functions>3</allowed_selection_functions></ATTRIBUTES>"
				+ "<BUTTON><ID>" + id * 10 + "</ID><LEFT>0</LEFT><TOP>0</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT><ZONE>" + zone + "</ZONE><CLASS>279</CLASS>"
				+ "<ATTRIBUTES><parentage_id>8</parentage_id></ATTRIBUTES></BUTTON></CONTAINER>";
	}

	@Test(timeout = 60000)
	@Config(qualifiers = "w480dp-h800dp")
	public void zonesChosenInAGroupContainerAreJoinedAtTheAmp() throws Exception {
		MainActivity activity = start(page("<CONTAINER><ID>5</ID><YGNODE><size width=\"400\" height=\"300\"/><position Left=\"0\" Top=\"300\" Type=\"1\"/></YGNODE>"
				+ "<ATTRIBUTES><parentage_id>7</parentage_id></ATTRIBUTES>" + zoneBox(11, 23, 0) + zoneBox(12, 24, 70) + zoneBox(13, 25, 140) + "</CONTAINER>"
				+ button(2, 0, 284)));
		Screen.waitFor(() -> AppRuntime.getInstance().isConnected());
		// an amp serving zones 23 to 25 comes onto the link, the first two on (a group is chosen
		// among the zones that are on)
		amp.powered[23] = amp.powered[24] = true;
		amp.add(new AxAmplifier.Unit(5, 0x0084, "5e6f7a8b-0000-1111-2222-333344445556", new int[] {23, 24, 25}));
		ZoneManager.Zone[] zones = ZoneManager.getInstance().zones;
		Screen.waitFor(() -> zones[23].powered && zones[24].powered);
		// zone 23's button starts the choice, a tap adds zone 24, the page's button ends it and the
		// new group's settings are kept
		PageHarness.tap(activity, Screen.find(activity, 110 + 65535), 10, 10);
		PageHarness.tap(activity, Screen.find(activity, 12 + 262140), 300, 30);
		PageHarness.tap(activity, Screen.find(activity, 2 + 65535), 10, 10);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> amp.group[23] != 0);
		assertEquals("18FF101718", amp.next("18"));
		assertEquals("18FF82", amp.next("18"));
		assertTrue(amp.group[24] == amp.group[23] && amp.group[25] == 0);
		Screen.waitFor(() -> zones[23].group != null && zones[24].group == zones[23].group && zones[25].group == null);
	}

	@Test(timeout = 60000)
	public void zoneGroupTakesItsNameAndColourAndIsDissolvedAtTheAmp() throws Exception {
		MainActivity activity = start(page("<CONTAINER><ID>5</ID><LEFT>0</LEFT><TOP>600</TOP><WIDTH>300</WIDTH><HEIGHT>100</HEIGHT><ATTRIBUTES></ATTRIBUTES></CONTAINER>"));
		Screen.waitFor(() -> AppRuntime.getInstance().isConnected());
		amp.group(10, 11);
		ZoneManager.Zone[] zones = ZoneManager.getInstance().zones;
		Screen.waitFor(() -> zones[10].group != null && zones[11].group == zones[10].group);
		ZoneManager.ZoneGroup group = zones[10].group;
		Container container = Screen.find(activity, 262140 + 5);

		container.showGroupSettings(null, group, () -> {});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// the active colour from the preset palette: its sixth colour, red
		dialog.findViewById(R.id.activeColour).performClick();
		View palette = dialog.findViewById(R.id.presetColourPickerView);
		palette.layout(0, 0, 500, 400);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 150, 0);
		palette.dispatchTouchEvent(up);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((TextView) dialog.findViewById(R.id.customName)).setText("Upstairs");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Upstairs", group.name);
		assertEquals(0xFFFF0000, group.activeColour);

		// kept for the next start: the amp reports the same group to a new zone table
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// the new table is made before the amp reports, as the app makes it at its start: made
		// first by the thread reading the report, a second one here would replace it
		ZoneManager.reset();
		ZoneManager.Zone[] fresh = ZoneManager.getInstance().zones;
		amp.group(10, 11);
		Screen.waitFor(() -> fresh[11].group != null && "Upstairs".equals(fresh[11].group.name));
		ZoneManager.ZoneGroup restored = fresh[10].group;
		assertEquals(0xFFFF0000, restored.activeColour);

		// dissolved from the same dialog: the amp takes the command and reports the zones free
		container.showGroupSettings(null, restored, () -> {});
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dissolveGroup).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("18FF210B", amp.next("18"));
		assertEquals(0, amp.group[10]);
		Screen.waitFor(() -> ZoneManager.getInstance().zones[10].group == null);
	}

	@Test(timeout = 60000)
	public void zoneListHasAnEntryForEachZoneWithAnInputAndOneForEachGroup() throws Exception {
		// the entry (placeholder type 1) is copied for each zone with an input, as the amp tells them
		MainActivity activity = start(page("<CONTAINER><ID>5</ID><YGNODE><size width=\"480\" height=\"400\"/></YGNODE><ATTRIBUTES></ATTRIBUTES>"
				+ "<CONTAINER><ID>6</ID><YGNODE><size width=\"100\" height=\"50\"/></YGNODE><ATTRIBUTES><placeholder_type>1</placeholder_type></ATTRIBUTES>"
				+ text(7, 0, 0) + "</CONTAINER></CONTAINER>"));
		Container list = Screen.find(activity, 262140 + 5);
		Screen.waitFor(() -> entries(list).contains(0));
		amp.add(new AxAmplifier.Unit(3, 0x0084, "0a0b0c0d-1111-2222-3333-777788889999", new int[] {20, 21}));
		Screen.waitFor(() -> entries(list).containsAll(List.of(0, 20, 21)));
		// zones grouped at the amp: the group gets an entry of its own
		amp.group(20, 21);
		Screen.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (((Container) list.getChildAt(i)).zoneGroup != null && ((Container) list.getChildAt(i)).zoneGroup == ZoneManager.getInstance().zones[21].group)
					return true;
			return false;
		});
	}

	/** The zones of the entries the list shows. */
	static List<Integer> entries(Container list) {
		List<Integer> zones = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			zones.add(((Container) list.getChildAt(i)).getZone());
		return zones;
	}
}
