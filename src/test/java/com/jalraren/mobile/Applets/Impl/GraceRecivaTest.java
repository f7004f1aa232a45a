package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;


import com.jalraren.mobile.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RecivaRadio;

/** The GraceReciva applet on its page (now playing, playlist, menus and its buttons) with a radio. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class GraceRecivaTest {
    // colours, no click sound, progress and time shown; no links (they would stop at the lost
    // pattern that splits action strings)
    static final String OPTIONS = "FFFFFF|000000|FFFF00||YES|YES";
    static final String PAGE = AppletPage.applet(0, 0) + AppletPage.applet(1, 270) + AppletPage.applet(2, 540)
            + AppletPage.button(1, 10000, 0) + AppletPage.button(2, 10001, 45) + AppletPage.button(3, 10008, 90) + AppletPage.button(4, 10014, 135);
    RecivaRadio radio;
    MainActivity activity;

    @Before
    public void radio() throws Exception {
        // at an address of its own: the phone's media server, which answers the app's searches, is at 127.0.0.1
        radio = new RecivaRadio(java.net.InetAddress.getByName("127.0.0.2"));
    }

    @After
    public void stop() throws Exception {
        if (activity != null) {
            AppletPage.stop(activity);
        }
        radio.close();
    }

    void start() throws Exception {
        activity = AppletPage.start("127.0.0.2", radio.ssdpPort(), "GraceReciva", OPTIONS, PAGE);
        AppletPage.addController();
        // RecivaRadio, AVTransport and RenderingControl
        AppletPage.waitFor(() -> radio.subscriptions() == 3);
        // the menus shown, the navigator and the presets asked for
        GraceReciva reciva = (GraceReciva) activity.applets.get(0);
        AppletPage.waitFor(() -> shows("Internet Radio") && reciva.navigatorId != null && reciva.presetCount > 0);
    }

    boolean shows(String text) {
        return AppletPage.find(activity.getWindow().getDecorView(), text) != null;
    }

    @Test(timeout = 60000)
    public void stationIsChosenThroughTheMenus() throws Exception {
        start();
        AppletPage.tap(activity, "Internet Radio");
        AppletPage.waitFor(() -> shows("Jazz"));
        AppletPage.tap(activity, "Jazz");
        AppletPage.waitFor(() -> shows("Smooth Jazz"));
        AppletPage.tap(activity, "Smooth Jazz");
        AppletPage.waitFor(() -> "Smooth Jazz".equals(radio.playing));
        // now playing shows the stream from the PlaybackXML event
        AppletPage.waitFor(() -> "Smooth Jazz".equals(AppletPage.nowPlaying(activity)));
    }

    @Test(timeout = 60000)
    public void presetIsListedPlayedAndItsTimeShown() throws Exception {
        start();
        AppletPage.tap(activity, "Presets");
        AppletPage.waitFor(() -> shows("Late Jazz"));
        AppletPage.tap(activity, "Late Jazz");
        AppletPage.waitFor(() -> "Late Jazz".equals(radio.playing));
        // three minutes on, the time shown is the radio's, a second late at most
        radio.position += 180000;
        AppletPage.waitFor(() -> shows(time(radio.played())) || shows(time(radio.played() - 1000)));
    }

    static String time(long ms) {
        return String.format("%02d:%02d / 00:00", ms / 60000, ms / 1000 % 60);
    }

    @Test(timeout = 60000)
    public void playlistIsListedPlayedAndATrackRemoved() throws Exception {
        radio.addTrack("First Song");
        radio.addTrack("Second Song");
        start();
        AppletPage.waitFor(() -> shows("Second Song"));
        // a tap on the row focuses it, and Play plays the focused row
        AppletPage.tap(activity, "Second Song");
        AppletPage.tap(activity, "b10014");
        AppletPage.waitFor(() -> "Second Song".equals(radio.playing));
        // the row's context menu: 2 removes it from the playlist
        AppletPage.pickFromContextMenu(activity, "First Song", 2);
        AppletPage.waitFor(() -> radio.playlist.size() == 1);
        AppletPage.waitFor(() -> !shows("First Song"));
    }

    @Test(timeout = 60000)
    public void thumbsUpGoesThroughTheReplyMenu() throws Exception {
        radio.playing = "My Mix";
        start();
        AppletPage.tap(activity, "b10008");
        AppletPage.waitFor(() -> radio.feedback.contains("Thumbs Up"));
        // the applet's navigator is the only one left
        AppletPage.waitFor(() -> radio.navigators.size() == 1);
    }

    @Test(timeout = 60000)
    public void powerAndMuteKeys() throws Exception {
        start();
        GraceReciva reciva = (GraceReciva) activity.applets.get(0);
        AppletPage.tap(activity, "b10000");
        AppletPage.waitFor(() -> radio.power);
        AppletPage.waitFor(() -> reciva.powered);
        AppletPage.tap(activity, "b10001");
        AppletPage.waitFor(() -> radio.mute);
        AppletPage.waitFor(() -> reciva.muted);
    }

    @Test(timeout = 60000)
    public void withoutAControllerNoRadioIsSearched() throws Exception {
        activity = AppletPage.start("127.0.0.2", radio.ssdpPort(), "GraceReciva", OPTIONS, PAGE);
        GraceReciva reciva = (GraceReciva) activity.applets.get(0);
        // the free-version notice restarts the count at -15000
        AppletPage.waitFor(() -> reciva.timeoutCounter < -5000);
        assertEquals(0, radio.searches.size());
        assertEquals(0, radio.subscriptions());
    }
}
