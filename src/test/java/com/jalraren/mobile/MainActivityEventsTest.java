package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobileapp.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.action.AppState;
import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.layout.TextStyle;
import app.layout.WidgetElement;

import standin.MdnsAdvertiser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityEventsTest {
    Application app;

    @Before
    public void slot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        JalrarenHelper.session = null;
        JalrarenHelper.wifiHelper = null;
        File slot = new File(app.getExternalFilesDir(null), "0");
        slot.mkdirs();
        for (String f : new String[]{"version.txt", "definitions.xml", "layout.xml"})
            Files.copy(getClass().getResourceAsStream("/shell/" + f), new File(slot, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layoutName", "0: Living room").putInt("upload_slots", 1).commit();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock runs for delayed messages
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean pageShown() {
        return MainActivity.rootView != null && MainActivity.rootView.getChildCount() > 0;
    }

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Without storage permission the app asks for it; once granted, the layout loads. */
    @Test(timeout = 60000)
    public void grantStorageThenLoad() throws Exception {
        MainActivity activity = start();
        await(() -> activity.findViewById(R.id.no_wifi_layout) != null);
        ViewGroup screen = activity.findViewById(R.id.no_wifi_layout);
        Button allow = (Button) screen.getChildAt(1);
        assertEquals("Allow", allow.getText().toString());
        allow.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(activity.storageReady);
        await(MainActivityEventsTest::pageShown);
        assertNotNull(JalrarenHelper.session);
    }

    /** No layout and Wi-Fi off: the screen offers to turn Wi-Fi on, and its button does. */
    @Test(timeout = 60000)
    public void enableWifiFromNoLayoutScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(app.getExternalFilesDir(null), "0/layout.xml").delete();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        MainActivity activity = start();
        await(() -> activity.findViewById(R.id.btnEnableWifi) != null);
        View button = activity.findViewById(R.id.btnEnableWifi);
        button.performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(View.GONE, button.getVisibility());
        ViewGroup screen = activity.findViewById(R.id.no_wifi_layout);
        ViewGroup spinner = (ViewGroup) screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(spinner.getChildAt(0) instanceof ProgressBar);
    }

    /** An applet as the loader makes one for an applet element of the layout. */
    static Roku roku(MainActivity activity) {
        WidgetElement widget = new WidgetElement();
        widget.applet = new TextStyle();
        widget.applet.appletClass = "Roku";
        Roku roku = (Roku) AppletBase.createApplet(widget, new AppletSocketThread(activity, activity.mainHandler));
        activity.applets.add(roku);
        return roku;
    }

    /** Unplugging and plugging the charger reaches the applets; the activity keeps the state. */
    @Test(timeout = 60000)
    public void chargerReachesApplets() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        await(MainActivityEventsTest::pageShown);
        Roku roku = roku(activity);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)).size());

        // delivered as Android delivers to a receiver an activity registered: with the activity as context
        activity.powerReceiver.onReceive(activity, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(activity.powerDisconnected);
        assertFalse(roku.suspended);
        activity.powerReceiver.onReceive(activity, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertFalse(activity.powerDisconnected);
        assertTrue(roku.suspended);
    }

    static void wifi(ConnectivityManager cm, Network network, boolean connected) {
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The phone's Wi-Fi connected, its address and interface the loopback's; returns its network. */
    Network wifiOnLoopback(ConnectivityManager cm) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        Network network = null;
        for (Network n : cm.getAllNetworks())
            if (cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) network = n;
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(network, link);
        wifi(cm, network, true);
        return network;
    }

    /** Wi-Fi lost pauses the applets; Wi-Fi back restarts the app, which loads the layout again. */
    @Test(timeout = 60000)
    public void networkLossAndReturn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = wifiOnLoopback(cm);

        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        await(MainActivityEventsTest::pageShown);
        await(() -> JalrarenHelper.wifiHelper != null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Object loaded = JalrarenHelper.session;
        activity.networkReceiver.onReceive(activity, change); // the state at registration
        await(() -> JalrarenHelper.session != loaded && pageShown());

        Roku roku = roku(activity);
        Object session = JalrarenHelper.session;
        wifi(cm, network, false);
        activity.networkReceiver.onReceive(activity, change);
        assertTrue(roku.paused);
        assertTrue(activity.applets.contains(roku));

        wifi(cm, network, true);
        activity.networkReceiver.onReceive(activity, change);
        await(() -> !activity.applets.contains(roku) && JalrarenHelper.session != session && pageShown());
        assertTrue(roku.thread.quitRequested);
    }

    static java.net.InetAddress tunerAddress() {
        AppState session = JalrarenHelper.session;
        return session == null ? null : session.devices.iterator().next().address;
    }

    /** A device known only by its GUID is found by mDNS once the layout shows, and again when the network is back after a loss. */
    @Test(timeout = 90000)
    public void deviceKnownByItsGuidIsFoundAtStartAndAfterANetworkLoss() throws Exception {
        PageHarness.slot("Guid", "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><HOMEPAGE>1</HOMEPAGE>"
                + "<AXIUMDEVICE>AXTUNER-0C3<DEVICE>2</DEVICE><NAME>Tuner</NAME></AXIUMDEVICE></DEFINITIONS>", "<LAYOUT><PAGE><ID>1</ID></PAGE></LAYOUT>");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = wifiOnLoopback(cm);
        try (MdnsAdvertiser tuner = new MdnsAdvertiser(InetAddress.getByName("127.0.0.1"), "_ax-tuner._tcp", "AXTUNER-0C3", 4000, new java.util.HashMap<>())) {
            MainActivity activity = start();
            await(() -> tunerAddress() != null);
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            Object loaded = JalrarenHelper.session;
            activity.networkReceiver.onReceive(activity, change); // the state at registration
            await(() -> JalrarenHelper.session != loaded && pageShown());
            wifi(cm, network, false);
            activity.networkReceiver.onReceive(activity, change);
            Object lost = JalrarenHelper.session;
            assertNull(tunerAddress());
            wifi(cm, network, true);
            activity.networkReceiver.onReceive(activity, change);
            await(() -> JalrarenHelper.session != lost && tunerAddress() != null);
        }
    }

    /** A push message's link, on the intent its notification opens the app with, opens as a link's URL does, also in the open app. */
    @Test(timeout = 60000)
    public void pushMessageLinkOpens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent push = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("external_url", "https://127.0.0.1/news");
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/news"), view.getData());
        await(MainActivityEventsTest::pageShown);
        controller.pause().newIntent(push.putExtra("external_url", "https://127.0.0.1/offers")).resume();
        assertEquals(Uri.parse("https://127.0.0.1/offers"), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A layout's sound plays from the layout's sounds folder on the app's one player, which each new sound takes over. */
    @Test(timeout = 60000)
    public void layoutSoundPlays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        await(MainActivityEventsTest::pageShown);
        String sounds = app.getExternalFilesDir(null).getPath() + "/0/sounds/";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds + "chime.mp3"), new ShadowMediaPlayer.MediaInfo(800, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds + "bell.mp3"), new ShadowMediaPlayer.MediaInfo(800, 0));
        ShadowMediaPlayer player = shadowOf(JalrarenHelper.player);

        JalrarenHelper.SoundPlayer.playSound("chime.mp3");
        await(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(sounds + "chime.mp3"), player.getDataSource());
        JalrarenHelper.SoundPlayer.playSound("bell.mp3");
        await(() -> DataSource.toDataSource(sounds + "bell.mp3").equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED);
    }
}
