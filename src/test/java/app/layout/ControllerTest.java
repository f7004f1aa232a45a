/*
 * Tests page elements and macros against a shared Controller object that serves variables,
 * registered objects and a queue of routed commands. Each test first defines or registers what it
 * needs on the controller, then starts the app through start, which also adds a Device for that
 * controller to the session at index 7. It then sets the element's fields by hand, calls onAttach,
 * and polls with Screen.waitFor until the value on the screen and the value at the controller
 * agree. The controller lives across all tests of the class, so each variable test uses its own
 * GUID.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;

import app.device.CommandQueue;
import app.device.MacroRunner;
import app.device.RouterCommand;
import app.device2.Device;
import app.logging.LogHandler;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Preferences;

import expression.CompoundExpression;
import expression.ConstantExpression;
import expression.RemoteVariable;
import expression.VariableNode;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Controller;

/**
 * Texts, sliders, buttons and macros on a controller's variables (the stand-in, TCP 17053), and
 * its router (TCP 17054). The spec of a VARIABLE element, an action string and a macros.xml
 * expression are split by JalrarenHelper.pattern, a lost constant (empty): the tests give the
 * element what that split yields (the variable's GUID and its device index), or make the object
 * the split would have made, and go on from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerTest {
	/**
	 * CONTROLLER is used both for the Controller object and for the Device added in start, so both
	 * refer to the same controller.
	 */
	static final String PROJECT = "5a5b5c5d-0102-0304-0506-a1a2a3a4a5a6";
	static final String CONTROLLER = "c0c1c2c3-d0d1-e0e1-f0f1-f2f3f4f5f6f7";
	/**
	 * One variable GUID per test, so values defined by one test don't affect another; SCENE is an
	 * object GUID for the router tests.
	 */
	static final String LEVEL = "11111111-2222-3333-4444-555555555555";
	static final String SWITCH = "33333333-4444-5555-6666-777777777777";
	static final String VOLUME = "44444444-5555-6666-7777-888888888888";
	static final String DIMMER = "22222222-3333-4444-5555-666666666666";
	static final String SCENE = "66666666-7777-8888-9999-aaaaaaaaaaaa";
	static Controller controller;
	/**
	 * Replaced by each call of start; the router tests pass it to RouterCommand.
	 */
	static Device device;

	@BeforeClass
	public static void startController() throws Exception {
		controller = new Controller(CONTROLLER, PROJECT);
	}

	@AfterClass
	public static void stopController() throws Exception {
		// Closed only once, after the last test of the class has run.
		controller.close();
	}

	static MainActivity start(String items) throws Exception {
		MainActivity activity = Screen.start("<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE>"
				+ "<PROJECTGUID>" + PROJECT + "</PROJECTGUID></DEFINITIONS>",
				"<LAYOUT><PAGE><ID>1</ID>" + items + "</PAGE></LAYOUT>");
		// the controller, at index 7
		device = new Device(CONTROLLER, InetAddress.getByName("127.0.0.1"));
		// 7 is the device index the tests later put into variableId, moduleId, iconGap and the
		// VariableNode and RemoteVariable arguments, tying each element to this device.
		device.index = 7;
		device.name = "Controller";
		// Each start adds a further Device to the session's list, after Screen.start has returned.
		JalrarenHelper.session.devices.add(device);
		return activity;
	}

	@Test(timeout = 60000)
	public void textShowsTheVariableAndFollowsIt() throws Exception {
		// The text must first show 12, the value given here.
		controller.define(LEVEL, false, 12, 0, 100);
		MainActivity activity = start("<IMAGE><ID>3</ID><LEFT>20</LEFT><TOP>20</TOP><WIDTH>200</WIDTH><HEIGHT>40</HEIGHT>"
				+ "<DISPLAY_BOUNDS>0,0,200,40</DISPLAY_BOUNDS></IMAGE>");
		// The IMAGE with id 3 is found at 196605 + 3 and is used as a TextElement.
		TextElement text = Screen.find(activity, 196605 + 3);
		text.variableName = "VARIABLE";
		text.data = JalrarenHelper.uuidFromString(LEVEL);
		text.variableId = 7;
		// Called by hand once the fields are set; the label then reads 12 from the controller.
		text.onAttach();
		Screen.waitFor(() -> "12".equals(text.label.getText().toString()));
		// A change made at the controller alone must reach the label, going from 12 to 30.
		controller.set(LEVEL, 30);
		Screen.waitFor(() -> "30".equals(text.label.getText().toString()));
	}

	@Test(timeout = 60000)
	public void sliderShowsTheVariableAndSetsIt() throws Exception {
		controller.define(DIMMER, false, 10, 0, 100);
		MainActivity activity = start("<SLIDER><ID>2</ID><MODE>0</MODE><LEFT>20</LEFT><TOP>100</TOP><WIDTH>400</WIDTH><HEIGHT>40</HEIGHT>"
				+ "<DISPLAY_BOUNDS>0,0,400,40</DISPLAY_BOUNDS></SLIDER>");
		// The SLIDER with id 2 is found at 131070 + 2.
		SliderView slider = Screen.find(activity, 131070 + 2);
		slider.variableName = "VARIABLE";
		slider.commandBytes = JalrarenHelper.uuidFromString(DIMMER);
		slider.moduleId = 7;
		slider.onAttach();
		// The test waits until the slider's attribute is filled before any value is moved from
		// either side.
		Screen.waitFor(() -> slider.attribute != null);
		// moved at the controller: the slider follows
		controller.set(DIMMER, 25);
		Screen.waitFor(() -> slider.getProgress() == 25);
		// moved by the user (the slider may send the value twice, so the controller's move comes first)
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 60, true);
		// A user move to 60 must end as the controller's stored value.
		Screen.waitFor(() -> controller.variables.get(DIMMER).value == 60);
	}

	@Test(timeout = 60000)
	public void buttonTogglesTheVariable() throws Exception {
		controller.define(SWITCH, true, 0, 0, 1);
		MainActivity activity = start("<BUTTON><ID>1</ID><LEFT>20</LEFT><TOP>200</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT></BUTTON>");
		// The BUTTON with id 1 is found at 65535 + 1.
		ActionButton button = Screen.find(activity, 65535 + 1);
		button.action = "VARIABLE";
		button.extraBytes = JalrarenHelper.uuidFromString(SWITCH);
		// For a button, iconGap carries the device index 7.
		button.iconGap = 7;
		button.onAttach();
		// The test taps only once the button has a pending request, so the first tap goes to the
		// variable.
		Screen.waitFor(() -> button.pendingRequest != null);
		Screen.tap(button);
		// The first tap sets the switch from 0 to 1, and the button's toggled state follows; the
		// second tap sets it back to 0 and clears toggled.
		Screen.waitFor(() -> controller.variables.get(SWITCH).value == 1);
		Screen.waitFor(() -> button.toggled);
		Screen.tap(button);
		Screen.waitFor(() -> controller.variables.get(SWITCH).value == 0 && !button.toggled);
	}

	/** The assignment "VOLUME op= value" as FlowXmlParser builds it from an EXPRESSION line. */
	static VariableNode assign(int op, int value) {
		// Going by the comment in the macro test, op 9 is VOLUME -= value and op 8 is VOLUME +=
		// value.
		VariableNode node = new VariableNode((byte) op, VOLUME, 7);
		// A type byte of 1 with a decimal string; the same form is used for the constant 50 in the
		// condition.
		node.operand = new ConstantExpression((byte) 1, Integer.toString(value));
		return node;
	}

	@Test(timeout = 60000)
	public void macroTakesTheBranchItsConditionChooses() throws Exception {
		controller.define(VOLUME, false, 60, 0, 100);
		MainActivity activity = start("");
		// IF VOLUME >= 50: VOLUME -= 10, ELSE: VOLUME += 5, the items FlowXmlParser makes of
		// macros.xml. Its EXPRESSION and COMMAND steps stop at the lost pattern, so each branch
		// makes its assignment as the condition of a WHILE, evaluated once.
		CompoundExpression condition = new CompoundExpression(2);
		RemoteVariable volume = new RemoteVariable(VOLUME, 7);
		condition.operands[0] = volume;
		condition.operands[1] = new ConstantExpression((byte) 1, "50");
		condition.operators[0] = 4;
		CommandQueue macro = new CommandQueue(0);
		// The IF entry carries the condition and the flag true; the ELSE entry carries no
		// condition and the flag false.
		CommandQueue.FlaggedEntry ifEntry = new CommandQueue.FlaggedEntry(condition, true);
		ifEntry.children.add(new CommandQueue.ListEntry(assign(9, 10)));
		CommandQueue.FlaggedEntry elseEntry = new CommandQueue.FlaggedEntry(null, false);
		elseEntry.children.add(new CommandQueue.ListEntry(assign(8, 5)));
		macro.items.add(ifEntry);
		macro.items.add(elseEntry);
		// The macro becomes the only queue, at index 0, which is the index MacroRunner is given
		// below.
		JalrarenHelper.session.commandQueues = new ArrayList<>(Collections.singletonList(macro));

		// Traced run by run: 60 >= 50 gives 60 - 10 = 50, then 50 >= 50 gives 40, then 40 < 50
		// takes the ELSE branch and gives 40 + 5 = 45.
		for (int expected : new int[] {50, 40, 45}) {
			new MacroRunner(activity, 0, null).join();
			// the report of the new value has come back before the next run
			Screen.waitFor(() -> Integer.valueOf(expected).equals(volume.evaluate(null)));
			// The controller's own value must agree with what the RemoteVariable reported.
			assertEquals(expected, controller.variables.get(VOLUME).value);
		}
	}

	@Test(timeout = 60000)
	public void routerCommandRunsOnTheControllerOrShowsItsError() throws Exception {
		// Only SCENE is registered, so the second GUID below is unknown to the controller.
		controller.objects.add(SCENE);
		start("");
		// what ROUTER_COMMAND's action string starts: object, flags, opcode (press)
		new RouterCommand(device, SCENE, 0, 1).start();
		// The routed line puts the opcode 1 before the flags 0. On a timeout, poll returns null
		// and the assertion fails.
		assertEquals(SCENE + " 1 0", controller.routed.poll(10, TimeUnit.SECONDS));
		new RouterCommand(device, "77777777-8888-9999-aaaa-bbbbbbbbbbbb", 0, 1).start();
		// The error toast is the device name given in start, followed by the controller's error
		// text.
		Screen.waitFor(() -> "Controller: unknown object".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test(timeout = 60000)
	public void controllerLogIsMailedWhenLoggingStops() throws Exception {
		controller.objects.add(SCENE);
		start("");
		Application app = RuntimeEnvironment.getApplication();
		// a mail app
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@northwind.example", null)), mail);
		Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
		CheckBoxPreference logging = (CheckBoxPreference) settings.findPreference("default.logging");
		// setChecked doesn't fire the click listener, so the test calls it by hand after each
		// change.
		logging.setChecked(true);
		logging.getOnPreferenceClickListener().onPreferenceClick(logging);

		new RouterCommand(device, SCENE, 0, 1).start();
		controller.routed.poll(10, TimeUnit.SECONDS);
		// The test waits until a log thread holds the router line, so the log is mailed only after
		// it has been written.
		Screen.waitFor(() -> LogHandler.getInstance().threads.stream().anyMatch(t -> t.output.toString().contains("router: " + SCENE)));
		logging.setChecked(false);
		logging.getOnPreferenceClickListener().onPreferenceClick(logging);

		// Turning logging off starts a chooser, and the send intent is wrapped in it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Northwind system logs", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("com.example.mail", send.getComponent().getPackageName());
		Uri attachment = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// The last segment of the attachment names a file in the external cache directory of the
		// settings activity.
		File log = new File(settings.getExternalCacheDir(), attachment.getLastPathSegment());
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("router: " + SCENE + " opcode 1"));
	}
}
