package com.jalraren.mobile.Applets.Impl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import app.http.Dispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RokuPlayer;

/** The SSDP search goes to the player stand-in's port (Dispatcher's group address and port point there). */
@RunWith(RobolectricTestRunner.class)
public class RokuTest {
    /** The Roku applet with one button of the given code, once it has found the player. */
    static AppletRig start(RokuPlayer roku, int code) throws Exception {
        Dispatcher.address = "127.0.0.1";
        Dispatcher.port = roku.ssdpPort();
        AppletRig rig = new AppletRig("Roku", "", 2, 8060, AppletRig.buttonXml(1, code, null));
        AppletRig.await("player found", () -> ((Roku) rig.applet).device != null);
        return rig;
    }

    @After
    public void searchTheMulticastGroupAgain() {
        Dispatcher.address = "239.255.255.250";
        Dispatcher.port = 1900;
    }

    @Test(timeout = 60000)
    public void upButtonReachesTheDiscoveredPlayer() throws Exception {
        try (RokuPlayer roku = new RokuPlayer()) {
            AppletRig rig = start(roku, 10000);
            rig.press(rig.button(1));
            AppletRig.await("Up pressed", () -> roku.keys.contains("keypress/Up"));
            rig.close();
        }
    }

    /** The keyboard button shows the keyboard, and what is typed on it reaches the player. */
    @Test(timeout = 60000)
    public void typedKeysReachThePlayer() throws Exception {
        try (RokuPlayer roku = new RokuPlayer()) {
            AppletRig rig = start(roku, 10011);
            rig.press(rig.button(1));
            InputMethodManager keyboard = (InputMethodManager) rig.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            AppletRig.await("keyboard shown", () -> shadowOf(keyboard).isSoftInputVisible());
            rig.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            rig.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
            AppletRig.await("a typed", () -> roku.keys.contains("keypress/Lit_a"));
            rig.close();
        }
    }
}
