package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device2.Device;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;
import com.jalraren.mobile.StartExample;
import com.jalraren.mobileapp.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.TemplateServer;

/** The built-in layouts: a template for the screen's size comes from the template server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TemplateLoaderTest {
    private TemplateServer server;

    @Before
    public void startServer() throws Exception {
        server = new TemplateServer(new File(getClass().getResource("/templates").toURI()));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("default.server", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // An amplifier was found: its template for this 1080x1920 screen is fetched, unpacked into
    // templates/cosmos/1920x1080/ and shown, as the loader thread hands it on
    @Test(timeout = 60000)
    public void theScreensTemplateIsDownloadedUnpackedAndShown() throws Exception {
        MainActivity activity = StartExample.start("/start/0");
        AppState state = new AppState();
        Device amp = new Device();
        amp.deviceType = 6;
        amp.name = "AX amp";
        amp.address = InetAddress.getLoopbackAddress();
        state.devices = new CopyOnWriteArraySet<>();
        state.devices.add(amp);
        // a new layout starts at its home page, as after restartApp(activity, false); the loader
        // thread runs the template's loader and hands the result to the screen
        activity.pageIndex = -1;
        Thread loader = new Thread(() -> {
            new TemplateLoader(state, Thread.currentThread(), new int[1], "cosmos", activity, 1, activity.progressDialog).run();
            activity.runOnUiThread(new ScreenUpdateTask(activity.new PageLoaderThread(), JalrarenHelper.session != null, 0));
        });
        loader.start();
        idleUntil(() -> !loader.isAlive() && activity.currentPage != null && activity.currentPage.host == state.sessionHandle);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        File dir = new File(JalrarenHelper.baseDir + "templates/cosmos/1920x1080/");
        assertEquals(dir.getPath() + "/", JalrarenHelper.layoutDir);
        assertTrue(new File(dir, "ALL.xml").exists());
        assertFalse(new File(JalrarenHelper.baseDir + "templates/1920x1080_cosmos").exists());
        assertEquals(1, JalrarenHelper.downloadedLayouts & 1);
        assertEquals(java.util.List.of("Container at 0,0 size 1080x1920", "  ActionButton 'Cosmos' at 10,10 size 100x50"),
                StartExample.controls(MainActivity.rootView, "", new ArrayList<>()));
    }

    // The demo tour, chosen from the menu once the Nightfall layout shows: the layout again, in
    // demo mode, and a hint at each of its buttons in turn, each touched, to the end
    @Test(timeout = 60000)
    public void theDemoTourPointsAtTheNightfallButtonsToTheEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layoutName", "Nightfall").putBoolean("nightfall_loaded", true).commit();
        // the phone's Wi-Fi is on the loopback interface, where the amplifier the layout is for answers
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        try (ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
            idleUntil(() -> nsd.getDiscoveryListeners("_ax-amp._tcp") != null);
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("AXSTR4-00A1");
            found.setServiceType("_ax-amp._tcp.");
            nsd.getDiscoveryListeners("_ax-amp._tcp").get(0).onServiceFound(found);
            found.setHost(InetAddress.getLoopbackAddress());
            found.setPort(port.getLocalPort());
            found.setAttribute("zones", "3");
            found.setAttribute("model", "AXSTR4");
            nsd.getResolveListeners(found).get(0).onServiceResolved(found);
            idleUntil(() -> activity.currentPage != null);
            shadowOf(activity).clickMenuItem(0);
            // a hint over each button of the page's upper half in turn, the page taking no touch meanwhile
            ViewGroup content = activity.findViewById(android.R.id.content);
            for (int hint = 1; hint <= 2; hint++) {
                int shown = hint;
                idleUntil(() -> activity.tourIndex == shown && content.getChildCount() == 2);
                assertEquals(2, content.getChildCount());
                assertFalse(MainActivity.rootView.isEnabled());
                PageHarness.tap(activity, ((ViewGroup) content.getChildAt(1)).getChildAt(0), 5, 5);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            }
            assertEquals(2, activity.tourIndex);
            assertTrue(MainActivity.rootView.isEnabled());
            assertEquals(1, content.getChildCount());
        } finally {
            JalrarenHelper.mode = 0;
        }
    }

    // The first start after an upgrade asks whether to switch to the redesigned layout; yes
    // fetches it for the screen's size
    @Test(timeout = 60000)
    public void theFirstRunPromptFetchesTheNewLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // settings of a version that stored no LAST_VERSION_CODE; the layout is Auto, no upload slots
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("downloaded_layouts", 0).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File all = new File(JalrarenHelper.baseDir + "templates/nightfall/1920x1080/ALL.xml");
        idleUntil(() -> all.exists() && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MainActivity.PageLoaderThread));

        assertTrue(all.exists());
        assertEquals(4, JalrarenHelper.downloadedLayouts & 4);
        assertEquals(222, PreferenceManager.getDefaultSharedPreferences(app).getInt("LAST_VERSION_CODE", 0));
        // the app is on Nightfall from now on; its first load asks to start it
        assertEquals(app.getString(R.string.nightfall), PreferenceManager.getDefaultSharedPreferences(app).getString("layoutName", null));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.nightfall), ((TextView) start.findViewById(android.R.id.message)).getText().toString());
    }
}
