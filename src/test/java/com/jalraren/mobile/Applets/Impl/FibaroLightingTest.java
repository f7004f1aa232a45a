package com.jalraren.mobile.Applets.Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FibaroHomeCenter;

/** The Home Center is reached at the layout device's address and port (the code's default port is 80). */
@RunWith(RobolectricTestRunner.class)
public class FibaroLightingTest {
    @Test(timeout = 60000)
    public void toggleButtonFollowsAndSwitchesTheDimmer() throws Exception {
        try (FibaroHomeCenter center = new FibaroHomeCenter("admin", "")) {
            center.levels.put(12, 40);
            // user, no password, poll every 500 ms; the button's key: device 12, a dimmer (type 1)
            AppletRig rig = new AppletRig("Fibaro_Lighting", "admin||500", 2, center.port(), AppletRig.buttonXml(1, 10000, "12|1|0"));
            AppletRig.await("button lit by the dimmer's level", () -> rig.button(1).toggled);
            rig.press(rig.button(1));
            AppletRig.await("dimmer set to 0", () -> center.levels.get(12) == 0 && center.requests.contains("/api/callAction?deviceID=12&name=setValue&arg1=0"));
            AppletRig.await("button off", () -> !rig.button(1).toggled);
            rig.close();
        }
    }
}
