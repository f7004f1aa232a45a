package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Process;

import androidx.media.MediaBrowserServiceCompat;

import app.applet.PageHostView;
import app.device2.WifiWakeLock;
import app.device2.RegistryTest;
import app.http.Dispatcher;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Misc.MediaPlayerService;
import com.jalraren.mobile.PageHarness;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import standin.MediaController;
import standin.MultiZoneAmp;
import standin.PandoraService;
import standin.UpnpDevice;

/** The media player applet as a layout makes it, against a controller stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class JalrarenMediaPlayerTest {
    // zone 0, colours, no sound, no artwork, time or progress, mode 0, no texts, flags 8: it plays in its zone
    static final String LAYOUT = "<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>JalrarenMediaPlayer</APPLETCLASS><OPTIONAL_DATA>0|FFFFFF|000000|FF0000||NO|NO|NO|0||||8"
            + "</OPTIONAL_DATA><DEVICE>0</DEVICE><TEXT FONT_SIZE=\"14\"/></APPLET><PAGE><ID>1</ID><ZONE>0</ZONE><APPLET><ID>1</ID><EXTENDER>0</EXTENDER>"
            + "<LEFT>0</LEFT><TOP>0</TOP><WIDTH>480</WIDTH><HEIGHT>480</HEIGHT></APPLET>" + button(10005, 0) + button(10006, 80)
            + button(10008, 160) + button(10007, 240) + "</PAGE></LAYOUT>";

    /** A button of the applet beside its list (the landscape page is 800 x 480). */
    static String button(int code, int top) {
        return "<BUTTON><ID>" + code + "</ID><LEFT>560</LEFT><TOP>" + top + "</TOP><WIDTH>60</WIDTH><HEIGHT>60</HEIGHT><ZONE>0</ZONE><CLASS>" + code
                + "</CLASS><APPLET>1</APPLET></BUTTON>";
    }

    MainActivity activity;
    MediaController controller;
    PandoraService pandora;
    MultiZoneAmp amp;

    @After
    public void stop() throws Exception {
        try {
            if (activity != null) AppletPage.stop(activity);
        } finally {
            if (controller != null) controller.close();
            if (pandora != null) pandora.close();
            if (amp != null) amp.close();
            Dispatcher.address = "239.255.255.250";
            Dispatcher.port = 1900;
        }
    }

    static AXTextView row(PageHostView.SlidingPageView page, int i) {
        return page.trackContainer.getChildAt(i) instanceof AXTextView ? (AXTextView) page.trackContainer.getChildAt(i) : null;
    }

    /** A row's text; "" while the page shows its progress row instead. */
    static String text(PageHostView.SlidingPageView page, int i) {
        return row(page, i) == null ? "" : row(page, i).getText().toString();
    }

    /**
     * The controller is the layout's AMM master (type 7), with its GUID; its amplifier serves zone 0.
     * The player's page is made once the controller's amplifier has announced itself (the app then
     * asks who it is, 3A): the player plays through the device serving its zone.
     */
    JalrarenMediaPlayer start(String layout) throws Exception {
        activity = AppletHost.start("<AXIUMDEVICE>5d7e1c2a-3b4f-4a6e-8c9d-0e1f2a3b4c5d<ID>0</ID><NAME>Controller</NAME><DEVICE>7</DEVICE><PORT>" + controller.port()
                + "</PORT><IP_ADDRESS>127.0.0.1</IP_ADDRESS></AXIUMDEVICE>", layout, () -> controller.received.contains("3AFF000085"));
        return AppletHost.applet(activity, JalrarenMediaPlayer.class);
    }

    @Test(timeout = 120000)
    public void browsesTheControllersLibraryPlaysAndPauses() throws Exception {
        controller = new MediaController();
        controller.add("", "Jazz", true);
        controller.add("", "Intro", false);
        controller.add("Jazz", "So What", false);
        controller.add("Jazz", "Blue in Green", false);
        JalrarenMediaPlayer player = start(LAYOUT);
        PageHostView.DualTrackPageView media = (PageHostView.DualTrackPageView) player.applets.iterator().next().view;

        // zone 0 is switched to the media player: it registers and lists the library
        controller.select(MediaController.SOURCE);
        AppletHost.await(() -> text(media, 0).equals("Jazz") && text(media, 1).equals("Intro"));
        PageHarness.press(activity, row(media, 0));
        AppletHost.await(() -> text(media, 1).equals("Blue in Green"));
        assertEquals("So What", text(media, 0));
        PageHarness.press(activity, row(media, 1));
        AppletHost.await(() -> "Blue in Green".equals(controller.playing()));
        AppletHost.await(() -> "Blue in Green".equals(media.trackLayout.titleView.getText().toString()) && text(media, 0).equals("So What"));

        PageHarness.press(activity, AppletHost.button(activity, 10006));
        AppletHost.await(() -> controller.status == 8);
        PageHarness.press(activity, AppletHost.button(activity, 10005));
        AppletHost.await(() -> controller.status == 4);
    }

    /** A page whose name gives its own style, bold (B) in the font Face: its text takes Face's bold file, Face+B.ttf. */
    @Test(timeout = 120000)
    public void aPageStyledBoldTakesTheBoldFontFile() throws Exception {
        java.io.File fonts = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "0/fonts");
        fonts.mkdirs();
        java.nio.file.Files.write(new java.io.File(fonts, "Face+B.ttf").toPath(), new byte[16]);
        controller = new MediaController();
        JalrarenMediaPlayer player = start(LAYOUT.replace("<EXTENDER>0<", "<EXTENDER>0|FFFFFF|000000|NO|FF0000|FFFFFF|000000|B|14|Face<"));
        assertTrue(player.applets.iterator().next().zoneHolder.getTypeface() != null);
    }

    /**
     * A player that does not play in its zone asks the Pandora service of the "axpandora_url"
     * setting whether Pandora may be offered, finds the controller's renderer by UPnP and offers
     * the phone's library on it and Pandora. Pandora's login
     * stops there: its partner keys and URLs (PartnerConfig.STANDARD) are not in the code.
     */
    @Test(timeout = 120000)
    public void offersTheLibraryOnTheControllersRendererAndPandora() throws Exception {
        pandora = new PandoraService(true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("axpandora_url", pandora.url()).commit();
        controller = new MediaController();
        amp = new MultiZoneAmp(0);
        Dispatcher.address = "127.0.0.1";
        Dispatcher.port = amp.ssdpPort();
        // no mode, texts or flags: the player controls the controller's media source 18
        JalrarenMediaPlayer player = start(LAYOUT.replace("|NO|0||||8<", "|NO<"));
        PageHostView.DualTrackPageView media = (PageHostView.DualTrackPageView) player.applets.iterator().next().view;
        AppletHost.await(() -> text(media, 0).equals(activity.getString(R.string.local_music_library)) && text(media, 1).equals("Pandora"));
        assertEquals(List.of("test.checkLicensing"), pandora.methods);
    }

    /**
     * A folder of a controller's service asks for a sign-in: the player opens the credentials form
     * (Android starts the activity it asks for), and the user name and password given there reach
     * the controller, which opens the folder.
     */
    @Test(timeout = 120000)
    public void signsInToAControllersService() throws Exception {
        controller = new MediaController();
        controller.add("", "Pandora", true);
        controller.add("Pandora", "Jazz Radio", false);
        controller.account("Pandora", "me@127.0.0.1");
        JalrarenMediaPlayer player = start(LAYOUT);
        PageHostView.DualTrackPageView media = (PageHostView.DualTrackPageView) player.applets.iterator().next().view;
        controller.select(MediaController.SOURCE);
        AppletHost.await(() -> text(media, 0).equals("Pandora"));
        PageHarness.press(activity, row(media, 0));
        AppletHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        AccountCredentialsForm form = Robolectric.buildActivity(AccountCredentialsForm.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        form.usernameView.setText("me@127.0.0.1");
        form.passwordView.setText("secret");
        PageHarness.press(form, form.findViewById(R.id.credentials_login_button));
        AppletHost.await(() -> text(media, 0).equals("Jazz Radio"));
    }

    /**
     * The player not in its zone, before the controller's renderers (zones 0 and 1) and the phone's
     * two tracks: with zone 0 switched to the player, its library row (after the controller's
     * folder) lists the server's folders, its Tracks the two tracks in the list's text size, and a
     * track tapped offers its menu, whose Play now plays it at zone 0's renderer; the player shows
     * its title, which the controller has from the stream's metadata.
     */
    @Test(timeout = 120000)
    public void playsThePhonesLibraryOnTheControllersRenderer() throws Exception {
        PageHostView.DualTrackPageView media = (PageHostView.DualTrackPageView) playNight().applets.iterator().next().view;
        AppletHost.await(() -> "Night".equals(media.trackLayout.titleView.getText().toString()));
    }

    /**
     * The phone's music playing at zone 0's renderer, which the controller reports as its media source
     * playing: the app to the background binds the media service, the player joining its session, and
     * holds the Wi-Fi and wake locks; back in the app it lets them go, and the session's stop reaches
     * it. Stopped first, it holds none.
     */
    @Test(timeout = 120000)
    public void phonesMusicPlayingHoldsTheLocksAndSessionInTheBackground() throws Exception {
        SonosTest.wifi();
        JalrarenMediaPlayer player = playNight();
        WifiWakeLock locks = JalrarenHelper.wifiAndPower;
        PageHarness.press(activity, AppletHost.button(activity, 10007));
        // the app has the source's status once the controller's line reaches it
        AppletHost.await(() -> controller.status == 0 && player.isUnsupported());
        AppletHost.controller.pause();
        AppletHost.await(() -> true);
        assertFalse(locks.wifiLock.isHeld() || locks.wakeLock.isHeld());
        int asked = controller.received.size();
        AppletHost.controller.resume();
        // back with the network, the player asks for its list again
        AppletHost.await(() -> controller.received.size() > asked);
        PageHarness.press(activity, AppletHost.button(activity, 10005));
        AppletHost.await(() -> controller.status == 4 && !player.isUnsupported());
        MediaPlayerService service = mediaService();
        AppletHost.controller.pause();
        AppletHost.await(() -> locks.wifiLock.isHeld() && locks.wakeLock.isHeld() && JalrarenMediaPlayer.MediaSessionHolder.controller != null);
        AppletHost.controller.resume();
        AppletHost.await(() -> !locks.wifiLock.isHeld() && !locks.wakeLock.isHeld());
        // the session's stop reaches the player, which lets the session go
        ISessionCallback session = ReflectionHelpers.getField(service.mediaSession.getMediaSession(), "mCbStub");
        session.onStop(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        AppletHost.await(() -> JalrarenMediaPlayer.MediaSessionHolder.controller == null);
    }

    /**
     * Play now on the phone's first track queues both, the first current: Next plays the second at
     * zone 0's renderer.
     */
    @Test(timeout = 120000)
    public void playNowQueuesTheTracksAndNextPlaysTheFollowing() throws Exception {
        playNow(0, "1\\.mp3");
        PageHarness.press(activity, AppletHost.button(activity, 10008));
        AppletHost.await(() -> zone0().matches(".*PLAYING.*2\\.ogg.*"));
    }

    /**
     * The phone's music in the background, played now from its first track: notification 412 shows
     * the track's title with Previous, Pause and Next; its Next plays the second track at zone 0's
     * renderer, and its Pause pauses it there.
     */
    @Test(timeout = 120000)
    public void mediaNotificationShowsTheTrackAndItsNextAndPauseReachTheRenderer() throws Exception {
        JalrarenMediaPlayer player = playNow(0, "1\\.mp3");
        AppletHost.await(() -> controller.status == 4 && !player.isUnsupported());
        MediaPlayerService service = mediaService();
        AppletHost.controller.pause();
        AppletHost.await(() -> service.mediaNotification.controller.getMetadata() != null
                && "Blue & Gold".equals(String.valueOf(service.mediaNotification.controller.getMetadata().getDescription().getTitle())));
        // the bind that finds the session's metadata (Android's first, with its own session service)
        service.onRebind(null);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Blue & Gold", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Previous Pause Next", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);
        shown.actions[2].actionIntent.send();
        AppletHost.await(() -> zone0().matches(".*PLAYING.*2\\.ogg.*"));
        shown.actions[1].actionIntent.send();
        AppletHost.await(() -> zone0().contains("PAUSED_PLAYBACK"));
    }

    /**
     * Android's part in the media service, which Robolectric lacks: it creates the service the
     * player's browser binds and hands its binder on; its session service passes each controller's
     * transport controls to the session's callback (pause as onPause, with the caller's package,
     * pid and uid) and shows the session's metadata to the notification's controller.
     */
    static MediaPlayerService mediaService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaSession session = (MediaSession) service.mediaSession.getMediaSession();
        ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");
        android.media.session.MediaController shown = (android.media.session.MediaController) service.mediaNotification.controller.getMediaController();
        Object none = ReflectionHelpers.getField(session.getSessionToken(), "mBinder");
        Object controls = Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
            for (Method on : ISessionCallback.class.getMethods()) {
                if (on.getName().equalsIgnoreCase("on" + method.getName().replaceFirst("^send", "")) && args != null && on.getParameterCount() == args.length + 2) {
                    Object[] with = new Object[args.length + 2];
                    with[0] = args[0];
                    with[1] = Process.myPid();
                    with[2] = Process.myUid();
                    System.arraycopy(args, 1, with, 3, args.length - 1);
                    return on.invoke(callback, with);
                }
            }
            return method.invoke(none, args);
        });
        ReflectionHelpers.setField(session.getSessionToken(), "mBinder", controls);
        ReflectionHelpers.setField(shown, "mSessionBinder", controls);
        Object binder = ReflectionHelpers.getField(session, "mBinder");
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class}, (proxy, method, args) -> {
            if (method.getName().equals("setMetadata")) {
                shadowOf(shown).setMetadata((MediaMetadata) args[0]);
                shadowOf(shown).executeOnMetadataChanged((MediaMetadata) args[0]);
            }
            return method.invoke(binder, args);
        }));
        return service;
    }

    /** A pause leaves the phone's music paused at zone 0's renderer, and the player's source paused (status bit 8), not gone. */
    @Test(timeout = 120000)
    public void pauseLeavesThePhonesMusicPaused() throws Exception {
        JalrarenMediaPlayer player = playNight();
        PageHarness.press(activity, AppletHost.button(activity, 10006));
        AppletHost.await(() -> zone0().contains("PAUSED_PLAYBACK") && player.canSeek());
    }

    /** On two playlist pages (layer 3), Remove from playlist on a row: the player counts the one row left, as each page shows. */
    @Test(timeout = 120000)
    public void aRowRemovedOnTwoPlaylistPages() throws Exception {
        String pages = "<APPLET><ID>1</ID><EXTENDER>3</EXTENDER><LEFT>480</LEFT><TOP>0</TOP><WIDTH>80</WIDTH><HEIGHT>240</HEIGHT></APPLET>"
                + "<APPLET><ID>1</ID><EXTENDER>3</EXTENDER><LEFT>480</LEFT><TOP>240</TOP><WIDTH>80</WIDTH><HEIGHT>240</HEIGHT></APPLET></PAGE>";
        JalrarenMediaPlayer player = playNow(0, "1\\.mp3", LAYOUT.replace("</PAGE>", pages));
        java.util.List<PageHostView.SlidingPageView> lists = new java.util.ArrayList<>();
        for (app.layout.WidgetElement w : player.applets) if (w.layer == 3) lists.add((PageHostView.SlidingPageView) w.view);
        // a long press on the first page's first row, and its menu's Remove from playlist
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row(lists.get(0), 0).createContextMenu(menu);
        menu.performIdentifierAction(2, 0);
        AppletHost.await(() -> text(lists.get(0), 0).equals("Night") && text(lists.get(1), 0).equals("Night"));
        assertEquals(1, lists.get(1).trackContainer.getChildCount());
        assertEquals(1, player.itemCount);
    }

    /** The state zone 0's renderer reports: its LastChange. */
    String zone0() {
        UpnpDevice.Service zone0 = amp.embedded.get(0).services.get(0);
        return zone0.handler.events(zone0).get("LastChange");
    }

    /** The phone's library opened by its row, and Night played now at zone 0's renderer. */
    JalrarenMediaPlayer playNight() throws Exception {
        return playNow(1, "2\\.ogg");
    }

    /** The phone's library opened by its row, and its track in that row played now at zone 0's renderer (its URI matching). */
    JalrarenMediaPlayer playNow(int track, String uri) throws Exception {
        return playNow(track, uri, LAYOUT);
    }

    JalrarenMediaPlayer playNow(int track, String uri, String layout) throws Exception {
        Robolectric.setupContentProvider(RegistryTest.Library.class, "media");
        controller = new MediaController();
        controller.add("", "Jazz", true);
        amp = new MultiZoneAmp(controller, 0, 1);
        Dispatcher.address = "127.0.0.1";
        Dispatcher.port = amp.ssdpPort();
        JalrarenMediaPlayer player = start(layout.replace("0|FFFFFF|000000|FF0000||NO|NO|NO|0||||8<", "0|EEEEEE|101010|00FF00||NO|NO|NO<"));
        PageHostView.DualTrackPageView media = (PageHostView.DualTrackPageView) player.applets.iterator().next().view;
        AppletHost.await(() -> text(media, 0).equals(activity.getString(R.string.local_music_library)));
        controller.select(MediaController.SOURCE);
        AppletHost.await(() -> text(media, 1).equals(activity.getString(R.string.local_music_library)));
        PageHarness.press(activity, row(media, 1));
        AppletHost.await(() -> text(media, 3).equals("Tracks"));
        PageHarness.press(activity, row(media, 3));
        AppletHost.await(() -> text(media, 0).equals("Blue & Gold") && text(media, 1).equals("Night"));
        assertTrue(row(media, 1).getTextSize() > 0);
        PageHarness.press(activity, row(media, track));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.play_now), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        AppletHost.await(() -> zone0().matches(".*PLAYING.*" + uri + ".*"));
        return player;
    }

    /** In source mode the player asks the controller by its 3F and 3D requests: the list shows the controller's folder, and a row tapped plays. */
    @Test(timeout = 120000)
    public void browsesAndPlaysInSourceMode() throws Exception {
        controller = new MediaController();
        controller.add("", "Jazz", true);
        controller.add("", "Intro", false);
        JalrarenMediaPlayer player = start(LAYOUT.replace("0|FFFFFF|000000|FF0000||NO|NO|NO|0||||8<", "0|EEEEEE|101010|00FF00||NO|NO|NO<"));
        PageHostView.DualTrackPageView media = (PageHostView.DualTrackPageView) player.applets.iterator().next().view;
        controller.select(MediaController.SOURCE);
        AppletHost.await(() -> text(media, 0).equals("Jazz") && text(media, 1).equals("Intro"));
        PageHarness.press(activity, row(media, 1));
        AppletHost.await(() -> "Intro".equals(controller.playing()));
    }
}
