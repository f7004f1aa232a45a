package com.jalraren.mobile.Applets.Impl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import app.device2.Device;
import app.device2.Registry;
import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.http.Dispatcher;
import app.http.HttpResourceLoader;

/**
 * Starts the app on a layout whose one page holds a UPnP applet (APPLET definition 1 on the
 * layout's device 0, a stand-in at 127.0.0.1) and its buttons, as MainActivity loads it. Tests using it
 * run with qualifiers w800dp-h480dp, the layout's size.
 */
final class AppletPage {
    /** The last start's activity, for its lifecycle. */
    static ActivityController<MainActivity> controller;

    static MainActivity start(int ssdpPort, String appletClass, String optionalData, String items) throws Exception {
        return start("127.0.0.1", ssdpPort, appletClass, optionalData, items);
    }

    /** The same with the device at host, which takes the searches. */
    static MainActivity start(String host, int ssdpPort, String appletClass, String optionalData, String items) throws Exception {
        // statics of an earlier test's start
        MainActivity.rootView = null;
        Dispatcher.address = host;
        Dispatcher.port = ssdpPort;
        // a device reached directly (type 2) by its URL: host set, so it is no controller
        PageHarness.slot("Radio", "<DEFINITIONS><HSIZE>800</HSIZE><VSIZE>480</VSIZE><HOMEPAGE>1</HOMEPAGE>"
                + "<AXIUMDEVICE><ID>0</ID><NAME>Player</NAME><DEVICE>2</DEVICE><URL>http://" + host + ":1400/</URL><PORT>1400</PORT></AXIUMDEVICE></DEFINITIONS>",
                "<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>" + appletClass + "</APPLETCLASS><OPTIONAL_DATA>"
                + optionalData + "</OPTIONAL_DATA><DEVICE>0</DEVICE></APPLET><PAGE><ID>1</ID>" + items + "</PAGE></LAYOUT>");
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        waitFor(() -> MainActivity.rootView != null && ((ViewGroup) MainActivity.rootView).getChildCount() > 0 && !activity.applets.isEmpty()
                && JalrarenHelper.session != null);
        return activity;
    }

    /** Closes the applets, waits until their SSDP workers and device cache are released, and forgets the network. */
    static void stop(MainActivity activity) throws InterruptedException {
        // what the applet has posted runs first: a list being shown keeps its steps together
        idle();
        activity.stopAllThreads();
        waitFor(() -> HttpResourceLoader.dispatcherRefCount == 0);
        // the network and the phone's media server as a new process finds them
        JalrarenHelper.networkInterface = null;
        JalrarenHelper.wifiHelper = null;
        Registry.release();
        Registry.instance = null;
    }

    /** The applet element of a layer (0 now playing, 1 queue or playlist, 2 browsing). */
    static String applet(int layer, int left) {
        return "<APPLET><ID>1</ID><EXTENDER>" + layer + "</EXTENDER><LEFT>" + left + "</LEFT><TOP>0</TOP><WIDTH>260</WIDTH><HEIGHT>360</HEIGHT></APPLET>";
    }

    /** A button of the applet sending code. */
    static String button(int id, int code, int left) {
        return "<BUTTON><ID>" + id + "</ID><LEFT>" + left + "</LEFT><TOP>380</TOP><WIDTH>40</WIDTH><HEIGHT>40</HEIGHT><TEXT>b" + code + "</TEXT><CLASS>" + code
                + "</CLASS><APPLET>1</APPLET></BUTTON>";
    }

    /** The controller a licensed installation has found on the network. */
    static void addController() throws Exception {
        Device controller = new Device("controller", InetAddress.getByName("127.0.0.1"));
        controller.index = 9;
        controller.deviceType = 6;
        JalrarenHelper.session.devices.add(controller);
    }

    /** A tap on the view whose text is text, through the window. */
    static void tap(MainActivity activity, String text) {
        PageHarness.press(activity, find(activity.getWindow().getDecorView(), text));
    }

    /** The title line of the now playing view. */
    static String nowPlaying(MainActivity activity) {
        for (WidgetElement w : activity.applets.get(0).applets) {
            if (w.layer == 0) return String.valueOf(((PageHostView.StackedPageView) w.view).trackLayout.titleView.getText());
        }
        return null;
    }

    /** A long press on the row whose text is text, and the pick of item id in its context menu. */
    static void pickFromContextMenu(MainActivity activity, String text, int id) {
        View row = find(activity.getWindow().getDecorView(), text);
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        menu.performIdentifierAction(id, 0);
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass, on the (paused) clock too, so the applet's poll tick comes round, until the
     * condition holds, at most 20 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
