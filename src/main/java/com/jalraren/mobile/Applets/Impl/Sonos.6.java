package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.async.HttpRequester;
import hardware.HardwareDevice;
import app.device2.Registry;
import app.device2.WifiWakeLock;
import net.jalvovia.header.NameValuePair;
import app.layout.ActionButton;
import app.layout.Page;
import app.layout.SliderView;
import app.layout.WidgetElement;
import app.logging.LogHandler;
import session.Session;
import app.tasks.EventQueryTask;
import app.tasks.PromptInputHandler;
import app.tasks.SonosEnqueueHandler;
import app.tasks.SonosStartHandler;
import app.tasks.SonosStopTask;
import app.tasks.SonosUpdateRunnable;
import app.http.ContentDirectoryService;
import app.device2.Device;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.layout2.LayoutListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase
    implements DeviceListener, Page.PageListener
{
    /**
     * One shared 1x1 alpha-only bitmap for every instance.
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public Device device;
    public ContentDirectoryService queueService;
    public ContentDirectoryService avTransportService;
    public HashSet mediaServers;
    public Timer refreshTimer;
    public HashMap drawableCache;
    public HashMap containerCache;
    public MediaInfo listModel;
    /**
     * Bitmask of pending commands, set by listeners such as the slider and consumed one bit at a
     * time by getType.
     */
    public int stateFlags;
    public int itemCount;
    public int itemCount2;
    public HttpResourceLoader eventListener;
    public boolean connected2 = false;
    public String accountId = null;
    public int browseDepth = 0;
    public volatile int volumeLevel = 0;
    public volatile byte transportState = (byte)0xFF;
    public volatile boolean crossfade = false;
    public volatile int retryCount = 0;
    public volatile int errorCount = 0;
    public int navDepth = 0;
    public int browseRetries = 0;
    public int page1Index = 0;
    public boolean browsing = false;
    public String currentTrackUri = "";
    public String avTransportUri = "";
    public String lastQuery = "";
    public boolean hasPositionInfo = false;
    public boolean deviceFound = false;
    public final ArrayList pendingRequests = new ArrayList<>();
    public String currentDeviceUdn = null;
    public String errorMessage = null;
    public int sourceType = 0;
    public boolean loading = false;
    public boolean avTransportReady = false;
    public boolean connected = false;
    public String artistName = null;
    public String albumName = null;
    /**
     * Call counter for getType, raised by 50 per call toward 0 and reset to a negative value once
     * it passes 0.
     */
    public int idleMillis = -5000;
    public boolean dragging = false;
    public boolean hasPendingAdd = false;
    public boolean autoPlay = true;
    public HttpRequester browseFilter = new HttpRequester();
    public SmapiClient smapiClient = new SmapiClient();

    /**
     * Layer 1 pages through itemCount2 rows using page1Index and containerCache. Layer 2 uses
     * itemCount, browseRetries and drawableCache and is ignored while loading.
     */
    public final void scrollDownPage(ActionButton keyConfig, WidgetElement element) {
        PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView) element.view;
        int layer = element.layer;
        int currentPage;
        int totalPages;
        HashMap containerMap;

        switch (layer) {
            case 1:
                currentPage = page1Index;
                totalPages = itemCount2;
                containerMap = this.containerCache;
                break;
            case 2:
                if (loading) {
                    return;
                }

                currentPage = browseRetries;
                totalPages = itemCount;
                containerMap = this.drawableCache;
                break;
            default:
                return;
        }

        int pageHeight = pageView.scrollView.content.getHeight();
        int pageindex;

        if (pageView.scrollView.getScrollY() >= pageHeight) {
            pageindex = totalPages - 1;
        } else if (pageHeight == 0) {
            pageindex = 0;
        } else {
            int scrollOffset = pageView.scrollView.getScrollY();
            int viewHeight = pageView.scrollView.getHeight();
            // The row under the bottom edge of the view is taken. For example, content 2000, view
            // 500, scroll 300 and 20 rows give round(800 / 2000 * 20) = 8, capped at 19.
            pageindex = Math.min(Math.round((float)(viewHeight + scrollOffset) / (float)pageHeight * (float)totalPages), totalPages - 1);
        }
        int scrollYPos;
        // Converts the row back to a scroll position: 8 / 20 * 2000 = 800.
        if (totalPages > 0) {
            float fraction = (float)pageindex / (float)totalPages;
            scrollYPos = (int)(fraction * pageHeight);
        } else {
            scrollYPos = 0;
        }
        // Highlights move only when both child views exist; the title is refreshed either way.
        if (pageindex > 0 && pageindex != currentPage) {
            AXTextView view = (AXTextView) pageView.trackContainer.getChildAt(pageindex);
            AXTextView previousView = (AXTextView) pageView.trackContainer.getChildAt(currentPage);
            if (view != null && previousView != null) {
                highlightView(view, containerMap);
                unhighlightView(previousView, containerMap);
            }
            applyTitle(keyConfig);
        } else {
            // bottom edge of the track row at the target position
            int trackBottom = pageView.trackParams.height + scrollYPos - 4;
            int scrollY = pageView.scrollView.getScrollY();
            if (trackBottom > pageView.scrollView.getHeight() + scrollY) {
                applyTitle(keyConfig);
            }
        }
        pageView.scrollView.smoothScrollTo(0, scrollYPos);

        // The new row is stored only after the scroll has been started, so the next key press
        // measures from it.
        switch (element.layer) {
            case 1:
                page1Index = pageindex;
                break;
            case 2:
                browseRetries = pageindex;
                break;
            default: break;
        }
    }

    public final void scrollUpPage(ActionButton keyConfig, WidgetElement element) {
        PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView) element.view;
        int layer = element.layer;
        int currentPage;
        int totalPages;
        HashMap containerMap;
        switch (layer) {
            case 1:
                currentPage = page1Index;
                totalPages = itemCount2;
                containerMap = containerCache;
                break;
            case 2:
                if (loading) {
                    return;
                }
                currentPage = browseRetries;
                totalPages = itemCount;
                containerMap = drawableCache;
                break;
            default:
                return;
        }

        int pageHeight = pageView.scrollView.content.getHeight();
        int pageindex;
        if (pageView.scrollView.getScrollY() <= pageView.scrollView.getHeight() && pageHeight > 0) {
            pageindex = 0;
        } else {
            // The row one screen above the current top is taken. For example, content 2000, view
            // 500, scroll 1300 and 20 rows give round(800 / 2000 * 20) = 8.
            pageindex = Math.round((float)(pageView.scrollView.getScrollY() - pageView.scrollView.getHeight()) / (float)pageHeight * (float)totalPages);
        }

        int scrollYPos;
        if (totalPages > 0) {
            float fraction = (float)pageindex / (float)totalPages;
            scrollYPos = (int)(fraction * pageHeight);
        } else {
            scrollYPos = 0;
        }
        // Unlike scrolling down, row 0 may be selected here.
        if (pageindex >= 0 && pageindex != currentPage) {
            AXTextView view = (AXTextView) pageView.trackContainer.getChildAt(pageindex);
            AXTextView previousView = (AXTextView) pageView.trackContainer.getChildAt(currentPage);
            if (view != null && previousView != null) {
                highlightView(view, containerMap);
                unhighlightView(previousView, containerMap);
            }
            applyTitle(keyConfig);
        } else if (scrollYPos < pageView.scrollView.getScrollY()) {
            applyTitle(keyConfig);
        }
        pageView.scrollView.smoothScrollTo(0, scrollYPos);

        switch (element.layer) {
            case 1:
                page1Index = pageindex;
                break;
            case 2:
                browseRetries = pageindex;
                break;
            default: break;
        }
    }

    /**
     * If the base class refuses, nothing here is torn down.
     */
    @Override
    public final boolean closeConnections() {
        if (!super.closeConnections())
            return false;

        synchronized (this) {

            // The timer is cancelled and cleared under the applets lock as well as this one, so it
            // is cancelled once.
            synchronized (applets) {
                Timer timer = this.refreshTimer;
                if (timer != null) {
                    timer.cancel();
                    this.refreshTimer = null;
                }
            }

            // Computed before the stop task is posted, because the task receives the same answer.
            boolean reconn = needsReconnect();

            host.post(new SonosStopTask(this, reconn));
            if (reconn) {
                WifiWakeLock wakeLock = JalrarenHelper.wifiAndPower;
                if (wakeLock != null)
                    wakeLock.acquire(this);
            }
            // While dragging, the event listener and registry are kept. Otherwise both are cleared
            // and hasPendingAdd is raised.
            if (!dragging) {
                HttpResourceLoader listener = this.eventListener;
                if (listener != null)
                    listener.stopAndClear();
                Registry registry = Registry.instance;
                if (registry != null)
                    registry.clear();
                hasPendingAdd = true;
            }
            return true;
        }
    }

    /**
     * Play at speed 1 on instance 0. Any exception, including one from a null avTransportService,
     * returns false.
     */
    public final boolean startPlayback() {
        NameValuePair playSpeed[] = new NameValuePair[2];
        NameValuePair p1 = new NameValuePair("InstanceID", "0");
        NameValuePair p2 = new NameValuePair("Speed", "1");
        playSpeed[0] = p1;
        playSpeed[1] = p2;
        try {
            avTransportService.invokeAction("Play", playSpeed, null, null, null);
            return true;
        }

        catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when transport state is nonzero, the transport plays a queue URI, and the current
     * track's host is the cached device's host. The initial (byte)0xFF is -1, which counts as
     * nonzero.
     */
    @Override
    public final boolean needsReconnect() {
        try {
            if (transportState != 0) {
                String transportUri = this.avTransportUri;
                if (transportUri != null && transportUri.startsWith("x-rincon-queue:")) {
                    Registry registry = Registry.instance;
                    if (registry != null && currentTrackUri != null) {
                        Device cached = registry.cached;
                        if (cached != null && cached.host.equals((new URL(currentTrackUri)).getHost())) {
                            return true;
                        }
                    }
                }
            }
        }

        catch (MalformedURLException e) {
        }
        // A malformed track URI also ends here as false.
        return false;
    }

    /**
     * Walks a Browse response and turns each item into a DIDL-Lite document plus a resource URI.
     * Work is handed over in batches of 16 items, and once nothing is left the next queued
     * container or item is browsed.
     */
    public final void parseBrowseResult(XmlPullParser parser, InputStream inputStream, ContentDirectoryService service,
                                        List<String> containerIds, List<String> itemIds, String parentId) {
        browsing = true;
        StringBuilder resourceUri = new StringBuilder();
        StringBuilder metadata = new StringBuilder();
        String titleText = null;
        boolean inItem = false;
        int itemCount = 0;

        try {
            // Steps off the initial document event before the loop. Event codes follow
            // XmlPullParser: 1 end of document, 2 start tag, 3 end tag, 4 text.
            parser.next();
            for (int event = parser.getEventType(); event != 1; event = parser.next()) {
                switch (event) {
                case 2: // start tag
                    String tagName = parser.getName();
                    if (tagName.equals("container")) {
                        // The container id is read as the first attribute, so this relies on id
                        // coming first.
                        containerIds.add(parser.getAttributeValue(0));
                    }

                    else if (tagName.equals("item")) {
                        // Each item becomes a complete DIDL-Lite document. Documents, like the
                        // resource URIs, are separated by a single space.
                        metadata.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"");
                        metadata.append(parser.getAttributeValue(0));
                        metadata.append("\" parentID=\"");
                        metadata.append(parentId);
                        metadata.append("\">");
                        inItem = true;
                    }

                    break;
                case 3: // end tag
                    String endName = parser.getName();
                    if (endName.equals("item")) {
                        metadata.append("<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">");
                        metadata.append(service.device.udn);
                        metadata.append("</desc></item></DIDL-Lite> ");
                        // The local itemCount counts items in this batch only and shadows the
                        // field of the same name.
                        ++itemCount;
                        // hand over a full batch and let the enqueue step continue parsing
                        if (itemCount == 16) {
                            enqueueUris(service, parser, inputStream, containerIds, itemIds, parentId, resourceUri.toString(), metadata.toString(), itemCount);
                            return;
                        }
                    }

                    else if (endName.equals("class")) {
                        // Only the music track class is copied into the metadata; every other
                        // class is dropped.
                        if ("object.item.audioItem.musicTrack".equals(titleText)) {
                            metadata.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
                        }
                    }

                    else if (endName.equals("res") && inItem) {
                        // inItem is cleared after the first res, so only the first resource of
                        // each item is kept. The & is escaped because the URI list is later sent
                        // inside XML.
                        resourceUri.append(titleText.replace("&", "&amp;"));
                        resourceUri.append(' ');
                        inItem = false;
                    }

                    else if (endName.equals("albumArtURI")) {
                        metadata.append("<upnp:albumArtURI>");
                        metadata.append(titleText);
                        metadata.append("</upnp:albumArtURI>");
                    }

                    else if (endName.equals("title")) {
                        metadata.append("<dc:title>");
                        metadata.append(titleText);
                        metadata.append("</dc:title>");
                    }
                    // Text is cleared at every end tag, so an element with no text of its own
                    // yields null rather than stale text.
                    titleText = null;
                    break;
                case 4: // text
                    titleText = parser.getText();
                    break;
                default:
                    break;
                }
            }
        }

        catch (XmlPullParserException e) {
            ;
        }
        catch (IOException e) {
            ;
        }
        // Reached only at end of document or after a parse or read error. Items collected before
        // an error are still enqueued below.
        if (inputStream != null) {
            try {
                inputStream.close();
            }

            catch (IOException e) {
                ;
            }
        }
        if (itemCount > 0) {
            enqueueUris(service, parser, inputStream, containerIds, itemIds, parentId, resourceUri.toString(), metadata.toString(), itemCount);
            return;
        }

        // The first pending container is browsed next. When it is the last one, the item list is
        // passed on as its continuation list.
        if (containerIds.size() > 0) {
            String containerId = (String) containerIds.get(0);
            containerIds.remove(0);
            if (containerIds.size() == 0) {
                browseChildren(service, containerId, itemIds);
            } else {
                browseChildren(service, containerId, containerIds);
            }
        }

        else if (itemIds != null && itemIds.size() > 0) {
            String itemId = (String) itemIds.get(0);
            itemIds.remove(0);
            browseChildren(service, itemId, itemIds);
        }

        else {
            // browsing is cleared only when no batch, container or item is left.
            browsing = false;
        }
    }

    /**
     * Does nothing without a selected view or an AV transport service.
     */
    public final void playSelected() {
        AXTextView selectedView = findFirstChildView();
        if (selectedView == null) {
            return;
        }
        ItemTag tag = (ItemTag) selectedView.getTag();
        if (avTransportService != null) {
            // Same UDN: the tag's own resource and description are queued directly.
            if (!device.udn.equals(currentDeviceUdn)) {
                ContentDirectoryService targetService = null;
                HashSet servers = mediaServers;
                if (servers != null) {
                    synchronized (servers) {
                        for (Iterator it = mediaServers.iterator(); it.hasNext();) {
                            ContentDirectoryService cds = (ContentDirectoryService) it
                                    .next();
                            if (cds.device.udn.equals(currentDeviceUdn)) {
                                targetService = cds;
                                break;
                            }
                        }
                    }
                }
                if (targetService != null) {
                    // A container without a resource clears the queue first and leaves the rest to
                    // EventQueryTask. Anything else is looked up by BrowseMetadata, with
                    // PromptInputHandler handling the reply.
                    if (tag.container && tag.resourceUri == null) {
                        if (queueService != null) {
                            NameValuePair queueParams[] = new NameValuePair[2];
                            NameValuePair removeAll = new NameValuePair(
                                    "QueueID", "0");
                            NameValuePair update = new NameValuePair("UpdateID",
                                    "0");

                            queueParams[0] = removeAll;
                            queueParams[1] = update;
                            try {
                                queueService.invokeAction("RemoveAllTracks",
                                        queueParams, null, null, new EventQueryTask(
                                                this, tag));
                            }

                            catch (Exception e) {
                            }
                        }
                    } else {
                        NameValuePair browseParams[] = new NameValuePair[6];
                        NameValuePair id = new NameValuePair("ObjectID",
                                tag.objectId);
                        NameValuePair browseFlag = new NameValuePair(
                                "BrowseFlag", "BrowseMetadata");
                        NameValuePair filter = new NameValuePair("Filter", "*");
                        NameValuePair startingIndex = new NameValuePair(
                                "StartingIndex", "0");
                        NameValuePair requestedCount = new NameValuePair(
                                "RequestedCount", "500");
                        NameValuePair sortCriteria = new NameValuePair(
                                "SortCriteria", "");

                        browseParams[0] = id;
                        browseParams[1] = browseFlag;
                        browseParams[2] = filter;
                        browseParams[3] = startingIndex;
                        browseParams[4] = requestedCount;
                        browseParams[5] = sortCriteria;
                        try {
                            targetService.invokeAction("Browse", browseParams,
                                    null, null, new PromptInputHandler(this, tag));
                        }

                        catch (Exception e) {
                        }
                    }
                } else {
                    // No matching media server: the URI and metadata are built from sourceType.
                    // Values other than 0 to 4 do nothing.
                    switch (sourceType) {
                    case 1:
                        if (tag.objectId != null) {
                            String uri, objectId;
                            if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                                StringBuilder sb = new StringBuilder();
                                // Colons in the object id are written as %3a in the URI, while the
                                // id passed as metadata keeps them.
                                sb.append("x-rincon-cpcontainer:0004006c");
                                sb.append(tag.objectId.replace(":", "%3a"));
                                uri = sb.toString();
                                objectId = tag.objectId;
                            } else {
                                StringBuilder sb = new StringBuilder();
                                sb.append("x-sonos-spotify:00030020");
                                sb.append(tag.objectId.replace(":", "%3a"));
                                uri = sb.toString();

                                StringBuilder sb2 = new StringBuilder();
                                sb2.append("00030020");
                                sb2.append(tag.objectId);
                                objectId = sb2.toString();
                            }
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("SA_RINCON3079_");
                            sb2.append(errorMessage);

                            replaceQueueWith(uri, SmapiClient.buildDidlLite(smapiClient, objectId, tag.upnpClass, sb2.toString()));
                        }
                        break;
                    case 2:
                        replaceQueueWith(tag.resourceUri, buildBroadcastMetadata((String) selectedView.getText()));
                        break;
                    case 3:
                        if (tag.objectId != null) {
                            StringBuilder sb = new StringBuilder();
                            String uri;
                            if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                                sb.append("x-rincon-cpcontainer:");
                                sb.append(tag.objectId);
                                sb.append("?sid=15&flags=32");
                            } else {
                                sb.append("x-sonos-http:");
                                sb.append(tag.objectId);
                                sb.append(".mp3?sid=15&flags=32");
                            }
                            uri = sb.toString();

                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("SA_RINCON3847_");
                            sb2.append(accountId);

                            replaceQueueWith(uri, SmapiClient.buildDidlLite(smapiClient, tag.objectId, tag.upnpClass, sb2.toString()));
                        }
                        break;
                    case 4:
                        if (tag.resourceUri != null) {
                            StringBuilder sb = new StringBuilder();
                            String uri;
                            if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                                sb.append("x-rincon-cpcontainer:");
                                sb.append(tag.resourceUri);
                                sb.append("?sid=151&flags=32");
                            } else {
                                sb.append("x-sonos-http:");
                                sb.append(tag.resourceUri);
                                sb.append(".mp3?sid=151&flags=32");
                            }
                            uri = sb.toString();

                            replaceQueueWith(uri, SmapiClient.buildDidlLite(smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_"));
                        }
                        break;
                    case 0:
                        replaceQueueWith(tag.resourceUri, tag.description);
                    }
                }
            } else {
                replaceQueueWith(tag.resourceUri, tag.description);
            }
        }
    }

    /**
     * The queue is emptied first, and SonosEnqueueHandler adds the new URI after RemoveAllTracks
     * answers. Does nothing without a queue service, and errors are dropped.
     */
    public final void replaceQueueWith(String uri, String metaData) {
        if (queueService != null) {
            NameValuePair queueParams[] = new NameValuePair[2];
            NameValuePair removeAll = new NameValuePair("QueueID", "0");
            NameValuePair update = new NameValuePair("UpdateID", "0");
            queueParams[0] = removeAll;
            queueParams[1] = update;
            try {
                // The transport service is captured now, so the handler uses the one current at
                // call time.
                ContentDirectoryService transport = avTransportService;
                queueService.invokeAction("RemoveAllTracks", queueParams, null,
                        null, new SonosEnqueueHandler(this, transport,
                                uri, metaData));
            }

            catch (Exception e) {
            }
        }
    }

    /**
     * Called repeatedly. Returns 1 right after a command is dispatched, 500 on the first call
     * after a pause, 800 while the host is not running, and 50 in every other case.
     */
    @Override
    public final int getType() {
        if (!connected2) {
            Session currentSession = JalrarenHelper.session;
            boolean hasHardware = false;

            if (currentSession != null) {
                // Jalraren hardware is present when a device has an address and no host
                for (Iterator<HardwareDevice> it = currentSession.devices.iterator(); it.hasNext();) {
                    HardwareDevice hardware = it.next();
                    if (hardware.address != null && hardware.host == null) {
                        hasHardware = true;
                        break;
                    }
                }
            }

            if (!hasHardware) {
                // With no hardware the counter climbs 50 per call. From the initial -5000 the
                // first notice comes on call 101 (-5000 + 101*50 = 50). After that the reset to
                // -15000 spaces notices 301 calls apart.
                idleMillis += 50;
                if (idleMillis > 0) {
                    connected2 = false;
                    idleMillis = -15000;
                    LogHandler.logDebug("Sonos", "Free Version with no Jalraren Hardware..");
                    JalrarenHelper.sendStatus(host.resources.getString(com.jalraren.mobileapp.R.string.applet_free));
                }
                return 50;
            }

            // connected2 is set only once the host is activated, so until then every call repeats
            // the hardware scan.
            if (host.isActivated()) {
                host.post(new SonosUpdateRunnable(this, 0));
                connected2 = true;
            }
        }
        else if (!deviceFound) { // don't process commands if device has not been found yet
            // While the device is still missing, connected2 drops back to false after 101 calls.
            // The next call then repeats the hardware check and posts a new update runnable.
            idleMillis += 50;
            if (idleMillis > 0) {
                connected2 = false;
                idleMillis = -5000;
            }
        }
        else {
            if (paused) {
                paused = false;
                return 500;
            }
            if (!host.running) {
                return 800;
            }
            // dispatch the lowest pending command flag
            for (long l = 1; l <= 0x40000000; l <<= 1) {
                if ((stateFlags & l) > 0 && dispatchCommand((int) l)) {
                    stateFlags &= ~l; // reset the stateFlags
                    return 1;
                }
            }
        }
        return 50;
    }

    /**
     * Seeks by track number; SonosStartHandler handles the reply. Failures are silent.
     */
    public final void seekToTrack(int trackNumber) {
        NameValuePair actionParams[] = new NameValuePair[3];
        NameValuePair instanceId = new NameValuePair("InstanceID", "0");
        NameValuePair unit = new NameValuePair("Unit", "TRACK_NR");
        NameValuePair target = new NameValuePair("Target", Integer
                .toString(trackNumber));
        actionParams[0] = instanceId;
        actionParams[1] = unit;
        actionParams[2] = target;
        try {
            avTransportService.invokeAction("Seek", actionParams, null, null,
                    new SonosStartHandler(this));
        }

        catch (Exception e) {
        }
    }

    @Override
    public final void onMaxChanged(SliderView slider) {
        slider.setOnSliderChangeListener(new LayoutListener() {
                @Override
                public final void onItemChanged(SliderView view, int value, boolean fromUser) {
                    // Only changes made by the user record a value and raise flag 0x1000000, so
                    // values set from code queue no command.
                    if (fromUser) {
                        Sonos sonos = Sonos.this;
                        sonos.browseDepth = value;
                        sonos.stateFlags |= 0x1000000;
                    }
                }

                @Override
                public final void onHidden() {
                }

                @Override
                public final void onShown() {
                }
            }
        );
    }

    @Override
    public final void onPageChanged(Page page, int index) {
    }

    public final boolean playUri(String uri, String metaData) {
        return enqueueUri(uri, metaData, false, null);
    }

    @Override
    public final int getMaxValue(Object item) {
        return 100;
    }

    @Override
    public final MediaInfo getPrimaryApplet() {
        return listModel;
    }

    @Override
    public final int getValue(Object item) {
        return volumeLevel;
    }

    @Override
    public final boolean isSupportedType(int id) {
        // Accepts ids 10000 through 10027 inclusive.
        return id >= 10000 && id <= 10020 + 7;
    }

    public static final class StringTriple
    {
        public String name;
        public String title;
        public String artUri;
    }

    public static final class ItemTag
    {
        public int trackNumber;
        public boolean container;
        public String objectId;
        public String resourceUri;
        public String upnpClass;
        public String title;
        public String artist;
        public String album;
        public int childCount;
        public String artUri;
        public boolean selected = false;
        public boolean expanded = false;
        public String description = "";
        public boolean loaded = false;
    }
}
