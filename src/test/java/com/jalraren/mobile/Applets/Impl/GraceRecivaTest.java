package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RecivaRadio;

/** The GraceReciva applet on its page (now playing, playlist, menus and its buttons) with a radio. */
@RunWith(RobolectricTestRunner.class)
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
        radio = new RecivaRadio();
    }

    @After
    public void stop() throws Exception {
        if (activity != null) {
            AppletPage.stop(activity);
        }
        radio.close();
    }

    void start() throws Exception {
        activity = AppletPage.start(radio.ssdpPort(), "GraceReciva", OPTIONS, PAGE);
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

    /** The title line of the now playing view. */
    String nowPlaying() {
        for (WidgetElement w : activity.applets.get(0).applets) {
            if (w.layer == 0) return String.valueOf(((PageHostView.StackedPageView) w.view).trackLayout.titleView.getText());
        }
        return null;
    }

    /** A tap on the view whose text is text, through the window. */
    void tap(String text) {
        PageHarness.tap(activity, AppletPage.find(activity.getWindow().getDecorView(), text), 5, 5);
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
        AppletPage.waitFor(() -> "Smooth Jazz".equals(nowPlaying()));
    }

    @Test(timeout = 60000)
    public void presetIsListedAndPlayed() throws Exception {
        start();
        AppletPage.tap(activity, "Presets");
        AppletPage.waitFor(() -> shows("Late Jazz"));
        AppletPage.tap(activity, "Late Jazz");
        AppletPage.waitFor(() -> "Late Jazz".equals(radio.playing));
    }

    @Test(timeout = 60000)
    public void playlistIsListedPlayedAndATrackRemoved() throws Exception {
        radio.addTrack("First Song");
        radio.addTrack("Second Song");
        start();
        AppletPage.waitFor(() -> shows("Second Song"));
        // a tap on the row focuses it, and Play plays the focused row
        tap("Second Song");
        tap("b10014");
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
        AppletPage.click(activity, "b10008");
        AppletPage.waitFor(() -> radio.feedback.contains("Thumbs Up"));
        // the applet's navigator is the only one left
        AppletPage.waitFor(() -> radio.navigators.size() == 1);
    }

    @Test(timeout = 60000)
    public void powerAndMuteKeys() throws Exception {
        start();
        GraceReciva reciva = (GraceReciva) activity.applets.get(0);
        AppletPage.click(activity, "b10000");
        AppletPage.waitFor(() -> radio.power);
        AppletPage.waitFor(() -> reciva.powered);
        AppletPage.click(activity, "b10001");
        AppletPage.waitFor(() -> radio.mute);
        AppletPage.waitFor(() -> reciva.muted);
    }

    @Test(timeout = 60000)
    public void withoutAControllerNoRadioIsSearched() throws Exception {
        activity = AppletPage.start(radio.ssdpPort(), "GraceReciva", OPTIONS, PAGE);
        GraceReciva reciva = (GraceReciva) activity.applets.get(0);
        // the free-version notice restarts the count at -15000
        AppletPage.waitFor(() -> reciva.timeoutCounter < -5000);
        assertEquals(0, radio.searches.size());
        assertEquals(0, radio.subscriptions());
    }
}
