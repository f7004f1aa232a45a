/*
 * Drives the Denon_Marantz applet against an AV receiver. It does so directly on the receiver's
 * port (mode 2), or through a controller bridge (mode 1) that frames each reply. A shared helper
 * in AppletRig covers the decimal volume of zones 2 to 4.
 */
package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalraren.mobile.JalrarenHelper;

import standin.AvReceiver;
import standin.ControllerBridge;

@RunWith(RobolectricTestRunner.class)
public class DenonMarantzTest {
    @Test(timeout = 60000)
    public void powerButtonSwitchesTheReceiverOn() throws Exception {
        try (AvReceiver receiver = new AvReceiver()) {
            // Mode 2: the applet opens the receiver's own port. A button key of null leaves the
            // button to its class alone.
            AppletRig rig = new AppletRig("Denon_Marantz", "1", 2, receiver.port(), AppletRig.buttonXml(1, 10000, null));
            Denon_Marantz denon = (Denon_Marantz) rig.applet;
            // The master-volume query is one of the startup queries, so its arrival marks the
            // applet as talking before the press.
            AppletRig.await("startup queries", () -> receiver.received.contains("MV?"));
            rig.press(rig.button(1));
            AppletRig.await("ZMON sent", () -> receiver.received.contains("ZMON"));
            // powerOn is set from the receiver's reply, so this also checks that the applet reads
            // replies.
            AppletRig.await("power reported", () -> denon.powerOn);
            AppletRig.await("button lit", () -> rig.button(1).toggled);
            rig.close();
        }
    }

    /** Through a controller's serial port (mode 1) each reply comes framed, after a 16-byte header. */
    @Test(timeout = 60000)
    public void repliesThroughTheControllerAreRead() throws Exception {
        String project = "6c1d2b7e-4f0a-4e11-9a3b-2d8c5e7f9a01";
        try (AvReceiver receiver = new AvReceiver();
             ControllerBridge controller = new ControllerBridge(JalrarenHelper.uuidFromString(project), receiver)) {
            // 0x30 is 48; the applet must parse this exact value out of the framed reply for the
            // await below to pass.
            receiver.volume = 0x30;
            AppletRig rig = new AppletRig("Denon_Marantz", "1", 1, controller.port(), AppletRig.buttonXml(1, 10000, null),
                    "<PROJECTGUID>" + project + "</PROJECTGUID>");
            Denon_Marantz denon = (Denon_Marantz) rig.applet;
            AppletRig.await("volume reported", () -> denon.volume == 0x30);
            rig.close();
        }
    }

    /** Zones 2 to 4 read their volume replies in decimal, and the slider's level goes out so. */
    @Test(timeout = 60000)
    public void zoneTwoVolumeGoesOutInDecimal() throws Exception {
        // The helper takes the applet class name, so other receiver applets can run the same
        // check.
        AppletRig.zoneTwoVolumeGoesOutInDecimal("Denon_Marantz");
    }
}
