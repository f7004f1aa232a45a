/*
 * Checks that an ELKM1 applet logs in over the network and reads the panel's zone and output
 * status. Zone buttons light for closed zones. An output toggle button switches its output on. The
 * static storage version is raised for the test and restored afterwards.
 */
package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertFalse;

import com.jalraren.mobile.JalrarenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ElkM1Panel;

@RunWith(RobolectricTestRunner.class)
public class ELKM1Test {
    @Test(timeout = 60000)
    public void zoneButtonsShowThePanelsZonesAndOutputToggleButtonSwitchesTheOutputOn() throws Exception {
        // adpVersion is static and outlives this test, so its old value is kept for the finally
        // block.
        float adpVersion = JalrarenHelper.adpVersion;
        // a storage of version 3.1 or later keeps the network login in OPTIONAL_DATA
        JalrarenHelper.adpVersion = 3.2f;
        try (ElkM1Panel panel = new ElkM1Panel()) {
            // zone 5 closed (EOL), zone 6 open
            panel.zones[4] = '2';
            // zones is zero-based: index 4 is zone 5 and index 5 is zone 6.
            panel.zones[5] = '1';
            // user, stored password (decrypted with the project's key data), area 1, Celsius, 4-digit codes
            AppletRig rig = new AppletRig("ELKM1", "elk|ab|1|NO|NO", 2, panel.port(), AppletRig.buttonXml(1, 10021, "3")
                    + AppletRig.buttonXml(2, 10016, "5") + AppletRig.buttonXml(3, 10016, "6"),
                    "<PROJECTGUID>6c1d2b7e-4f0a-4e11-9a3b-2d8c5e7f9a01</PROJECTGUID>");
            // The user name matching the first OPTIONAL_DATA field shows the login was parsed from
            // the options.
            AppletRig.await("logged in, status read", () -> "elk".equals(panel.user) && panel.received.contains("06cs0064"));
            AppletRig.await("closed zone lit", () -> rig.button(2).toggled);
            // Zone 6 is open, so its button must stay dark even after zone 5's has lit.
            assertFalse(rig.button(3).toggled);
            rig.press(rig.button(1));
            // outputs is zero-based too: index 2 is output 3, the key of button 1.
            AppletRig.await("output 3 on", () -> panel.outputs[2] == '1');
            AppletRig.await("button lit", () -> rig.button(1).toggled);
            rig.close();
        } finally {
            // Restored even when an await times out, so later tests see the version they expect.
            JalrarenHelper.adpVersion = adpVersion;
        }
    }
}
