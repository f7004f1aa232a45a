package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.device2.RegistryTest;
import app.device2.WifiWakeLock;
import app.http.Dispatcher;
import standin.ZonePlayer;

/** The Sonos applet on its page (now playing, queue, browsing and its buttons) with a zone player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class SonosTest {
    // colours, label, shuffle/repeat/search YES, title, no service accounts; 15 fields, so no
    // links (a link would stop at the lost pattern that splits action strings)
    static final String OPTIONS = "FFFFFF|0|FF0000|Sonos|YES|YES|YES|Title||||||x|y";
    static final String PAGE = AppletPage.applet(0, 0) + AppletPage.applet(1, 270) + AppletPage.applet(2, 540)
            + AppletPage.button(1, 10000, 0) + AppletPage.button(2, 10001, 45) + AppletPage.button(3, 10017, 90) + AppletPage.button(4, 10020, 135)
            + AppletPage.button(5, 10022, 180) + AppletPage.button(6, 10015, 225) + AppletPage.button(7, 10007, 270);
    ZonePlayer player;
    MainActivity activity;

    @Before
    public void player() throws Exception {
        player = new ZonePlayer("Kitchen");
        player.queue.add(player.library.get(0));
        player.queue.add(player.library.get(1));
        player.transportUri = "x-rincon-queue:" + player.udn.substring(5) + "#0";
        player.track = 1;
    }

    @After
    public void stop() throws Exception {
        if (activity != null) {
            AppletPage.stop(activity);
        }
        player.close();
    }

    void start() throws Exception {
        start(OPTIONS);
    }

    void start(String options) throws Exception {
        activity = AppletPage.start(player.ssdpPort(), "Sonos", options, PAGE);
        AppletPage.addController();
        // AVTransport, RenderingControl, Queue and ContentDirectory
        AppletPage.waitFor(() -> player.subscriptions() == 4);
    }

    boolean shows(String text) {
        return AppletPage.find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps each row in turn, once it shows. */
    void browse(String... rows) throws InterruptedException {
        for (String row : rows) {
            AppletPage.waitFor(() -> shows(row));
            AppletPage.tap(activity, row);
        }
    }

    static int count(View view, String text) {
        int n = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    /** Another room's library is listed once, whichever of its answers to the searches come. */
    @Test(timeout = 60000)
    public void otherRoomsLibraryIsListedOnce() throws Exception {
        wifi();
        // the rooms share a port for searches sent to the loopback broadcast address
        player.close();
        player = new ZonePlayer("Kitchen", InetAddress.getLoopbackAddress(), 0);
        try (ZonePlayer other = new ZonePlayer("Living Room", InetAddress.getByName("127.0.0.2"), player.ssdpPort())) {
            activity = AppletPage.start(player.ssdpPort(), "Sonos", OPTIONS, PAGE);
            Dispatcher.address = "127.255.255.255";
            AppletPage.addController();
            AppletPage.waitFor(() -> shows("Living Room - Library") && player.subscriptions() == 4);
            // and again after the app's searches when it is back from the background
            AppletPage.controller.pause();
            AppletPage.waitFor(() -> player.subscriptions() == 0);
            AppletPage.controller.resume();
            AppletPage.waitFor(() -> player.subscriptions() == 4 && other.searches.size() == 4);
            long end = System.currentTimeMillis() + 2000;
            AppletPage.waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(1, count(activity.getWindow().getDecorView(), "Living Room - Library"));
        }
    }

    @Test(timeout = 60000)
    public void findsThePlayerAndShowsTheTrackItPlays() throws Exception {
        start();
        AppletPage.waitFor(() -> shows("Blue Train"));
    }

    @Test(timeout = 60000)
    public void withoutAlbumArtNowPlayingShowsTheTrack() throws Exception {
        // field 5 NO: no art is shown, so the now playing view has no art view
        start(OPTIONS.replace("|Sonos|YES|", "|Sonos|NO|"));
        AppletPage.waitFor(() -> "Blue Train".equals(AppletPage.nowPlaying(activity)));
    }

    @Test(timeout = 60000)
    public void transportButtonsPlaySkipAndPause() throws Exception {
        start();
        AppletPage.tap(activity, "b10017");
        AppletPage.waitFor(() -> player.transportState.equals("PLAYING"));
        AppletPage.waitFor(() -> "Blue Train".equals(AppletPage.nowPlaying(activity)));
        AppletPage.tap(activity, "b10022");
        AppletPage.waitFor(() -> player.track == 2);
        AppletPage.waitFor(() -> "Naima".equals(AppletPage.nowPlaying(activity)));
        AppletPage.tap(activity, "b10020");
        AppletPage.waitFor(() -> player.transportState.equals("PAUSED_PLAYBACK"));
    }

    @Test(timeout = 60000)
    public void volumeStepsFromTheReportedLevelAndMuteToggles() throws Exception {
        player.volume = 30;
        start();
        Sonos sonos = (Sonos) activity.applets.get(0);
        AppletPage.waitFor(() -> sonos.volumeLevel == 30);
        AppletPage.tap(activity, "b10001");
        AppletPage.waitFor(() -> player.volume == 32);
        AppletPage.tap(activity, "b10000");
        AppletPage.waitFor(() -> player.mute);
        AppletPage.waitFor(() -> sonos.muted);
    }

    @Test(timeout = 60000)
    public void queueIsListedAndCleared() throws Exception {
        start();
        AppletPage.waitFor(() -> shows("Naima"));
        AppletPage.tap(activity, "b10015");
        AppletPage.waitFor(() -> player.queue.isEmpty());
        AppletPage.waitFor(() -> !shows("Naima"));
    }

    @Test(timeout = 60000)
    public void favouriteIsBrowsedAndPlayed() throws Exception {
        start();
        AppletPage.waitFor(() -> shows("Favourites"));
        // the root's first row, Favourites, is the selected one; then the container, then its item
        AppletPage.tap(activity, "b10007");
        AppletPage.waitFor(() -> shows("Favorites"));
        AppletPage.tap(activity, "b10007");
        AppletPage.waitFor(() -> shows("Jazz Radio"));
        AppletPage.tap(activity, "b10007");
        AppletPage.waitFor(() -> player.transportUri.equals("x-sonosapi-stream:s2591?sid=254&flags=32"));
        // the station's name, from the metadata the player keeps for its transport URI
        AppletPage.waitFor(() -> "Jazz Radio".equals(AppletPage.nowPlaying(activity)));
    }

    @Test(timeout = 60000)
    public void libraryIsBrowsedDownToItsTracks() throws Exception {
        start();
        browse("Music library", "Artists", "Miles Davis");
        AppletPage.waitFor(() -> shows("So What"));
    }

    /** A track of the library, queued with no metadata of its own, plays under its title. */
    @Test(timeout = 60000)
    public void libraryTrackIsQueuedUnderItsTitle() throws Exception {
        start();
        browse("Music library", "Artists", "Miles Davis", "So What");
        AppletPage.tap(activity, "b10007");
        AppletPage.waitFor(() -> player.queue.size() == 3);
        AppletPage.tap(activity, "b10022");
        AppletPage.waitFor(() -> player.track == 2);
        AppletPage.tap(activity, "b10022");
        AppletPage.waitFor(() -> player.track == 3);
        AppletPage.waitFor(() -> "So What".equals(AppletPage.nowPlaying(activity)));
    }

    /** The phone's own music playing on a room: in the background the app holds the Wi-Fi and wake locks, back in it lets them go. */
    @Test(timeout = 60000)
    public void phonesMusicPlayingOnTheRoomHoldsTheLocksInTheBackground() throws Exception {
        Robolectric.setupContentProvider(RegistryTest.Library.class, "media");
        wifi();
        // the room at an address of its own, as the phone's media server is at 127.0.0.1
        player.close();
        player = new ZonePlayer("Kitchen", InetAddress.getByName("127.0.0.2"), -1);
        player.queue.add(player.library.get(0));
        player.transportUri = "x-rincon-queue:" + player.udn.substring(5) + "#0";
        player.track = 1;
        activity = AppletPage.start("127.0.0.2", player.ssdpPort(), "Sonos", OPTIONS, PAGE);
        AppletPage.addController();
        browse("Local music library", "Tracks", "Night");
        AppletPage.tap(activity, "b10007");
        AppletPage.waitFor(() -> player.queue.size() == 2);
        AppletPage.tap(activity, "b10022");
        AppletPage.waitFor(() -> player.track == 2);
        AppletPage.tap(activity, "b10017");
        AppletPage.waitFor(() -> shows("Now playing"));
        WifiWakeLock locks = JalrarenHelper.wifiAndPower;
        AppletPage.controller.pause();
        AppletPage.waitFor(() -> locks.wifiLock.isHeld() && locks.wakeLock.isHeld());
        AppletPage.controller.resume();
        AppletPage.waitFor(() -> !locks.wifiLock.isHeld() && !locks.wakeLock.isHeld());
    }

    /** The phone's Wi-Fi address, which the app looks for again when it is back. */
    static void wifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** In the background the applet lets the player go (its subscriptions); back in the app it takes it up again. */
    @Test(timeout = 60000)
    public void backgroundLetsThePlayerGoAndForegroundTakesItUp() throws Exception {
        wifi();
        start();
        AppletPage.controller.pause();
        AppletPage.waitFor(() -> player.subscriptions() == 0);
        AppletPage.controller.resume();
        AppletPage.waitFor(() -> player.subscriptions() == 4);
    }

    @Test(timeout = 60000)
    public void withoutAControllerNoPlayerIsSearched() throws Exception {
        activity = AppletPage.start(player.ssdpPort(), "Sonos", OPTIONS, PAGE);
        Sonos sonos = (Sonos) activity.applets.get(0);
        // the free-version notice restarts the count at -15000
        AppletPage.waitFor(() -> sonos.idleMillis < -5000);
        assertEquals(0, player.searches.size());
        assertEquals(0, player.subscriptions());
    }
}
