package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.applet.AppletBase;
import app.applet.HandlerHolder;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.layout.SliderView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AvReceiver;

/**
 * Starts MainActivity on a one-page layout in upload slot 0, as the app starts: definitions.xml's
 * device 1 is the stand-in (127.0.0.1, its port), layout.xml holds the APPLET definition, its
 * instance and the page's items. The controller the licence gate looks for joins the loader's
 * session as discovery would add it, before the UI thread makes the applets.
 */
final class AppletRig {
    /**
     * The controller's device index: a type-1 device (a serial port of a controller) names it as its
     * URL, and its PORT is the serial port's TCP port less 17039.
     */
    static final int CONTROLLER = 7;
    /**
     * Set by a test of what a job does beside its links: a link is split by the lost pattern and
     * throws "No group 1" on the main looper (README), and the start goes on past that throw.
     */
    static boolean lostPattern;
    final MainActivity activity;
    final AppletBase applet;

    /** items: the page's BUTTON/SLIDER/IMAGE elements, their APPLET tag naming definition 1. */
    AppletRig(String appletClass, String optionalData, int deviceType, int port, String items) throws Exception {
        this(appletClass, optionalData, deviceType, port, items, "");
    }

    /** definitions: more DEFINITIONS elements, such as the PROJECTGUID (the key data of the secrets). */
    AppletRig(String appletClass, String optionalData, int deviceType, int port, String items, String definitions) throws Exception {
        // as at a fresh start of the app: a new applet handler thread, no session
        if (HandlerHolder.instance != null) HandlerHolder.instance.quit();
        HandlerHolder.instance = null;
        // its handler ready, as it is long before a layout loads (startApplet waits only 10 ms for it)
        for (int i = 0; i < 5000 && HandlerHolder.getInstance().getHandler() == null; i++) Thread.sleep(1);
        PageHarness.slot("test", "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><HOMEPAGE>1</HOMEPAGE>" + definitions
                + "<AXIUMDEVICE><ID>1</ID><NAME>device</NAME><DEVICE>" + deviceType + "</DEVICE><URL>" + (deviceType == 1 ? CONTROLLER : "http://127.0.0.1")
                + "</URL><PORT>" + (deviceType == 1 ? port - 17039 : port) + "</PORT></AXIUMDEVICE></DEFINITIONS>",
                "<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>" + appletClass + "</APPLETCLASS><OPTIONAL_DATA>"
                + optionalData.replace("&", "&amp;") + "</OPTIONAL_DATA><DEVICE>1</DEVICE></APPLET><PAGE><ID>1</ID><ZONE>0</ZONE>"
                + "<APPLET><ID>1</ID><LEFT>0</LEFT><TOP>300</TOP><WIDTH>480</WIDTH><HEIGHT>400</HEIGHT></APPLET>" + items + "</PAGE></LAYOUT>");
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        long end = System.currentTimeMillis() + 20000;
        while (JalrarenHelper.session == null && System.currentTimeMillis() < end) Thread.sleep(1);
        Device controller = new Device("controller", InetAddress.getLoopbackAddress());
        controller.index = CONTROLLER;
        JalrarenHelper.session.devices.add(controller);
        try {
            launch.start().postCreate(null).resume().visible();
        } catch (IndexOutOfBoundsException e) {
            if (!lostPattern) throw e;
        }
        activity = launch.get();
        await("page shown", () -> activity.currentPage != null && !activity.applets.isEmpty());
        applet = activity.applets.get(0);
        // a frame lays the page out
        for (int i = 0; i < 32; i++) idle();
    }

    /** extender: the element's applet key (EXTENDER), or null. */
    static String buttonXml(int id, int code, String extender) {
        return "<BUTTON><ID>" + id + "</ID><LEFT>0</LEFT><TOP>" + id * 50 + "</TOP><WIDTH>100</WIDTH><HEIGHT>40</HEIGHT><CLASS>" + code
                + "</CLASS><APPLET>1</APPLET>" + (extender == null ? "" : "<EXTENDER>" + extender + "</EXTENDER>") + "</BUTTON>";
    }

    static String sliderXml(int id, String extender) {
        return "<SLIDER><ID>" + id + "</ID><MODE>128</MODE><LEFT>0</LEFT><TOP>250</TOP><WIDTH>400</WIDTH><HEIGHT>40</HEIGHT>"
                + "<DISPLAY_BOUNDS>0,0,400,40</DISPLAY_BOUNDS><APPLET>1</APPLET>" + (extender == null ? "" : "<EXTENDER>" + extender + "</EXTENDER>") + "</SLIDER>";
    }

    <T extends LayoutItem> T item(Class<T> type, int viewId) {
        for (Object item : JalrarenHelper.session.pages.get(0).detach.children) {
            if (type.isInstance(item) && ((View) item).getId() == viewId) return type.cast(item);
        }
        throw new AssertionError("no item " + viewId);
    }

    ActionButton button(int id) {
        return item(ActionButton.class, id + 65535);
    }

    SliderView slider(int id) {
        return item(SliderView.class, id + 131070);
    }

    /** A tap on the button, through the window. */
    void press(ActionButton button) {
        PageHarness.press(activity, button);
    }

    /**
     * Runs the main looper's due work and moves the clock on 1 ms: the applets' poll drivers post by
     * uptime, and a UI post 1 ms ahead runs before a poll 5 ms ahead, as on a device.
     */
    static void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        } catch (IndexOutOfBoundsException e) {
            if (!lostPattern) throw e;
        }
    }

    /** Idles the main looper until the condition holds, at most twenty seconds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(1);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** A zone-2 applet of the class, on the AvReceiver: its slider moved to 50 sends "Z250", the level in decimal. */
    static void zoneTwoVolumeGoesOutInDecimal(String appletClass) throws Exception {
        try (AvReceiver receiver = new AvReceiver()) {
            AppletRig rig = new AppletRig(appletClass, "2", 2, receiver.port(), sliderXml(1, null));
            SliderView slider = rig.slider(1);
            await("slider bound", () -> slider.sliderListener != null);
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
            await("Z250 sent", () -> receiver.received.contains("Z250"));
            rig.close();
        }
    }

    void close() {
        for (AppletBase a : activity.applets) a.close2();
    }
}
