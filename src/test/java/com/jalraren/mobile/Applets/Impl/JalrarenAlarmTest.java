package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertArrayEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.AppRuntime;

import com.jalraren.mobile.PageHarness;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AlarmController;

@RunWith(RobolectricTestRunner.class)
public class JalrarenAlarmTest {
    /**
     * The alarm on a page with the items, as at a fresh start of the app (no controller link left
     * from an earlier layout); the controller holds preset 2 (the layout's selection 1): 07:30,
     * Monday to Friday, on.
     */
    static AppletRig start(AlarmController controller, String items) throws Exception {
        Socket earlier = AppRuntime.getInstance().socket;
        if (earlier != null) earlier.close();
        controller.presets.put(2, new int[] {7, 30, 0x1F, 1, 2, 3, 4, 5, 6, 7, 8});
        AppletRig rig = new AppletRig("JalrarenAlarm", "1", 2, 80, items, "<AXIUMDEVICE><ID>2</ID><NAME>controller</NAME><DEVICE>6</DEVICE><PORT>" + controller.port() + "</PORT><IP_ADDRESS>127.0.0.1</IP_ADDRESS></AXIUMDEVICE>");
        // the controller link is one thread for the app run; the app wakes it when it finds its
        // controller (DeviceDiscoveryListener), as an earlier test may have left it waiting
        AppRuntime.getInstance().wake();
        return rig;
    }

    @Test(timeout = 60000)
    public void weekdayAndSaveRewriteTheSelectedPreset() throws Exception {
        try (AlarmController controller = new AlarmController()) {
            AppletRig rig = start(controller, AppletRig.buttonXml(1, 1406, null) + AppletRig.buttonXml(2, 1418, null));
            JalrarenAlarm alarm = (JalrarenAlarm) rig.applet;
            AppletRig.await("preset read", () -> alarm.hours == 7 && alarm.minutes == 30 && alarm.dayMask == 0x1F);
            rig.press(rig.button(1));
            rig.press(rig.button(2));
            AppletRig.await("preset rewritten without Monday", () -> controller.presets.get(2)[2] == 0x1E);
            assertArrayEquals(new int[] {7, 30, 0x1E, 1, 2, 3, 4, 5, 6, 7, 8}, controller.presets.get(2));
            rig.close();
        }
    }

    /** H+ tapped steps the hour once; M- held steps the minutes until it is let go, and Save keeps what was shown then. */
    @Test(timeout = 60000)
    public void tappedAndHeldKeysStepTheTimeThatIsSaved() throws Exception {
        try (AlarmController controller = new AlarmController()) {
            // M- repeats while held (ACTIONOPTION 2)
            AppletRig rig = start(controller, AppletRig.buttonXml(1, 1414, null) + AppletRig.buttonXml(2, 1418, null)
                    + AppletRig.buttonXml(3, 1417, null).replace("</BUTTON>", "<ACTIONOPTION>2</ACTIONOPTION></BUTTON>"));
            JalrarenAlarm alarm = (JalrarenAlarm) rig.applet;
            AppletRig.await("preset read", () -> alarm.hours == 7 && alarm.minutes == 30);
            rig.press(rig.button(1));
            AppletRig.await("hour stepped", () -> alarm.hours == 8);
            long down = SystemClock.uptimeMillis();
            PageHarness.touch(rig.activity, rig.button(3), MotionEvent.ACTION_DOWN, 5, 5, down);
            AppletRig.await("minutes stepping", () -> alarm.minutes < 28);
            PageHarness.touch(rig.activity, rig.button(3), MotionEvent.ACTION_UP, 5, 5, down);
            PageHarness.pass(200);
            // the release reaches the applet on the applet handler's thread
            Thread.sleep(100);
            int minutes = alarm.minutes;
            PageHarness.pass(2000);
            rig.press(rig.button(2));
            AppletRig.await("preset rewritten", () -> controller.presets.get(2)[0] == 8);
            assertArrayEquals(new int[] {8, minutes, 0x1F, 1, 2, 3, 4, 5, 6, 7, 8}, controller.presets.get(2));
            rig.close();
        }
    }

    /** A second, smaller element of the alarm on the page gets a view of its own: the page shows the time twice. */
    @Test(timeout = 60000)
    public void twoElementsOfTheAlarmEachShowTheTime() throws Exception {
        try (AlarmController controller = new AlarmController()) {
            AppletRig rig = start(controller, "<APPLET><ID>1</ID><LEFT>0</LEFT><TOP>0</TOP><WIDTH>200</WIDTH><HEIGHT>40</HEIGHT></APPLET>");
            View window = rig.activity.getWindow().getDecorView();
            AppletRig.await("the time shown twice", () -> shown(window, "07:30") == 2);
            rig.close();
        }
    }

    static int shown(View view, String text) {
        int n = view instanceof TextView && view.isShown() && view.getWidth() > 0 && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += shown(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }
}
