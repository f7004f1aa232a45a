/*
 * Robolectric tests of UpdateTask's reply parsing and its LIST request. Two tests pass raw reply
 * bytes straight to parseUpdates. The third runs doInBackground against a local HTTP server,
 * reached through the default.server preference. Results land in UpdateManager's static
 * layoutsList and firmwaresList, which each test reads after the call, so both lists are emptied
 * before each test.
 */
package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class UpdateTaskTest {
    @Before
    public void clearLists() {
        // The lists are static, so entries parsed by an earlier test would otherwise change the
        // sizes asserted here.
        UpdateManager.layoutsList.clear();
        UpdateManager.firmwaresList.clear();
        // Points the static context at Robolectric's application before each test, ahead of any
        // call into the code under test.
        JalrarenApplication.appContext = RuntimeEnvironment.getApplication();
    }

    // A device's UDP reply to GET_UPDATE: the firmware is listed with its versions and a
    // notification is asked for, since no update manager is open
    @Test
    public void firmwareReplyIsListedAndNotified() throws Exception {
        final String reply = "UPDATE\r\nDEVICE='AXSTR4'\r\nGUID='g-1'\r\nNAME='Amp'\r\nURL='http://127.0.0.1/fw.bin'\r\n"
                + "VERSION MAJOR='2' MINOR='1' MICRO='3' BETA='0'\r\nINSTALLED MAJOR='2' MINOR='0' MICRO='0' BETA='7'\r\n";
        // parseUpdates is called directly, so no socket is opened; the sender address given is
        // loopback.
        new UpdateTask(null).parseUpdates(reply.getBytes("UTF-8"), InetAddress.getByName("127.0.0.1"));

        assertEquals(1, UpdateManager.firmwaresList.size());
        final UpdateTask.UpdateInfo info = (UpdateTask.UpdateInfo) UpdateManager.firmwaresList.get(0);
        // The test expects the DEVICE value AXSTR4 to come back under the type AXMINI4, so the
        // type is not a plain copy of the reply field.
        assertEquals("AXMINI4", info.type);
        assertEquals("g-1", info.guid);
        assertEquals("http://127.0.0.1/fw.bin", info.url);
        assertEquals(1, info.versionMinor);
        // The offered BETA='0' is expected as 255 while the installed BETA='7' stays 7.
        assertEquals(255, info.versionBeta);
        assertEquals(7, info.installedBeta);
        // Robolectric records services started on the application; the next one must carry the
        // reply's NAME as its name extra.
        final Intent started = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals("Amp", started.getStringExtra("name"));
    }

    // A list of more layouts than the split's limit, each ending in a blank line: all are listed
    @Test
    public void longListIsListedWhole() throws Exception {
        final StringBuilder reply = new StringBuilder();
        // 33 records, each followed by an empty line, are joined into one reply.
        for (int i = 0; i < 33; i++) {
            reply.append("PROJECTUPDATE\r\nDEVICE='d-").append(i).append("'\r\nNAME='Home'\r\nVERSION MAJOR='1' MINOR='2' MICRO='0' BETA='0'\r\n\r\n");
        }
        // A null sender address is passed; layout records are checked only by count.
        new UpdateTask(null).parseUpdates(reply.toString().getBytes("UTF-8"), null);

        assertEquals(33, UpdateManager.layoutsList.size());
    }

    // The "default.server" setting points the LIST request at a server on this machine
    @Test
    public void listPostsToTheServerOfTheSetting() throws Exception {
        final String[] body = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // preference is written.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.php", exchange -> {
            // The handler runs on the server's thread, so the body is kept in an array that the
            // test reads after the server stops.
            body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            final byte[] answer = "PROJECTUPDATE\r\nDEVICE='d-1'\r\nNAME='Home'\r\nVERSION MAJOR='1' MINOR='2' MICRO='0' BETA='0'\r\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            // commit writes synchronously, so the setting is in place before serverBase reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("default.server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            final UpdateTask task = new UpdateTask(null);
            task.action = "LIST";
            task.projectHash = "ABC";
            task.uri = Uri.parse(JalrarenHelper.serverBase(RuntimeEnvironment.getApplication(), "https://updates.vendor.example") + "/update.php");
            // Calling doInBackground directly runs the request on the test thread, so the server
            // has answered and the list is filled before the assertions.
            task.doInBackground(new Object[0]);
        } finally {
            // Stopping in finally frees the port even when the task throws.
            server.stop(0);
        }

        // The body is expected as a form-encoded string holding the project hash, followed by
        // fixed fields.
        assertEquals("func=list&projecthash=ABC&type=MobileApp&include_custom_firmware", body[0]);
        assertEquals(1, UpdateManager.layoutsList.size());
        final UpdateTask.UpdateInfo info = (UpdateTask.UpdateInfo) UpdateManager.layoutsList.get(0);
        assertEquals("Home", info.name);
        assertEquals("d-1", info.guid);
        assertEquals(2, info.versionMinor);
    }
}
