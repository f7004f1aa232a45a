package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import applet.AppletHost;
import app.applet.MediaInfo;
import app.applet.PageHostView;

import config.SystemConfig;

import control.Controller;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.layout.TextStyle;
import layout.AppletPanel;
import app.layout.Page;
import app.layout.Page2;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import net.jalvovia.header.NameValuePair;

import com.jalraren.mobile.Applets.Impl.BrowseResultHandler;
import app.tasks.PlayerActionTask;
import app.tasks.PlayerCommandTask;
import app.tasks.PlayerRefreshTask;
import tasks.PlayerResetTask;
import app.tasks.PlayerStateTask;
import tasks.PlayerUiTask;
import tasks.ScrollToItemTask;

import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;

import app.device.Charsets;
import app.device.TextViewHelper;

import escape.Escapers;

import app.logging.CommandHolder;
import app.logging.NetworkEvent;
import zone.ZoneCodes;
import app.logging.ZoneManager;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {
    /**
     * A 1 x 1 ALPHA_8 bitmap, created once and shared by all instances.
     */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public int pendingFlags;
    public int selectedZone;
    public boolean browsing;
    public HttpResourceLoader currentTask;
    public CachedResponse currentContainer;
    public ContentDirectoryService browseService;
    public boolean optionsEnabled;
    public byte options;
    public int itemWidth;
    public int itemHeight;
    public boolean layoutDone;
    public int firstVisible;
    public int currentIndex;
    public PlaybackCallback browseCallback;
    public int lastVisible;
    public String pendingTitle;
    public int requestCount;
    public boolean autoPlay;
    public boolean shuffle;
    public boolean repeat;
    public int volume;
    public int position;
    public HashMap drawableCache;
    public HashMap iconMap;
    public CommandHolder connection;
    public final HashMap imageCache = new HashMap<>();
    /**
     * -1 until a scroll token is assigned.
     */
    public short scrollToken = -1;
    public final ArrayList playlist = new ArrayList<>();
    public final ArrayList rowItems = new ArrayList<>();
    public final ArrayList pendingRequests = new ArrayList<>();
    public String baseUrl = "";
    public int pageIndex = 0;
    public final String[] titles = new String[20];
    public String currentUri = "";
    public String nextUri = "";
    public boolean paused = false;
    public boolean loading = false;
    public boolean needsUpdate = false;
    public boolean selectionLocked = false;
    public final PlayerStateTask stateTask = new PlayerStateTask(this, 0);
    public final PlayerRefreshTask refreshTask = new PlayerRefreshTask(this, 0);
    public boolean connected = false;
    public final PlayerState state = new PlayerState();

    public static final class PlayerState implements Cloneable {
        public boolean followPage;
        public byte[] buffer;
        public byte currentId;
        public byte flags;
        public byte sourceId;
        public int index = -1;
        public byte group = -1;

        public final boolean hasValidIndex() {
            int idx = index;
            // Valid zone indexes are 0..95, and -1 means none.
            return idx >= 0 && idx < 96;
        }

        public final boolean hasAudioOutput() {
            return (flags & 0xA) != 0;
        }

        @Override
        public final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e10) {
                return null;
            }
        }

        public final boolean isActive() {
            return (flags & 1) != 0;
        }

        public final boolean isLocked() {
            return (flags & 4) != 0;
        }
    }

    public static final class MediaItem implements Cloneable {
        public int kind;
        public int duration;
        public int index;
        public byte type;
        public boolean selected;
        public String objectId;
        public String subtitle;
        public String albumArtUri;
        public String title;
        public String album;
        public String artist;
        public Object payload;
        public TextStyle style;
        public Map<Bitmap, Drawable> drawables;

        public MediaItem(Map<Bitmap, Drawable> map) {
            drawables = map;
        }

		public final void applyStyle(TextStyle textStyle, AXTextView btnOrTh, AXTextView view) {
			// A style is reapplied when it changed or when the view's tag no longer holds it. A
			// reference view supplies the text size instead of the style.
			if (style != textStyle || btnOrTh.getTag() != textStyle) {
				style = textStyle;
				if (view != null) {
					btnOrTh.setTextSizeDimension(0, view.getTextSize());
				} else {
					TextViewHelper.applyTextStyle(btnOrTh, style);
				}
				btnOrTh.setTypeface(style.typeface);
				int lc = style.lineCount;
			}
		}

        @Override
        public final Object clone() {
            try {
                MediaItem mediaitem = (MediaItem) super.clone();
                // The copy shares every other field with the source, but its style is cleared so
                // the next applyStyle on it always applies.
                mediaitem.style = null;
                return mediaitem;
            } catch (CloneNotSupportedException e0) {
                return null;
            }
        }

    }

    public static final class PlayerSetup extends PageHostView.StackedPageView {
		@Override
		public final void setInstance(AppletBase appletBase) {
			super.setInstance(appletBase);
			MediaInfo.PlayerOverlayView media = trackLayout;
			if (media != null) {
				media.setDatastore(((JalrarenMediaPlayer) appletBase).datastore);
			}
		}

        public PlayerSetup(Context context, WidgetElement widgetElement, AppletBase appletBase) {
            super(context, widgetElement, appletBase);
        }
    }

    public interface PlaybackTask extends Runnable {
    }

    @Override
    public final boolean canShow(Page2 page, WidgetElement element) {
        PlayerState state = this.state;
        int zone;
        if (state.followPage) {
            zone = page.zone;
        } else {
            zone = state.index;
        }
        TextStyle elementApplet = element.applet;
        int elementId = elementApplet.id;
        if (elementId <= 589815 && applet.id <= 589815) {
            if (elementId == host.id) {
                return canShowOption(page, zone);
            }
        } else {
            TextStyle current = applet;
            if (current.id == elementId || current.uid == elementApplet.uid) {
                TextStyle textStyle = TextStyle.fromElement(element);
                if (textStyle != null) {
                    PlayerState styleState = textStyle.zoneState;
                    if (styleState.index == zone || styleState.followPage && page.zone == zone) {
                        return canShowOption(page, zone);
                    }
                }
            }
        }
        return false;
    }

    public final void setPanelVisible(AppletPanel panel, boolean visible) {
        // Visibility 8 is View.GONE and 0 is View.VISIBLE. Nothing happens for an empty panel or
        // when it already has the asked-for visibility.
        if (panel.itemCount > 0 && visible == (panel.getVisibility() == 8)) {
            TransitionManager.beginDelayedTransition(host.panel.container, new AutoTransition());
            if (visible) {
                panel.setVisibility(0);
            } else {
                panel.setVisibility(8);
            }
        }
    }

    public final void scrollToIndex(int index, short token) {
        // A request whose token differs from the current scrollToken is dropped, so outdated
        // scroll requests do nothing.
        if (token == scrollToken) {
            postWithItems(new ScrollToItemTask(this, token, index), playlist);
        }
    }

    public final boolean toggleOption(byte option) {
        if (optionsEnabled) {
            byte current = options;
            boolean set;
            // The bit is flipped, and the return value is its new state.
            if ((current & option) != 0) {
                options = (byte) (current & ~option);
                set = false;
            } else {
                options = (byte) (current | option);
                set = true;
            }
            int zone = state.index;
            // A zone of -1 is sent as 255.
            sendEvent(new NetworkEvent(this, 0, zone == -1 ? 255 : zone));
            if (playlist.size() > 0) {
                try {
                    // Clearing option 32 plays the item after currentIndex, and setting it replays
                    // the current one. Clearing option 64 drops the queued URI and plays an empty
                    // one. An index past the end throws, and the catch below keeps the toggled bit
                    // anyway.
                    if (option == 32) {
                        if (!set) {
                            playItem((MediaItem) playlist.get(currentIndex + 1), true);
                        } else {
                            playItem((MediaItem) playlist.get(currentIndex), true);
                        }
                    } else if (option == 64 && !set) {
                        nextUri = "";
                        playUri("", "", true, null);
                    }
                } catch (Exception e) {
                    // the toggle stands even when the playlist could not follow it
                }
            }
            return set;
        }
        ZoneManager.Source source = currentSource();
        // With options disabled, nothing is changed; the result reports whether the current source
        // has any flag above 0x7f.
        return source != null && (source.getFlags(this.connection) & ~0x7f) != 0;
    }

    @Override
    public final boolean canAccept(WidgetElement view) {
        boolean accepted = super.canAccept(view);
        if (!accepted) {
            if (host.id <= 589815) {
                return false;
            }
            TextStyle current = applet;
            TextStyle other = view.getApplet();
            if (current.id != other.id && current.uid != other.uid) {
                return false;
            }
        }
        return host.panel == applet.host.panel;
    }

    public final boolean selectController(int zone) {
        SystemConfig config = JalrarenHelper.config;
        boolean changed = false;
        if (config != null) {
            // For an inactive state whose zone has an input, only the controller holding that
            // input's owner is used. If none matches, false is returned without falling back to
            // the zone loop. The zone must be 0..95 to index zones.
            if (!state.isActive()) {
                ZoneManager.Input input = ZoneManager.getInstance().zones[zone].getInput();
                if (input != null) {
                    for (Controller controller : JalrarenHelper.config.controllers) {
                        CommandHolder owner = input.owner;
                        CommandHolder holder = controller.holder;
                        if (owner == holder) {
                            // The return value is true only when the connection actually changes.
                            boolean result = this.connection != holder;
                            host.controller = controller;
                            this.connection = holder;
                            return result;
                        }
                    }
                    return changed;
                }
            }
            for (Controller controller : JalrarenHelper.config.controllers) {
                if (controller.handlesZone(zone)) {
                    CommandHolder holder = controller.holder;
                    if (this.connection != holder) {
                        changed = true;
                    }
                    host.controller = controller;
                    this.connection = holder;
                    return changed;
                }
            }
        }
        return changed;
    }

    @Override
    public final void onDeactivate() {
        super.onDeactivate();
        currentUri = "";
        // The pending load is cancelled before the reset task is posted.
        HttpResourceLoader loader = currentTask;
        if (loader != null) {
            loader.cancel(true);
            currentTask = null;
        }
        browsing = false;
        host.post(new PlayerResetTask(this, 2));
        if (state.isActive()) {
            state.currentId = -1;
        }
        updateViews();
    }

    public final void browse(ContentDirectoryService service, MediaItem item, int index, int mode, PlaybackTask callback) {
        // The && terms bind first, so mode 1 sends the request without the null checks that mode 2
        // has.
        if (mode == 1 || mode == 2 && service != null && item != null) {
            service.invokeAction("Browse",
                    new NameValuePair[]{new NameValuePair("ObjectID", item.objectId), new NameValuePair("BrowseFlag", "BrowseMetadata"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "")}, null, null, new BrowseResultHandler(this, mode, item, index, callback, service));
        }
        // The callback must be a PlaybackCallback. It is called once invokeAction returns,
        // whatever the mode, even when no request was sent.
        if (callback != null) {
            ((PlaybackCallback) callback).onResult(service, index);
        }
    }

    // Selects the container entry that matches the current source ("_" + hex code),
    // the zone ("z" + zone) or the input ("m" + input number - 18).
    public final void syncSelection(boolean byZone, boolean bySource) {
        if (!selectionLocked) {
            if (state.isActive()) {
                if (bySource) {
                    CachedResponse container = currentContainer;
                    if (container != null) {
                        for (CachedResponse child : (ArrayList<CachedResponse>) container.children) {
                            int separator = child.id.indexOf('_');
                            if (separator != -1 && state.currentId != -1) {
                                // The suffix after '_' is parsed as hex, and the one after 'z' or
                                // 'm' as decimal. A non-numeric suffix throws
                                // NumberFormatException, which is not caught here.
                                if (Integer.parseInt(child.id.substring(separator + 1), 16) == ZoneCodes.toCode(state.currentId)) {
                                    selectDevice(child);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (byZone && currentContainer != null) {
                // The zone branch indexes zones with state.index, so the index must be 0..95 here.
                boolean ownsZone = ZoneManager.getInstance().zones[state.index].owner == this.connection;
                ZoneManager.Input input = ZoneManager.getInstance().zones[state.index].getInput();
                for (CachedResponse child : (ArrayList<CachedResponse>) currentContainer.children) {
                    if (ownsZone) {
                        int separator = child.id.indexOf('z');
                        if (separator != -1) {
                            if (Integer.parseInt(child.id.substring(separator + 1)) == state.index) {
                                selectDevice(child);
                                return;
                            }
                        }
                    } else {
                        // With no input, the loop ends before any child is checked.
                        if (input == null) {
                            return;
                        }
                        int separator = child.id.indexOf('m');
                        if (separator != -1) {
                            if (Integer.parseInt(child.id.substring(separator + 1)) == input.number - 18) {
                                selectDevice(child);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void setPaused(boolean paused) {
        synchronized (this) {
            this.paused = paused;
            if (!paused) {
                AppletHost appletHost = host;
                // Resuming posts an action only while the host is active and nothing is loading;
                // pausing posts nothing.
                if (appletHost.active && !loading) {
                    appletHost.post(new PlayerActionTask(this, 0));
                }
            }
        }
    }

    public final void onZoneChanged(int zone) {
        PlayerState state = this.state;
        if (state.index == zone) {
            if (applet.id > 589815 && state.isActive()) {
                TextStyle.refreshZone(state);
                if (state.currentId == -1 && state.sourceId != -1) {
                    pendingFlags |= 1;
                }
            }
            if ((state.flags & 8) != 0) {
                boolean wasActive = state.isActive();
                ZoneManager.Source source;
                // zones is indexed only for 0..95, the same range hasValidIndex accepts; any other
                // zone counts as having no source.
                if (zone >= 0 && zone < 96) {
                    source = ZoneManager.getInstance().zones[zone].getSource();
                } else {
                    source = null;
                }
                if (source == null) {
                    runOnUi(new PlayerCommandTask(this, 1));
                    return;
                }
                // When the zone already reports this source, the method returns here, so the UI
                // tasks and queueNext below run only when the source changes.
                byte previous = state.sourceId;
                byte sourceId = (byte) source.id;
                if (previous == sourceId) {
                    return;
                }
                state.sourceId = sourceId;
                // A registrable source makes the state active and clears currentId. Otherwise
                // currentId comes from the zone code, or from sourceId - 18 (source 20 gives 2,
                // matching the "m" child ids that syncSelection looks for).
                if (canRegister(source, zone)) {
                    state.flags |= 1;
                    state.currentId = -1;
                } else {
                    state.flags &= ~1;
                    if (ZoneManager.Source.hasCode(state.sourceId)) {
                        state.currentId = ZoneCodes.toCode(state.sourceId);
                    } else {
                        state.currentId = (byte) (state.sourceId - 18);
                    }
                }
                selectController(zone);
                // Selection is resynced only on a change from active to inactive.
                if (wasActive && !state.isActive()) {
                    syncSelection(true, true);
                }
                updateViews();
            }
            ZoneManager.Input input;
            if (isValidSource(zone, true) && (state.isActive() || (input = ZoneManager.getInstance().zones[zone].getInput()) == null || input.owner == this.connection)) {
                runOnUi(new PlayerUiTask(this, 4));
            } else {
                runOnUi(new PlayerActionTask(this, 3));
            }
            queueNext();
        }
    }

    @Override
    public final void onBindElement(WidgetElement element, boolean styled) {
        int type = element.type;
        float noRatio = 0.0F;
        if (type != 0 && type != 6) {
            if (type != 2) {
                if (type == 3) {
                    PageHostView.ListPageView view = (PageHostView.ListPageView) element.view;
                    if (styled) {
                        Rect bounds = this.bounds;
                        // Art is drawn square at the icon height minus 4; a 48 px icon gives 44 x
                        // 44.
                        int size = view.iconParams.height - 4;
                        bounds.set(0, 0, size, size);
                        setArtBounds(iconMap, this.bounds);
                        AppletBase.ViewUpdater updater = this.viewUpdater;
                        updater.setTextSize(view.titleView.getTextSize());
                        applyStyles(updater, view, AXTextView.class);
                    }
                    scrollToIndex(currentIndex, scrollToken);
                }
            } else {
                PageHostView.ListPageView view = (PageHostView.ListPageView) element.view;
                int primary = getPrimary();
                int secondary = getSecondary();
                // The scroll fraction is secondary / (primary - playing state), or 0 when the
                // divisor is not positive. For example, with 10, 5 and 0, the ratio is 0.5;
                // content 800 px tall in a 400 px view scrolls to 400. Content no taller than the
                // view stays at 0.
                float ratio = primary - getPlayingState() > 0 ? (float) secondary / (primary - getPlayingState()) : noRatio;
                int offset = view.contentView.getHeight() > view.scrollView.getHeight() ? (int) (view.contentView.getHeight() * ratio) : 0;
                PagingScrollView2 scrollView = view.scrollView;
                // Marked as programmatic before scrolling, so the view can tell this scroll from a
                // user scroll.
                scrollView.programmaticScroll = true;
                scrollView.scrollTo(0, offset);
                if (styled) {
                    Rect bounds = this.bounds;
                    int size = view.iconParams.height - 4;
                    bounds.set(0, 0, size, size);
                    setArtBounds(drawableCache, this.bounds);
                    // rowItems is locked while the styles are prepared from it.
                    synchronized (rowItems) {
                        AppletBase.ViewUpdater updater = this.viewUpdater;
                        updater.setTextSize(view.titleView.getTextSize());
                        prepareStyles(updater, rowItems);
                    }
                    applyStyles(this.viewUpdater, view, AXTextView.class);
                }
            }
        } else {
            PageHostView.TrackPageView view = (PageHostView.TrackPageView) element.view;
            if (isUnsupported()) {
                int primary = getPrimary();
                int secondary = getSecondary();
                float ratio = primary - getPlayingState() > 0 ? (float) secondary / (primary - getPlayingState()) : noRatio;
                int offset = view.contentView.getHeight() > view.scrollView.getHeight() ? (int) (view.contentView.getHeight() * ratio) : 0;
                PagingScrollView2 scrollView = view.scrollView;
                scrollView.programmaticScroll = true;
                scrollView.scrollTo(0, offset);
            } else {
                PagingScrollView2 scrollView = view.scrollView;
                scrollView.programmaticScroll = true;
                scrollView.scrollTo(0, 0);
            }
            if (styled) {
                Rect bounds = this.bounds;
                int size = view.iconParams.height - 4;
                bounds.set(0, 0, size, size);
                setArtBounds(drawableCache, this.bounds);
                synchronized (rowItems) {
                    AppletBase.ViewUpdater updater = this.viewUpdater;
                    updater.setTextSize(view.titleView.getTextSize());
                    prepareStyles(updater, rowItems);
                }
                // Batch updates wrap the style pass so the track list sees one update instead of
                // one per row.
                view.trackList.setBatchUpdate(true);
                applyStyles(this.viewUpdater, view, AXTextView.class);
                view.trackList.setBatchUpdate(false);
            }
        }
    }

    public final void parseMetadata(String metadata) {
        if (metadata != null) {
            // If the factory fails, the parser stays null and is still passed to parseDidl.
            XmlPullParser parser = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
                // parsing goes on without a parser
            }
            DidlParser.parseDidl(parser, this, new ByteArrayInputStream(Escapers.escapeJs(metadata).getBytes(Charsets.DEFAULT)), 0);
            int zone = state.index;
            sendEvent(new NetworkEvent(this, 0, zone == -1 ? 255 : zone));
        }
    }

    // Builds escaped DIDL-Lite metadata describing a single music track.
    public final String buildDidl(MediaItem item) {
        StringBuilder builder = android.support.v4.media.d_2.b("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"0\" parentID=\"0\" restricted=\"true\">",
                "<res protocolInfo=\"http-get:*:");
        // objectId fills the third field of protocolInfo, giving "http-get:*:<objectId>:*".
        builder.append(item.objectId);
        builder.append(":*\" duration=\"");
        // Duration is in seconds and is written as h:mm:ss with hours taken modulo 24; for
        // example, 3725 gives "1:02:05" and 90000 (25 h) gives "1:00:00".
        int seconds = Math.round(item.duration % 60);
        int duration = item.duration;
        int minutes = duration / 60 % 60;
        builder.append(String.format("%01d:%02d:%02d\">", Integer.valueOf(duration / 3600 % 24), Integer.valueOf(minutes),
                Integer.valueOf(seconds)));
        builder.append("</res>");
        builder.append("<upnp:albumArtURI>");
        String artUri = item.albumArtUri;
        // A null album art URI becomes an empty element. Title, artist and album are escaped one
        // by one and then escaped again together with the markup around them.
        android.support.v4.media.d_2.c(builder, artUri == null ? "" : Escapers.escapeXml(artUri), "</upnp:albumArtURI>", "<dc:title>");
        return Escapers.escapeXml(builder.append(Escapers.escapeXml(item.title)).append("</dc:title>")
                .append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>").append("<dc:creator>")
                .append(Escapers.escapeXml(item.artist)).append("</dc:creator>").append("<upnp:album>").append(Escapers.escapeXml(item.album))
                .append("</upnp:album>").append("</item></DIDL-Lite>").toString());
    }

    @Override
    public final void clearCaches() {
        // All three caches are cleared under the imageCache lock.
        synchronized (imageCache) {
            imageCache.clear();
            HashMap drawables = drawableCache;
            if (drawables != null) {
                drawables.clear();
            }
            HashMap icons = iconMap;
            if (icons != null) {
                icons.clear();
            }
        }
    }

    public final void hideOverlays() {
        for (WidgetElement element : getElements(130)) {
            PageHostView.StackedPageView view = (PageHostView.StackedPageView) element.view;
            view.trackLayout.setVisibility(8);
            view.titleView.setVisibility(8);
        }
        for (WidgetElement element : getElementsOfKind(5)) {
            ListItemView view = (ListItemView) element.view;
            view.refreshPending = true;
            ListItemView.TrackInfoLayout trackInfo = view.trackInfo;
            int layoutId = ListItemView.TrackInfoLayout.LAYOUT_ID;
            trackInfo.updateText();
        }
        for (WidgetElement element : getElements(77)) {
            PageHostView.ListPageView view = (PageHostView.ListPageView) element.view;
            view.scrollView.setVisibility(8);
            view.titleView.setVisibility(8);
        }
    }

    // Rewrites server-provided DIDL-Lite into a minimal, escaped form with a single item.
    public final String normalizeDidl(String metadata) {
        String didl = Escapers.escapeJs(metadata);
        StringBuilder builder = android.support.v4.media.c_2.h("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"");
        // The metadata must hold a <upnp:class> element; 12 is the length of "<upnp:class>", so
        // the class text starts right after the opening tag.
        int classStart = didl.indexOf("<upnp:class>") + 12;
        String upnpClass = didl.substring(classStart, didl.indexOf("</upnp:class>", classStart));
        int idStart;
        if ("object.container".equals(upnpClass)) {
            // 15 and 10 are the lengths of `<container id="` and `<item id="`, so idStart lands on
            // the first character of the id value; "object.container" picks the container form.
            idStart = didl.indexOf("<container id=\"") + 15;
        } else {
            idStart = didl.indexOf("<item id=\"") + 10;
        }
        builder.append(didl.substring(idStart, didl.indexOf("\"", idStart)));
        builder.append("\" parentID=\"");
        // The parentID search starts at the id, so it reads the parentID of the same element; 10
        // is the length of `parentID="`.
        int parentStart = didl.indexOf("parentID=\"", idStart) + 10;
        builder.append(didl.substring(parentStart, didl.indexOf("\"", parentStart)));
        builder.append("\" restricted=\"true\">");
        builder.append("<res ");
        int protocolStart = didl.indexOf("<res protocolInfo=\"") + 19;
        // indexOf gives -1 when the tag is absent, so -1 + 19 = 18 fails this test. The copied
        // text runs from after `protocolInfo="` up to `</res>`, so it carries the closing quote,
        // any other attributes, the `>` and the resource URL.
        if (protocolStart > 19) {
            String res = didl.substring(protocolStart, didl.indexOf("</res>", protocolStart));
            builder.append("protocolInfo=\"");
            builder.append(res);
        } else {
            // Without a protocolInfo-first res, all attributes and content are kept, except a
            // microsoft:codec attribute, which is cut from its leading space through its closing
            // quote (18 is the length of ` microsoft:codec="`).
            int resStart = didl.indexOf("<res ") + 5;
            if (resStart > 5) {
                int resEnd = didl.indexOf("</res>", resStart);
                StringBuilder res = new StringBuilder(didl.substring(resStart, resEnd));
                int codecStart = res.indexOf(" microsoft:codec=\"");
                if (codecStart != -1) {
                    res.delete(codecStart, res.indexOf("\"", codecStart + 18) + 1);
                }
                builder.append(res);
            }
        }
        builder.append("</res>");
        // The JPEG_SM album art is preferred over a plain albumArtURI; 43 is the length of the
        // full opening tag with the profile attribute. When neither is present, an empty
        // albumArtURI element is still written.
        int artStart = didl.indexOf("<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">");
        if (artStart != -1) {
            artStart += 43;
            String art = didl.substring(artStart, didl.indexOf("</upnp:albumArtURI>", artStart));
            builder.append("<upnp:albumArtURI>");
            builder.append(art);
            builder.append("</upnp:albumArtURI>");
        } else {
            int plainArtStart = didl.indexOf("<upnp:albumArtURI>") + 18;
            if (plainArtStart > 18) {
                String art = didl.substring(plainArtStart, didl.indexOf("</upnp:albumArtURI>", plainArtStart));
                builder.append("<upnp:albumArtURI>");
                builder.append(art);
                builder.append("</upnp:albumArtURI>");
            } else {
                builder.append("<upnp:albumArtURI></upnp:albumArtURI>");
            }
        }
        int titleStart = didl.indexOf("<dc:title>") + 10;
        if (titleStart > 10) {
            String title = didl.substring(titleStart, didl.indexOf("</dc:title>", titleStart));
            builder.append("<dc:title>");
            builder.append(title);
            builder.append("</dc:title>");
        }
        android.support.v4.media.d_2.c(builder, "<upnp:class>", upnpClass, "</upnp:class>");
        int creatorStart = didl.indexOf("<dc:creator>") + 12;
        // indexOf's -1 plus 12 gives 11, so > 11 means the tag was found.
        if (creatorStart > 11) {
            String creator = didl.substring(creatorStart, didl.indexOf("</dc:creator>", creatorStart));
            builder.append("<dc:creator>");
            builder.append(creator);
            builder.append("</dc:creator>");
        }
        int albumStart = didl.indexOf("<upnp:album>") + 12;
        if (albumStart > 11) {
            String album = didl.substring(albumStart, didl.indexOf("</upnp:album>", albumStart));
            builder.append("<upnp:album>");
            builder.append(album);
            builder.append("</upnp:album>");
        }
        // The document is built as markup, then escaped as a whole, so the caller gets escaped
        // text rather than markup.
        return Escapers.escapeXml(builder.append("</item></DIDL-Lite>").toString());
    }
}
