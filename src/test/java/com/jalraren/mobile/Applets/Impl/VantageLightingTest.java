package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VantageController;

@RunWith(RobolectricTestRunner.class)
public class VantageLightingTest {
    @Test(timeout = 60000)
    public void stepButtonRaisesTheLoadTheSliderShowsAndAKeypadsChange() throws Exception {
        try (VantageController controller = new VantageController()) {
            // Seeded before the rig starts, so the status reply the applet asks for carries 40.
            controller.loads.put(5, 40);
            AppletRig rig = new AppletRig("Vantage_Lighting", "", 2, controller.port(),
                    AppletRig.sliderXml(1, "5|0") + AppletRig.buttonXml(2, 801, "5|0"));
            SliderView slider = rig.slider(1);
            AppletRig.await("status requested", () -> !controller.taskStatus.isEmpty());
            AppletRig.await("slider shows the load", () -> slider.getProgress() == 40);
            rig.press(rig.button(2));
            AppletRig.await("LOAD 5 42 sent", () -> controller.loads.get(5) == 42);
            // set at a keypad: the controller reports it and the slider follows
            controller.keypad(5, 70);
            AppletRig.await("slider shows the keypad's level", () -> slider.getProgress() == 70);
            rig.close();
        }
    }
}
