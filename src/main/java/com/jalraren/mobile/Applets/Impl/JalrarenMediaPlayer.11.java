package com.jalraren.mobile.Applets.Impl;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.tasks.AvTransportUriCallback;
import app.tasks.EventCursorReader;
import tasks.MediaPlayerCompletionTask;
import app.tasks.MediaPlayerRefreshTask;
import app.tasks.MediaPlayerUiTask;
import app.tasks.PlayerStateTask;
import app.tasks.PlayerActionTask;
import tasks.PlayerStartTask;
import app.tasks.DeviceTask;
import app.tasks.PlaylistInsertTask;
import app.tasks.JalrarenMediaPlayerRefresher;
import tasks.PlayerStateListener;
import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.device2.WifiWakeLock;
import app.layout.Page;
import app.layout.WidgetElement;
import app.http.ContentDirectoryService;
import app.http.CachedResponse;
import app.http.DeviceListener;
import app.logging.AppRuntime;
import logging.DeviceConnection;
import app.logging.ListenerRegistry;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import net.jalvovia.header.NameValuePair;
import radio.client.Song;
import radio.client.Station;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener,
        DeviceListener {
    /**
     * Snapshot of one player's state, where an index or group of -1 means unset. clone is shallow,
     * so a copy shares buffer with the original.
     */
    public static final class PlayerState implements Cloneable {
        public int index = -1;
        public byte group = -1;
        public byte currentId;
        public byte flags;
        public byte[] buffer;
        public boolean valid;
        public byte mode;

        /**
         * Accepts 0 through 95 only. Both the -1 default and the -100 that getType tests fail this
         * check.
         */
        public final boolean hasValidIndex() {
            return index >= 0 && index < 96;
        }

        public final boolean isActive() {
            return (flags & 1) != 0;
        }

        public final boolean isLocked() {
            return (flags & 4) != 0;
        }

        /**
         * 0xa is 0x2 | 0x8, so either bit 1 or bit 3 on its own counts.
         */
        public final boolean hasAudioOutput() {
            return (flags & 0xa) != 0;
        }

        @Override
        public final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen while the class implements Cloneable; if it did, callers would get
                // null rather than an exception.
                return null;
            }
        }
    }

    public static final class MediaItem implements Cloneable {
        public String objectId;
        public int kind;
        public byte kind2;
        public int index;
        public boolean selected;
        public int flags;
        public Object payload;
        public Map<Bitmap, Drawable> drawables;
        public TextStyle style;
        public String title;
        public String album;
        public String artist;
        public String subtitle;
        public String albumArtUri;

        public MediaItem(Map<Bitmap, Drawable> map) {
            this.drawables = map;
        }

        /**
         * Restyles when this item's style changed or when the view's tag differs, so a view styled
         * elsewhere is redone even if this item's style is unchanged. With sizeSource the text
         * size is copied from that view instead of taken from the style; the typeface always comes
         * from the style, so a null newStyle reaching the body throws there.
         */
        public final void applyStyle(TextStyle newStyle, AXTextView view, AXTextView sizeSource) {
            if (this.style != newStyle || view.getTag() != newStyle) {
                this.style = newStyle;
                if (sizeSource != null) {
                    view.setTextSizeDimension(0, sizeSource.getTextSize());
                } else {
                    TextViewHelper.applyTextStyle(view, newStyle);
                }
                view.setTypeface(this.style.typeface);
                int i = this.style.lineCount;
            }
        }

        @Override
        public final Object clone() {
            try {
                // The copy shares drawables and payload with the original. Resetting style makes
                // the copy's first applyStyle call with a non-null style always pass the style
                // test.
                MediaItem item = (MediaItem) super.clone();
                item.style = null;
                return item;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    public static final class PlayerSetup extends PageHostView.StackedPageView {
        public PlayerSetup(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }

        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            // When trackLayout is set, applet must be an JalrarenMediaPlayer or the cast throws.
            MediaInfo.PlayerOverlayView playerOverlayView = this.trackLayout;
            if (playerOverlayView != null) {
                playerOverlayView.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }
    }

    /**
     * Process-wide session state guarded by the class monitor, which dispatchMediaCommand also
     * locks. owner is a weak reference, so holding it never keeps a player alive.
     */
    public static final class MediaSessionHolder {
        public static WeakReference<JalrarenMediaPlayer> owner = new WeakReference<>(null);
        public static MediaBrowserCompat browser;
        public static MediaControllerCompat.f_2 controller;

        /**
         * Returns null for any player but the owner; the other methods use this to test ownership.
         */
        public static synchronized MediaBrowserCompat getBrowser(JalrarenMediaPlayer player) {
            if (player == owner.get()) {
                return browser;
            }
            return null;
        }

        public static synchronized void setController(MediaControllerCompat compat) {
            controller = compat.a.a();
        }

        public static synchronized void clearController() {
            controller = null;
        }

        /**
         * Calls from any player but the owner do nothing. controller is left as it is, so callers
         * that want it gone call clearController first.
         */
        public static synchronized void release(JalrarenMediaPlayer player) {
            if (player == owner.get()) {
                MediaBrowserCompat mediaBrowserCompat = browser;
                if (mediaBrowserCompat != null) {
                    if (mediaBrowserCompat.a.b()) {
                        browser.a.d();
                    }
                    browser = null;
                }
                owner = new WeakReference<>(null);
            }
        }
    }

    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public int stateFlags;
    public int updateFlags;
    public int auxIndex;
    public int stateFlags2;
    public boolean busy;
    public boolean active;
    public boolean filterActive;
    public boolean autoAdvance;
    public ContentDirectoryService transportService;
    public int totalItems;
    public ContentDirectoryService browseService;
    public int alternatePrimary;
    public int selectedIndex;
    public boolean compactMode;
    public boolean advancing;
    public int currentIndex;
    public String deviceName;
    public int queueOffset;
    public String deviceHost;
    public int currentIndex2;
    public byte flags;
    public int volume;
    public Station currentItemData;
    public PlayerController controller;
    public int lastCommand;
    public boolean sessionStarted;
    public int options;
    public Bitmap albumArt;
    public MediaInfo datastore;
    public HashMap metadataCache;
    public DeviceConnection connection;
    public boolean paused;
    public final HashMap bitmapCache = new HashMap<>();
    /**
     * Starting at -5000 with steps of 20, the first wait lasts 250 passes.
     */
    public int fadeCounter = -5000;
    public boolean canNavigate = true;
    public short currentSubId = -1;
    public boolean showArt = true;
    public int elapsedMs = 10000;
    public int elapsed = 0;
    public final ArrayList playlist = new ArrayList<>();
    public final ArrayList pendingTasks = new ArrayList<>();
    public String baseUrl = "";
    public String nextUri = "";
    public String currentPath = "";
    public boolean seekPending = false;
    public final MediaPlayerCompletionTask completionListener = new MediaPlayerCompletionTask(this, 0);
    public final MediaPlayerUiTask refreshTask = new MediaPlayerUiTask(this, 0);
    public final LoadTask browseCallback = new LoadTask(this);
    public boolean released = false;
    public final PlayerState state = new PlayerState();
    public final PlayerStateListener stateListener = new PlayerStateListener(this);

    /**
     * Does nothing unless this player owns the browser. Commands 0–4 broadcast the current
     * metadata, 5 sends datastore.position, 6–8 forward to the controller, and any other value is
     * ignored. A null datastore ends the command quietly through the NullPointerException catch.
     */
    public final void dispatchMediaCommand(int cmd) {
        if (MediaSessionHolder.getBrowser(this) != null) {
            switch (cmd) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    try {
                        v0.a_2.a(thread.context)
                                .c(new Intent("meta_update.com.jalraren.mobile").putExtra("track", datastore.title)
                                        .putExtra("album", datastore.album).putExtra("artist", datastore.artist)
                                        .putExtra("duration", datastore.duration).putExtra("art", albumArt));
                        break;
                    } catch (NullPointerException e) {
                        break;
                    }
                case 5:
                    try {
                        // The position is read before the lock is taken, so the lock covers only
                        // the controller call.
                        long position = datastore.position;
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.f_2 controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.c(position);
                            }
                        }
                        break;
                    } catch (NullPointerException e2) {
                        break;
                    }
                case 6:
                    try {
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.f_2 controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.b();
                            }
                        }
                        break;
                    } catch (NullPointerException e3) {
                        break;
                    }
                case 7:
                    try {
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.f_2 controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.a();
                            }
                        }
                        break;
                    } catch (NullPointerException e4) {
                        break;
                    }
                case 8:
                    try {
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.f_2 controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.g();
                            }
                        }
                        break;
                    } catch (NullPointerException e5) {
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * A normal pass returns 20, the same step added to fadeCounter, elapsedMs and elapsed. In mode
     * 0 with no usable connection it returns 800 early and skips all flag and counter work.
     */
    @Override
    public final int getType() {
        // busy is set right after posting, so later passes don't post the start task again while
        // it stays set.
        if (!this.busy && this.active) {
            PlayerState playerState = this.state;
            // Mode -1 blocks the start, and so does a valid state whose index is -100.
            if (playerState.mode != -1 && (!playerState.valid || playerState.index != -100) && thread.isRunning()) {
                thread.post(new PlayerStartTask(this, 0));
                this.busy = true;
                if (JalrarenHelper.mode != 0) {
                    this.filterActive = false;
                    onIdle();
                }
            }
        }
        // The registry checked depends on the active bit: an inactive state needs AppRuntime
        // enabled, an active one needs ListenerRegistry enabled. A null connection always takes
        // the 800 path.
        if (JalrarenHelper.mode == 0 && (this.connection == null || ((!this.state.isActive() && !AppRuntime.getInstance().enabled) || (this.state.isActive() && !ListenerRegistry.getInstance().enabled)))) {
            return 800;
        }
        if (this.stateFlags != 0) {
            // Walk every flag bit, including bit 31, and clear those that have been flushed.
            if (this.state.isActive()) {
                // An active state also qualifies through audio output plus an index of 0–95, even
                // when isValidSource rejects it.
                if (isValidSource(this.state.index, false) || (this.state.hasAudioOutput() && this.state.hasValidIndex())) {
                    // The counter is a long so that shifting past bit 31 ends the loop after 32
                    // passes instead of wrapping an int to negative. The int flags are
                    // sign-extended, so bit 31 still tests positive against 2147483648L.
                    for (long bit = 1L; bit <= 2147483648L; bit <<= 1) {
                        if ((this.stateFlags & bit) > 0L && checkFlushed((int) bit)) {
                            this.stateFlags = (int) (this.stateFlags & ~bit);
                        }
                    }
                }
            } else if (isValidSource(this.state.index, true)) {
                for (long bit = 1L; bit <= 2147483648L; bit <<= 1) {
                    if ((this.stateFlags & bit) > 0L && checkFlushed((int) bit)) {
                        this.stateFlags = (int) (this.stateFlags & ~bit);
                    }
                }
            }
        }
        // Only the first matching branch runs per pass. Bits 3/13 take precedence over bit 0, then
        // bit 28, then bit 29.
        if (this.canNavigate) {
            int i3 = this.stateFlags2;
            if ((i3 & 8) != 0 || (i3 & 8192) != 0) {
                // From -5000 in steps of 20 this waits 250 passes, but outside mode 0 it fires on
                // the first pass. 0x2008 clears bits 3 and 13 together.
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0 || JalrarenHelper.mode != 0) {
                    this.fadeCounter = -5000;
                    this.stateFlags2 = i3 & ~0x2008;
                    postNow(new JalrarenMediaPlayerRefresher(this, 0));
                }
            } else if ((i3 & 1) != 0) {
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0) {
                    this.fadeCounter = -5000;
                    // Moves bit 0 from stateFlags2 into stateFlags, where the flush loop above
                    // handles it on a later pass.
                    this.stateFlags |= 1;
                    this.stateFlags2 = i3 & -2;
                }
            } else if ((i3 & 268435456) != 0) {
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0) {
                    // fadeCounter is shared by all four branches, so this reset sets the start of
                    // whichever wait comes next: -3000 means 150 passes. -268435457 is ~(1 << 28)
                    // and clears only bit 28.
                    this.fadeCounter = -3000;
                    this.stateFlags2 = i3 & -268435457;
                }
            } else if ((i3 & 536870912) != 0) {
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0) {
                    this.fadeCounter = -3000;
                    // -536870913 is ~(1 << 29) and clears only bit 29.
                    this.stateFlags2 = i3 & -536870913;
                }
            }
            this.elapsedMs += 20;
            this.elapsed += 20;
        }
        return 20;
    }

    public final void postUpdate() {
        thread.post(new PlayerActionTask(this, 2));
    }

    public final int getPrimary() {
        // Compact mode swaps both getters to alternatePrimary and selectedIndex.
        return this.compactMode ? this.alternatePrimary : this.totalItems;
    }

    public final int getSecondary() {
        return this.compactMode ? this.selectedIndex : this.currentIndex;
    }

    public final void scheduleRefresh() {
        postNow(new MediaPlayerUiTask(this, 3));
    }

    public final void postRunnable(Runnable runnable, int i) {
        thread.post(new PlaylistInsertTask(this, i, runnable));
    }

    public final void playUri(String str, String str2, boolean flag, Runnable runnable) {
        setControlledSource(new AvTransportUriCallback(this, str, flag, str2, runnable));
    }

    @Override
    public final void onDeviceLost(CachedResponse event) {}

    @Override
    public final boolean isExclusive() {
        return false;
    }

    @Override
    public final MediaInfo getDatastore() {
        return datastore;
    }

    @Override
    public final boolean acceptsEvent(int mask) {
        // 0x20000 (131072) is always accepted, and it is the event type parseEvents posts. 0x8000
        // is accepted only with feature 32.
        return (0x20000 & mask) != 0 || (mask & 0x8000) != 0 && hasFeature(32);
    }

    public final boolean refreshControlState() {
        return updateControlState(false);
    }

    @Override
    public final boolean isOwnCommand(int command) {
        // An inclusive range of 29 command ids.
        return command >= 10000 && command <= 10028;
    }

    public final void queuePrevious() {
        MediaPlayerUiTask downloadTask = this.refreshTask;
        replaceCallback(downloadTask, downloadTask);
    }

    public final void queueNext() {
        MediaPlayerCompletionTask completionTask = this.completionListener;
        replaceCallback(completionTask, completionTask);
    }

    /**
     * The flag is stored on the shared LoadTask before it is queued, so the task carries the
     * latest call's value.
     */
    public final void queueSeek(boolean flag) {
        LoadTask loadTask = this.browseCallback;
        loadTask.withArgs(flag);
        replaceCallback(loadTask, this.browseCallback);
    }

    public final int getPlayingState() {
        return this.filterActive && !this.compactMode ? 1 : 0;
    }

    /**
     * Releases the browser only if this player still owns it.
     */
    @Override
    public final void onDestroy() {
        MediaSessionHolder.release(this);
    }

    public static final class DidlParser {

        // Applies the values of a transport event document to the player's state.
        public static void parseEvents(XmlPullParser xmlPullParser, JalrarenMediaPlayer player, int eventType)
                throws IOException, XmlPullParserException {
            // Runs until END_DOCUMENT (1) and acts only on START_TAG (2), reading each element's
            // first attribute as its value. Element names not listed keep -1 and are skipped.
            while (eventType != 1) {
                if (eventType == 2) {
                    String name = xmlPullParser.getName();
                    // Throws NullPointerException on a start tag with no name, before the switch
                    // is reached.
                    name.getClass();
                    int element = -1;
                    switch (name) {
                        case "TransportStatus": {
                            element = 0;
                            break;
                        }
                        case "X_RequestedTransportAction": {
                            element = 1;
                            break;
                        }
                        case "AVTransportURI": {
                            element = 2;
                            break;
                        }
                        case "TransportState": {
                            element = 3;
                            break;
                        }
                    }
                    switch (element) {
                        case 0: {
                            // The status text is kept in deviceHost, and the STOPPED branch below
                            // checks it for NO_NEXT_URI.
                            player.deviceHost = xmlPullParser.getAttributeValue(0);
                            if (!"OK".equals(player.deviceHost)) {
                                if ("NO_NEXT_URI".equals(player.deviceHost)) {
                                    // flags is 0 after STOPPED, so this branch advances only while
                                    // the device is in some other state; when it is stopped, the
                                    // TransportState branch does the advance.
                                    if (player.flags != 0) {
                                        int next = JalrarenMediaPlayer.findNextIndex(player);
                                        if (next != -1) {
                                            if (next < player.playlist.size()) {
                                                player.selectItem((MediaItem) player.playlist.get(next), true);
                                            }
                                        } else {
                                            WifiWakeLock wifiWakeLock = JalrarenHelper.wifiAndPower;
                                            if (wifiWakeLock != null) {
                                                wifiWakeLock.release(player);
                                            }
                                            // clearController must come before release, because
                                            // release leaves controller set.
                                            if (MediaSessionHolder.getBrowser(player) != null) {
                                                MediaSessionHolder.clearController();
                                                MediaSessionHolder.release(player);
                                            }
                                        }
                                    }
                                } else if (player.seekToItem(player.baseUrl)) {
                                    player.playNextItem(new MediaPlayerRefreshTask(player, 4));
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (!player.playlist.isEmpty()) {
                                try {
                                    String serviceHost;
                                    String uriHost = null;
                                    if (player.browseService != null && !"".equals(player.baseUrl)) {
                                        int serviceStart = player.browseService.controlUrl.indexOf("://")
                                                + 3;
                                        String controlUrl = player.browseService.controlUrl;
                                        // With no '/' after the host, indexOf returns -1 and
                                        // substring throws; the catch below logs it.
                                        serviceHost = controlUrl.substring(serviceStart, controlUrl.indexOf(47, serviceStart));
                                        int uriStart = player.baseUrl.indexOf("://") + 3;
                                        String url = player.baseUrl;
                                        uriHost = url.substring(uriStart, url.indexOf(47,
                                                uriStart));
                                    } else {
                                        serviceHost = "";
                                    }
                                    if (serviceHost.equals(uriHost) ||
                                            player.seekToItem(player.baseUrl)) {
                                        String attributeValue = xmlPullParser.getAttributeValue(0);
                                        int action;
                                        switch (attributeValue) {
                                            case "PREVIOUS": {
                                                action = 4;
                                                break;
                                            }
                                            case "NEXT": {
                                                action = 3;
                                                break;
                                            }
                                            case "PAUSE": {
                                                action = 2;
                                                break;
                                            }
                                            case "STOP": {
                                                action = 1;
                                                break;
                                            }
                                            case "PLAY": {
                                                action = 0;
                                                break;
                                            }
                                            default: {
                                                action = -1;
                                                break;
                                            }
                                        }
                                        // Only NEXT and PREVIOUS take effect; PLAY, PAUSE and STOP
                                        // are mapped but ignored. Each bit is cleared from
                                        // updateFlags after handleAction has run with it.
                                        if (action != 3) {
                                            if (action == 4) {
                                                player.handleAction(4096);
                                                player.updateFlags &= -4097;
                                            }
                                        } else {
                                            player.handleAction(2048);
                                            player.updateFlags &= -2049;
                                        }
                                    }
                                } catch (IndexOutOfBoundsException e2) {
                                    LogHandler.logDebugWithTrace("X_RquestdTrnsprtAction",
                                            player.baseUrl, e2);
                                }
                            }
                            break;
                        }
                        case 2: {
                            String str = xmlPullParser.getAttributeValue(0);
                            // An empty URI drops the session state. With options bit 1024 clear
                            // the playlist is also emptied, under its lock. The wake lock and
                            // media session are released either way.
                            if (str.equals("")) {
                                player.nextUri = "";
                                player.baseUrl = "";
                                player.currentItemData = null;
                                if ((player.options & 1024) == 0) {
                                    synchronized (player.playlist) {
                                        player.playlist.clear();
                                        player.currentIndex2 = 0;
                                    }
                                    WifiWakeLock wifiWakeLock = JalrarenHelper.wifiAndPower;
                                    if (wifiWakeLock != null) {
                                        wifiWakeLock.release(player);
                                    }
                                    player.scheduleSubtitleUpdate(0, player.currentSubId);
                                    // An index of -1 is sent as 255.
                                    NetworkEvent networkEvent = new NetworkEvent(player, 131072, player.state.index != -1 ? player.state.index : 255);
                                    player.postResult(networkEvent);
                                } else {
                                    WifiWakeLock wifiWakeLock2 = JalrarenHelper.wifiAndPower;
                                    if (wifiWakeLock2 != null) {
                                        wifiWakeLock2.release(player);
                                    }
                                }
                                if (MediaSessionHolder.getBrowser(player) != null) {
                                    MediaSessionHolder.clearController();
                                    MediaSessionHolder.release(player);
                                }
                            } else if (!str.equals(player.baseUrl) || str.equals(player.nextUri)) {
                                // Reached for a new URI, or for the queued next URI even when it
                                // equals baseUrl.
                                try {
                                    player.baseUrl = str;
                                    // A URI equal to currentPath is consumed once: currentPath is
                                    // cleared and no advance takes place.
                                    if (!str.equals(player.currentPath)) {
                                        if (str.equals(player.nextUri)) {
                                            player.advancing = true;
                                            MediaItem item;
                                            try {
                                                // Without flag 32 the index is pre-incremented and
                                                // the item after it is read. With currentIndex2 = 2,
                                                // the index becomes 3 and item 4 is taken.
                                                item = player.isFlagSet((byte) 32) ? (MediaItem) player.playlist.get(player.currentIndex2) :
                                                        (MediaItem) player.playlist.get(++player.currentIndex2 + 1);
                                            } catch (IndexOutOfBoundsException e2) {
                                                // Wrapping needs flag 64 and an index past the end.
                                                // get(1) then needs at least two items, or it throws
                                                // to the outer catch.
                                                if (player.isFlagSet((byte) 64) && player.currentIndex2 >= player.playlist.size()) {
                                                    player.currentIndex2 = 0;
                                                    item = (MediaItem) player.playlist.get(1);
                                                } else {
                                                    player.nextUri = "";
                                                    if (player.currentItemData != null) {
                                                        player.runWhenNearEnd(new PlayerStateTask(player, 6));
                                                    }
                                                    item = null;
                                                }
                                            }
                                            if (item != null) {
                                                player.selectItem(item, false);
                                                // nextUri takes the item's title, and later
                                                // AVTransportURI values are compared against it.
                                                player.nextUri = item.title;
                                            }
                                            player.scheduleRefresh();
                                        } else if (!"".equals(player.nextUri) &&
                                                !player.seekToItem(str)) {
                                            // Here the URI was neither the queued one nor found by
                                            // seekToItem while a next URI was pending, so the
                                            // playback state is reset and released.
                                            player.currentIndex2 = 0;
                                            player.nextUri = "";
                                            player.currentItemData = null;
                                            WifiWakeLock wifiWakeLock3 = JalrarenHelper.wifiAndPower;
                                            if (wifiWakeLock3 != null) {
                                                wifiWakeLock3.release(player);
                                            }
                                            if (MediaSessionHolder.getBrowser(player) != null) {
                                                MediaSessionHolder.clearController();
                                                MediaSessionHolder.release(player);
                                            }
                                        }
                                    } else {
                                        player.currentPath = "";
                                    }
                                    // True only when supported, with currentIndex2 in range,
                                    // baseUrl equal to that item's title, and a Song payload.
                                    player.queueSeek(!player.isUnsupported() &&
                                            player.currentIndex2 < player.playlist.size() && player.baseUrl.equals(((MediaItem) player.playlist.get(player.currentIndex2)).title) && ((MediaItem) player.playlist.get(player.currentIndex2)).payload instanceof Song);
                                } catch (Exception ignored) {
                                }
                                // The catch above swallows any exception, so this event is still
                                // posted with whatever state was set before the throw.
                                NetworkEvent networkEvent2 = new NetworkEvent(player, 131072, player.state.index != -1 ? player.state.index : 255);
                                player.postResult(networkEvent2);
                            }
                            break;
                        }
                        case 3: {
                            // States not listed leave flags unchanged.
                            switch (xmlPullParser.getAttributeValue(0)) {
                                case "PLAYING": {
                                    player.flags = 1;
                                    break;
                                }
                                case "PAUSED_PLAYBACK": {
                                    player.flags = 2;
                                    break;
                                }
                                case "TRANSITIONING": {
                                    player.flags = 3;
                                    break;
                                }
                                case "NO_MEDIA_PRESENT": {
                                    player.flags = 4;
                                    break;
                                }
                                case "STOPPED": {
                                    player.flags = 0;
                                    if ("NO_NEXT_URI".equals(player.deviceHost)) {
                                        int next = JalrarenMediaPlayer.findNextIndex(player);
                                        if (next == -1 || next >= player.playlist.size()) {
                                            player.playlist.size();
                                            WifiWakeLock wifiWakeLock4 = JalrarenHelper.wifiAndPower;
                                            if (wifiWakeLock4 != null) {
                                                wifiWakeLock4.release(player);
                                            }
                                            if (MediaSessionHolder.getBrowser(player) != null) {
                                                MediaSessionHolder.clearController();
                                                MediaSessionHolder.release(player);
                                            }
                                        } else {
                                            MediaItem item = (MediaItem) player.playlist.get(next);
                                            // currentIndex2 moves to next before either request is
                                            // sent.
                                            player.currentIndex2 = next;
                                            DeviceTask deviceTask = new DeviceTask(player, next, 0);
                                            // Items of any kind but 1 fetch metadata first through
                                            // a Browse request (BrowseMetadata, up to 500), and
                                            // the reply goes to EventCursorReader with deviceTask.
                                            // Without a browse service nothing happens, and invoke
                                            // failures are ignored.
                                            if (item.kind != 1) {
                                                if (player.browseService != null) {
                                                    NameValuePair[] nameValuePairArr = new NameValuePair[6];
                                                    nameValuePairArr[0] = new NameValuePair("ObjectID",
                                                            item.objectId);
                                                    nameValuePairArr[1] = new NameValuePair("BrowseFlag",
                                                            "BrowseMetadata");
                                                    nameValuePairArr[2] = new NameValuePair("Filter",
                                                            "*");
                                                    nameValuePairArr[3] = new NameValuePair("StartingIndex",
                                                            "0");
                                                    nameValuePairArr[4] = new NameValuePair("RequestedCount",
                                                            "500");
                                                    nameValuePairArr[5] = new NameValuePair("SortCriteria",
                                                            "");
                                                    try {
                                                        player.browseService.invokeAction("Browse", nameValuePairArr, null, null, new EventCursorReader(player,
                                                                item, deviceTask));
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            } else if (((Song) item.payload).isFresh()) {
                                                // Reached only for kind 1 items, whose payload must
                                                // be a Song or the cast throws. Playback starts only
                                                // when isFresh is true.
                                                player.playUri(item.title, player.buildDidlXml(item), false, deviceTask);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
        }
    }
}
