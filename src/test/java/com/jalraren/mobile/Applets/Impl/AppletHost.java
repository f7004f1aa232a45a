package com.jalraren.mobile.Applets.Impl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.applet.AppletBase;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.Container;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts MainActivity on a one-page layout in slot 0, as the app starts, and drives its views. */
final class AppletHost {
    /** The activity's host side, to take it to the background and back. */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity start(String definitions, String layout) throws Exception {
        return start(definitions, layout, () -> true);
    }

    /**
     * The same, the page made once linkUp holds: a real layout's parse outlasts the controller's
     * answer on the LAN, and an applet takes its endpoint from what the link has reported.
     */
    static MainActivity start(String definitions, String layout, BooleanSupplier linkUp) throws Exception {
        PageHarness.slot("Test", "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>1</ORIENTATION><HOMEPAGE>1</HOMEPAGE>"
                + definitions + "</DEFINITIONS>", layout);
        // the layout is read and the links start at create; the page is made on the main looper, idled from start on
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        for (long end = System.currentTimeMillis() + 20000; !linkUp.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        controller.start().postCreate(null).resume().visible();
        MainActivity activity = controller.get();
        await(() -> activity.currentPage != null);
        return activity;
    }

    /** The licence gate's controller: a device found on the network (address, no host name). */
    static void addController() throws Exception {
        Device controller = new Device();
        controller.address = InetAddress.getByName("127.0.0.1");
        controller.index = 99;
        JalrarenHelper.session.devices.add(controller);
    }

    /**
     * Lets the clock run with the wall clock (the applets' poll drivers post at uptime + delay)
     * and idles the main looper until the condition holds, for at most 20 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The layout button of the current page with this action code. */
    static ActionButton button(MainActivity activity, int code) {
        return find(activity.currentPage.detach, code);
    }

    private static ActionButton find(Container container, int code) {
        for (Object child : container.children) {
            if (child instanceof ActionButton && ((ActionButton) child).sourceCode == code) return (ActionButton) child;
            if (child instanceof Container) {
                ActionButton b = find((Container) child, code);
                if (b != null) return b;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends AppletBase> T applet(MainActivity activity, Class<T> type) {
        for (AppletBase a : activity.applets) if (type.isInstance(a)) return (T) a;
        return null;
    }
}
