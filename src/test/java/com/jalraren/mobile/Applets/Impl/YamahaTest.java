package com.jalraren.mobile.Applets.Impl;

import static org.robolectric.Shadows.shadowOf;

import app.layout.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AvReceiver;

@RunWith(RobolectricTestRunner.class)
public class YamahaTest {
    @Test(timeout = 60000)
    public void volumeSliderSetsTheReceiverVolume() throws Exception {
        try (AvReceiver receiver = new AvReceiver()) {
            AppletRig rig = new AppletRig("Yamaha", "1", 2, receiver.port(), AppletRig.sliderXml(1, null)
                    + AppletRig.buttonXml(2, 10038, null));
            Yamaha yamaha = (Yamaha) rig.applet;
            SliderView slider = rig.slider(1);
            // the queries all out (the poll clears their bits, as the slider sets its own) and answered
            AppletRig.await("startup queries answered", () -> yamaha.dirtyFlags == 0 && yamaha.volume == 0x20);
            AppletRig.await("slider bound", () -> slider.sliderListener != null);
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 0x30, true);
            AppletRig.await("MV30 sent", () -> receiver.received.contains("MV30"));
            AppletRig.await("volume reported", () -> receiver.volume == 0x30 && yamaha.volume == 0x30);
            // the STANDARD surround button: sent, and lit by the receiver's reply
            rig.press(rig.button(2));
            AppletRig.await("MSSTANDARD sent", () -> receiver.surround.equals("STANDARD"));
            AppletRig.await("STANDARD lit", () -> rig.button(2).toggled);
            rig.close();
        }
    }
}
