package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IPortDock;

/**
 * The dock's job is to run a key's link; links are split by JalrarenHelper's pattern, which is
 * lost (empty), so every link run throws. The test goes up to there: a key's report reaches the
 * applet's key state. The link runs the applet queues throw on the main looper; the start goes on
 * past them.
 */
@RunWith(RobolectricTestRunner.class)
public class iPortDockTest {
    @Test(timeout = 60000)
    public void keyReportsReachTheKeyStates() throws Exception {
        AppletRig.lostPattern = true;
        try (IPortDock dock = new IPortDock()) {
            StringBuilder keys = new StringBuilder("x");
            for (int i = 1; i <= 10; i++) keys.append("|press link ").append(i).append("|release link ").append(i);
            AppletRig rig = new AppletRig("iPortDock", keys.toString(), 2, dock.port(), "");
            iPortDock applet = (iPortDock) rig.applet;
            poll("connected", () -> applet.thread.connected && !dock.clients.isEmpty());
            dock.key(false, 3);
            poll("key 3 up", () -> applet.keyStates[2].state == 0);
            // two reports in one read
            dock.key(true, 4, 5);
            poll("keys 4 and 5 down", () -> applet.keyStates[3].state == 1 && applet.keyStates[4].state == 1);
            rig.close();
        } finally {
            AppletRig.lostPattern = false;
        }
    }

    static void poll(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(what, condition.getAsBoolean());
    }
}
