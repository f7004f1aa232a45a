package com.jalraren.mobile.Applets.Impl;

import static org.robolectric.Shadows.shadowOf;

import app.layout.SliderView;

import com.jalraren.mobile.JalrarenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AvReceiver;
import standin.ControllerBridge;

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

    /** Through a controller's serial port (mode 1) each reply comes framed, after a 16-byte header. */
    @Test(timeout = 60000)
    public void repliesThroughTheControllerAreRead() throws Exception {
        String project = "6c1d2b7e-4f0a-4e11-9a3b-2d8c5e7f9a01";
        try (AvReceiver receiver = new AvReceiver();
             ControllerBridge controller = new ControllerBridge(JalrarenHelper.uuidFromString(project), receiver)) {
            receiver.volume = 0x30;
            AppletRig rig = new AppletRig("Yamaha", "1", 1, controller.port(), AppletRig.sliderXml(1, null),
                    "<PROJECTGUID>" + project + "</PROJECTGUID>");
            Yamaha yamaha = (Yamaha) rig.applet;
            AppletRig.await("volume reported", () -> yamaha.volume == 0x30);
            rig.close();
        }
    }

    /** Zones 2 to 4 read their volume replies in decimal, and the slider's level goes out so. */
    @Test(timeout = 60000)
    public void zoneTwoVolumeGoesOutInDecimal() throws Exception {
        AppletRig.zoneTwoVolumeGoesOutInDecimal("Yamaha");
    }
}
