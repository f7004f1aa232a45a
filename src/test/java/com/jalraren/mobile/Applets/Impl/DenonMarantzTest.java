package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AvReceiver;

@RunWith(RobolectricTestRunner.class)
public class DenonMarantzTest {
    @Test(timeout = 60000)
    public void powerButtonSwitchesTheReceiverOn() throws Exception {
        try (AvReceiver receiver = new AvReceiver()) {
            AppletRig rig = new AppletRig("Denon_Marantz", "1", 2, receiver.port(), AppletRig.buttonXml(1, 10000, null));
            Denon_Marantz denon = (Denon_Marantz) rig.applet;
            AppletRig.await("startup queries", () -> receiver.received.contains("MV?"));
            rig.press(rig.button(1));
            AppletRig.await("ZMON sent", () -> receiver.received.contains("ZMON"));
            AppletRig.await("power reported", () -> denon.powerOn);
            AppletRig.await("button lit", () -> rig.button(1).toggled);
            rig.close();
        }
    }
}
