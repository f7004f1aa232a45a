package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import applet.AppletHost;
import app.applet.HandlerHolder;
import app.applet.MediaInfo;
import applet.PageView;
import core.AppLog;
import core.Codes;
import core.Connection;
import core.Icons;
import core.ZoneEvent;
import app.logging.ZoneManager;
import device.Addresses;
import app.device2.Device;
import device.MediaServerRegistry;
import discovery.Discovery;
import radio.client.PandoraClient;
import radio.client.Song;
import radio.client.Station;
import net.jalvovia.header.NameValuePair;
import app.tasks.MediaPlayerUiTask;
import tasks.PandoraLoginTask;
import app.tasks.PlaybackStartTask;
import app.tasks.PlayerActionTask;
import app.tasks.PlayerTaskRunnable;
import app.tasks.ResultParserHandler;
import app.tasks.TrackActionTask;
import app.http.XmlElementHandler;
import app.http.DeviceListener;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import util.Codec;
import app.device.AesCipher;
import app.device.Charsets;
import app.device.TextViewHelper;
import widget.ScrollableList;
import app.layout.WidgetElement;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JalrarenMediaPlayer extends AppletBase implements ZoneEvent.Listener, ScrollableList.OnScrollListener, DeviceListener {
    public int pendingFlags;
    public boolean autoPlay;
    public int listFlags;
    public int currentGeneration;
    public int activeFlags;
    public boolean busy;
    public boolean dragEnabled;
    public boolean stopped;
    public boolean filterActive;
    public boolean hasMoreItems;
    public CachedResponse currentContainer;
    public boolean hasMoreAlbums;
    public int totalItems;
    public ContentDirectoryService controlPoint;
    public int availableItems;
    public ContentDirectoryService browseService;
    public int alternatePrimary;
    public int selectedIndex;
    public boolean compactMode;
    public byte flagBits;
    public int availableAlbums;
    public boolean initialized;
    public int loadedAlbums;
    public int currentIndex;
    public boolean refreshPending;
    public String containerId;
    public boolean dualListMode;
    public int retryCount;
    public int currentScrollIndex;
    public int firstVisible2;
    public String baseUrl;
    public int currentIndex2;
    public byte trackFlags;
    public Device currentEntry;
    public Station currentItemData;
    public PlaybackCallback listener;
    public String pandoraCredentials;
    public String pendingCredentials;
    public boolean pandoraPremium;
    public boolean hasPandora;
    public MediaInfo datastore;
    public HashMap drawableCache;
    public HashMap iconMap;
    public Connection connection;
    public boolean canNavigate = true;
    public short selectedSource = -1;
    public final ArrayList playlist = new ArrayList<>();
    public final ArrayList pendingRequests = new ArrayList<>();
    public boolean isFirstDevice = true;
    public String rootTag = "_axroot_";
    public String containerTitle = "";
    public int errorCount = 0;
    public String currentLabel = "";
    public String nextUri = "";
    public String currentUrl = "";
    public PandoraClient pandoraClient = new PandoraClient();
    public boolean isDirty = false;
    public boolean closing = false;
    public final MediaPlayerUiTask refreshTask = new MediaPlayerUiTask(this, 0);
    public boolean pandoraStarted = false;
    public boolean scrollPending = false;
    public final PlayerState state = new PlayerState();

    public static final class PlayerState implements Cloneable {
        public boolean valid;
        public byte[] data;
        public byte currentId;
        public byte flags;
        public byte status;
        public int index = -1;
        public byte mode = -1;

        // Zone indices 0..95 are real zones
        public final boolean hasValidIndex() {
            int index = this.index;
            return index >= 0 && index < 96;
        }

        public final boolean isRemote() {
            return (flags & 0xa) != 0;
        }

        @Override
        public final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        public final boolean isActive() {
            return (flags & 1) != 0;
        }

        public final boolean isGrouped() {
            return (flags & 4) != 0;
        }
    }

    public static final class MediaItem implements Cloneable {
        public int flags;
        public int index;
        public int kind;
        public byte kind2;
        public boolean selected;
        public String objectId;
        public String title;
        public String subtitle;
        public String artist;
        public String album;
        public String albumArtUri;
        public Object payload;
        public TextStyle style;
        public Map<Bitmap, Drawable> drawables;

        public MediaItem(Map<Bitmap, Drawable> map) {
            drawables = map;
        }

        public final void applyStyle(TextStyle style, AXTextView view, AXTextView template) {
            if (this.style != style || view.getTag() != style) {
                this.style = style;
                if (template != null) {
                    view.applyTextSize(0, template.getTextSize());
                } else {
                    TextViewHelper.applyTextStyle(view, style);
                }
                view.setTypeface(this.style.typeface);
                int lineCount = this.style.lineCount;
            }
        }

        @Override
        public final Object clone() {
            try {
                MediaItem item = (MediaItem) super.clone();
                item.style = null;
                return item;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    public static final class InfoPage extends PageView.TextPage {
        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            MediaInfo.Panel panel = contentView;
            if (panel != null) {
                panel.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public InfoPage(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }
    }

    public final void updateControlledSource(XmlElementHandler callback) {
        if (controlPoint == null) {
            if (callback != null) {
                callback.onElement(null, 0, null, null, null);
            }
        } else if (this.state.isActive()) {
            byte currentId = this.state.currentId;
            if (currentId != -1) {
                try {
                    NameValuePair[] args = {new NameValuePair("ControlledSource", Integer.toString(currentId))};
                    controlPoint.invoke("X_SetControlledSource", args, null, null, callback);
                } catch (Exception e) {}
            } else {
                AppLog.warn("set_controlled_source", "MediaPlayer not valid");
            }
        } else {
            if (isZoneValid(this.state.index, true)) {
                ZoneManager.Zone[] zones = ZoneManager.getInstance().zones;
                PlayerState state = this.state;
                if (zones[state.index].connection == connection && !ZoneManager.Source.isLocal(state.currentId)) {
                    try {
                        NameValuePair[] args = {new NameValuePair("ControlledSource", Integer.toString(this.state.currentId + 18))};
                        controlPoint.invoke("X_SetControlledSource", args, null, null, callback);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            if (callback != null) {
                callback.onElement(null, 0, null, null, null);
            }
        }
    }

    public final void startPlayback(MediaItem item) {
        if (containerId == null) {
            compactMode = false;
            Iterator iterator = getVisibleElements(69).iterator();
            PageView.ListPage page;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                page = (PageView.ListPage) ((WidgetElement) iterator.next()).view;
            } while (totalItems == 0 || page instanceof PageView.DualListPage && dualListMode);
            pendingFlags |= 8;
            return;
        }
        if (!dragEnabled && item != null) {
            if (item.kind != 1) {
                byte kind2 = item.kind2;
                if (kind2 == 2) {
                    if (browseService != null) {
                        compactMode = true;
                        synchronized (pendingRequests) {
                            pendingRequests.add(Integer.valueOf(++currentGeneration));
                        }
                        try {
                            dragEnabled = true;
                            runOnUi(new MediaPlayerUiTask(this, 2));
                            NameValuePair[] args = {new NameValuePair("ObjectID", containerId),
                                    new NameValuePair("BrowseFlag", "BrowseDirectChildren"), new NameValuePair("Filter", "*"),
                                    new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                                    new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
                            browseService.invoke("Browse", args, 0, !"_axroot_".equals(rootTag), new BrowseHandler());
                        } catch (Exception e) {}
                    }
                } else if (kind2 == 1) {
                    pendingFlags |= 0x80000000;
                    listFlags |= 2;
                    runOnUiDelayed(new PlayerTaskRunnable(this, item, 0), 10);
                }
            } else if (compactMode) {
                nextUri = "";
                synchronized (playlist) {
                    playlist.clear();
                    currentIndex2 = 0;
                    firstVisible2 = 0;
                    currentScrollIndex = 0;
                }
                currentItemData = (Station) item.payload;
                postDelayed(new TrackActionTask(this, item, 0), 0);
            } else {
                compactMode = true;
                int generation;
                synchronized (pendingRequests) {
                    generation = currentGeneration + 1;
                    currentGeneration = generation;
                    pendingRequests.add(Integer.valueOf(generation));
                }
                if (!"_axroot_".equals(rootTag)) {
                    pushHistory();
                }
                containerTitle = host.activity.getString(com.jalraren.mobileapp.R.string.pandora_service);
                alternatePrimary = 0;
                selectedIndex = 0;
                containerId = "_axpandora_";
                dragEnabled = true;
                runOnUi(new MediaPlayerUiTask(this, 4));
                if (!pandoraStarted) {
                    if (pandoraCredentials == null || pendingCredentials == null) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(host.activity);
                        pandoraCredentials = defaultSharedPreferences.getString("axpandora", null);
                        pendingCredentials = defaultSharedPreferences.getString("axpandora_cred", null);
                        pandoraPremium = defaultSharedPreferences.getBoolean("axpandora_premium", false);
                    }
                    if (pandoraCredentials != null && pendingCredentials != null) {
                        // The key for the stored credentials is built from the device id and the user name
                        StringBuilder builder = new StringBuilder(android.support.v4.media.b_2.b(new StringBuilder()
                                .append(Settings.Secure.getString(host.activity.getContentResolver(), "android_id")), pandoraCredentials,
                                "KEY_SALT_PLACEHOLDER"));
                        int length = builder.length();
                        if (length > 256) {
                            builder.delete(256, length);
                        }
                        byte[] bytes = builder.toString().getBytes();
                        AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(bytes);
                        String password = new String(cipher.crypt(Codec.decode(pendingCredentials.getBytes())), Charsets.DEFAULT);
                        host.postToWorker(new PandoraLoginTask(this, password, generation));
                    } else {
                        host.awaitingResult = true;
                        Intent intent = new Intent(host.activity.getBaseContext(), AccountCredentialsForm.class);
                        intent.putExtra("status", 0);
                        AccountCredentialsForm.setPendingCallback(new PlaybackStartTask(this, generation));
                        host.activity.startActivityForResult(intent, 100);
                        canNavigate = false;
                    }
                }
            }
        }
    }

    public final void browseMetadata(MediaItem item, boolean updateNext) {
        if (item.kind != 1) {
            if (browseService != null) {
                NameValuePair[] args = {new NameValuePair("ObjectID", item.objectId), new NameValuePair("BrowseFlag", "BrowseMetadata"),
                        new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"), new NameValuePair("SortCriteria", "")};
                try {
                    browseService.invoke("Browse", args, null, null, new ResultParserHandler(this, item, updateNext));
                } catch (Exception e) {}
            }
        } else if (((Song) item.payload).isFresh()) {
            playUri(item.title, buildDidlXml(item), true, null);
            if (updateNext) {
                nextUri = item.title;
            }
        }
    }

    // Relative artwork paths are resolved against the owning device
    public final String buildArtworkUrl(byte[] data, int offset, int length, Device owner) {
        String url = new String(data, offset, length);
        if (!url.contains("://") && owner != null) {
            InetAddress address = owner.address;
            if (address != null && length > 1) {
                url = String.format("http://%s%s/artwork%s", Addresses.format(address), owner.connection.model == 20 ? ":8080" : "", url);
            }
        }
        return url;
    }

    public final void setIndex(int index) {
        if (compactMode) {
            selectedIndex = index;
        } else {
            currentIndex = index;
        }
    }

    @Override
    public final void onScrollChanged(ScrollableList list) {
        int i = 0;
        scrollPending = false;
        ViewGroup parent = (ViewGroup) ((View) list).getParent();
        if (parent instanceof PageView.ListPage) {
            PageView.ListPage page = (PageView.ListPage) parent;
            int type = page.element.layoutType;
            HashMap drawables;
            if (type != 0 && type != 6 && type != 2) {
                if (type != 3) {
                    return;
                }
                drawables = iconMap;
            } else {
                drawables = drawableCache;
            }
            int scrollY = page.contentView.getScrollY();
            int bottom = page.contentView.getHeight() + scrollY;
            synchronized (list) {
                int childCount = page.listLayout.getChildCount();
                for (; i < childCount; i++) {
                    AXTextView view = page.getItemView(i);
                    if (view != null && view.getTag() instanceof MediaItem) {
                        MediaItem tag = (MediaItem) view.getTag();
                        if (view.getTop() + view.getHeight() >= scrollY) {
                            if (view.getTop() > bottom) {
                                return;
                            }
                            if (i == childCount - 1) {
                                int layoutType = page.element.layoutType;
                                if (layoutType != 0 && layoutType != 6 && layoutType != 2) {
                                    if (layoutType != 3) {
                                        return;
                                    }
                                    if (hasMoreAlbums && (activeFlags & 0x20000000) == 0 && loadedAlbums < availableAlbums) {
                                        pendingFlags |= 0x20000000;
                                    }
                                } else if (hasMoreItems && (activeFlags & 0x10000000) == 0 && totalItems < availableItems) {
                                    pendingFlags |= 0x10000000;
                                }
                            }
                            if (!tag.selected && tag.subtitle != null) {
                                loadArtwork(view, tag, page, drawables);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    public final MediaItem getCurrentEntry() {
        synchronized (playlist) {
            if (currentIndex2 < playlist.size()) {
                MediaItem item = (MediaItem) playlist.get(currentIndex2);
                String currentLabel = this.currentLabel;
                if (currentLabel != null && currentLabel.equals(item.title)) {
                    return item;
                }
            }
            return null;
        }
    }

    public final void showAllViews() {
        for (WidgetElement element : getVisibleElements(130)) {
            PageView.TextPage page = (PageView.TextPage) element.view;
            page.contentView.setVisibility(0);
            page.headerView.setVisibility(0);
        }
        for (WidgetElement element : getVisibleElements(77)) {
            PageView.ListPage page = (PageView.ListPage) element.view;
            page.contentView.setVisibility(0);
            page.headerView.setVisibility(0);
        }
        for (WidgetElement element : getElements(5)) {
            PlayerPage page = (PlayerPage) element.view;
            page.expanded = false;
            PlayerPage.Controls controls = page.controls;
            int controlsState = PlayerPage.Controls.STATE;
            controls.refresh();
        }
    }

    public final MediaItem findVisibleEntry() {
        for (WidgetElement element : getVisibleElements(69)) {
            View view = ((PageView.ListPage) element.view).getItemView(getSelectedPosition());
            if (view != null) {
                return (MediaItem) view.getTag();
            }
        }
        return null;
    }

    @Override
    public final void onDeviceFound(CachedResponse found) {
        try {
            if (state.isActive() && found.deviceType.endsWith("MediaManager:1")) {
                if (state.currentId != -1) {
                    Device currentEntry = this.currentEntry;
                    if (currentEntry != null) {
                        InetAddress address = currentEntry.address;
                        if (address != null && address.getHostAddress().equals(new URL(found.location).getHost())) {
                            for (CachedResponse child : (ArrayList<CachedResponse>) found.embeddedDevices) {
                                int indexOf = child.deviceId.indexOf(95);
                                if (indexOf == -1) {
                                    continue;
                                }
                                String deviceId = child.deviceId;
                                indexOf++;
                                if (Integer.parseInt(deviceId.substring(indexOf), 16) == Codes.sourceIndex(state.currentId)) {
                                    selectDevice(child);
                                    break;
                                }
                            }
                            if (isFirstDevice && currentContainer != null) {
                                AppLog.info("AX_MPlay Applet", "Device found: " + found.friendlyName);
                                if (!filterActive && !dragEnabled) {
                                    synchronized (currentContainer) {
                                        if (!closing) {
                                            addRootEntry(totalItems, host.activity.getString(com.jalraren.mobileapp.R.string.local_music_library), "0",
                                                    0, (Drawable) drawableCache.get(Icons.getInstance().localLibrary), !autoPlay);
                                        }
                                    }
                                }
                                isFirstDevice = false;
                            }
                            return;
                        }
                    }
                }
            } else if (!state.isActive() && found.deviceType.endsWith("MultiZoneAmp:1")) {
                Device hostDevice = host.device;
                if (hostDevice != null) {
                    InetAddress address = hostDevice.address;
                    if (address != null && address.getHostAddress().equals(new URL(found.location).getHost())) {
                        boolean bound = ZoneManager.getInstance().zones[state.index].connection == connection;
                        ZoneManager.Input input = ZoneManager.getInstance().zones[state.index].getInput();
                        for (CachedResponse child : (ArrayList<CachedResponse>) found.embeddedDevices) {
                            if (bound) {
                                int indexOf = child.deviceId.indexOf(122);
                                if (indexOf == -1) {
                                    continue;
                                }
                                String deviceId = child.deviceId;
                                indexOf++;
                                if (Integer.parseInt(deviceId.substring(indexOf)) != state.index) {
                                    continue;
                                }
                                selectDevice(child);
                            } else if (input != null) {
                                int indexOf = child.deviceId.indexOf(109);
                                if (indexOf == -1) {
                                    continue;
                                }
                                String deviceId = child.deviceId;
                                indexOf++;
                                if (Integer.parseInt(deviceId.substring(indexOf)) != input.sourceId - 18) {
                                    continue;
                                }
                                selectDevice(child);
                            }
                            break;
                        }
                        if (isFirstDevice && currentContainer != null) {
                            AppLog.info("AX_MPlay Applet", "Device found: " + found.friendlyName);
                            if (!filterActive && !dragEnabled) {
                                synchronized (currentContainer) {
                                    if (!closing) {
                                        addRootEntry(totalItems, host.activity.getString(com.jalraren.mobileapp.R.string.local_music_library), "0", 0,
                                                (Drawable) drawableCache.get(Icons.getInstance().localLibrary), !autoPlay);
                                        if (hasPandora) {
                                            addRootEntry(totalItems, host.activity.getString(com.jalraren.mobileapp.R.string.pandora_service), "1", 1,
                                                    (Drawable) drawableCache.get(Icons.getInstance().pandoraService), !autoPlay);
                                        }
                                    }
                                }
                            }
                            isFirstDevice = false;
                        }
                        return;
                    }
                }
            } else {
                ContentDirectoryService service = found.getService();
                if (service != null) {
                    CachedResponse serviceDevice = service.device;
                    if (serviceDevice != null) {
                        MediaServerRegistry registry = MediaServerRegistry.instance;
                        if (registry != null) {
                            CachedResponse mediaServer = registry.mediaServer;
                            if (mediaServer != null && serviceDevice.udn.equals(mediaServer.udn)) {
                                browseService = service;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onInit() {
        initialized = true;
        running = true;
        try {
            AppletHost host = this.host;
            host.titleVisible = false;
            host.controlsVisible = true;
            host.listVisible = true;
            (datastore = new MediaInfo()).title = host.activity.getString(com.jalraren.mobileapp.R.string.now_playing);
            Discovery finder = JalrarenHelper.discovery;
            if (finder != null) {
                Iterator<Device> iterator = finder.devices.iterator();
                while (iterator.hasNext()) {
                    Device candidate = iterator.next();
                    PlayerState state = this.state;
                    if (state.valid && candidate.type == 6 || candidate.hasZone(state.index)) {
                        this.host.device = candidate;
                        connection = candidate.connection;
                        break;
                    }
                }
            }
            this.host.start();
            AppLog.info("AX_MPlay Applet",
                    new StringBuilder().append("init - ")
                    .append(this.state.hasValidIndex() ? ZoneManager.getInstance().zones[this.state.index].getDisplayName(this.host.activity) : " PageZone").toString());
            if (firmware.version > 589815 && this.state.hasValidIndex()) {
                TextStyle.configure(this.state);
            }
        } catch (Exception e) {
            AppLog.error("AX_MPlay Applet", "init failed", e);
            shutdown();
            return false;
        }
        pendingFlags |= 5;
        retryCount = 0;
        ZoneManager.getInstance().register(this, true);
        if (running && host.readyTask != null) {
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler == null) {
                try {
                    Thread.sleep(10L);
                    Handler retryHandler = HandlerHolder.getInstance().getHandler();
                    if (retryHandler != null) {
                        retryHandler.post(host.readyTask);
                    }
                } catch (InterruptedException e) {}
            } else {
                handler.post(host.readyTask);
            }
        }
        int index = this.state.index;
        if (index == -100) {
            setZone(255);
        } else {
            setZone(index == -1 ? 255 : index);
        }
        return true;
    }

    public final PageView.ListPage findContainer(AXTextView view) {
        View parent;
        for (parent = (ViewGroup) view.getParent(); parent != null && !(parent instanceof PageView); parent = (ViewGroup) parent.getParent()) {}
        return (PageView.ListPage) parent;
    }

    @Override
    public final void onReset() {
        if (!"_axroot_".equals(rootTag)) {
            compactMode = true;
        } else {
            compactMode = false;
            containerId = null;
        }
        pendingFlags |= 4;
        if (state.isActive() && state.currentId == -1) {
            pendingFlags |= 1;
        }
        activeFlags = 0;
        retryCount = 0;
        if (JalrarenHelper.startupFlags != 0) {
            activeFlags = 8192;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final AXTextView cloneTextView(AXTextView view) {
        AXTextView copy = new AXTextView(view.getContext());
        copy.setHorizontalFadingEdgeEnabled(view.isHorizontalFadingEdgeEnabled());
        copy.setMarqueeRepeatLimit(view.getMarqueeRepeatLimit());
        copy.setScrollingMode(view.getScrollingMode());
        copy.setEllipsize(view.getEllipsize());
        copy.setMaxLines(view.getMaxLines());
        copy.setTransformationMethod(view.getTransformationMethod());
        copy.setGravity(view.getGravity());
        copy.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        Drawable[] compoundDrawables = view.getCompoundDrawables();
        copy.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
                compoundDrawables[3]);
        copy.setCompoundDrawablePadding(view.getCompoundDrawablePadding());
        copy.copyTextSettings(view);
        copy.setTypeface(view.getTypeface());
        copy.setPaintFlags(view.getPaintFlags());
        copy.setClickable(view.isClickable());
        copy.setTextColor(view.getTextColors());
        copy.setBackground(view.getBackground());
        copy.setSelected(view.isSelected());
        copy.setText(view.getText());
        copy.setTag(view.getTag());
        copy.setId(view.getId());
        copy.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        copy.setOnCreateContextMenuListener(view.getOnCreateContextMenuListener());
        copy.setOnTouchListener(view.getOnTouchListener());
        return copy;
    }

    public final boolean updateControlState(boolean toggle) {
        boolean compact = compactMode;
        boolean result = true;
        if (compact) {
            if (toggle) {
                flagBits ^= 0xffffff80;
                int index;
                dispatch(new ZoneEvent(this, 0, (index = state.index) == -1 ? 255 : index));
                if ((flagBits & ~0x7f) != 0) {
                    host.postToWorker(new PlayerActionTask(this, 2));
                    return true;
                }
                return false;
            }
            return (flagBits & ~0x7f) == 0 ? false : result;
        }
        ZoneManager.Source source = currentSource();
        return source == null || (source.getFlags(this.connection) & ~0x7f) == 0 ? false : result;
    }
}
