package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.async.HttpRequester;
import app.device.TextViewHelper;
import app.device2.Device;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.XmlElementHandler;
import app.layout.Page;
import app.layout.WidgetElement;
import app.layout2.ScaledBitmapDrawable;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.tasks.IconPaddingTask;
import app.tasks.MultiCallback2;
import app.tasks.SessionIdCallback;
import app.tasks.SonosActionRunnable;
import app.tasks.SonosActionTask;
import app.tasks.SonosMaintenanceTask;
import app.tasks.SonosResultParser;
import app.tasks.SonosUpdater;
import app.tasks.SonosViewTask2;
import app.tasks.ThumbnailLoadTask;
import app.text.TextAppender;
import escape.Escapers;
import net.jalvovia.header.NameValuePair;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.jar.Attributes;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener {

    /** Shared 1x1 placeholder bitmap; marks a thumbnail load in progress. */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public CachedResponse device;
    public ContentDirectoryService avTransportService;
    public ContentDirectoryService contentService;
    public HashSet clients;
    public Timer timer;
    /** Cache: Bitmap → Drawable used for the icons of browse rows. */
    public HashMap drawableCache;
    /** Cache: Bitmap → Drawable for pages of layout type 1. */
    public HashMap containerCache;
    public MediaInfo nowPlaying;
    public int stateFlags;
    public int itemCount;
    /** Cache: album art URL → decoded Bitmap (or placeholderBitmap while loading). */
    public final HashMap bitmapCache = new HashMap<>();
    public int displayMode = -1;
    public int highlightIndex = -1;
    public String label = null;
    public String appTitle = null;
    public String authToken = null;
    public String extraField1 = null;
    public int browseDepth = 0;
    public volatile int stateVersion = 0;
    public int navDepth = 0;
    /** Back-stack of earlier browse states. */
    public final StringTriple[] mCurrentValues = {null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null};
    /** Index of currently highlighted item in the browse list. */
    public int browseRetries = 0;
    /** True while a UPnP Browse async call is in-flight. */
    public boolean browsing = false;
    public String rootContainerId = "_axroot_";
    public String rootTitle = thread.activity.getString(com.jalraren.mobileapp.R.string.music);
    public String currentObjectId = null;
    public String currentTitle = null;
    public boolean deviceFound = false;
    public boolean atRoot = true;
    public int requestCounter = 0;
    public final ArrayList pendingRequests = new ArrayList<>();
    public String currentDeviceUdn = null;
    public String previousDeviceUdn = null;
    public String errorMessage = null;
    public String musicSessionId = null;
    public int sourceType = 0;
    public boolean loading = false;
    public byte browseStage = 0;
    public boolean contentReady = false;
    public boolean loggedIn = false;
    public String albumArtUri = null;
    public String artistName = null;
    public String albumName = null;
    public int idleMillis = -5000;
    public boolean dragging = false;
    public boolean hasPendingAdd = false;
    public boolean browseInFlight = false;
    public boolean autoPlay = true;
    public HttpRequester browseFilter = new HttpRequester();
    public MenuListener eventHandler = new MenuListener();
    public MogClient smapiClient = new MogClient();

    /** Bundles browse-state fields for the back-stack. */
    public static final class StringTriple {
        public String name;
        public String title;
        public String artUri;
    }

    public static final class ItemTag {
        public int index;
        public boolean container;
        public String objectId;
        public String resourceUri;
        public String description3;
        public String albumArt;
        public String artist;
        public String description2;
        public int childCount;
        public String upnpClass;
        public boolean broadcast = false;
        public boolean browsable = false;
        public String description = "";
        public boolean hasArt = false;
    }

    /** Passes Browse results to the parser. */
    public final class BrowseCallback implements XmlElementHandler {
        @Override
        public final void onElement(String actionName, int errorCode, Attributes result, Object token1, Object token2) {
            int requestId = (Integer) token1;
            // Results for the placeholder object id "_axroot_" are parsed only when the request id
            // is 10. onItemSelected passes 0 as the id, so a Browse it sends for that object id
            // goes to the error branch.
            if (errorCode == 0 && (!"_axroot_".equals(currentObjectId) || requestId == 10)) {
                // The second token is TRUE when the browse comes from onItemSelected. In that case
                // the current state goes onto the back-stack before the new listing replaces it.
                if ((Boolean) token2) {
                    pushNavEntry();
                }
                Parser.parse(Parser.createPullParser(), Sonos.this,
                        new StringReader(Escapers.escapeJs(result.getValue("Result"))), requestId);
                Sonos.this.browseInFlight = false;
            } else {
                LogHandler.logWarning("ContentBrowseInvokeHandler - Error: ", "" + errorCode);
                // On failure, bit 2 of stateFlags is set and browseStage goes back to 0, the same
                // pair set when devices appear or vanish.
                stateFlags |= 2;
                browseStage = 0;
            }
        }
    }

    /** Browses the direct children of a container; SonosResultParser handles the result. */
    public final void browseChildren(ContentDirectoryService cds, String objectId, List track) {
        // The flag is cleared here only when invokeAction throws synchronously.
        browsing = true;
        // One call asks for at most 500 children from index 0; any children past the first 500 are
        // never requested.
        NameValuePair[] args = {new NameValuePair("ObjectID", objectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                new NameValuePair("SortCriteria", "+upnp:originalTrackNumber")};
        try {
            cds.invokeAction("Browse", args, null, null, new SonosResultParser(this, cds, track, objectId));
        } catch (Exception e) {
            browsing = false;
        }
    }

    /** Applies the selected colours and arrow icon to a row. */
    public final void highlightView(AXTextView target, Map<Bitmap, ScaledBitmapDrawable> drawables) {
        // Colours come from displayMode (text) and highlightIndex (background). With their default
        // of -1, both are 0xFFFFFFFF, which is opaque white.
        target.setTextColor(displayMode);
        target.setBackgroundColor(highlightIndex);
        target.setSelected(true);
        Drawable[] left = target.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the arrow icon.
        // Only an existing arrow is swapped, and the left icon is kept.
        if (left[2] != null) {
            target.setCompoundDrawablesWithIntrinsicBounds(left[0], null, drawables.get(IconCache.get().selectedIcon), null);
        }
    }

    /** Adds a browse row to the given page. */
    public final void addItemView(PageHostView.SlidingPageView track, int index, String title, String objectId, Bitmap storedText) {
        final AXTextView textView = new AXTextView(thread.activity);
        textView.setHorizontalFadingEdgeEnabled(true);
        TextViewHelper.applyEllipsize(textView, null, TextUtils.TruncateAt.MARQUEE, 1);
        textView.setMaxLines(1);
        textView.setAllCaps(false);
        textView.setGravity(3);
        // The small left padding is applied only to rows that carry an icon bitmap.
        if (storedText != null) {
            textView.setPadding(3, 0, 0, 0);
        }
        // With a null bitmap, the left slot gets whatever the cache maps to the null key, which is
        // normally nothing.
        textView.setCompoundDrawablesWithIntrinsicBounds(
                (Drawable) drawableCache.get(storedText), null,
                (Drawable) drawableCache.get(IconCache.get().normalIcon), null);
        textView.setCompoundDrawablePadding(5);
        TextViewHelper.applyTextStyle(textView, style);
        // browseRetries holds the selected row index, so a rebuilt list keeps the selection on the
        // same position.
        if (browseRetries == index) {
            highlightView(textView, drawableCache);
        } else {
            unhighlightView(textView, drawableCache);
        }
        textView.setTypeface(style.typeface);
        int fontSize = style.fontSize;
        textView.setText(title);

        ItemTag itemTag = new ItemTag();
        itemTag.index = index;
        itemTag.container = true;
        itemTag.objectId = objectId;
        itemTag.resourceUri = "";
        textView.setTag(itemTag);

        textView.setClickable(true);
        textView.setOnTouchListener(new AppletBase.AppletListener() {
            @Override
            public final void onTextBound(AXTextView tv) {
                highlightView(tv, drawableCache);
                // The old selection is looked up by index in this page's container, before
                // browseRetries is overwritten below.
                AXTextView selected = (AXTextView) track.trackContainer.getChildAt(browseRetries);
                if (selected != null && selected != tv) {
                    unhighlightView(selected, drawableCache);
                }
                browseRetries = ((ItemTag) tv.getTag()).index;
                selectSourcePrefix(((ItemTag) tv.getTag()).objectId);
                android.support.v4.media.c_2.c(label, thread.settings.prefs);
            }

            @Override
            public final void onTextUnbound(AXTextView tv) {
                // When a touch ends, the row stays highlighted if it is still the selected one.
                if (((ItemTag) tv.getTag()).index != browseRetries) {
                    unhighlightView(tv, drawableCache);
                }
            }

            @Override
            public final int getId() {
                return highlightIndex;
            }

            @Override
            public final boolean isEnabled() {
                return loading;
            }

            @Override
            public final Runnable createRunnable(AXTextView tv) {
                return android.support.v4.media.c_2.a(this, tv);
            }

            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                android.support.v4.media.c_2.b(this, view, event);
                return false;
            }
        });
        itemCount++;
        track.trackContainer.addView(textView, track.trackParams);
    }

    /** Fetches metadata once a session id is known, otherwise requests a session id first. */
    public final void loginSmapi(int requestId) {
        // A session id is fetched first when none is known. The callback carries requestId, so the
        // metadata call can still be matched afterwards.
        String sessionId = musicSessionId;
        if (sessionId != null) {
            // Only the newest selection fetches metadata. If another row was picked since
            // (requestCounter moved on), this stale request is dropped.
            if (requestId == requestCounter) {
                MogClient.sendGetMetadata(smapiClient, currentObjectId, sessionId, false, "spotify.ws.sonos.com/smapi", false);
            }
        } else {
            MogClient.sendGetSessionId(smapiClient, appTitle, authToken, "spotify.ws.sonos.com/smapi", new SessionIdCallback(this, requestId));
        }
    }

    /** Inverse of highlightView. */
    public final void unhighlightView(AXTextView target, Map<Bitmap, ScaledBitmapDrawable> drawables) {
        target.setTextColor(style.textColor);
        target.setBackgroundColor(0);
        target.setSelected(false);
        Drawable[] left = target.getCompoundDrawables();
        if (left[2] != null) {
            target.setCompoundDrawablesWithIntrinsicBounds(left[0], null, drawables.get(IconCache.get().normalIcon), null);
        }
    }

    /** Pushes the current browse state onto the back-stack, dropping the oldest entry when it is full. */
    public final void pushNavEntry() {
        // At the root the back-stack is emptied and nothing is pushed.
        if (atRoot) {
            navDepth = 0;
            return;
        }
        // With all 20 slots used, the oldest entry is shifted out. For example, navDepth 20
        // becomes 19, slot 19 is cleared, the new entry fills slot 19, and navDepth returns to 20.
        if (navDepth == mCurrentValues.length) {
            System.arraycopy(mCurrentValues, 1, mCurrentValues, 0, mCurrentValues.length - 1);
            --navDepth;
            mCurrentValues[navDepth] = null;
        }
        StringTriple entry = new StringTriple();

        entry.name = rootContainerId;
        entry.title = rootTitle;
        // previousDeviceUdn was set by onItemSelected before the selection changed
        // currentDeviceUdn, so the entry records the device that was left.
        entry.artUri = previousDeviceUdn;
        mCurrentValues[navDepth] = entry;
        ++navDepth;
    }

    /** Adds the view to the first page with bit 2 and a copy of it to every further one. */
    public final void addPendingViews(AXTextView lastChild) {
        // An Android View can have only one parent. The first page receives lastChild itself, and
        // every later page receives its own clone.
        Iterator iterator = getAppletsByBit(2).iterator();
        AXTextView noteView = lastChild;
        while (iterator.hasNext()) {
            WidgetElement applet = (WidgetElement) iterator.next();
            PageHostView.SlidingPageView track = (PageHostView.SlidingPageView) applet.view;
            if (noteView == null) {
                noteView = cloneTextView(lastChild);
            }
            track.trackContainer.addView(noteView, track.trackParams);
            noteView = null;
        }
    }

    /** Queues a URI as the next item via AddURIToQueue. */
    public final boolean enqueueUri(String uri, String metaData, boolean asPlayNow, Runnable callback) {
        // DesiredFirstTrackNumberEnqueued is "1" for play-now and "0" otherwise.
        NameValuePair[] args = {new NameValuePair("InstanceID", "0"), new NameValuePair("EnqueuedURI", uri),
                new NameValuePair("EnqueuedURIMetaData", metaData), new NameValuePair("DesiredFirstTrackNumberEnqueued", asPlayNow ? "1" : "0"),
                new NameValuePair("EnqueueAsNext", "True")};
        try {
            avTransportService.invokeAction("AddURIToQueue", args, null, null, new MultiCallback2(callback, 3));
            // true means only that the action was sent without a synchronous exception, not that
            // the player accepted it.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onDeviceLost(CachedResponse device) {
        try {
            ContentDirectoryService cds = device.getService();
            if (cds != null) {
                HashSet set = clients;
                if (set != null) {
                    // The clients set is also the lock for onDeviceAdded and the udn search in
                    // onItemSelected.
                    synchronized (set) {
                        clients.remove(cds);
                    }
                }
                // The listing is marked for refresh when the root list is showing or when the
                // device being browsed has gone.
                if (atRoot || device.udn.equals(currentDeviceUdn)) {
                    stateFlags |= 2;
                    browseStage = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets destination Rect on all drawables in the given cache map. */
    public final void setIconBounds(Map<Bitmap, ScaledBitmapDrawable> map, Rect bounds) {
        // Nothing is resized until the normal arrow icon exists.
        if (IconCache.get().normalIcon == null || map == null) {
            return;
        }
        // bitmapCache serves as the common lock for the drawable maps, matching the puts in
        // onPageReady.
        synchronized (bitmapCache) {
            for (ScaledBitmapDrawable d : map.values()) {
                d.setBounds(bounds);
            }
        }
    }

    public final void showLoadingRow(PageHostView.SlidingPageView track, boolean animate) {
        LinearLayout scrollChild = track.collectVisibleViews(textBounds);
        track.scrollView.contentLayout.addView(scrollChild, 0);
        track.trackContainer.addView(track.getProgressIndicator());
        track.switchTrack(true);
        track.swapTracks(track.trackContainer, scrollChild, animate);
    }

    /** Loads or applies the album art of the rows that are visible on the page. */
    @Override
    public final void onPageReady(Page pageView) {
        ViewGroup parent = (ViewGroup) ((View) pageView).getParent();
        if (parent instanceof PageHostView.SlidingPageView) {
            PageHostView.SlidingPageView track = (PageHostView.SlidingPageView) parent;
            // Art is loaded only for layout types 1 (containerCache) and 2 (drawableCache); any
            // other page returns at once.
            int pageType = track.container.layoutType;
            Map bitmapsByUrl;
            if (pageType != 1) {
                if (pageType != 2) {
                    return;
                }
                bitmapsByUrl = drawableCache;
            } else {
                bitmapsByUrl = containerCache;
            }
            // The visible window spans scroll position plus height. For example, scrollY 300 and
            // height 800 cover rows that overlap 300..1100.
            int top = track.scrollView.getScrollY();
            int bottom = track.scrollView.getHeight() + top;
            synchronized (pageView) {
                int count = track.trackContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = track.trackContainer.getChildAt(i);
                    if (child instanceof AXTextView) {
                        AXTextView attrMap = (AXTextView) child;
                        ItemTag tag = (ItemTag) attrMap.getTag();
                        // Rows that end above the window are skipped.
                        if (attrMap.getTop() + attrMap.getHeight() >= top) {
                            // The first row that starts below the window ends the pass, which
                            // relies on the children being stacked top to bottom.
                            if (attrMap.getTop() > bottom) {
                                return;
                            }
                            if (!tag.hasArt && tag.albumArt != null) {
                                Bitmap bitmap;
                                synchronized (bitmapCache) {
                                    bitmap = (Bitmap) bitmapCache.get(tag.albumArt);
                                    // The placeholder is stored under the same lock as the lookup,
                                    // so only one ThumbnailLoadTask is posted per URL. Other rows
                                    // with that URL see the placeholder and wait.
                                    if (bitmap == null) {
                                        bitmapCache.put(tag.albumArt, placeholderBitmap);
                                    }
                                }
                                if (bitmap == null) {
                                    thread.postToWorker(new ThumbnailLoadTask(this, tag, track, attrMap, bitmapsByUrl));
                                } else if (bitmap != placeholderBitmap) {
                                    ScaledBitmapDrawable drawable;
                                    synchronized (bitmapCache) {
                                        drawable = (ScaledBitmapDrawable) bitmapsByUrl.get(bitmap);
                                        if (drawable == null) {
                                            drawable = new ScaledBitmapDrawable(track.getResources(), bitmap);
                                            Rect bounds = this.textBounds;
                                            // The icon is a square 4 pixels smaller than the row
                                            // height; a 48-pixel row gives 44x44. textBounds is a
                                            // shared Rect, and Drawable.setBounds copies its
                                            // values.
                                            int ix = track.trackParams.height - 4;
                                            bounds.set(0, 0, ix, ix);
                                            drawable.setBounds(this.textBounds);
                                            bitmapsByUrl.put(bitmap, drawable);
                                        }
                                    }
                                    IconPaddingTask p = new IconPaddingTask(tag, attrMap, drawable);
                                    postNow(p);
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /** Creates an object from the given elements in container FV:2. */
    public final void createContainer(String elements) {
        // The container id is always FV:2. No callback is passed, and errors are swallowed, so the
        // caller never learns the outcome.
        NameValuePair[] args = {new NameValuePair("ContainerID", "FV:2"), new NameValuePair("Elements", elements)};
        try {
            contentService.invokeAction("CreateObject", args, null, null, null);
        } catch (Exception ignored) { }
    }

    /**
     * Opens the selected row: browses it when a service of its device is known,
     * otherwise acts on the row's source type.
     */
    public final void onItemSelected() {
        AXTextView textView = findFirstChildView();
        if (textView == null) {
            return;
        }
        ItemTag tag = (ItemTag) textView.getTag();
        // Each selection gets the next id, which is recorded in pendingRequests. loginSmapi
        // compares against it to drop late replies.
        int id = requestCounter + 1;
        requestCounter = id;
        synchronized (pendingRequests) {
            pendingRequests.add(Integer.valueOf(id));
        }
        // The old udn must be saved before it can change, because pushNavEntry stores
        // previousDeviceUdn.
        previousDeviceUdn = currentDeviceUdn;
        // Only browsable tags change the target: description2 supplies the device udn, and
        // childCount supplies the source type.
        if (tag.browsable) {
            currentDeviceUdn = tag.description2;
            sourceType = tag.childCount;
        }
        // The own device uses contentService, while other devices are matched by udn among the
        // clients. If none matches, the switch on sourceType below runs.
        boolean isOwnDevice = device.udn.equals(currentDeviceUdn);
        ContentDirectoryService clientServices = null;
        if (isOwnDevice) {
            clientServices = contentService;
        } else {
            HashSet set = clients;
            if (set != null) {
                synchronized (set) {
                    for (ContentDirectoryService client : (HashSet<ContentDirectoryService>) clients) {
                        if (client.device.udn.equals(currentDeviceUdn)) {
                            clientServices = client;
                            break;
                        }
                    }
                }
            }
        }
        // The first selection from the root only leaves root mode and keeps currentObjectId
        // unchanged.
        if (!atRoot) {
            currentObjectId = tag.objectId;
        } else {
            atRoot = false;
        }
        if (clientServices != null) {
            // This sort adds the title after the track number, unlike browseChildren.
            NameValuePair[] params = {new NameValuePair("ObjectID", currentObjectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
            try {
                loading = true;
                postNow(new SonosActionTask(this, 3));
                // Token 0 is the request id seen by BrowseCallback, and TRUE makes it push a
                // back-stack entry.
                clientServices.invokeAction("Browse", params, 0, Boolean.TRUE, new BrowseCallback());
            } catch (Exception e) {
            }
        } else {
            switch (sourceType) {
                case 0:
                    // Only object ids starting with "http" are fetched, which includes "https".
                    if (currentObjectId != null && currentObjectId.startsWith("http")) {
                        loading = true;
                        postNow(new SonosViewTask2(this, 2));
                        browseFilter.sendRequest(currentObjectId, null, null, null, Boolean.FALSE, eventHandler);
                    }
                    break;
                case 1:
                    currentTitle = (String) textView.getText();
                    loading = true;
                    postNow(new SonosActionRunnable(this, 2));
                    loginSmapi(id);
                    break;
                case 2:
                    currentTitle = (String) textView.getText();
                    break;
                case 3:
                    currentTitle = (String) textView.getText();
                    loading = true;
                    postNow(new SonosUpdater(this, 1));
                    refreshMogLink(id);
                    break;
                case 4:
                    currentTitle = (String) textView.getText();
                    loading = true;
                    postNow(new SonosMaintenanceTask(this, 2));
                    requestDeviceLinkCode(id);
                    break;
                default:
                    break;
            }
        }
    }

    /** Takes a player on this host as the own device; other devices' services are collected as clients. */
    @Override
    public final void onDeviceFound(CachedResponse device) {
        try {
            Device endpoint = thread.endpoint;
            if (endpoint != null) {
                InetAddress address = endpoint.address;
                // A device counts as local only when its location host equals the endpoint address
                // string exactly.
                if (address != null && address.getHostAddress().equals(new URL(device.location).getHost())) {
                    // Local devices return here whether or not they are ZonePlayers, so they are
                    // never added to clients.
                    if (device.deviceType.endsWith("ZonePlayer:1")) {
                        this.device = device;
                        // autoPlay works as a first-match flag. Later local players replace device
                        // but leave the selected udn unchanged.
                        if (this.autoPlay) {
                            LogHandler.logWarning("Sonos Applet", "Device found: " + device.friendlyName);
                            previousDeviceUdn = currentDeviceUdn = device.udn;
                            this.autoPlay = false;
                        }
                        this.deviceFound = true;
                    }
                    return;
                }
            }
            ContentDirectoryService cds = device.getService();
            if (cds != null) {
                // clients is created on the first remote service, which is why the other readers
                // check it for null.
                if (this.clients == null) {
                    this.clients = new HashSet<>();
                }
                synchronized (this.clients) {
                    clients.add(cds);
                }
                // A new source changes the root listing, so the root is refreshed when shown.
                if (this.atRoot) {
                    stateFlags |= 2;
                    browseStage = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean initialize() {
        started = true;
        (nowPlaying = new MediaInfo()).title = thread.activity.getString(com.jalraren.mobileapp.R.string.now_playing);
        LogHandler.logInfo("Sonos Applet", "init");
        stateFlags = 1;
        AppletSocketThread appletThread = thread;
        // These thread flags are set before the access check, so they remain set even when
        // initialize returns false.
        appletThread.idleHidden = false;
        appletThread.receivesUpdates = true;
        appletThread.receivesEvents = true;
        // The base initialisation runs only in mode 2 with access granted.
        if (getMode() != 2 || !checkAccess((byte) 0)) {
            return false;
        }
        super.initialize();
        return true;
    }

    /** Builds the escaped DIDL-Lite metadata for an instant-play item. */
    public final String buildDidlMetadata(String title, String uri, String albumName, String artist, String genre, String resourceUri, String upnpClass, String year) {
        // resMD holds a second DIDL document whose brackets are written as entities, so it stays
        // text inside the outer item.
        StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item><dc:title>")
                .append(title).append("</dc:title><r:type>instantPlay</r:type>");
        if (uri != null) {
            android.support.v4.media.d_2.c(sb, "<upnp:albumArtURI>", uri, "</upnp:albumArtURI>");
        }
        TextAppender.appendAll(sb, "<res protocolInfo=\"", albumName, artist, "</res><r:description>");
        android.support.v4.media.d_2.c(sb, genre, "</r:description><r:resMD>",
                "&lt;DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"&gt;&lt;item id=\"");
        // Colons in resourceUri become %3a first; for example, "x-sonos:abc" becomes
        // "x-sonos%3aabc". parentID is always -1.
        return Escapers.escapeXml(sb.append(Escapers.escapeXml(resourceUri.replace(":", "%3a"))).append("\" parentID=\"").append(Escapers.escapeXml("-1"))
                .append("\" restricted=\"true\"&gt;&lt;dc:title&gt;").append(Escapers.escapeXml(title))
                .append("&lt;/dc:title&gt;&lt;upnp:class&gt;").append(Escapers.escapeXml(upnpClass))
                .append("&lt;/upnp:class&gt;&lt;desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"&gt;")
                .append(Escapers.escapeXml(year))
                .append("&lt;/desc&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</r:resMD></item></DIDL-Lite>").toString());
    }

    /** Returns the tag of the selected row on the first page that has one. */
    public final ItemTag findSelectedTag() {
        for (WidgetElement applet : getAppletsByBit(2)) {
            // Every page is checked at the same selected index, and the first page that has a
            // child there wins.
            View child = (AXTextView) ((PageHostView.SlidingPageView) applet.view).trackContainer.getChildAt(this.browseRetries);
            if (child != null) {
                return (ItemTag) child.getTag();
            }
        }
        return null;
    }

    /** Walks up the view hierarchy to find the enclosing SlidingPageView. */
    public final PageHostView.SlidingPageView findBrowseParent(AXTextView view) {
        View parent;
        // The loop stops at the first PageHostView ancestor and yields null when there is none.
        for (parent = (ViewGroup) view.getParent(); parent != null && !(parent instanceof PageHostView); parent = (ViewGroup) parent.getParent()) {
        }
        return (PageHostView.SlidingPageView) parent;
    }
}
