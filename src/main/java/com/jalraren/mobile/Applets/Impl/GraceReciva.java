/*
 * Controls a networked radio over UPnP actions and events from one polling loop. Buttons, sliders,
 * events and device discovery only set bits in stateFlags, menuFlags and pendingFlags, and getType
 * runs one pending bit per tick once the radio is found. Action answers and GENA events arrive as
 * XML, which ResponseParser routes by root element into the now-playing page (layer 0), the
 * playlist (layer 1) or the browse list (layer 2). The browse list tracks its source in
 * selectedUdn and its position in backStack. requestCounter lets only the newest Browse answer
 * fill it. Order of use: setStatus, then startApplet, then getType ticks whose discovery calls
 * onDeviceFound, which sets device and queues the navigator, root list and playlist.
 */
package com.jalraren.mobile.Applets.Impl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.device2.Device;
import app.device2.Registry;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.http.ServiceEventListener;
import app.http.XmlElementHandler;
import app.layout.ActionButton;
import app.layout.Page2;
import app.layout.SliderView;
import app.layout.WidgetElement;
import app.layout2.LayoutListener;
import app.layout2.ScaledBitmapDrawable;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.BrowseRefreshTask;
import app.tasks.DeferredTask;
import app.tasks.GraceContextMenuBuilder;
import app.tasks.GraceContextMenuListener;
import app.tasks.GraceElementHandler;
import app.tasks.GraceEventListener;
import app.tasks.GraceMenuItemListener;
import app.tasks.GraceReceiverCallback;
import app.tasks.GraceReceiverTask;
import app.tasks.GraceRecivaLabelStyler;
import app.tasks.GraceRecivaTask;
import app.tasks.GraceRecivaUpdater;
import app.tasks.GraceReciverTask;
import app.tasks.ImageLoadTask;
import app.tasks.MediaEventListener;
import app.tasks.MenuItemClickListener;
import app.tasks.MultiStepTask;
import app.tasks.NavigatorReplyHandler;
import app.tasks.PlaylistDeleteCallback;
import app.tasks.PlaylistInsertCallback;
import app.tasks.PlaylistInsertCallback2;
import app.tasks.ProgressTextUpdater;
import app.tasks.QueueTask;
import app.tasks.ReceiverTask;
import app.tasks.ReceiverTask2;
import app.tasks.ReceiverTask3;
import app.tasks.RendererTask;
import app.tasks.SetUpdateTask;
import app.tasks.SwitchRunnable2;
import app.tasks.TitleParseHandler;
import app.tasks.ViewClearTask;
import app.tasks.ViewUpdateRunnable;
import app.tasks.XmlPlaylistCallback;
import escape.Escapers;
import net.jalvovia.header.NameValuePair;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;

/**
 * Applet for an internet radio built on a Reciva module, driven over UPnP: the radio's own
 * RecivaRadio service (menus through a navigator, presets, playlist, reply menu), its
 * RecivaSimpleRemote, AVTransport and RenderingControl, plus the ContentDirectory of the media
 * servers found beside it. Layer 0 shows now playing, layer 1 the radio's playlist and layer 2 the
 * browse list.
 */
public final class GraceReciva extends AppletBase implements DeviceListener {

    /** One shared 1x1 bitmap; in artCache it marks an art URL whose load is in progress. */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    /**
     * Stopped and cleared in closeConnections; in close2 a non-null session makes a
     * GraceReceiverTask run on a thread of its own.
     */
    public HttpResourceLoader session;
    /** The radio: the MediaRenderer found at the layout device's address. */
    public CachedResponse device;
    /** ContentDirectory services of the media servers found, guarded by the set itself. */
    public final HashSet devices = new HashSet();
    /**
     * Service that answers the navigator, preset and playlist actions and sends the PlaybackXML,
     * MenuXML and PowerState events; while it is null every command that needs it stays pending in
     * stateFlags.
     */
    public ContentDirectoryService mainService;
    /**
     * Receives SetMute and SetVolume; commands 8, 0x10, 0x20 and 0x40 wait while it is null.
     */
    public ContentDirectoryService renderingService;
    /**
     * Receives Play, Pause, Stop, Next and Previous, and is polled by PositionPoller for
     * GetPositionInfo.
     */
    public ContentDirectoryService transportService;
    /**
     * Receives the POWER key press of command 0x80.
     */
    public ContentDirectoryService remoteService;
    /**
     * Cleared together with the four services when the radio is lost.
     */
    public boolean mainReady = false;
    public boolean renderingReady = false;
    public boolean transportReady = false;
    /** udn of the source the browse list shows: the radio, a media server, or null at the root. */
    public String selectedUdn = null;
    /** The navigator the browse list walks the radio's menus with. */
    public String navigatorId = null;
    /**
     * Number of presets; loadPresets asks GetPresetName for 1 through this count, and with 0 it
     * finishes the empty list at once.
     */
    public int presetCount = 0;
    /**
     * Raw MenuXML of the last event, handed on through a posted ReceiverTask.
     */
    public String menuXml = null;
    /**
     * Raw PlaybackXML of the last event, handed on through a posted ReceiverTask3.
     */
    public String playbackXml = null;
    /**
     * Raw LastChange XML of the last event from a service other than mainService.
     */
    public String lastChangeXml = null;
    /**
     * Every request number handed out by newRequest, guarded by the list itself.
     */
    public final ArrayList pendingRequests = new ArrayList();
    /**
     * Number of the newest browse request; readDidl drops any DIDL-Lite whose number differs. For
     * example after a Browse tagged 5 and then a back step taking 6, a late answer to 5 is
     * ignored.
     */
    public int requestCounter = 0;
    /**
     * Commands waiting for getType, one bit each: 1 navigator, 2 root menu, 4 playlist, 8 volume
     * level, 0x10/0x20 volume up/down, 0x40 mute, 0x80 power, 0x100 play or pause, 0x200 stop,
     * 0x400 next, 0x800 previous, 0x1000 back, 0x1000000 select, 0x2000000 thumbs up, 0x4000000
     * thumbs down, 0x8000000 skip.
     */
    public int stateFlags = 0;
    /** Context menu picks on browse rows: 32 play now, 64 add to playlist, 128 replace playlist. */
    public int menuFlags = 0;
    /** Context menu picks on playlist rows: 0x1000 play, 0x2000 remove. */
    public int pendingFlags = 0;
    /**
     * True while playlist rows are being deleted; menu and playlist commands and the playlist
     * fetch wait until it is false again.
     */
    public boolean busy = false;
    /**
     * True while a browse list is loading; it blocks selectItem and focus moves in the browse list
     * so a second pick cannot start during the first.
     */
    public boolean browsing = false;
    public boolean browseInProgress = false;
    /**
     * Row index of the focus in the browse list; reset to 0 whenever a new list is requested.
     */
    public int focusedIndex = 0;
    /**
     * Row index of the focus in the playlist, set by taps and by moveFocus.
     */
    public int focusedPlaylistIndex = 0;
    /**
     * Rows in the browse list, which bounds moveFocus.
     */
    public int itemCount = 0;
    /**
     * Playlist rows built so far; reset when a fetch starts again from offset 0.
     */
    public int playlistCount = 0;
    /**
     * Track count the radio reports, from NumberOfTracks or the tracks total; replace playlist
     * deletes this many.
     */
    public int playlistLength = 0;
    /**
     * Index the next GetPlaylistTracks page starts at; advanced by the rows of each page read.
     */
    public int playlistOffset = 0;
    /**
     * Set once a page comes back with no tracks.
     */
    public boolean playlistEnd = false;
    /** The server container being loaded and the one shown. */
    public String currentContainerId = null;
    /**
     * When non-null it is pushed onto backStack on a forward browse, and readMenu ignores menu
     * events (mode 3) while it is set.
     */
    public String rootContainerId = null;
    /**
     * Container ids to return to on back, most recent last.
     */
    public final ArrayList backStack = new ArrayList();
    /**
     * Title given to new browse pages; reset to the sources string whenever the root list is
     * built.
     */
    public String menuTitle = null;
    /** Links followed after play now, add to playlist and replace playlist. */
    public String headerText = null;
    /**
     * Second link read by setStatus, with &pipe; turned back into a bar.
     */
    public String footerText = null;
    /**
     * Third link read by setStatus, with &pipe; turned back into a bar.
     */
    public String homeUrl = null;
    /** The applet's own click sound. */
    public String logoUrl = null;
    /**
     * Colour of rows that are not highlighted; -1 until setStatus parses it.
     */
    public int textColor = -1;
    /**
     * Text colour of the focused row.
     */
    public int highlightTextColor = -1;
    /**
     * Background of the focused row, also reported to the playlist listener.
     */
    public int highlightColor = -1;
    /**
     * With showTransportControls, decides whether the position poller runs while playing.
     */
    public boolean showProgress = false;
    /**
     * Passed to the now-playing layout; either flag starts the position poller while playing.
     */
    public boolean showTransportControls = false;
    /** Icon Bitmap to Drawable for the browse rows, and art URL to Bitmap for every row. */
    public HashMap artCache = new HashMap();
    /**
     * Drawable cache of the playlist rows, keyed by Bitmap like artCache and guarded by the
     * artCache lock.
     */
    public HashMap playlistArtCache = new HashMap();
    /**
     * Now-playing data shared with the layer 0 page: title, artist, album and duration in seconds.
     */
    public final MediaInfo nowPlaying = new MediaInfo();
    /**
     * Elapsed seconds of the track, written by the position poller.
     */
    public int playPosition = 0;
    /**
     * Volume from 0 to 100, from LastChange events and from the applet's own steps.
     */
    public int volume = 0;
    /**
     * Volume to send with SetVolume; set by the slider or by a step of plus or minus 2.
     */
    public int targetVolume = 0;
    public boolean muted = false;
    public boolean powered = false;
    /**
     * Last TransportState seen; play or pause picks Pause only while it is PLAYING.
     */
    public String transportState = "STOPPED";
    /**
     * Timer of the position poller, guarded by the applets lock so at most one runs.
     */
    public Timer pollTimer = null;
    /**
     * True once discovery has started; cleared to search again.
     */
    public boolean scanning = false;
    /**
     * Grows by 50 on each tick that waits. From -5000 it passes 0 after 101 ticks, and the
     * free-version status then repeats every 301 ticks after the reset to -15000.
     */
    public int timeoutCounter = -5000;

    /** GENA events of the radio's services. */
    public final ServiceEventListener eventListener = new ServiceEventListener() {
        // Stores each event's XML and posts a task to read it, so parsing happens off the event
        // delivery path. Any variable not sent leaves its field as it was.
        @Override
        public final void onEvent(ContentDirectoryService service, Attributes variables) {
            GraceReciva reciva = GraceReciva.this;
            String value;
            if (service == mainService) {
                if ((value = variables.getValue("PlaybackXML")) != null) {
                    playbackXml = value;
                    postNow(new ReceiverTask3(reciva, 1));
                }
                if ((value = variables.getValue("MenuXML")) != null) {
                    menuXml = value;
                    postNow(new ReceiverTask(reciva, 1));
                }
                if ((value = variables.getValue("PowerState")) != null) {
                    // Any other text than On, in any case, counts as off.
                    powered = value.equalsIgnoreCase("On");
                    postResult(new NetworkEvent(reciva, 0, 255));
                }
            } else if ((value = variables.getValue("LastChange")) != null) {
                lastChangeXml = value;
                postNow(new ReceiverTask2(reciva, 0));
            }
        }
    };

    /** Touches on the playlist rows: a tap focuses the row, which Play and the context menu act on. */
    public final AppletBase.AppletListener playlistListener = new AppletBase.AppletListener() {
        // A tap highlights the tapped row and clears the one focused before, so one playlist row
        // at most shows the focus.
        @Override
        public final void onTextBound(AXTextView view) {
            highlightView(view, playlistArtCache);
            // The focused row is looked up in the page holding the tapped view, which works for
            // every copy of the playlist.
            AXTextView focused = (AXTextView) findContainerView(GraceReciva.this, view).trackContainer.getChildAt(focusedPlaylistIndex);
            if (focused != null && focused != view) {
                unhighlightView(focused, playlistArtCache);
            }
            focusedPlaylistIndex = ((ItemTag) view.getTag()).index;
            android.support.v4.media.c_2.c(logoUrl, thread.settings.host);
        }

        @Override
        public final void onTextUnbound(AXTextView view) {
            // The focused row keeps its highlight when unbound.
            if (((ItemTag) view.getTag()).index != focusedPlaylistIndex) {
                unhighlightView(view, playlistArtCache);
            }
        }

        @Override
        public final Runnable createUpdate(AXTextView view) {
            return android.support.v4.media.c_2.a(this, view);
        }

        @Override
        public final boolean isEnabled() {
            return busy;
        }

        @Override
        public final int getHighlightColor() {
            return highlightColor;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            android.support.v4.media.c_2.b(this, v, event);
            // Returning false leaves the touch unconsumed, so the row's long press and context
            // menu still work.
            return false;
        }
    };

    /**
     * Tag set on every row, read back by focus moves, context menus and art loading. resourceUrl
     * holds the first res of a DIDL item or the marker _preset_ on preset rows; index is the row's
     * position in its list.
     */
    public static final class ItemTag {
        public int index;
        public String objectId;
        public String resourceUrl;
        public String artUrl;
        public boolean artLoaded = false;
        public boolean isContainer = false;
        public boolean isStation = false;
    }

    /** Picks one item of a radio menu by its title. */
    public interface ItemCallback {
        /**
         * Title of the menu item looked for.
         */
        String getItemId();

        /**
         * Receives the id of the first item with that title.
         */
        void onItemFound(String uid);
    }

    /** Reads the menu in the output argument named by the call's tag and hands on the item found. */
    public final class ResponseHandler implements XmlElementHandler {
        /**
         * Supplies the title sought and receives the id.
         */
        public final ItemCallback callback;

        public ResponseHandler(ItemCallback callback) {
            this.callback = callback;
        }

        /**
         * Only a successful call is read; a failed call or a title not found calls nothing.
         */
        @Override
        public final void onElement(String actionName, int status, Attributes outArgs, Object tag, Object extra) {
            if (status == 0) {
                String uid = ResponseParser.findItem(outArgs.getValue((String) tag), callback.getItemId());
                if (uid != null) {
                    callback.onItemFound(uid);
                }
            }
        }
    }

    /**
     * Answers of the browse list: a server's Browse result becomes the list; after a selection in
     * the radio's menus the navigator's current menu is asked for.
     */
    public final class BrowseParser implements XmlElementHandler {
        /**
         * A server's Browse carries its request number as tag; the answer to
         * SelectItemAndGetResponse goes on to GetMenu, whose menu comes back through
         * GraceReceiverCallback.
         */
        @Override
        public final void onElement(String actionName, int status, Attributes outArgs, Object tag, Object extra) {
            if (status != 0) {
                // A failed step leaves the list half way, so the root list is shown again.
                LogHandler.logWarning("GraceReciva Applet", actionName + " failed: " + status);
                browsing = false;
                browseInProgress = false;
                // Bit 2 rebuilds the root list on the next tick.
                stateFlags |= 2;
                return;
            }
            if ("Browse".equals(actionName)) {
                // Result holds escaped DIDL-Lite; it is unescaped and read in mode 1 with the
                // request number, which readDidl checks against requestCounter.
                ResponseParser.parseResponse(ResponseParser.newPullParser(), GraceReciva.this,
                        new ByteArrayInputStream(Escapers.unescapeXml(outArgs.getValue("Result")).getBytes(StandardCharsets.UTF_8)),
                        "UTF-8", 1, tag);
            } else {
                try {
                    // Asks for the menu the navigator now shows, in output RetMenuXML.
                    mainService.invokeAction("GetMenu", new NameValuePair[]{new NameValuePair("NavigatorId", navigatorId)},
                            "RetMenuXML", 0, new GraceReceiverCallback(GraceReciva.this, 1));
                } catch (Exception e) {
                    // The list stops loading so focus and selection work again.
                    browsing = false;
                }
            }
        }
    }

    /** Asks for the transport position every second while playing. */
    public static final class PositionPoller extends TimerTask {
        /**
         * The applet whose transportService is polled and whose fields are updated.
         */
        public final GraceReciva reciva;
        /**
         * One listener is reused for every tick.
         */
        public final PositionListener listener = new PositionListener(this);

        public PositionPoller(GraceReciva reciva) {
            this.reciva = reciva;
        }

        @Override
        public final void run() {
            // Read on each tick, so a poll after the radio is lost does nothing.
            ContentDirectoryService service = reciva.transportService;
            if (service != null) {
                try {
                    // Failures are ignored; the next tick tries again a second later.
                    service.invokeAction("GetPositionInfo", new NameValuePair[]{new NameValuePair("InstanceID", "0")}, null, null, listener);
                } catch (Exception e) {
                }
            }
        }

        public static final class PositionListener implements XmlElementHandler {
            public final PositionPoller poller;

            public PositionListener(PositionPoller poller) {
                this.poller = poller;
            }

            @Override
            public final void onElement(String actionName, int status, Attributes outArgs, Object tag, Object extra) {
                // A failed answer leaves position and duration as they were.
                if (status != 0) {
                    return;
                }
                GraceReciva reciva = poller.reciva;
                // Both times are H:MM:SS; for example 0:03:25 gives 205.
                int elapsed = seconds(outArgs.getValue("RelTime"));
                int total = seconds(outArgs.getValue("TrackDuration"));
                reciva.playPosition = elapsed;
                reciva.nowPlaying.duration = total;
                // 205 elapsed seconds is passed as 3 minutes and 25 seconds.
                reciva.postNow(new ProgressTextUpdater(this, elapsed / 60, elapsed % 60, total / 60, total % 60));
            }
        }
    }

    /** Reads the radio's XML documents, chosen by their root element. */
    public static final class ResponseParser {

        /**
         * Null when the factory cannot build a parser.
         */
        public static XmlPullParser newPullParser() {
            try {
                return XmlPullParserFactory.newInstance().newPullParser();
            } catch (XmlPullParserException e) {
                return null;
            }
        }

        /**
         * mode 0 is a menu the applet asked for, 1 a server's Browse result (extra holds its request
         * number), 2 the playback details, 3 a menu event and 4 a page of playlist tracks; a
         * LastChange event is read in any mode.
         */
        public static void parseResponse(XmlPullParser parser, GraceReciva reciva, InputStream in, String charset, int mode, Object extra) {
            // Any parse error is logged and the document dropped; the stream is closed either way.
            try {
                parser.setInput(in, charset);
                // Moves to the root start tag, whose name picks the reader.
                parser.nextTag();
                String root = parser.getName();
                if ("Event".equals(root)) {
                    reciva.readLastChange(parser);
                } else if ("menu".equals(root)) {
                    reciva.readMenu(parser, mode);
                } else if ("DIDL-Lite".equals(root)) {
                    // The Integer is the request number readDidl compares.
                    reciva.readDidl(parser, (Integer) extra);
                } else if ("playback-details".equals(root)) {
                    reciva.readPlayback(parser);
                } else if ("tracks".equals(root)) {
                    // readTracks reads the total attribute from this root tag before reading on.
                    reciva.readTracks(parser);
                }
            } catch (Exception e) {
                LogHandler.logWarning("GraceReciva Applet", "bad xml: " + e.getMessage());
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        /** The id of the first menu item with the given title, or null. */
        public static String findItem(String menu, String title) {
            // A null menu or title gives null without parsing.
            if (menu == null || title == null) {
                return null;
            }
            try {
                XmlPullParser parser = newPullParser();
                // The menu arrives escaped inside an action argument, so it is unescaped to XML
                // first.
                parser.setInput(new ByteArrayInputStream(Escapers.unescapeXml(menu).getBytes(StandardCharsets.UTF_8)), "UTF-8");
                String id = null;
                // id holds the latest item start tag, so a title is matched against its own item.
                // For example, item id 7 with title Presets gives 7 for Presets.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(parser.getName())) {
                            id = parser.getAttributeValue(null, "id");
                        } else if ("title".equals(parser.getName()) && id != null && title.equals(parser.nextText())) {
                            return id;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Also reached on any parse error.
            return null;
        }
    }

    /**
     * Registers itself as the thread's device.
     */
    public GraceReciva(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    /**
     * OPTIONAL_DATA: text colour | highlight text colour | highlight colour | click sound | progress
     * bar YES/NO | time text YES/NO | play now link | add to playlist link | replace playlist link.
     */
    @Override
    public final void setStatus(String status) {
        // The fields are separated by bars and read by position, so a link that needs a bar
        // carries it as &pipe;.
        try {
            String[] parts = JalrarenHelper.splitChar(status, '|', 16);
            textColor = JalrarenHelper.parseColor(parts[0]);
            highlightTextColor = JalrarenHelper.parseColor(parts[1]);
            highlightColor = JalrarenHelper.parseColor(parts[2]);
            // An empty fourth field leaves logoUrl null.
            logoUrl = parts[3].length() > 0 ? parts[3] : null;
            // splitChar drops an empty last field, so the trailing ones are read only when present.
            showProgress = parts.length > 4 && parts[4].equalsIgnoreCase("YES");
            showTransportControls = parts.length > 5 && parts[5].equalsIgnoreCase("YES");
            headerText = parts.length > 6 ? parts[6].replace("&pipe;", "|") : null;
            footerText = parts.length > 7 ? parts[7].replace("&pipe;", "|") : null;
            homeUrl = parts.length > 8 ? parts[8].replace("&pipe;", "|") : null;
            // Any error here, such as a colour that cannot be parsed, logs and closes the applet.
            Registry.init(thread.context);
        } catch (Exception e) {
            LogHandler.logWarning("GraceReciva Applet", "init failed");
            close2();
        }
    }

    @Override
    public final boolean startApplet() {
        // The applet starts only when getCurrentIndex is 2 and startWith succeeds; otherwise it
        // returns false without the base start.
        enabled = true;
        thread.autoReconnect = false;
        thread.legacyHandshake = true;
        thread.useThreadPool = true;
        // The root browse title.
        menuTitle = thread.context.getString(R.string.sources);
        LogHandler.logInfo("GraceReciva Applet", "init");
        if (getCurrentIndex() == 2 && startWith((byte) 0)) {
            super.startApplet();
            return true;
        }
        return false;
    }

    /**
     * The poll tick: starts discovery once a Jalraren controller is in the session, then runs the
     * lowest pending command. Returns 1 after a command, 500 after a pause and 50 otherwise.
     */
    @Override
    public final int getType() {
        // Until scanning is set, each tick only checks the session for a controller and returns
        // 50.
        if (!scanning) {
            boolean hasController = false;
            if (JalrarenHelper.session != null) {
                for (Device d : JalrarenHelper.session.devices) {
                    // A device with an address and no host counts as the controller.
                    if (d.address != null && d.host == null) {
                        hasController = true;
                        break;
                    }
                }
            }
            if (!hasController) {
                // Without one the free-version status is sent about every 300 ticks.
                timeoutCounter += 50;
                if (timeoutCounter > 0) {
                    timeoutCounter = -15000;
                    LogHandler.logDebug("GraceReciva Applet", "Free Version with no Jalraren Hardware..");
                    JalrarenHelper.sendStatus(thread.context.getString(R.string.applet_free));
                }
            } else if (thread.isReady()) {
                thread.postToHandler(new RendererTask(this, 0));
                scanning = true;
                timeoutCounter = -5000;
            }
            return 50;
        }
        if (device == null) {
            // Searches again about every five seconds until the radio answers.
            timeoutCounter += 50;
            if (timeoutCounter > 0) {
                scanning = false;
            }
            return 50;
        }
        // A pause costs one longer tick.
        if (paused) {
            paused = false;
            return 500;
        }
        // Bits are tried from the lowest up, so for stateFlags 6 this tick browses the root and
        // the next fetches the playlist. A false result leaves its bit set and tries the next one.
        // Once the shift passes 0x40000000 the bit turns negative and ends the loop.
        for (int bit = 1; bit <= 0x40000000 && bit > 0; bit <<= 1) {
            if ((stateFlags & bit) != 0 && runCommand(bit)) {
                stateFlags &= ~bit;
                return 1;
            }
        }
        // These commands wait while a playlist delete runs, and their bit is cleared before they
        // run, so a failure is not retried.
        if (!busy && mainService != null) {
            // Only 32, 64 and 128 have actions; any other bit is cleared with no effect.
            for (int bit = 32; bit <= 2048; bit <<= 1) {
                if ((menuFlags & bit) != 0) {
                    menuFlags &= ~bit;
                    runMenuCommand(bit, findFocusedTag(2));
                    return 1;
                }
            }
            for (int bit = 0x1000; bit <= 0x2000; bit <<= 1) {
                if ((pendingFlags & bit) != 0) {
                    pendingFlags &= ~bit;
                    runPlaylistCommand(bit, findFocusedTag(1));
                    return 1;
                }
            }
        }
        return 50;
    }

    /** Runs one command bit of stateFlags; false keeps it pending. */
    public final boolean runCommand(int bit) {
        // Any exception logs and returns true, so a failing command is dropped rather than retried
        // on every tick.
        try {
            switch (bit) {
                case 1:
                    if (mainService == null) {
                        return false;
                    }
                    // The navigator id comes back to GraceReceiverCallback; navigate needs it.
                    mainService.invokeAction("GetNavigatorId", null, null, null, new GraceReceiverCallback(this, 0));
                    return true;
                case 2:
                    // With a source open, the root list is built as a back step.
                    browseRoot(selectedUdn != null);
                    return true;
                case 4:
                    if (mainService == null || busy) {
                        return false;
                    }
                    // Restarts paging from the first track.
                    playlistOffset = 0;
                    fetchPlaylistTracks();
                    return true;
                case 8:
                case 0x10:
                case 0x20:
                case 0x40:
                    if (renderingService == null) {
                        return false;
                    }
                    // Sends the opposite of the current mute state; muted changes only when the
                    // LastChange event arrives.
                    if (bit == 0x40) {
                        renderingService.invokeAction("SetMute", new NameValuePair[]{new NameValuePair("InstanceID", "0"),
                                new NameValuePair("Channel", "Master"), new NameValuePair("DesiredMute", muted ? "0" : "1")}, null, null, null);
                        return true;
                    }
                    if (bit == 0x10) {
                        // A step is clamped to 0..100; from 99 up gives 100. Bit 8 sends the
                        // slider's targetVolume as it is.
                        targetVolume = Math.min(100, volume + 2);
                    } else if (bit == 0x20) {
                        targetVolume = Math.max(0, volume - 2);
                    }
                    // volume follows at once, so repeated steps add up before the event confirms
                    // them.
                    volume = targetVolume;
                    renderingService.invokeAction("SetVolume", new NameValuePair[]{new NameValuePair("InstanceID", "0"),
                            new NameValuePair("Channel", "Master"), new NameValuePair("DesiredVolume", Integer.toString(targetVolume))}, null, null, null);
                    return true;
                case 0x80:
                    if (remoteService == null) {
                        return false;
                    }
                    remoteService.invokeAction("KeyPressed", new NameValuePair[]{new NameValuePair("Key", "POWER")}, null, null, null);
                    return true;
                case 0x100:
                case 0x200:
                case 0x400:
                case 0x800: {
                    if (transportService == null) {
                        return false;
                    }
                    // 0x100 toggles: Pause while PLAYING, else Play.
                    String action = bit == 0x200 ? "Stop" : bit == 0x400 ? "Next" : bit == 0x800 ? "Previous"
                            : "PLAYING".equals(transportState) ? "Pause" : "Play";
                    // Play carries the Speed argument the transport service expects; the other
                    // actions send only InstanceID.
                    NameValuePair[] args = action.equals("Play")
                            ? new NameValuePair[]{new NameValuePair("InstanceID", "0"), new NameValuePair("Speed", "1")}
                            : new NameValuePair[]{new NameValuePair("InstanceID", "0")};
                    transportService.invokeAction(action, args, null, null, null);
                    return true;
                }
                case 0x1000:
                    // Back inside a server pops the saved container; on the radio, at a server's
                    // top or at the root it rebuilds the root list.
                    if (selectedUdn != null && !selectedUdn.equals(device.udn) && !backStack.isEmpty()) {
                        browseServer((String) backStack.remove(backStack.size() - 1), false);
                    } else {
                        browseRoot(selectedUdn != null);
                    }
                    return true;
                case 0x1000000:
                    // selectItem ignores a null tag, so selecting with no focused row does
                    // nothing.
                    selectItem(findFocusedTag(2));
                    return true;
                case 0x2000000:
                case 0x4000000:
                case 0x8000000:
                    if (mainService == null) {
                        return false;
                    }
                    // Each of these opens a navigator of its own on the reply menu of the stream
                    // playing; the handlers release it.
                    mainService.invokeAction("GetNavigatorId", null, null, null,
                            bit == 0x8000000 ? new MediaEventListener(this) : new NavigatorReplyHandler(this, bit));
                    return true;
                default:
                    // Unknown bits are cleared.
                    return true;
            }
        } catch (Exception e) {
            LogHandler.logWarning("GraceReciva Applet", "command " + bit + " failed");
            return true;
        }
    }

    /** Play now, add to playlist or replace playlist for a row of the browse list. */
    public final void runMenuCommand(int bit, ItemTag tag) {
        // No focused browse row means nothing runs.
        if (tag == null) {
            return;
        }
        // Play now and add to playlist differ for radio menus and server items.
        boolean fromRadio = device.udn.equals(selectedUdn);
        try {
            switch (bit) {
                case 32:
                    if (fromRadio) {
                        // On the radio, play now selects the item through the navigator.
                        navigate(tag.objectId);
                    } else {
                        // A server item is looked up and inserted with command 32.
                        browseMetadata(tag.objectId, new PlaylistInsertCallback(this, 32));
                    }
                    break;
                case 64:
                    if (fromRadio) {
                        // Radio menu items cannot be added to the playlist.
                        break;
                    }
                    // A container with no res of its own has its tracks appended one by one.
                    if (tag.isContainer && tag.resourceUrl == null) {
                        browseTo(tag.objectId);
                    } else {
                        browseMetadata(tag.objectId, new PlaylistInsertCallback(this, 64));
                    }
                    break;
                case 128: {
                    // The playlist is emptied from the front, one call per track, before the item
                    // goes in.
                    busy = true;
                    NameValuePair[] args = {new NameValuePair("DeletePosition", "0")};
                    BrowseResponseHandler handler = new BrowseResponseHandler(this, tag);
                    if (playlistLength > 0) {
                        // The delete arguments travel as the call's tag, and playlistLength - 1
                        // goes along as its extra value for the handler.
                        mainService.invokeAction("DeletePlaylistTrack", args, args, playlistLength - 1, handler);
                    } else {
                        // With an empty playlist the handler is called as if a delete had
                        // succeeded, so the item is inserted at once.
                        handler.onElement("DeletePlaylistTrack", 0, null, args, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // On failure busy is cleared so later commands are not blocked.
            busy = false;
        }
    }

    /** Plays or removes a row of the playlist. */
    public final void runPlaylistCommand(int bit, ItemTag tag) {
        // No focused playlist row means nothing runs.
        if (tag == null) {
            return;
        }
        try {
            if (bit == 0x1000) {
                // Plays the row's track by its id.
                mainService.invokeAction("SetCurrentPlaylistTrack",
                        new NameValuePair[]{new NameValuePair("CurrentPlaylistTrackID", tag.objectId)}, null, null, null);
            } else {
                busy = true;
                // Deletes by the row's position; busy holds other commands back until the delete
                // is handled.
                NameValuePair[] args = {new NameValuePair("DeletePosition", Integer.toString(tag.index))};
                mainService.invokeAction("DeletePlaylistTrack", args, args, 0, new PlaylistDeleteCallback(this, args));
            }
        } catch (Exception e) {
            busy = false;
        }
    }

    /**
     * Frees a navigator the reply commands opened; a failure is ignored.
     */
    public final void releaseNavigator(String id) {
        try {
            mainService.invokeAction("ReleaseNavigatorId", new NameValuePair[]{new NameValuePair("NavigatorId", id)}, null, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Increments and records under the list lock, so each caller gets a distinct number, which
     * becomes the newest.
     */
    public final int newRequest() {
        synchronized (pendingRequests) {
            requestCounter++;
            pendingRequests.add(requestCounter);
            return requestCounter;
        }
    }

    /** Rebuilds the root list: the radio's menus, presets, the local library and the servers. */
    public final void browseRoot(boolean back) {
        // Leaves any source and forgets the back path.
        selectedUdn = null;
        rootContainerId = null;
        backStack.clear();
        menuTitle = thread.context.getString(R.string.sources);
        focusedIndex = 0;
        browsing = true;
        browseInProgress = true;
        // Bumps requestCounter so a late answer from the list left behind is dropped.
        newRequest();
        // back is passed to BrowseRefreshTask with the rest of the root list build.
        postNow(new BrowseRefreshTask(this, back, 0));
    }

    /** Selects a row of the browse list: opens a source or menu, or plays the item. */
    public final void selectItem(ItemTag tag) {
        // Ignores picks while a list is loading.
        if (tag == null || browsing) {
            return;
        }
        String id = tag.objectId;
        try {
            // Preset rows start their preset whatever list they are in.
            if ("_preset_".equals(tag.resourceUrl)) {
                mainService.invokeAction("PlayPreset", new NameValuePair[]{new NameValuePair("NewPresetNumberValue", id)}, null, null, null);
            } else if (selectedUdn == null) {
                // The root ids presets:, local: and upnp: followed by a udn open presets, the
                // local server and a found server; substring(5) drops the upnp: prefix.
                if (id.equals("presets:")) {
                    loadPresets();
                } else if (id.equals("local:")) {
                    Registry registry = Registry.instance;
                    if (registry != null && registry.device != null) {
                        openServer(registry.device.udn);
                    }
                } else if (id.startsWith("upnp:")) {
                    openServer(id.substring(5));
                } else {
                    // Any other root id is a radio menu item, so the list moves onto the radio.
                    selectedUdn = device.udn;
                    navigate(id);
                }
            } else if (selectedUdn.equals(device.udn)) {
                navigate(id);
            } else if (tag.isContainer) {
                // In a server, containers open and other items play now.
                browseServer(id, true);
            } else {
                browseMetadata(id, new PlaylistInsertCallback(this, 32));
            }
        } catch (Exception e) {
            // A failed call releases the list for new picks.
            browsing = false;
        }
    }

    /** Selects an item of the radio's menus through the browse navigator. */
    public final void navigate(String id) {
        // Needs navigatorId from command 1. The answer goes to BrowseParser, which asks for the
        // menu now shown.
        browsing = true;
        newRequest();
        postNow(new ReceiverTask3(this, 3));
        mainService.invokeAction("SelectItemAndGetResponse", new NameValuePair[]{new NameValuePair("NavigatorId", navigatorId),
                new NameValuePair("NewMenuItemId", id)}, "RetNavigationResponse", 0, new BrowseParser());
    }

    /** Lists the presets; GraceElementHandler adds each name as it comes. */
    public final void loadPresets() {
        // Preset rows count as the radio's list, so back and selection treat them as radio rows.
        selectedUdn = device.udn;
        browsing = true;
        int request = newRequest();
        itemCount = 0;
        focusedIndex = 0;
        currentContainerId = "presets:";
        menuTitle = "Presets";
        // The list is cleared and titled before the names arrive.
        Set pages = getAppletsByBit(2);
        postNow(new ReceiverTask2(this, 1));
        postNow(new ViewClearTask(pages, this, 0));
        postNow(new GraceRecivaUpdater(pages, this, 1));
        if (presetCount == 0) {
            // With no presets the empty list is finished here under this request number.
            postNow(new ViewUpdateRunnable(this, request, 1));
        }
        // Presets are numbered from 1; each name is added by its handler with this request number,
        // so names from an older list are not mixed in.
        for (int i = 1; i <= presetCount; i++) {
            mainService.invokeAction("GetPresetName", new NameValuePair[]{new NameValuePair("PresetNumber", Integer.toString(i))},
                    null, null, new GraceElementHandler(this, request, i));
        }
    }

    /**
     * Compares udns under the devices lock; null when no server has it.
     */
    public final ContentDirectoryService findServer(String udn) {
        synchronized (devices) {
            for (ContentDirectoryService service : (HashSet<ContentDirectoryService>) devices) {
                if (service.device.udn.equals(udn)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * An unknown udn is ignored and the list stays as it is.
     */
    public final void openServer(String udn) {
        ContentDirectoryService service = findServer(udn);
        if (service != null) {
            selectedUdn = udn;
            backStack.clear();
            rootContainerId = null;
            menuTitle = service.device.friendlyName;
            // Object id 0 is the ContentDirectory root.
            browseServer("0", true);
        }
    }

    /** Lists a container of the selected server; going forward keeps the one shown for back. */
    public final void browseServer(String id, boolean forward) {
        // A server that has gone leaves the list unchanged.
        ContentDirectoryService service = findServer(selectedUdn);
        if (service == null) {
            return;
        }
        // Only forward steps push the container shown, and only when one is set.
        if (forward && rootContainerId != null) {
            backStack.add(rootContainerId);
        }
        currentContainerId = id;
        browsing = true;
        browseInProgress = true;
        int request = newRequest();
        focusedIndex = 0;
        // Forward and back steps post different tasks.
        postNow(forward ? new ReceiverTask2(this, 1) : new GraceReciverTask(this, 0));
        Set pages = getAppletsByBit(2);
        // The root needs no title lookup; other containers fetch their own metadata for the title.
        if (id.equals("0")) {
            postNow(new GraceRecivaUpdater(pages, this, 1));
        } else {
            browseMetadata(id, new TitleParseHandler(this, pages));
        }
        // At most 500 children are asked for. The request number goes as the call's tag and comes
        // back to BrowseParser, which hands it to readDidl.
        service.invokeAction("Browse", new NameValuePair[]{new NameValuePair("ObjectID", id), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                new NameValuePair("SortCriteria", "")}, request, null, new BrowseParser());
    }

    /** Asks the selected server for the DIDL-Lite of one object. */
    public final void browseMetadata(String id, XmlElementHandler handler) {
        // Nothing is sent when the selected server is not found, and the handler is never called.
        ContentDirectoryService service = findServer(selectedUdn);
        if (service != null) {
            service.invokeAction("Browse", new NameValuePair[]{new NameValuePair("ObjectID", id), new NameValuePair("BrowseFlag", "BrowseMetadata"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "")}, null, null, handler);
        }
    }

    /** Appends the tracks of a server container, and of the containers inside it, to the playlist. */
    public final void browseTo(String id) {
        // Appending starts at the end of the playlist, with an empty queue of containers.
        ContentDirectoryService service = findServer(selectedUdn);
        if (service != null) {
            service.invokeAction("Browse", new NameValuePair[]{new NameValuePair("ObjectID", id), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "")}, null, null, new XmlPlaylistCallback(this, playlistLength, service, new ArrayList()));
        }
    }

    /**
     * Reads on in a container's DIDL-Lite: the next item is looked up and inserted at position, and
     * its answer comes back here through GraceReceiveHandler. Containers met are kept in
     * containers and listed once the document ends.
     */
    public final void parseBrowseResult(XmlPullParser parser, InputStream stream, List items, ContentDirectoryService service, int position, List containers) {
        // Reads on from where the last call stopped, so the stream stays open between steps.
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // The id of the object this start tag opens.
                String id = parser.getAttributeValue(null, "id");
                if ("container".equals(parser.getName())) {
                    // Containers are only queued here; their tracks follow after every item of
                    // this document.
                    containers.add(id);
                } else if ("item".equals(parser.getName())) {
                    items.add(id);
                    // One item per step: its metadata is fetched and PlaylistInsertCallback2
                    // inserts it at position + 1. It holds the parser, stream and lists to call
                    // back here, so tracks go in one by one in document order.
                    service.invokeAction("Browse", new NameValuePair[]{new NameValuePair("ObjectID", id), new NameValuePair("BrowseFlag", "BrowseMetadata"),
                            new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "1"),
                            new NameValuePair("SortCriteria", "")}, null, null,
                            new PlaylistInsertCallback2(this, position + 1, parser, stream, items, service, containers));
                    // Returns with the stream open for the next step.
                    return;
                }
            }
        } catch (Exception e) {
            LogHandler.logWarning("GraceReciva Applet", "queueing failed");
        }
        try {
            // The document is done or failed.
            stream.close();
        } catch (IOException e) {
        }
        // The queue is shared with the next browse, so containers found at any depth are listed in
        // the order met.
        if (!containers.isEmpty()) {
            String id = (String) containers.remove(0);
            try {
                service.invokeAction("Browse", new NameValuePair[]{new NameValuePair("ObjectID", id), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                        new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "")}, null, null, new XmlPlaylistCallback(this, position, service, containers));
            } catch (Exception e) {
            }
        }
    }

    /** Asks for the next page of the radio's playlist; MultiStepTask reads it and asks again. */
    public final void fetchPlaylistTracks() {
        // Pages are 50 tracks from playlistOffset; failures are dropped.
        try {
            mainService.invokeAction("GetPlaylistTracks", new NameValuePair[]{new NameValuePair("StartingIndex", Integer.toString(playlistOffset)),
                    new NameValuePair("RequestedCount", "50")}, null, null, new GraceEventListener(this));
        } catch (Exception e) {
        }
    }

    /**
     * Reads val attributes at any depth; elements without one are skipped.
     */
    public final void readLastChange(XmlPullParser parser) throws XmlPullParserException, IOException {
        String state = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String value = parser.getAttributeValue(null, "val");
            if (value == null) {
                continue;
            }
            String channel = parser.getAttributeValue(null, "channel");
            // Only the Master channel, or an element with no channel, sets volume and mute.
            if (name.equals("Volume") && (channel == null || channel.equals("Master"))) {
                volume = Integer.parseInt(value);
            } else if (name.equals("Mute") && (channel == null || channel.equals("Master"))) {
                muted = value.equals("1") || value.equalsIgnoreCase("true");
            } else if (name.equals("TransportState")) {
                state = value;
            } else if (name.equals("CurrentTrackDuration")) {
                nowPlaying.duration = seconds(value);
            } else if (name.equals("NumberOfTracks") && Integer.parseInt(value) != playlistLength) {
                playlistLength = Integer.parseInt(value);
                stateFlags |= 4;
            }
        }
        // Only a change of state acts, so repeated events of the same state keep the poller
        // running.
        if (state != null && !state.equals(transportState)) {
            transportState = state;
            Set pages = getAppletsByBit(0);
            // Any old poller is cancelled first, so at most one timer runs.
            synchronized (applets) {
                if (pollTimer != null) {
                    pollTimer.cancel();
                    pollTimer = null;
                }
                if (state.equals("PLAYING") && (showProgress || showTransportControls)) {
                    pollTimer = new Timer();
                    // Polls at once and then every second.
                    pollTimer.scheduleAtFixedRate(new PositionPoller(this), 0, 1000);
                }
            }
            // PLAYING, TRANSITIONING and STOPPED each post their own update to the now-playing
            // pages; other states only stop the poller.
            if (state.equals("PLAYING")) {
                postNow(new app.tasks.DispatchRunnable(pages, this, 5));
            } else if (state.equals("TRANSITIONING")) {
                postNow(new SwitchRunnable2(pages, this, 6));
            } else if (state.equals("STOPPED")) {
                postNow(new app.applet.DispatchRunnable(pages, this, 10));
            }
        }
    }

    /** The radio's menu: shown when the browse list is on the radio. */
    public final void readMenu(XmlPullParser parser, int mode) throws XmlPullParserException, IOException {
        // A menu is shown only while the browse list is on the radio; a menu event is ignored
        // while rootContainerId is set.
        if (device == null || !device.udn.equals(selectedUdn) || (mode == 3 && rootContainerId != null)) {
            return;
        }
        ArrayList titles = new ArrayList();
        ArrayList tags = new ArrayList();
        ItemTag tag = null;
        String title = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(parser.getName())) {
                    tag = new ItemTag();
                    tag.index = tags.size();
                    tag.objectId = parser.getAttributeValue(null, "id");
                    // Items of type menu open a submenu; all others are shown as stations.
                    tag.isContainer = "menu".equals(parser.getAttributeValue(null, "type"));
                    tag.isStation = !tag.isContainer;
                } else if ("title".equals(parser.getName())) {
                    // A title before any item is the menu's own title.
                    if (tag == null) {
                        title = parser.nextText();
                    } else {
                        titles.add(parser.nextText());
                        tags.add(tag);
                        tag = null;
                    }
                }
            }
        }
        if (title != null) {
            menuTitle = title;
        }
        // A menu asked for starts at its top; one the radio sends keeps the focused row.
        if (mode == 0 || focusedIndex >= tags.size()) {
            focusedIndex = 0;
        }
        // Radio rows get context menu kind 1 and the current request number.
        showRows(titles, tags, 1, requestCounter);
        if (mode != 0 && !tags.isEmpty()) {
            // For an event menu the focused row's place goes to DeferredTask as a fraction, such
            // as row 5 of 20 giving 0.25.
            postNow(new DeferredTask(this, getAppletsByBit(2), (float) focusedIndex / tags.size(), 2));
        }
    }

    /** A server's listing. */
    public final void readDidl(XmlPullParser parser, Integer request) throws XmlPullParserException, IOException {
        // A missing or older request number means a newer list was asked for.
        if (request == null || request.intValue() != requestCounter) {
            return;
        }
        ArrayList titles = new ArrayList();
        ArrayList tags = new ArrayList();
        ItemTag tag = null;
        String title = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Read before the event check because both start and end tags need it.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("container".equals(name) || "item".equals(name)) {
                    tag = new ItemTag();
                    tag.index = tags.size();
                    tag.objectId = parser.getAttributeValue(null, "id");
                    tag.isContainer = "container".equals(name);
                    // An item without dc:title gets an empty title.
                    title = "";
                } else if (tag != null && "dc:title".equals(name)) {
                    title = parser.nextText();
                } else if (tag != null && "res".equals(name) && tag.resourceUrl == null) {
                    // Only the first res is kept.
                    tag.resourceUrl = parser.nextText();
                } else if (tag != null && "upnp:albumArtURI".equals(name)) {
                    tag.artUrl = parser.nextText();
                } else if (tag != null && "upnp:class".equals(name)) {
                    // Broadcast audio items are shown with the radio icon.
                    tag.isStation = parser.nextText().startsWith("object.item.audioItem.audioBroadcast");
                }
            } else if (event == XmlPullParser.END_TAG && tag != null && ("container".equals(name) || "item".equals(name))) {
                titles.add(title);
                tags.add(tag);
                tag = null;
            }
        }
        // Server rows get context menu kind 0.
        showRows(titles, tags, 0, request.intValue());
    }

    /** Replaces the browse list by the rows given; menuKind picks the context menu of the rows. */
    public final void showRows(List titles, List tags, int menuKind, int request) {
        // Clears the list, rebuilds it row by row and then completes it under the request number.
        Set pages = getAppletsByBit(2);
        itemCount = tags.size();
        postNow(new ViewClearTask(pages, this, 0));
        postNow(new GraceRecivaUpdater(pages, this, 1));
        for (int i = 0; i < tags.size(); i++) {
            ItemTag tag = (ItemTag) tags.get(i);
            // Folder for containers, radio for stations, item icon otherwise; the right icon is an
            // arrow for containers and play for the rest.
            Bitmap icon = tag.isContainer ? IconCache.getInstance().folderIcon
                    : tag.isStation ? IconCache.getInstance().radioIcon : IconCache.getInstance().itemIcon;
            AXTextView row = createRow((String) titles.get(i), tag, icon, tag.isContainer ? IconCache.getInstance().arrowIcon
                    : IconCache.getInstance().playButton, artCache, tag.index == focusedIndex);
            // Each row gets its own select listener and a context menu of the given kind.
            row.setOnTouchListener(new GraceRecivaSelectListener(this));
            row.setOnCreateContextMenuListener(new GraceContextMenuBuilder(this, new GraceMenuItemListener(this, row, menuKind), menuKind));
            postNow(new GraceRecivaLabelStyler(this, row));
        }
        // Completes the list under the request number.
        postNow(new ViewUpdateRunnable(this, request, 1));
    }

    /** Now playing: the stream's title, artist, album and art. */
    public final void readPlayback(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Fields the document lacks keep their last value.
        String art = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                nowPlaying.title = parser.nextText();
            } else if (name.equals("artist")) {
                nowPlaying.artist = parser.nextText();
            } else if (name.equals("album")) {
                nowPlaying.album = parser.nextText();
            } else if (name.equals("album-art-url")) {
                art = parser.nextText();
            }
        }
        // The text is updated before any art arrives.
        postNow(new SetUpdateTask(getAppletsByBit(0), 2));
        if (art != null && art.length() > 0) {
            final String url = art;
            final Set pages = getAppletsByBit(0);
            // The art is fetched on the worker thread, and only a bitmap that loaded reaches the
            // now-playing pages.
            thread.postToWorker(new Runnable() {
                @Override
                public final void run() {
                    Bitmap bitmap = JalrarenHelper.loadBitmap(url);
                    if (bitmap != null) {
                        postNow(new app.fragment.DispatchRunnable(pages, bitmap, 9));
                    }
                }
            });
        }
    }

    /** A page of the radio's playlist, appended to the playlist views. */
    public final void readTracks(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Read from the root tag, where the parser stands on entry.
        String total = parser.getAttributeValue(null, "total");
        if (total != null) {
            playlistLength = Integer.parseInt(total);
        }
        // A first page clears the rows already shown.
        if (playlistOffset == 0) {
            playlistCount = 0;
            postNow(new GraceRecivaTask(this, 1));
        }
        int count = 0;
        ItemTag tag = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("track".equals(parser.getName())) {
                tag = new ItemTag();
                // Index counts from the page's offset; for a page at offset 50, the third track
                // gets 52.
                tag.index = playlistOffset + count;
                tag.objectId = parser.getAttributeValue(null, "id");
                // count counts every track tag, and the offset moves by it even when a track has
                // no title.
                count++;
            } else if (tag != null && "title".equals(parser.getName())) {
                // A row is built only once the track's title is read.
                AXTextView row = createRow(parser.nextText(), tag, IconCache.getInstance().itemIcon, IconCache.getInstance().playButton,
                        playlistArtCache, tag.index == focusedPlaylistIndex);
                row.setOnTouchListener(playlistListener);
                row.setOnCreateContextMenuListener(new GraceContextMenuListener(this, new MenuItemClickListener(this, row)));
                postNow(new app.fragment.DispatchRunnable(this, row, 8));
                playlistCount++;
                tag = null;
            }
        }
        // For example offset 50 with 20 tracks gives 70 for the next page.
        playlistOffset += count;
        // An empty page marks the end.
        playlistEnd = count == 0;
    }

    /** Builds a row of a list. */
    public final AXTextView createRow(String title, ItemTag tag, Bitmap icon, Bitmap rightIcon, Map drawables, boolean highlighted) {
        // The compound drawables come from the given cache keyed by Bitmap, so an icon not cached
        // shows none.
        AXTextView row = new AXTextView(thread.context);
        row.setHorizontalFadingEdgeEnabled(true);
        TextViewHelper.applyEllipsize(row, null, TextUtils.TruncateAt.MARQUEE, 1);
        row.setMaxLines(1);
        row.setAllCaps(false);
        row.setGravity(3);
        row.setPadding(3, 0, 0, 0);
        // Drawables are looked up by the icon bitmaps, as cacheIcons stored them.
        row.setCompoundDrawablesWithIntrinsicBounds((Drawable) drawables.get(icon), null, (Drawable) drawables.get(rightIcon), null);
        row.setCompoundDrawablePadding(5);
        TextViewHelper.applyTextStyle(row, textStyle);
        if (highlighted) {
            highlightView(row, drawables);
        } else {
            unhighlightView(row, drawables);
        }
        row.setTypeface(textStyle.typeface);
        row.setText(title);
        // The tag lets focus, selection and art loading find the row's item.
        row.setTag(tag);
        row.setClickable(true);
        return row;
    }

    /** Adds a root row to one browse page; BrowseRefreshTask calls it for each page. */
    public final void addMenuItem(PageHostView.SlidingPageView page, int index, String title, String objectId, Bitmap icon) {
        // Root rows always count as containers, with the arrow on the right.
        ItemTag tag = new ItemTag();
        tag.index = index;
        tag.objectId = objectId;
        tag.isContainer = true;
        AXTextView row = createRow(title, tag, icon, IconCache.getInstance().arrowIcon, artCache, index == focusedIndex);
        row.setOnTouchListener(new GraceRecivaSelectListener(this));
        // itemCount grows to cover the index; index 4 with a count of 2 gives 5.
        if (index >= itemCount) {
            itemCount = index + 1;
        }
        page.trackContainer.addView(row, page.trackParams);
    }

    /** Appends a row to every browse page; pages after the first get a copy. */
    public final void addPlaylistViews(AXTextView row) {
        // The first browse page takes the row itself and later ones take copies; every copy
        // carries the same ItemTag.
        AXTextView view = row;
        for (WidgetElement element : getAppletsByBit(2)) {
            PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
            if (view == null) {
                view = cloneView(row);
            }
            page.trackContainer.addView(view, page.trackParams);
            // Art is looked up through artCache.
            loadArt(page, (ItemTag) view.getTag(), view, artCache);
            view = null;
        }
    }

    /** Shows a row's art, from the cache or once ImageLoadTask has fetched it. */
    public final void loadArt(PageHostView.SlidingPageView page, ItemTag tag, AXTextView view, Map drawables) {
        // Rows without art, or with art already shown, need nothing.
        if (tag.artUrl == null || tag.artLoaded) {
            return;
        }
        Bitmap bitmap;
        // The first request for a URL stores the placeholder under the lock, so only that caller
        // starts the load; later callers see the placeholder and wait.
        synchronized (artCache) {
            bitmap = (Bitmap) artCache.get(tag.artUrl);
            if (bitmap == null) {
                artCache.put(tag.artUrl, placeholderBitmap);
            }
        }
        if (bitmap == null) {
            thread.postToWorker(new ImageLoadTask(this, tag, page, drawables, 1));
        } else if (bitmap != placeholderBitmap) {
            Drawable drawable;
            synchronized (artCache) {
                drawable = (Drawable) drawables.get(bitmap);
                if (drawable == null) {
                    drawable = new ScaledBitmapDrawable(page.getResources(), bitmap, textBounds);
                    drawables.put(bitmap, drawable);
                }
            }
            // Runs on the calling thread.
            new QueueTask(tag, view, drawable, 2).run();
        }
    }

    /** Slides the shown rows out and a loading indicator in; forward slides to the left. */
    public final void showLoadingItem(PageHostView.SlidingPageView page, boolean forward) {
        // Visible rows are moved into a new layout placed first in the scroll view.
        LinearLayout shown = page.collectVisibleViews(textBounds);
        page.scrollView.layout.addView(shown, 0);
        // The progress indicator sits alone in the track container while the next list loads.
        page.trackContainer.addView(page.getProgressIndicator());
        page.switchTrack(true);
        page.swapTracks(page.trackContainer, shown, forward);
    }

    /**
     * Colours the row and marks it selected.
     */
    public final void highlightView(AXTextView view, Map drawables) {
        view.setTextColor(highlightTextColor);
        view.setBackgroundColor(highlightColor);
        view.setSelected(true);
    }

    /**
     * Sets the normal text colour on a clear background.
     */
    public final void unhighlightView(AXTextView view, Map drawables) {
        view.setTextColor(textColor);
        view.setBackgroundColor(0);
        view.setSelected(false);
    }

    /**
     * Copies the look, text, tag and listeners of a row, so the copy shows and behaves like the
     * original in another page.
     */
    public final AXTextView cloneView(AXTextView view) {
        AXTextView copy = new AXTextView(view.getContext());
        copy.setHorizontalFadingEdgeEnabled(view.isHorizontalFadingEdgeEnabled());
        copy.setMarqueeRepeatLimit(view.getMarqueeRepeatLimit());
        copy.setScrollingMode(view.getScrollingMode());
        copy.setEllipsize(view.getEllipsize());
        copy.setMaxLines(view.getMaxLines());
        copy.setTransformationMethod(view.getTransformationMethod());
        copy.setGravity(view.getGravity());
        copy.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        Drawable[] drawables = view.getCompoundDrawables();
        copy.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        copy.setCompoundDrawablePadding(view.getCompoundDrawablePadding());
        copy.applyAutoSizeFromView(view);
        copy.setTypeface(view.getTypeface());
        copy.setPaintFlags(view.getPaintFlags());
        copy.setClickable(view.isClickable());
        copy.setTextColor(view.getTextColors());
        copy.setBackground(view.getBackground());
        copy.setSelected(view.isSelected());
        copy.setText(view.getText());
        copy.setTag(view.getTag());
        copy.setOnCreateContextMenuListener(view.getOnCreateContextMenuListener());
        copy.setOnTouchListener(view.getOnTouchListener());
        return copy;
    }

    /** The page a row sits in. */
    public static PageHostView.SlidingPageView findContainerView(GraceReciva reciva, AXTextView view) {
        // Walks up to the first PageHostView ancestor; null when the row is not inside one.
        View parent = (View) view.getParent();
        while (parent != null && !(parent instanceof PageHostView)) {
            parent = (View) parent.getParent();
        }
        return (PageHostView.SlidingPageView) parent;
    }

    /** The tag of the focused row of the browse list (layer 2) or of the playlist (layer 1). */
    public final ItemTag findFocusedTag(int layer) {
        // Takes the first page of the layer that has a row at the focused index; null when none
        // has.
        for (WidgetElement element : getAppletsByBit(layer)) {
            View row = ((PageHostView.SlidingPageView) element.view).trackContainer.getChildAt(layer == 1 ? focusedPlaylistIndex : focusedIndex);
            if (row != null) {
                return (ItemTag) row.getTag();
            }
        }
        return null;
    }

    /**
     * One row down.
     */
    public final void selectNextItem(ActionButton button, WidgetElement element) {
        moveFocus(button, element, 1);
    }

    /**
     * One row up.
     */
    public final void selectPreviousItem(ActionButton button, WidgetElement element) {
        moveFocus(button, element, -1);
    }

    /**
     * Back by one page of rows.
     */
    public final void scrollToPreviousPage(ActionButton button, WidgetElement element) {
        moveFocus(button, element, -pageRows(element));
    }

    /** Next page. */
    public final void scrollToFocused(ActionButton button, WidgetElement element) {
        moveFocus(button, element, pageRows(element));
    }

    /**
     * Rows that fit the scroll view; a page 600 high with rows of 40 gives 15. Both Math.max calls
     * keep the result at least 1 and avoid dividing by zero.
     */
    public final int pageRows(WidgetElement element) {
        PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
        return Math.max(1, page.scrollView.getHeight() / Math.max(1, page.trackParams.height));
    }

    /** Moves the focus of a list by step rows and scrolls it into view. */
    public final void moveFocus(ActionButton button, WidgetElement element, int step) {
        // Layer 1 is the playlist; any other layer moves the browse focus.
        PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
        boolean playlist = element.layer == 1;
        // Focus in the browse list is frozen while a list loads.
        if (!playlist && browsing) {
            return;
        }
        int index = playlist ? focusedPlaylistIndex : focusedIndex;
        int count = playlist ? playlistCount : itemCount;
        HashMap drawables = playlist ? playlistArtCache : artCache;
        // The target is clamped to the list; with 10 rows, index 8 and step 15 it becomes 9.
        int target = Math.max(0, Math.min(count - 1, index + step));
        if (target == index || count == 0) {
            return;
        }
        // Rows are found by index in this page's container only.
        AXTextView old = (AXTextView) page.trackContainer.getChildAt(index);
        AXTextView next = (AXTextView) page.trackContainer.getChildAt(target);
        if (old != null) {
            unhighlightView(old, drawables);
        }
        if (next != null) {
            highlightView(next, drawables);
            int top = next.getTop();
            int scrollY = page.scrollView.getScrollY();
            // Scrolls only when the row is not fully visible.
            if (top < scrollY || top + next.getHeight() > scrollY + page.scrollView.getHeight()) {
                page.scrollView.smoothScrollTo(0, top);
            }
        }
        // The focus index changes after the highlight moves and the title is applied.
        applyTitle(button);
        if (playlist) {
            focusedPlaylistIndex = target;
        } else {
            focusedIndex = target;
        }
    }

    @Override
    public final PageHostView createInstance(WidgetElement element) {
        // Layer 0 shows now playing; layers 1 and 2 share a sliding list with a title of Queue or
        // the browse title.
        switch (element.layer) {
            case 0: {
                PageHostView.StackedPageView page = new PageHostView.StackedPageView(thread.context, element, this);
                page.setupText(element.applet, textColor, thread.context.getString(R.string.now_playing));
                page.setupTrackLayout(nowPlaying, element.applet, true, showTransportControls, showProgress, null);
                page.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, page.trackLayout.textSize));
                return page;
            }
            case 1:
            case 2: {
                PageHostView.SlidingPageView page = new PageHostView.SlidingPageView(thread.context, element, this);
                page.setupText(element.applet, textColor, element.layer == 1 ? thread.context.getString(R.string.queue) : menuTitle);
                // Row height follows the measured title text.
                int height = measureTextHeight(page.textView, page, element.applet);
                page.trackParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                page.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
                page.setupScrollLayout(element.layer == 2);
                // Each list fills its own drawable cache with icons sized to its rows.
                cacheIcons(page, element.layer == 1 ? playlistArtCache : artCache);
                return page;
            }
            default:
                return new PageHostView(thread.context, element, this);
        }
    }

    /** Puts the row icons, sized to the row height, into a drawable cache. */
    public final void cacheIcons(PageHostView.SlidingPageView page, Map drawables) {
        // Icons are loaded before they are cached.
        IconCache icons = IconCache.getInstance();
        icons.load(page.getResources(), 8191);
        // Icons are 4 smaller than a row; rows 44 high give 40 by 40 icons. textBounds is shared
        // and set by each call.
        int size = page.trackParams.height - 4;
        textBounds.set(0, 0, size, size);
        Bitmap[] bitmaps = {icons.radioIcon, icons.podcastIcon, icons.myStuffIcon, icons.localMusicIcon, icons.serverIcon,
                icons.folderIcon, icons.itemIcon, icons.leftArrow, icons.playButton, icons.arrowIcon, icons.labelIcon};
        // The artCache lock guards both caches. An icon already cached keeps its first drawable,
        // sized for the first page.
        synchronized (artCache) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !drawables.containsKey(bitmap)) {
                    drawables.put(bitmap, new ScaledBitmapDrawable(page.getResources(), bitmap, textBounds));
                }
            }
        }
    }

    @Override
    public final boolean addApplet(WidgetElement element) {
        // A layer of -1 is taken from the name, so the name 2 gives layer 2.
        if (element.layer == -1 && element.name != null) {
            element.layer = Integer.parseInt(element.name);
        }
        switch (element.layer) {
            case 1:
                // A playlist page asks for the playlist; a browse page rebuilds the root only when
                // no source is open.
                stateFlags |= 4;
                break;
            case 2:
                if (selectedUdn == null) {
                    stateFlags |= 2;
                }
                break;
            default:
                break;
        }
        if (device != null) {
            // With a radio known, the same task as onDeviceFound is posted for the new page.
            thread.postToHandler(new ReceiverTask3(this, 2));
        }
        return super.addApplet(element);
    }

    /** Drops the subscriptions the new page does not show, then takes those it does. */
    @Override
    public final boolean setCurrentPage(Page2 page) {
        // Nothing else happens when the base refuses the page.
        if (!super.setCurrentPage(page)) {
            return false;
        }
        if (device != null) {
            if (getAppletsByBit(0).isEmpty()) {
                // A page with no now-playing views posts this task first.
                thread.postToHandler(new GraceRecivaTask(this, 3));
            }
            thread.postToHandler(new ReceiverTask3(this, 2));
        }
        return true;
    }

    @Override
    public final void onDeviceFound(CachedResponse found) {
        // Any error, such as a location that is not a URL, is printed and the device skipped.
        try {
            // A device with a ContentDirectory service is a media server.
            ContentDirectoryService cds = found.getService();
            if (cds != null) {
                boolean known;
                // A server seen again replaces its old entry with the same udn.
                synchronized (devices) {
                    ContentDirectoryService old = findServer(found.udn);
                    known = old != null;
                    if (known) {
                        devices.remove(old);
                    }
                    devices.add(cds);
                }
                // Only a new server rebuilds the root list, and only when it is shown.
                if (selectedUdn == null && !known) {
                    stateFlags |= 2;
                }
            }
            // The radio is the device whose location host equals the thread's endpoint address;
            // once one is found later matches are ignored.
            if (device == null && thread.endpoint != null && thread.endpoint.address != null
                    && thread.endpoint.address.getHostAddress().equals(new URL(found.location).getHost())) {
                device = found;
                LogHandler.logWarning("GraceReciva Applet", "Device found: " + found.friendlyName);
                thread.postToHandler(new ReceiverTask3(this, 2));
                // Queues the navigator, the root list and the playlist.
                stateFlags |= 1 | 2 | 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDeviceLost(CachedResponse lost) {
        // A lost server leaves the root list, which is rebuilt if shown.
        ContentDirectoryService cds = findServer(lost.udn);
        if (cds != null) {
            synchronized (devices) {
                devices.remove(cds);
            }
            if (selectedUdn == null) {
                stateFlags |= 2;
            }
        }
        // Losing the radio drops its services and leaves any source, so commands wait until it is
        // found again.
        if (device != null && device.udn.equals(lost.udn)) {
            device = null;
            mainService = renderingService = transportService = remoteService = null;
            mainReady = renderingReady = transportReady = false;
            selectedUdn = null;
            postNow(new GraceReceiverTask(this, 1));
        }
    }

    @Override
    public final boolean closeConnections() {
        // Nothing more is done when the base refuses.
        if (!super.closeConnections()) {
            return false;
        }
        synchronized (applets) {
            // The position poller stops with the connection.
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }
        thread.postToHandler(new ReceiverTask3(this, 0));
        if (session != null) {
            session.stopAndClear();
        }
        return true;
    }

    /**
     * Nothing more is done when the base refuses.
     */
    @Override
    public final boolean runCycle() {
        if (!super.runCycle()) {
            return false;
        }
        // Clearing device and scanning makes the next ticks search again.
        device = null;
        scanning = false;
        thread.postToHandler(new GraceRecivaTask(this, 0));
        return true;
    }

    @Override
    public final void close2() {
        // The position poller stops before the applet closes.
        synchronized (applets) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }
        if (session != null) {
            // The session cleanup runs on a thread of its own.
            new Thread(new GraceReceiverTask(this, 0)).start();
        }
        super.close2();
    }

    @Override
    public final int dispatch(int code, boolean repeat, boolean frameChanged, ActionButton button) {
        // A press that is not a repeat sets one pending command and returns 0; 10002, 10003 and
        // 10015 to 10022 act only on repeat calls.
        if (!repeat) {
            switch (code) {
                case 10000:
                    stateFlags |= 0x80;
                    break;
                case 10001:
                    stateFlags |= 0x40;
                    break;
                case 10004:
                    stateFlags |= 0x100;
                    break;
                case 10005:
                    stateFlags |= 0x200;
                    break;
                case 10006:
                    stateFlags |= 0x400;
                    break;
                case 10007:
                    stateFlags |= 0x800;
                    break;
                case 10008:
                    stateFlags |= 0x2000000;
                    break;
                case 10009:
                    stateFlags |= 0x4000000;
                    break;
                case 10010:
                    stateFlags |= 0x8000000;
                    break;
                case 10011:
                    stateFlags |= 0x1000000;
                    break;
                case 10012:
                    stateFlags |= 0x1000;
                    break;
                case 10013:
                    stateFlags |= 2;
                    break;
                case 10014:
                    pendingFlags |= 0x1000;
                    break;
                default:
                    break;
            }
            return 0;
        }
        // Volume codes on repeat queue one step and return 200.
        switch (code) {
            case 10002:
                stateFlags |= 0x10;
                return 200;
            case 10003:
                stateFlags |= 0x20;
                return 200;
            // List navigation codes post their task and return 120 when frameChanged is set, else
            // 400.
            case 10015:
                postNow(new MultiStepTask(this, button, 6));
                break;
            case 10016:
                postNow(new app.applet.DispatchRunnable2(this, button, 8));
                break;
            case 10017:
                postNow(new app.fragment.DispatchRunnable(this, button, 7));
                break;
            case 10018:
                postNow(new app.fragment.UiActionRunnable(this, button, 6));
                break;
            case 10019:
                postNow(new app.tasks.DispatchRunnable(this, button, 4));
                break;
            case 10020:
                postNow(new app.applet.DispatchRunnable(this, button, 8));
                break;
            case 10021:
                postNow(new SwitchRunnable2(this, button, 4));
                break;
            case 10022:
                postNow(new app.applet.TaskRunnable2(this, button, 7));
                break;
            default:
                // Unknown codes return 0.
                return 0;
        }
        return frameChanged ? 120 : 400;
    }

    @Override
    public final boolean handleEvent(int code, ActionButton button) {
        // Button state: power for 10000, mute for 10001 and playing for 10004; every other code is
        // false.
        switch (code) {
            case 10000:
                return powered;
            case 10001:
                return muted;
            case 10004:
                return "PLAYING".equals(transportState);
            default:
                return false;
        }
    }

    @Override
    public final boolean isSupportedType(int code) {
        // Handles the 23 codes from 10000 to 10022 inclusive.
        return code >= 10000 && code <= 10022;
    }

    @Override
    public final void onMaxChanged(SliderView slider) {
        // Only user moves queue a SetVolume; changes made by code are ignored.
        slider.setOnSliderChangeListener(new LayoutListener() {
            @Override
            public final void onItemChanged(SliderView view, int value, boolean fromUser) {
                if (fromUser) {
                    // The value goes out with command 8 on the next tick.
                    targetVolume = value;
                    stateFlags |= 8;
                }
            }

            @Override
            public final void onShown() {
            }

            @Override
            public final void onHidden() {
            }
        });
    }

    @Override
    public final int getValue(Object component) {
        // The slider shows the volume as last known.
        return volume;
    }

    @Override
    public final int getMaxValue(Object component) {
        // Volumes run from 0 to 100.
        return 100;
    }

    @Override
    public final MediaInfo getPrimaryApplet() {
        // The now-playing data the layer 0 page shows.
        return nowPlaying;
    }

    /** Seconds of an H:MM:SS time; 0 when it cannot be read. */
    public static int seconds(String time) {
        // For example 1:02:03.5 gives 3600 + 120 + 3 = 3723; the fraction is dropped by the int
        // cast.
        try {
            String[] parts = JalrarenHelper.splitChar(time, ':', 4);
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Float.parseFloat(parts[2]);
        } catch (Exception e) {
            // Any parse failure, such as a missing field or a null time, gives 0.
            return 0;
        }
    }
}
