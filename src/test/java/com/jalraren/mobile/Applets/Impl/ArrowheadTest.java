/*
 * Checks that an Arrowhead applet in mode 1 reaches its panel only through a controller bridge.
 * The bridge is keyed by the project GUID, and it carries the applet's serial traffic to the
 * panel. The test first waits for the port set-up and the status read. It then presses the arm
 * button and waits for the panel to arm and the button to light.
 */
package com.jalraren.mobile.Applets.Impl;

import com.jalraren.mobile.JalrarenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ArrowheadPanel;
import standin.ControllerBridge;

/** The Arrowhead applet reaches its panel only through a controller's serial port (mode 1). */
@RunWith(RobolectricTestRunner.class)
public class ArrowheadTest {
    /**
     * The same GUID goes to the bridge, parsed as a UUID, and into the layout's PROJECTGUID
     * element.
     */
    static final String PROJECT = "6c1d2b7e-4f0a-4e11-9a3b-2d8c5e7f9a01";

    @Test(timeout = 60000)
    public void armAwayButtonArmsThePanelThroughTheController() throws Exception {
        // Try-with-resources closes the controller before the panel, the reverse of their opening
        // order.
        try (ArrowheadPanel panel = new ArrowheadPanel();
             ControllerBridge controller = new ControllerBridge(JalrarenHelper.uuidFromString(PROJECT), panel)) {
            // Elite mode, area mask 1; the button arms every area (key 0|0)
            AppletRig rig = new AppletRig("Arrowhead", "1|1", 1, controller.port(), AppletRig.buttonXml(1, 10014, "0|0"),
                    "<PROJECTGUID>" + PROJECT + "</PROJECTGUID>");
            // The baud rate arrives as three little-endian bytes: 115200 is 0x01C200, so the bytes
            // are 0x00, 0xC2 and 0x01; without the 0xFF masks, 0xC2 would sign-extend to a
            // negative int.
            AppletRig.await("serial port set up at 115200 baud, status read", () -> controller.setup != null
                    && (controller.setup[0] & 0xFF | (controller.setup[1] & 0xFF) << 8 | (controller.setup[2] & 0xFF) << 16) == 115200
                    && panel.received.contains("STATUS"));
            // The press comes only after set-up, so the arm command cannot race the port
            // configuration.
            rig.press(rig.button(1));
            AppletRig.await("panel armed", () -> panel.armed[0]);
            AppletRig.await("button lit", () -> rig.button(1).toggled);
            // Closing the rig inside the try stops the applet before the bridge and panel shut.
            rig.close();
        }
    }
}
