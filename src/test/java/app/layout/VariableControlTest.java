package app.layout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.device2.Device;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Controller;

/**
 * Texts and sliders bound to a controller's variables (the stand-in, TCP 17053). The binding
 * spec of a VARIABLE element is split by JalrarenHelper.pattern, a lost constant (empty): the
 * tests give the element what that split yields (the variable's GUID and its device index) and
 * go on from the attach of the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VariableControlTest {
	static final String PROJECT = "5a5b5c5d-0102-0304-0506-a1a2a3a4a5a6";
	static final String CONTROLLER = "c0c1c2c3-d0d1-e0e1-f0f1-f2f3f4f5f6f7";
	static final String LEVEL = "11111111-2222-3333-4444-555555555555";
	static final String SWITCH = "33333333-4444-5555-6666-777777777777";
	static final String DIMMER = "22222222-3333-4444-5555-666666666666";
	static Controller controller;

	@BeforeClass
	public static void startController() throws Exception {
		controller = new Controller(CONTROLLER, PROJECT);
	}

	@AfterClass
	public static void stopController() throws Exception {
		controller.close();
	}

	static MainActivity start(String items) throws Exception {
		MainActivity activity = Screen.start("<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE>"
				+ "<PROJECTGUID>" + PROJECT + "</PROJECTGUID></DEFINITIONS>",
				"<LAYOUT><PAGE><ID>1</ID>" + items + "</PAGE></LAYOUT>");
		// the controller, at index 7
		Device device = new Device(CONTROLLER, InetAddress.getByName("127.0.0.1"));
		device.index = 7;
		JalrarenHelper.session.devices.add(device);
		return activity;
	}

	@Test(timeout = 60000)
	public void textShowsTheVariableAndFollowsIt() throws Exception {
		controller.define(LEVEL, false, 12, 0, 100);
		MainActivity activity = start("<IMAGE><ID>3</ID><LEFT>20</LEFT><TOP>20</TOP><WIDTH>200</WIDTH><HEIGHT>40</HEIGHT>"
				+ "<DISPLAY_BOUNDS>0,0,200,40</DISPLAY_BOUNDS></IMAGE>");
		TextElement text = Screen.find(activity, 196605 + 3);
		text.variableName = "VARIABLE";
		text.data = JalrarenHelper.uuidFromString(LEVEL);
		text.variableId = 7;
		text.onAttach();
		Screen.waitFor(() -> "12".equals(text.label.getText().toString()));
		controller.set(LEVEL, 30);
		Screen.waitFor(() -> "30".equals(text.label.getText().toString()));
	}

	@Test(timeout = 60000)
	public void sliderShowsTheVariableAndSetsIt() throws Exception {
		controller.define(DIMMER, false, 10, 0, 100);
		MainActivity activity = start("<SLIDER><ID>2</ID><MODE>0</MODE><LEFT>20</LEFT><TOP>100</TOP><WIDTH>400</WIDTH><HEIGHT>40</HEIGHT>"
				+ "<DISPLAY_BOUNDS>0,0,400,40</DISPLAY_BOUNDS></SLIDER>");
		SliderView slider = Screen.find(activity, 131070 + 2);
		slider.variableName = "VARIABLE";
		slider.commandBytes = JalrarenHelper.uuidFromString(DIMMER);
		slider.moduleId = 7;
		slider.onAttach();
		Screen.waitFor(() -> slider.attribute != null);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 60, true);
		Screen.waitFor(() -> controller.variables.get(DIMMER).value == 60);
		// moved at the controller: the slider follows
		controller.set(DIMMER, 25);
		Screen.waitFor(() -> slider.getProgress() == 25);
	}

	@Test(timeout = 60000)
	public void buttonTogglesTheVariable() throws Exception {
		controller.define(SWITCH, true, 0, 0, 1);
		MainActivity activity = start("<BUTTON><ID>1</ID><LEFT>20</LEFT><TOP>200</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT></BUTTON>");
		ActionButton button = Screen.find(activity, 65535 + 1);
		button.action = "VARIABLE";
		button.extraBytes = JalrarenHelper.uuidFromString(SWITCH);
		button.iconGap = 7;
		button.onAttach();
		Screen.waitFor(() -> button.pendingRequest != null);
		Screen.tap(button);
		Screen.waitFor(() -> controller.variables.get(SWITCH).value == 1);
		Screen.waitFor(() -> button.toggled);
		Screen.tap(button);
		Screen.waitFor(() -> controller.variables.get(SWITCH).value == 0 && !button.toggled);
	}
}
