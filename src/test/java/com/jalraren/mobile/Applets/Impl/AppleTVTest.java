package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;
import com.jalraren.mobile.UIElements.AXTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DacpServer;

/** The AppleTV applet as a layout makes it, against an Apple TV stand-in on 127.0.0.1:3689. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class AppleTVTest {
    static final String GUID = "00000000000000A1";
    // Layers (the widget's EXTENDER): 0 now playing, 1 Up Next, 2 the library browser
    static final String LAYOUT = "<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>AppleTV</APPLETCLASS><OPTIONAL_DATA>FFFFFF|00FF00|202020||YES|YES|YES|NO|"
            + GUID + "</OPTIONAL_DATA><DEVICE>0</DEVICE><TEXT FONT_SIZE=\"14\"/></APPLET><PAGE><ID>1</ID><ZONE>0</ZONE>"
            + widget(0, 0) + widget(1, 200) + widget(2, 400) + button(10000) + button(10003) + button(10009) + button(10015) + button(10005)
            + button(10016) + button(10019) + "</PAGE></LAYOUT>";

    static String widget(int layer, int top) {
        return "<APPLET><ID>1</ID><EXTENDER>" + layer + "</EXTENDER><LEFT>0</LEFT><TOP>" + top + "</TOP><WIDTH>480</WIDTH><HEIGHT>200</HEIGHT></APPLET>";
    }

    /** A button of the applet, right of the widgets on the landscape page (ORIENTATION 1), each code at its own place. */
    static String button(int code) {
        return "<BUTTON><ID>" + code + "</ID><LEFT>" + (500 + (code - 10000) % 5 * 60) + "</LEFT><TOP>" + (code - 10000) / 5 * 60
                + "</TOP><WIDTH>50</WIDTH><HEIGHT>50</HEIGHT><ZONE>0</ZONE><CLASS>" + code
                + "</CLASS><APPLET>1</APPLET></BUTTON>";
    }

    DacpServer dacp;
    MainActivity activity;
    AppleTV tv;

    /** The layout's device is the Apple TV by its URL (so it is not itself a found controller). */
    void start() throws Exception {
        dacp = new DacpServer(GUID);
        activity = AppletHost.start("<AXIUMDEVICE><ID>0</ID><NAME>Apple TV</NAME><DEVICE>2</DEVICE><URL>http://127.0.0.1/</URL>"
                + "<PORT>3689</PORT></AXIUMDEVICE>", LAYOUT);
        tv = AppletHost.applet(activity, AppleTV.class);
        AppletHost.addController();
    }

    @After
    public void stop() {
        if (activity != null) activity.stopAllThreads();
        if (dacp != null) dacp.stop();
    }

    <T> T page(int layer) {
        for (WidgetElement w : tv.applets) if (w.layer == layer) return (T) w.view;
        return null;
    }

    /** A tap on the layout button with this code, through the window. */
    void tap(int code) {
        PageHarness.press(activity, AppletHost.button(activity, code));
    }

    static AXTextView row(PageHostView.SlidingPageView page, int i) {
        return (AXTextView) page.trackContainer.getChildAt(i);
    }

    static String text(PageHostView.SlidingPageView page, int i) {
        return row(page, i) == null ? "" : row(page, i).getText().toString();
    }

    @Test(timeout = 120000)
    public void pairsBrowsesAPlaylistAndPlaysItsTrack() throws Exception {
        start();
        DacpServer.Track one = dacp.addTrack("One", "Band", "First", "Rock");
        DacpServer.Track two = dacp.addTrack("Two", "Band", "First", "Rock");
        dacp.addPlaylist("Party", two, one);
        PageHostView.SlidingPageView browse = page(2);
        PageHostView.StackedPageView now = page(0);

        // the menu comes once paired; Playlists lists the device's playlists after the library
        AppletHost.await(() -> text(browse, 0).equals("Playlists"));
        PageHarness.press(activity, row(browse, 0));
        AppletHost.await(() -> text(browse, 0).equals("Party"));
        PageHarness.press(activity, row(browse, 0));
        AppletHost.await(() -> text(browse, 1).equals("One"));
        assertEquals("Two", text(browse, 0));

        // Play: the selected track plays now; now playing shows it with its artwork
        PageHarness.press(activity, AppletHost.button(activity, 10015));
        AppletHost.await(() -> "Two".equals(now.trackLayout.titleView.getText().toString()));
        assertEquals(4, dacp.state());
        AppletHost.await(() -> now.trackLayout.iconView.getDrawable() != null);

        PageHarness.press(activity, AppletHost.button(activity, 10000));
        AppletHost.await(() -> dacp.state() == 3 && tv.playState == 3);
        PageHarness.press(activity, AppletHost.button(activity, 10003));
        AppletHost.await(() -> dacp.volume() == 45);

        // the next row, One, added to the end of Up Next three times: Up Next is read once the
        // device has each add (read at once, it raced the add and could miss it)
        PageHostView.SlidingPageView upNext = page(1);
        tap(10019);
        for (int i = 0; i < 3; i++) {
            int added = i;
            tap(10016);
            AppletHost.await(() -> dacp.upNext().size() == added + 2);
            AppletHost.await(() -> text(upNext, added).equals("One"));
        }
    }

    /**
     * The remote's keys go to the device as prompt entries; the device's keyboard prompt (a long
     * poll) opens the soft keyboard with its text. Typing stops there: the entry's byte layout
     * (PromptInputHandler) is a lost constant.
     */
    @Test(timeout = 120000)
    public void remoteKeysAndTheDevicesKeyboardPrompt() throws Exception {
        start();
        AppletHost.await(() -> tv.sessionId != null && dacp.requests.toString().contains("/controlpromptupdate"));
        PageHarness.press(activity, AppletHost.button(activity, 10009));
        AppletHost.await(() -> dacp.keys.contains("select"));
        // a swipe up: its three entries reach the device in order
        tap(10005);
        AppletHost.await(() -> dacp.keys.size() == 4);
        assertEquals(java.util.List.of("select", "touchDown&time=0&point=20,275", "touchMove&time=1&point=20,220", "touchUp&time=2&point=20,220"), dacp.keys);

        dacp.prompt("5", "Sea");
        AppletHost.await(() -> tv.textInput.imeVisible && "Sea".equals(tv.textInput.getText().toString()));
    }
}
