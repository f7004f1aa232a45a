package com.jalraren.mobile.Applets.Impl;

import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NestService;

/** The API's address comes from the "nest.server" setting (the code's default is the Nest cloud host). */
@RunWith(RobolectricTestRunner.class)
public class NestTest {
    @Test(timeout = 60000)
    public void setPointButtonRaisesTheThermostatThroughTheStream() throws Exception {
        JSONObject state = new JSONObject("{\"devices\":{\"thermostats\":{\"T1\":{\"is_online\":true,\"temperature_scale\":\"C\","
                + "\"target_temperature_c\":20.0,\"ambient_temperature_c\":18.5,\"hvac_mode\":\"heat\",\"humidity\":40}}},"
                + "\"structures\":{\"S1\":{\"away\":\"home\"}}}");
        try (NestService nest = new NestService("", state)) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("nest.server", nest.url()).commit();
            // no token, structure S1, no home/away links, one thermostat T1 without links
            AppletRig rig = new AppletRig("Nest", "|S1|||1|0|T1|||||", 2, 80, AppletRig.buttonXml(1, 10017, "T1"));
            Nest applet = (Nest) rig.applet;
            // The press is made only after this, so the raise starts from the streamed 20.0 and
            // not from an unset value.
            AppletRig.await("thermostat streamed", () -> applet.findThermostat("T1").targetTemp == 20.0f);
            rig.press(rig.button(1));
            AppletRig.await("set-point put", () -> nest.puts.size() == 1);
            // 20.0 becomes 20.5, so one press raises the set-point by half a degree, and the
            // applet learns it from the stream rather than from its own put.
            AppletRig.await("new set-point streamed back", () -> applet.findThermostat("T1").targetTemp == 20.5f);
            rig.close();
        } finally {
            // Removing the address here also covers a failed or timed-out test.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("nest.server").commit();
        }
    }

    /** Each start opens the status stream: the first refresh is posted once the applet thread's worker pool is there (some 1 start in 5 lost it). */
    @Test(timeout = 300000)
    public void everyStartOpensTheStream() throws Exception {
        JSONObject state = new JSONObject("{\"devices\":{\"thermostats\":{\"T1\":{\"is_online\":true,\"temperature_scale\":\"C\","
                + "\"target_temperature_c\":20.0}}},\"structures\":{\"S1\":{\"away\":\"home\"}}}");
        try (NestService nest = new NestService("", state)) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("nest.server", nest.url()).commit();
            // Twelve rounds give a dropped first refresh many chances to show, which is why this
            // test's timeout is 300000 ms rather than 60000.
            for (int start = 1; start <= 12; start++) {
                AppletRig rig = new AppletRig("Nest", "|S1|||1|0|T1|||||", 2, 80, AppletRig.buttonXml(1, 10017, "T1"));
                Nest applet = (Nest) rig.applet;
                // The null check matters because the thermostat is unknown until the first
                // streamed answer arrives.
                AppletRig.await("thermostat streamed at start " + start, () -> applet.findThermostat("T1") != null && applet.findThermostat("T1").targetTemp == 20.0f);
                rig.close();
            }
        } finally {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("nest.server").commit();
        }
    }
}
