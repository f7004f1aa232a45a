package com.jalraren.mobile.Applets.Impl;

import app.http.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RokuPlayer;

/** The SSDP search goes to the player stand-in's port (Dispatcher's group address and port point there). */
@RunWith(RobolectricTestRunner.class)
public class RokuTest {
    @Test(timeout = 60000)
    public void upButtonReachesTheDiscoveredPlayer() throws Exception {
        try (RokuPlayer roku = new RokuPlayer()) {
            Dispatcher.address = "127.0.0.1";
            Dispatcher.port = roku.ssdpPort();
            AppletRig rig = new AppletRig("Roku", "", 2, 8060, AppletRig.buttonXml(1, 10000, null));
            Roku applet = (Roku) rig.applet;
            AppletRig.await("player found", () -> applet.device != null);
            rig.press(rig.button(1));
            AppletRig.await("Up pressed", () -> roku.keys.contains("keypress/Up"));
            rig.close();
        } finally {
            Dispatcher.address = "239.255.255.250";
            Dispatcher.port = 1900;
        }
    }
}
