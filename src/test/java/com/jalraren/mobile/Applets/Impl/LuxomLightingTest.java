package com.jalraren.mobile.Applets.Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LuxomBus;

@RunWith(RobolectricTestRunner.class)
public class LuxomLightingTest {
    @Test(timeout = 60000)
    public void toggleButtonSwitchesTheLitActuatorOff() throws Exception {
        try (LuxomBus bus = new LuxomBus()) {
            bus.levels.put("1,2A", 0x80);
            AppletRig rig = new AppletRig("Luxom_Lighting", "0|NO|0|NO", 2, bus.port(), AppletRig.buttonXml(1, 1600, "298|0"));
            AppletRig.await("button lit by the poll's answer", () -> rig.button(1).toggled);
            rig.press(rig.button(1));
            AppletRig.await("*C sent", () -> bus.received.contains("*C,0,1,2A"));
            // Both checks sit in one await, so the test passes only once the button and the bus
            // agree on zero.
            AppletRig.await("button off", () -> !rig.button(1).toggled && bus.levels.get("1,2A") == 0);
            rig.close();
        }
    }
}
