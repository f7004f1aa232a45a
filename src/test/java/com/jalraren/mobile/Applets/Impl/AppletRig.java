package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.action.AppState;
import app.action.ScreenUpdateTask;
import app.applet.AppletBase;
import app.applet.HandlerHolder;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.layout.SliderView;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Makes one applet as MainActivity's PageLoaderThread makes it: slot 0 gets a definitions.xml whose
 * device 1 is the stand-in (127.0.0.1, its port) and a layout.xml with the APPLET definition, its
 * instance and the page's items; the loader's parseLayout loads them, the test's controller device
 * goes into the session (the licence gate), the loader's createApplets makes, configures and starts
 * the applet, and its ScreenUpdateTask shows the page. The activity has no storage permission, so
 * its onCreate starts no loader of its own to race with this one.
 */
final class AppletRig {
    /**
     * The controller's device index: a type-1 device (a serial port of a controller) names it as its
     * URL, and its PORT is the serial port's TCP port less 17039.
     */
    static final int CONTROLLER = 7;
    final MainActivity activity;
    final AppletBase applet;

    /** items: the page's BUTTON/SLIDER/IMAGE elements, their APPLET tag naming definition 1. */
    AppletRig(String appletClass, String optionalData, int deviceType, int port, String items) throws Exception {
        this(appletClass, optionalData, deviceType, port, items, "");
    }

    /** definitions: more DEFINITIONS elements, such as the PROJECTGUID (the key data of the secrets). */
    AppletRig(String appletClass, String optionalData, int deviceType, int port, String items, String definitions) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = context;
        // as at a fresh start of the app: a new applet handler thread, no session
        if (HandlerHolder.instance != null) HandlerHolder.instance.quit();
        HandlerHolder.instance = null;
        JalrarenHelper.session = null;
        // its handler ready, as it is long before a layout loads (startApplet waits only 10 ms for it)
        for (int i = 0; i < 5000 && HandlerHolder.getInstance().getHandler() == null; i++) Thread.sleep(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File slot = new File(context.getExternalFilesDir(null), "0");
        slot.mkdirs();
        Files.write(new File(slot, "definitions.xml").toPath(), ("<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><HOMEPAGE>1</HOMEPAGE>" + definitions
                + "<AXIUMDEVICE><ID>1</ID><NAME>device</NAME><DEVICE>" + deviceType + "</DEVICE><URL>" + (deviceType == 1 ? CONTROLLER : "http://127.0.0.1")
                + "</URL><PORT>" + (deviceType == 1 ? port - 17039 : port) + "</PORT></AXIUMDEVICE></DEFINITIONS>").getBytes());
        Files.write(new File(slot, "layout.xml").toPath(), ("<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>" + appletClass + "</APPLETCLASS><OPTIONAL_DATA>"
                + optionalData.replace("&", "&amp;") + "</OPTIONAL_DATA><DEVICE>1</DEVICE></APPLET><PAGE><ID>1</ID><ZONE>0</ZONE>"
                + "<APPLET><ID>1</ID><LEFT>0</LEFT><TOP>300</TOP><WIDTH>480</WIDTH><HEIGHT>400</HEIGHT></APPLET>" + items + "</PAGE></LAYOUT>").getBytes());
        JalrarenHelper.baseDir = context.getExternalFilesDir(null).getPath() + "/";
        JalrarenHelper.layoutSubdir = "0/";
        JalrarenHelper.layoutName = "0: test";
        MainActivity.PageLoaderThread loader = activity.new PageLoaderThread();
        loader.parseLayout(new AppState());
        Device controller = new Device("controller", InetAddress.getLoopbackAddress());
        controller.index = CONTROLLER;
        JalrarenHelper.session.devices.add(controller);
        loader.createApplets();
        applet = activity.applets.get(0);
        activity.setupRootView();
        new ScreenUpdateTask(loader, true, 0).run();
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

    /** A finger down and up on the button, as the view gets them. */
    void press(ActionButton button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * Runs the main looper's due work and moves the clock on 1 ms: the applets' poll drivers post by
     * uptime, and a UI post 1 ms ahead runs before a poll 5 ms ahead, as on a device.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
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

    void close() {
        for (AppletBase a : activity.applets) a.close2();
    }
}
