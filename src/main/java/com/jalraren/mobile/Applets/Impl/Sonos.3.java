package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import applet.AppletAction;
import app.applet.AppletBase;
import applet.AppletTask;
import applet.AppletThread;
import app.applet.MediaInfo;
import app.applet.PageHostView;

import device.ConnectivityMonitor;
import app.device2.Registry;

import escape.Escapers;

import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;

import app.layout.ActionButton;
import app.layout.Page;
import app.layout.TextStyle;
import app.layout.WidgetElement;

import radio.client.PandoraClient;

import net.jalvovia.header.NameValuePair;

import app.tasks.CallbackDispatcher;
import tasks.IndexedAction;
import tasks.IndexedTask;
import tasks.NowPlayingUpdater;
import tasks.QueueAddCallback;
import tasks.SonosBrowseResetTask;
import tasks.SonosNowPlayingTask;
import tasks.SonosQueueTask;
import tasks.SonosResetTask;
import app.tasks.SonosResponseCallback;
import tasks.SonosResumeTask;
import tasks.SonosShutdownTask;
import app.tasks.SonosTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener {

    /**
     * A single 1x1 ALPHA_8 bitmap shared by every instance.
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public CachedResponse device;
    public ContentDirectoryService queueService;
    public ContentDirectoryService avTransportService;
    public ContentDirectoryService deviceProperties;
    public ContentDirectoryService contentService;
    public HashSet clients;
    public Timer refreshTimer;
    public HashMap browseBitmapCache;
    public HashMap queueBitmapCache;
    public MediaInfo listModel;
    public int stateFlags;
    public HttpResourceLoader eventListener;
    public final HashMap bitmapCache = new HashMap<>();
    public int selectedIndex = -1;
    public boolean allowShuffle = true;
    public boolean allowRepeat = true;
    public boolean allowSearch = true;
    public String appTitle = null;
    public String serialNumber = null;
    public String pandoraKey = null;
    public String accountId = null;
    public String accountPassword = null;
    public int browseDepth = 0;
    public volatile boolean muted = false;
    public volatile byte transportState = -1;
    public volatile byte playMode = -1;
    public volatile boolean crossfade = false;
    public String rootTitle = thread.activity.getString(com.jalraren.mobileapp.R.string.music);
    public String currentObjectId = null;
    public int requestCounter = 0;
    public String currentDeviceUdn = null;
    public String previousDeviceUdn = null;
    public String albumSessionId = null;
    public String googleAuth = null;
    public PandoraClient activeSession = null;
    public byte browseStage = 0;
    public boolean avTransportReady = false;
    public boolean contentReady = false;
    public boolean devicePropertiesReady = false;
    public boolean queueReady = false;
    public String albumArtUri = null;
    public String artistName = null;
    public String albumName = null;
    public boolean hasPendingAdd = false;
    public MogClient smapiClient = new MogClient();

    public static final class StringTriple {
        public String name;
        public String title;
        public String artUri;
    }

    /**
     * Sends SetAVTransportURI, or SetNextAVTransportURI when setNextUri is set, to the AVTransport service.
     * @return false if the action could not be sent
     */
    public final boolean setTransportUri(String track, String metadata, boolean setNextUri, Runnable postCallbackTask) {
        String method;
        NameValuePair[] actionArgs;
        if (!setNextUri) {
            actionArgs = new NameValuePair[] {
                    new NameValuePair("InstanceID", "0"),
                    new NameValuePair("CurrentURI", track),
                    new NameValuePair("CurrentURIMetaData", metadata)
            };
            method = "SetAVTransportURI";
        } else {
            actionArgs = new NameValuePair[] {
                    new NameValuePair("InstanceID", "0"),
                    new NameValuePair("NextURI", track),
                    new NameValuePair("NextURIMetaData", metadata)
            };
            method = "SetNextAVTransportURI";
        }
        try {
            // true only means the action was issued; the outcome arrives through
            // CallbackDispatcher, which holds postCallbackTask.
            avTransportService.invokeAction(method, actionArgs, null, null,
                    new CallbackDispatcher(postCallbackTask, 2));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 4096 selects the current URI, any other value the next one
    public final void setCurrentOrNextUri(int focusUri, String resourceUri) {
        final NameValuePair[] args = new NameValuePair[] {
                new NameValuePair("InstanceID", "0"),
                new NameValuePair(focusUri == 4096 ? "CurrentURI" : "NextURI", resourceUri),
                new NameValuePair(focusUri == 4096 ? "CurrentURIMetaData" : "NextURIMetaData", "")
        };
        // Metadata is always sent empty, and any exception is swallowed, so the caller gets no
        // sign of failure.
        try {
            avTransportService.invokeAction(focusUri == 4096 ? "SetAVTransportURI" : "SetNextAVTransportURI",
                    args, null, null, null);
        } catch (Exception e) { }
    }

    @Override
    public final boolean resume() {
        if (super.resume()) {
            // The state changes and the optional resume task are made under the instance lock,
            // with connected set before the task is posted.
            synchronized (this) {
                AppletThread appletThread = thread;
                appletThread.connected = true;
                stateFlags |= 1;
                if (hasPendingAdd) {
                    appletThread.postToHandler(new SonosResumeTask(this, 0));
                }
                // The monitor is static and may be null, so it is checked before use.
                ConnectivityMonitor monitor = com.jalraren.mobile.JalrarenHelper.connectivityMonitor;
                if (monitor != null) {
                    monitor.update(this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds an escaped DIDL-Lite item so that it only holds the id, parent id, resource,
     * album art, title, class, creator and album.
     */
    public final String rebuildDidlItem(String response) {
        response = Escapers.escapeJs(response);
        StringBuilder didl = new StringBuilder(800).append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                "xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"");
        // The class is read without a presence check, and its value decides below whether the id
        // comes from a container or an item element.
        int classStart = response.indexOf("<upnp:class>") + "<upnp:class>".length();
        String itemClass = response.substring(classStart, response.indexOf("</upnp:class>", classStart));
        int i;
        String elementId;
        if ("object.container".equals(itemClass)) {
            i = response.indexOf("<container id=\"") + "<container id=\"".length();
            elementId = response.substring(i, response.indexOf("\"", i));
        } else {
            i = response.indexOf("<item id=\"") + "<item id=\"".length();
            elementId = response.substring(i, response.indexOf("\"", i));
        }
        didl.append(elementId);
        didl.append("\" parentID=\"");
        // The search starts at the id just read, so the parentID taken is the one on the same
        // element and not one from an earlier element.
        i = response.indexOf("parentID=\"", i) + "parentID=\"".length();
        didl.append(response.substring(i, response.indexOf("\"", i))).append("\" restricted=\"true\">");
        didl.append("<res ");

        i = response.indexOf("<res protocolInfo=\"") + "<res protocolInfo=\"".length();
        // indexOf gives -1 for a missing tag, which leaves i at length - 1, so only i > length
        // counts as found; a match at index 0 also fails this test.
        if (i > "<res protocolInfo=\"".length()) {
            // The copied part runs from the protocolInfo value through its closing quote, the '>'
            // and the resource URI, so prefixing protocolInfo=" restores the whole body of the res
            // element.
            String part = response.substring(i, response.indexOf("</res>", i));
            didl.append("protocolInfo=\"").append(part);
        } else {
            // Without a leading protocolInfo attribute, every attribute of the first res element
            // is kept as it stands, apart from the codec one removed below.
            i = response.indexOf("<res ") + "<res ".length();

            if (i > "<res ".length()) {
                int end = response.indexOf("</res>", i);
                StringBuilder part = new StringBuilder(response.substring(i, end));

                // drop the codec attribute
                int codecStart = part.indexOf(" microsoft:codec=\"");
                if (codecStart != -1) {
                    // Deletes from the leading space through the attribute's closing quote, the +1
                    // taking the quote itself, so no empty attribute is left behind.
                    part.delete(codecStart, part.indexOf("\"", codecStart + " microsoft:codec=\"".length()) + 1);
                }
                didl.append(part);
            }
        }
        didl.append("</res>");

        // The JPEG_SM art URI wins over a plain one when both exist, and its profileID attribute
        // is dropped from the output.
        i = response.indexOf("<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">");
        if (i != -1) {
            i = i + "<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">".length();
            String part = response.substring(i, response.indexOf("</upnp:albumArtURI>", i));
            didl.append("<upnp:albumArtURI>").append(part).append("</upnp:albumArtURI>");
        } else {
            i = response.indexOf("<upnp:albumArtURI>") + "<upnp:albumArtURI>".length();
            if (i > "<upnp:albumArtURI>".length()) {
                String part = response.substring(i, response.indexOf("</upnp:albumArtURI>", i));
                didl.append("<upnp:albumArtURI>").append(part).append("</upnp:albumArtURI>");
            }
        }
        i = response.indexOf("<dc:title>") + "<dc:title>".length();
        if (i > "<dc:title>".length()) {
            String part = response.substring(i, response.indexOf("</dc:title>", i));
            didl.append("<dc:title>").append(part).append("</dc:title>");
        }
        didl.append("<upnp:class>").append(itemClass).append("</upnp:class>");
        i = response.indexOf("<dc:creator>") + "<dc:creator>".length();
        // "<dc:creator>" is 12 characters, so a missing tag gives -1 + 12 = 11 and fails i > 11,
        // while any real match gives at least 12.
        if (i > 11) {
            String part = response.substring(i, response.indexOf("</dc:creator>", i));
            didl.append("<dc:creator>").append(part).append("</dc:creator>");
        }

        i = response.indexOf("<upnp:album>") + "<upnp:album>".length();
        // "<upnp:album>" is also 12 characters, so the same bound of 11 separates a missing tag
        // from a found one.
        if (i > 11) {
            String part = response.substring(i, response.indexOf("</upnp:album>", i));
            didl.append("<upnp:album>").append(part).append("</upnp:album>");
        }
        // The rebuilt item is escaped again, so it leaves in the same escaped form the input
        // arrived in.
        return Escapers.escapeXml(didl.append("</item></DIDL-Lite>").toString());
    }

    @Override
    public final void pause() {
        paused = true;
        thread.connected = false;
    }

    @Override
    public final boolean addApplet(WidgetElement applet) {
        // A layer of -1 means unset, and it is then taken from the name; Integer.parseInt throws
        // NumberFormatException for a name that is not a number.
        if (applet.layer == -1) {
            String name = applet.name;
            if (name != null) {
                applet.layer = Integer.parseInt(name);
            }
        }
        // Layer 0 is now playing, 1 the queue and 2 browsing, matching the titles createInstance
        // gives each layer.
        switch (applet.layer) {
            case 0:
                // A service that has lost its subscription has its ready flag cleared.
                if ((this.avTransportService != null) && (this.avTransportService.isSubscribed() == false)) {
                    this.avTransportReady = false;
                }
                this.stateFlags |= 1;
                if (this.albumName != null) {
                    this.thread.postToHandler(new SonosNowPlayingTask(this, 1));
                }
                break;
            case 1:
                if ((this.queueService != null) && (this.queueService.isSubscribed() == false)) {
                    this.queueReady = false;
                }
                this.stateFlags |= 1;
                if (this.artistName != null) {
                    this.thread.postToHandler(new SonosQueueTask(this, 1));
                }
                break;
            case 2:
                if ((this.contentService != null) && (this.contentService.isSubscribed() == false)) {
                    this.contentReady = false;
                }
                this.stateFlags |= 1;
                if (applet.view == null) {
                    // A layer-2 element without a view sets bits 1 and 2 and restarts browsing at
                    // stage 0.
                    this.stateFlags |= 3;
                    this.browseStage = 0;
                }
                if (this.albumArtUri != null) {
                    this.thread.postToHandler(new SonosTask(this, 2));
                }
                break;
        }
        return super.addApplet(applet);
    }

    @Override
    public final boolean handleEvent(int keyCode, ActionButton button) {
        switch (keyCode) {
            case 10000:
                return this.muted;
            case 10017:
            case 10018:
            case 10019:
                // The initial transportState of -1 matches none of these checks, so every
                // transport button reads as off until a state arrives.
                return this.transportState == 1;
            case 10020:
                return this.transportState == 2;
            case 10021:
                return this.transportState == 0;
            case 10024:
                // Mode 3 satisfies both this check and the one for 10025, mode 2 only this one and
                // mode 1 only the other; the initial -1 satisfies neither.
                return this.playMode == 2 || this.playMode == 3;
            case 10025:
                return this.playMode == 1 || this.playMode == 3;
            case 10026:
                return this.crossfade;
            default:
                return false;
        }
    }

    // browses the media server whose device is the current one
    public final void dispatchToActiveService(String objectId) {
        ContentDirectoryService contentDirectoryService = null;
        // The clients set is iterated under its own lock; when no client's device matches
        // currentDeviceUdn, nothing is browsed.
        if (clients != null) {
            synchronized (clients) {
                for (ContentDirectoryService service : ((HashSet<ContentDirectoryService>) clients)) {
                    if (service.device.udn.equals(currentDeviceUdn)) {
                        contentDirectoryService = service;
                        break;
                    }
                }
            }
        }
        if (contentDirectoryService != null) {
            browseChildren(contentDirectoryService, objectId, null);
        }
    }

    public final void addUrisToQueue(ContentDirectoryService service, XmlPullParser parser, InputStream stream, List entries,
            List queuedEntries, String objectId, String uris, String urisMetadata, int uriCount) {
        NameValuePair[] args = {
                new NameValuePair("InstanceID", "0"),
                new NameValuePair("UpdateID", "0"),
                new NameValuePair("NumberOfURIs", Integer.toString(uriCount)),
                new NameValuePair("EnqueuedURIs", uris),
                new NameValuePair("EnqueuedURIsMetaData", Escapers.escapeXml(urisMetadata)),
                new NameValuePair("ContainerURI", ""),
                new NameValuePair("ContainerMetaData", ""),
                new NameValuePair("DesiredFirstTrackNumberEnqueued", "0"),
                new NameValuePair("EnqueueAsNext", "True")
        };
        try {
            avTransportService.invokeAction("AddMultipleURIsToQueue", args, null, null,
                    new QueueAddCallback(this, parser, stream, service, entries, queuedEntries, objectId));
        } catch (Exception e) {
            // On success the stream is handed to QueueAddCallback with the parser, so it is closed
            // here only when the action could not be sent.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {}
            }
        }
    }

    // picks the browse source from a prefix such as "fav:", "mus:", "local:", "rad:" or "upnp:<udn>"
    public final void selectSource(String source) {
        if (source.equals("fav:")) {
            CachedResponse current = device;
            if (current != null) {
                // The favourites and music sources both need a current device; without one the
                // call changes nothing.
                previousDeviceUdn = currentDeviceUdn = current.udn;
                currentObjectId = "FV:";
                stateFlags |= 8;
            }
        } else if (source.equals("mus:")) {
            CachedResponse current = device;
            if (current != null) {
                previousDeviceUdn = currentDeviceUdn = current.udn;
                stateFlags |= 2;
                browseStage = 1;
            }
        } else if (source.equals("local:")) {
            previousDeviceUdn = currentDeviceUdn = Registry.instance.device.udn;
            currentObjectId = "0";
            stateFlags |= 8;
        } else if (source.equals("rad:")) {
            if (device != null && device.udn != null) {
                // A radio browse is not tied to any media server, so both udns are cleared.
                currentDeviceUdn = null;
                previousDeviceUdn = null;
                // The first five characters of the udn are dropped before it goes into the serial
                // parameter, the same cut used for deviceId in requestDeviceLinkCode.
                currentObjectId = new StringBuilder("http://legato.radiotime.com/Browse.ashx?partnerId=Sonos&serial=")
                        .append(device.udn.substring(5)).toString();
                stateFlags |= 8;
            }
        } else {
            // This branch always returns, whether or not a client matched, so the prefixes tested
            // after it are never tried for a "upnp:" source.
            if (source.startsWith("upnp:")) {
                String udn = source.substring(5);
                synchronized (clients) {
                    for (ContentDirectoryService service : (HashSet<ContentDirectoryService>) clients) {
                        // Only a client whose device udn equals the text after "upnp:" becomes the
                        // browse source; with no match no state changes.
                        if (!service.device.udn.equals(udn)) {
                            continue;
                        }
                        currentDeviceUdn = udn;
                        previousDeviceUdn = udn;
                        currentObjectId = "0";
                        stateFlags |= 8;
                        break;
                    }
                    return;
                }
            }
            if (source.startsWith("spotify:") && device != null) {
                thread.postToHandler(new IndexedTask(this, source, 12));
            } else if (source.equals("pandora:") && device != null) {
                thread.postToHandler(new AppletTask(this, source, 10));
            } else if (source.startsWith("mog:") && device != null) {
                thread.postToHandler(new AppletAction(this, source, 10));
            } else if (source.startsWith("play:") && device != null) {
                thread.postToHandler(new IndexedAction(this, source, 13));
            }
        }
    }

    @Override
    public final void close() {
        this.device = null;
        // Each service is unsubscribed and nulled and its ready flag cleared before the
        // connectivity monitor is updated.
        if (queueService != null) {
            queueService.unsubscribe();
            queueService = null;
            queueReady = false;
        }
        if (avTransportService != null) {
            avTransportService.unsubscribe();
            avTransportService = null;
            avTransportReady = false;
        }
        if (deviceProperties != null) {
            deviceProperties.unsubscribe();
            deviceProperties = null;
            devicePropertiesReady = false;
        }
        if (contentService != null) {
            contentService.unsubscribe();
            contentService = null;
            contentReady = false;
        }

        ConnectivityMonitor monitor = com.jalraren.mobile.JalrarenHelper.connectivityMonitor;
        if (monitor != null) {
            monitor.update(this);
        }
        if (eventListener != null) {
            // The shutdown task runs on its own thread, so close does not wait for it.
            new Thread(new SonosShutdownTask(this, 0)).start();
        }
        // The timer is cancelled under the applets lock, the same lock reset uses for it.
        synchronized (applets) {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        }
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
        Registry.clear();
        // These three fields gate the tasks that addApplet posts, so clearing them keeps a later
        // addApplet from posting them.
        albumArtUri = null;
        artistName = null;
        albumName = null;
        super.close();
    }

    public final void refreshMogLink(int responseHash) {
        String sessionId = this.albumSessionId;
        if (sessionId != null) {
            // Metadata is sent only when responseHash still equals requestCounter, so a reply to
            // an older request does nothing.
            if (responseHash == this.requestCounter) {
                MogClient.sendGetMetadata(this.smapiClient, this.currentObjectId, sessionId, false, "sonos1.mog.com/gateway", false);
            }
        } else {
            // Without a session the callback carries responseHash, so the reply can be checked
            // against requestCounter.
            MogClient.sendGetSessionId(this.smapiClient, this.accountId, this.accountPassword, "sonos1.mog.com/gateway",
                    new SonosResponseCallback(this, responseHash, 1));
        }
    }

    @Override
    public final void reset() {
        super.reset();
        Set<WidgetElement> now = getAppletsByLayer(0);
        Set<WidgetElement> queue = getAppletsByLayer(1);
        Set<WidgetElement> browse = getAppletsByLayer(2);
        // With no now-playing element left, the refresh timer is cancelled under the applets lock.
        if (now.isEmpty()) {
            this.thread.postToHandler(new SonosTask(this, 0));
            synchronized (applets) {
                if (this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                    this.refreshTimer = null;
                }
            }
        }
        if (queue.isEmpty()) {
            this.thread.postToHandler(new SonosResetTask(this, 1));
        }
        if (browse.isEmpty()) {
            this.thread.postToHandler(new SonosBrowseResetTask(this, 0));
        }
    }

    // escaped DIDL-Lite metadata for a broadcast item with the given title
    public final String buildBroadcastMetadata(String title) {
        String itemHeader = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"" +
                " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"\" parentID=\"-1\" restricted=\"true\"><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>" +
                "<dc:title>" + title + "</dc:title><desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">SA_RINCON3_" +
                this.serialNumber + "</desc></item></DIDL-Lite>";
        return Escapers.escapeXml(itemHeader);
    }

    @Override
    public final PageHostView createInstance(WidgetElement appletWriter) {
        final PageHostView view;
        PageHostView.SlidingPageView scrollView;
        switch (appletWriter.layer) {
            case 0: {
                PageHostView.StackedPageView nowViewBuilder = new PageHostView.StackedPageView(thread.activity, appletWriter, this);
                view = nowViewBuilder;
                nowViewBuilder.setupText(style, selectedIndex,
                        thread.activity.getString(com.jalraren.mobileapp.R.string.now_playing));
                nowViewBuilder.setupTrackLayout(this.listModel, style, true, allowRepeat, allowSearch,
                        new NowPlayingUpdater(this, nowViewBuilder));
                // The text view takes the height of the track layout, so the track layout has to
                // be set up before this line.
                nowViewBuilder.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, nowViewBuilder.trackLayout.height));
                if (allowShuffle) {
                    nowViewBuilder.trackLayout.setShuffle(false, 0);
                }
                nowViewBuilder.trackLayout.setPosition(0);
                if (!style.transparent) {
                    view.setBackgroundColor(style.backgroundColor);
                }
                break;
            }
            case 1: {
                scrollView = new PageHostView.SlidingPageView(thread.activity, appletWriter, this);
                view = scrollView;
                scrollView.setupText(style, selectedIndex,
                        thread.activity.getString(com.jalraren.mobileapp.R.string.queue));
                int scrollHeight = computeHeight(scrollView.textView, view, style);
                scrollView.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight);
                scrollView.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, scrollHeight));
                scrollView.setupScrollLayout(false);
                scrollView.scrollView.setOnScrollChangedListener(this);
                if (!style.transparent) {
                    view.setBackgroundColor(style.backgroundColor);
                }
                // The caches are created once and kept across later views of the same layer.
                if (this.queueBitmapCache == null) {
                    this.queueBitmapCache = new HashMap<>();
                }
                cacheBitmaps(scrollView, this.queueBitmapCache);
                break;
            }
            case 2: {
                scrollView = new PageHostView.SlidingPageView(thread.activity, appletWriter, this);
                view = scrollView;
                scrollView.setupText(style, selectedIndex, rootTitle);
                int scrollHeight = computeHeight(scrollView.textView, view, style);
                scrollView.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight);
                scrollView.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, scrollHeight));
                scrollView.setupScrollLayout(true);
                scrollView.scrollView.setOnScrollChangedListener(this);
                if (!style.transparent) {
                    view.setBackgroundColor(style.backgroundColor);
                }
                if (this.browseBitmapCache == null) {
                    this.browseBitmapCache = new HashMap<>();
                }
                cacheBitmaps(scrollView, this.browseBitmapCache);
                break;
            }
            default:
                view = new PageHostView(thread.activity, appletWriter, this);
                break;
        }
        return view;
    }

    // with a known auth token fetches metadata, otherwise asks the SMAPI service for a device link code
    public final void requestDeviceLinkCode(int responseHash) {
        String auth = this.googleAuth;
        if (auth != null) {
            // The same requestCounter check as in refreshMogLink applies here.
            if (responseHash == requestCounter) {
                MogClient.sendGetMetadata(this.smapiClient, this.currentObjectId, auth, true, "mclients.googleapis.com/music/sonos/wsf/smapi", false);
            }
        } else {
            // Without an auth token, a getDeviceLinkCode SOAP request is built by hand and posted;
            // the reply goes to the callback with responseHash.
            SonosResponseCallback callback = new SonosResponseCallback(this, responseHash, 0);
            StringBuilder builder = new StringBuilder();
            builder.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
            builder.append("<s:Header>");
            builder.append("<ns:credentials>");
            builder.append("<ns:deviceId>");
            builder.append(device.udn.substring(5));
            builder.append("</ns:deviceId>");
            builder.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            builder.append("</ns:credentials>").append("</s:Header>").append("<s:Body>").append("<ns:getDeviceLinkCode");
            builder.append("<ns:householdId>").append("YOUR_HOUSEHOLD_ID").append("</ns:householdId>")
                    .append("</ns:getDeviceLinkCode>");
            StringBuilder envelope = builder.append("</s:Body>").append("</s:Envelope>");
            Hashtable headers = new Hashtable<>();
            headers.put("CONNECTION", "close");
            headers.put("ACCEPT-ENCODING", "gzip");
            headers.put("USER-AGENT", "Sonos");
            // The SOAPACTION value keeps its surrounding double quotes inside the header.
            headers.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1#getDeviceLinkCode\"");
            httpClient.request("https://mclients.googleapis.com/music/sonos/wsf/smapi/", "POST", headers,
                    envelope.toString(), callback, httpHandler);
        }
    }
}
