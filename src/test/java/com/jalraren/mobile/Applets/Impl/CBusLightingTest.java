package com.jalraren.mobile.Applets.Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CBusInterface;

/**
 * The C-Bus applet's fixed protocol strings are lost (its interface set-up and command prefixes
 * are empty), so its commands cannot reach a device; the job is tested up to there: the applet
 * connects, and a group switched on the network lights the group's button.
 */
@RunWith(RobolectricTestRunner.class)
public class CBusLightingTest {
    @Test(timeout = 60000)
    public void groupSwitchedOnTheNetworkLightsItsButton() throws Exception {
        try (CBusInterface cbus = new CBusInterface()) {
            AppletRig rig = new AppletRig("CBus_Lighting", "0|0|0|0|0|0", 2, cbus.port(), AppletRig.buttonXml(1, 1500, "16|0|0|0|0"));
            CBus_Lighting applet = (CBus_Lighting) rig.applet;
            AppletRig.await("connected, the button's group known", () -> applet.thread.connected && !cbus.clients.isEmpty() && applet.channelCount == 1);
            cbus.switchGroup(4, 16, true);
            AppletRig.await("button lit", () -> rig.button(1).toggled);
            rig.close();
        }
    }
}
