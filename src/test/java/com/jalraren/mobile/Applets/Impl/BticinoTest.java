/*
 * Checks that a Bticino applet in mode 2 connects straight to the gateway's port with one event
 * session and one command session. Its light button first shows the bus state of light 21. A press
 * then switches that light off, and the button follows.
 */
package com.jalraren.mobile.Applets.Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OpenWebNetGateway;

@RunWith(RobolectricTestRunner.class)
public class BticinoTest {
    @Test(timeout = 60000)
    public void lightButtonFollowsTheBusAndSwitchesTheLightOff() throws Exception {
        try (OpenWebNetGateway gateway = new OpenWebNetGateway()) {
            // Light 21 starts on (level 1), so a lit button can only have come from the bus.
            gateway.lights.put("21", 1);
            AppletRig rig = new AppletRig("Bticino", "", 2, gateway.port(), AppletRig.buttonXml(1, 10000, "21|0"));
            // Exactly one session of each kind: a duplicate connection would fail this wait.
            AppletRig.await("event and command sessions", () -> gateway.eventSessions.size() == 1 && gateway.commandSessions.size() == 1);
            AppletRig.await("button lit by the bus", () -> rig.button(1).toggled);
            rig.press(rig.button(1));
            // The gateway's stored level reaching 0 proves the command went out, not just a local
            // toggle.
            AppletRig.await("light off", () -> gateway.lights.get("21") == 0);
            AppletRig.await("button off", () -> !rig.button(1).toggled);
            rig.close();
        }
    }
}
