package com.jalraren.mobile.Applets.Impl;

import static org.robolectric.Shadows.shadowOf;

import app.layout.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LutronRepeater;

@RunWith(RobolectricTestRunner.class)
public class LutronTest {
    @Test(timeout = 60000)
    public void dimmerSliderSetsTheOutputAfterTheLogin() throws Exception {
        try (LutronRepeater repeater = new LutronRepeater("admin")) {
            repeater.outputs.put(5, 40f);
            // network mode: login, stored password (decrypted with the project's key data), Celsius,
            // one option word (type 1 << 16 | output 5), no longs; the slider's key is output 5, mode 65
            AppletRig rig = new AppletRig("Lutron", "admin|pw|NO|1|0|65541", 2, repeater.port(),
                    AppletRig.sliderXml(1, "5|0|0|0|0|65") + AppletRig.buttonXml(2, 10002, "5|16385|16384|0|0|65"), "<PROJECTGUID>6c1d2b7e-4f0a-4e11-9a3b-2d8c5e7f9a01</PROJECTGUID>");
            SliderView slider = rig.slider(1);
            AppletRig.await("logged in", () -> repeater.password != null && !repeater.password.isEmpty());
            AppletRig.await("slider shows the output's level", () -> slider.getProgress() == 40);
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 60, true);
            AppletRig.await("output set", () -> repeater.outputs.get(5) == 60f);
            // the pulse button: action 6 with its pulse time 1 and delay 0
            rig.press(rig.button(2));
            AppletRig.await("output pulsed", () -> repeater.received.contains("#OUTPUT,5,6,1,0"));
            rig.close();
        }
    }
}
