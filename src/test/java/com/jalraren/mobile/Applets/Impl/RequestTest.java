package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RequestServer;

/**
 * Most of the Request applet's command payloads are lost (empty arrays), so only its surviving
 * messages are tested: the opening bytes and the jump to the letter P, whose list rows reach the
 * applet's view.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    @Test(timeout = 60000)
    public void letterKeyJumpsTheListToItsRows() throws Exception {
        try (RequestServer server = new RequestServer(Arrays.asList("Abba Gold", "Moby Dick", "Pink Floyd", "Queen Live", "Rush Hour"))) {
            // colours, no start page, no sound, active, no images, one source page
            AppletRig rig = new AppletRig("Request", "FFFFFF|000000|808080|0||YES|NO|NO|Music\thttp://127.0.0.1/", 2, server.port(),
                    AppletRig.buttonXml(1, 1321, null));
            Request request = (Request) rig.applet;
            AppletRig.await("opened", () -> server.opened);
            rig.press(rig.button(1));
            AppletRig.await("jump to P sent", () -> server.received.contains("0P"));
            AppletRig.await("rows listed", () -> request.rowLabels.size() == 3);
            assertEquals("Pink Floyd", request.rowLabels.get(0));
            PageHostView.DualTrackPageView view = (PageHostView.DualTrackPageView) ((WidgetElement) request.applets.iterator().next()).view;
            AppletRig.await("rows shown", () -> view.trackContainer.getChildCount() == 3);
            rig.close();
        }
    }
}
