package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.device2.WsDiscovery;

import com.jalraren.mobile.JalrarenHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.WsCamera;

@RunWith(RobolectricTestRunner.class)
public class OnvifCameraTest {
    @Test(timeout = 60000)
    public void cameraHelloReachesTheSharedDiscovery() throws Exception {
        // the phone's Wi-Fi address is on the loopback interface; the app finds it at its start
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        // This is set before the rig is built, because the app reads the Wi-Fi address at its
        // start.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        try (WsCamera camera = new WsCamera(NetworkInterface.getByName("lo"), "http://127.0.0.1:8080/onvif/device_service")) {
            AppletRig rig = new AppletRig("OnvifCamera", "", 2, 8080, "");
            // Both the instance and its socket must exist before the hello goes out, or the
            // announcement arrives with nothing listening.
            AppletRig.await("discovery listening", () -> WsDiscovery.instance != null && WsDiscovery.instance.socket != null);
            WsDiscovery discovery = WsDiscovery.instance;
            camera.hello();
            AppletRig.await("camera known", () -> discovery.services.containsKey(camera.endpoint));
            // Services holds untyped values, hence the cast; the first xAddr must equal the
            // address the camera announced.
            assertEquals(camera.xAddr, ((WsDiscovery.ServiceEntry) discovery.services.get(camera.endpoint)).xAddrs.get(0));
            rig.close();
            assertNull("the last applet releases the listener", WsDiscovery.instance);
        } finally {
            // These static fields outlive the test, so they are cleared for later tests to find
            // the network afresh.
            JalrarenHelper.networkInterface = null;
            JalrarenHelper.wifiHelper = null;
        }
    }
}
