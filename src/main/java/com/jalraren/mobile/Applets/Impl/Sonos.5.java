package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.AppletBase.ViewUpdater;
import app.applet.AppletSocketThread;
import app.applet.PageHostView.SlidingPageView;
import app.async.HttpRequester;
import app.device.Base91Codec;
import app.device.Charsets;
import app.device.AesCipher;
import app.layout2.ScaledBitmapDrawable;
import escape.Escapers;
import app.layout.ActionButton;
import app.layout.Page;
import layout.TrackScrollView;
import app.layout.WidgetElement;
import app.device2.Registry;
import net.jalvovia.header.NameValuePair;
import app.tasks.SonosActionRunnable;
import tasks.SonosBrowseTask;
import app.tasks.SonosMaintenanceTask;
import app.tasks.SonosUpdater;
import tasks.SonosViewTask;
import app.tasks.ViewUpdateTask;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.http.CachedResponse;
import app.http.XmlElementHandler;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener {
    public static final byte[] axrMarker = "AXR$".getBytes();
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public CachedResponse device;
    public ContentDirectoryService contentService;
    public HashSet clients;
    public HashMap drawableCache;
    public HashMap containerCache;
    public int stateFlags;
    public int itemCount;
    public int containerCount;
    public HttpResourceLoader eventListener;
    public boolean connected = false;
    public final HashMap bitmapCache = new HashMap<>();
    public int selectedIndex = -1;
    public int displayMode = -1;
    public int highlightIndex = -1;
    public String label = null;
    public boolean allowShuffle = true;
    public boolean allowRepeat = true;
    public boolean allowSearch = true;
    public String appTitle = null;
    public String authToken = null;
    public String pandoraUser = null;
    public String pandoraKey = null;
    public String accountId = null;
    public String accountPassword = null;
    public String extraField1 = null;
    public String extraField2 = null;
    public String extraField3 = null;
    public int browseDepth = 0;
    public int navDepth = 0;
    public final NavEntry[] navStack = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null};
    public int itemIndex = 0;
    public int containerIndex = 0;
    public String rootContainerId = "_axroot_";
    public String rootTitle = thread.activity.getString(com.jalraren.mobileapp.R.string.music);
    public String lastQuery = "";
    public String currentObjectId = null;
    public String currentTitle = null;
    public boolean deviceFound = false;
    public int requestCounter = 0;
    public final ArrayList pendingRequests = new ArrayList<>();
    public String currentDeviceUdn = null;
    public String sessionId = null;
    public String musicSessionId = null;
    public String albumSessionId = null;
    public String googleAuth = null;
    public int sourceType = 0;
    public boolean loading = false;
    public byte browseStage = 0;
    public String errorMessage = null;
    public int idleMillis = -5000;
    public boolean dragging = false;
    public boolean hasPendingAdd = false;
    public boolean browseInFlight = false;
    public boolean autoPlay = true;
    public HttpRequester browseFilter = new HttpRequester();
    public MenuListener eventHandler = new MenuListener();
    public MogClient smapiClient = new MogClient();

    /** One level of the browse history. */
    public static final class NavEntry {
        public String objectId;
        public String title;
        public String deviceUdn;
    }

    public final class BrowseCallback implements XmlElementHandler {
        @Override
        public final void onElement(String action, int errorCode, Attributes attributes, Object requestType, Object pushEntry) {
            int type = (Integer) requestType;
            if (errorCode == 0 && (!"_axroot_".equals(Sonos.this.currentObjectId) || type == 10)) {
                if ((Boolean) pushEntry) {
                    Sonos.this.pushNavEntry();
                }
                Parser.parse(Parser.createPullParser(), Sonos.this, new StringReader(Escapers.escapeJs(attributes.getValue("Result"))), type);
                Sonos.this.browseInFlight = false;
            } else {
                LogHandler.logWarning("ContentBrowseInvokeHandler - Error: ", "" + errorCode);
                Sonos sonos = Sonos.this;
                sonos.stateFlags |= 2;
                sonos.browseStage = 0;
            }
        }
    }

    public final AXTextView cloneTextView(AXTextView view) {
        AXTextView clonedView = new AXTextView(view.getContext());
        clonedView.setHorizontalFadingEdgeEnabled(view.isHorizontalFadingEdgeEnabled());
        clonedView.setMarqueeRepeatLimit(view.getMarqueeRepeatLimit());
        clonedView.setScrollingMode(view.getScrollingMode());
        clonedView.setEllipsize(view.getEllipsize());
        clonedView.setMaxLines(view.getMaxLines());
        clonedView.setTransformationMethod(view.getTransformationMethod());
        clonedView.setGravity(view.getGravity());
        clonedView.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        Drawable[] compoundDrawables = view.getCompoundDrawables();
        clonedView.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
                compoundDrawables[3]);
        clonedView.setCompoundDrawablePadding(view.getCompoundDrawablePadding());
        clonedView.applyAutoSizeFromView(view);
        clonedView.setTypeface(view.getTypeface());
        clonedView.setPaintFlags(view.getPaintFlags());
        clonedView.setClickable(view.isClickable());
        clonedView.setTextColor(view.getTextColors());
        clonedView.setBackground(view.getBackground());
        clonedView.setSelected(view.isSelected());
        clonedView.setText(view.getText());
        clonedView.setTag(view.getTag());
        clonedView.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        clonedView.setOnCreateContextMenuListener(view.getOnCreateContextMenuListener());
        clonedView.setOnTouchListener(view.getOnTouchListener());
        return clonedView;
    }

    public final AXTextView findSelectedItemView() {
        for (WidgetElement element : getAppletsByBit(2)) {
            AXTextView childAt = (AXTextView) ((SlidingPageView) element.view).trackContainer.getChildAt(itemIndex);
            if (childAt != null) {
                return childAt;
            }
        }
        return null;
    }

    @Override
    public final void wakeThread() {
        super.wakeThread();
        HttpResourceLoader loader = this.eventListener;
        if (loader != null) {
            loader.cancel(true);
            this.eventListener = null;
        }
        AppletSocketThread socketThread = thread;
        socketThread.postToHandler(socketThread.pendingTask);
        connected = false;
        autoPlay = true;
        deviceFound = false;
        idleMillis = -5000;
    }

    public final void browseObject(Set<WidgetElement> set, String query) {
        if (query != null && !query.equals(this.lastQuery)) {
            this.lastQuery = query;
            String rootId = rootContainerId;
            if (rootId != null && rootId.startsWith("FV:2")) {
                synchronized (pendingRequests) {
                    pendingRequests.add(Integer.valueOf(++requestCounter));
                }
                String objectId = currentObjectId = rootContainerId;
                NameValuePair[] params = {new NameValuePair("ObjectID", objectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                        new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
                try {
                    loading = true;
                    postNow(new ViewUpdateTask(set, 2));
                    contentService.invokeAction("Browse", params, 0, Boolean.FALSE, new BrowseCallback());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onConnectionChanged(boolean active) {
        synchronized (this) {
            dragging = active;
            if (thread.closing && !hasPendingAdd) {
                HttpResourceLoader loader = this.eventListener;
                if (loader != null) {
                    loader.stopAndClear();
                }
                Registry registry = Registry.instance;
                if (registry != null) {
                    registry.stop();
                }
                hasPendingAdd = true;
            }
            return;
        }
    }

    public final void loadXmlMenu(String input) {
        if (input != null) {
            Parser.parse(Parser.createPullParser(), this, new StringReader(Escapers.escapeJs(input)), 0);
            postResult(new NetworkEvent(this, 0, 255));
        }
    }

    @Override
    public final void onAppletChanged(WidgetElement element, boolean updateBounds) {
        int layer = element.layer;
        if (layer != 1) {
            if (layer == 2) {
                SlidingPageView page = (SlidingPageView) element.view;
                int count = itemCount;
                float ratio = count > 0 ? (float) itemIndex / count : 0.0F;
                int offset = page.trackContainer.getHeight() > page.scrollView.getHeight()
                        ? (int) (page.trackContainer.getHeight() * ratio) : 0;
                TrackScrollView scrollView = page.scrollView;
                scrollView.scrollChanged = true;
                scrollView.scrollTo(0, offset);
                if (updateBounds) {
                    Rect bounds = this.textBounds;
                    int size = page.trackParams.height - 4;
                    bounds.set(0, 0, size, size);
                    setIconBounds(drawableCache, this.textBounds);
                    forEachChildOfClass(this.updater, page, AXTextView.class);
                }
            }
        } else {
            SlidingPageView page = (SlidingPageView) element.view;
            if (updateBounds) {
                Rect bounds = this.textBounds;
                int size = page.trackParams.height - 4;
                bounds.set(0, 0, size, size);
                setIconBounds(containerCache, this.textBounds);
                ViewUpdater viewUpdater = this.updater;
                viewUpdater.setTextSize(page.titleView.getTextSize());
                forEachChildOfClass(viewUpdater, page, AXTextView.class);
            }
        }
    }

    public final void cacheBitmaps(SlidingPageView page, Map<Bitmap, ScaledBitmapDrawable> map) {
        IconCache icons = IconCache.getInstance();
        icons.load(page.getResources(), 8191);
        if (map != null && map.isEmpty()) {
            Rect bounds = this.textBounds;
            int size = page.trackParams.height - 4;
            bounds.set(0, 0, size, size);
            synchronized (bitmapCache) {
                ScaledBitmapDrawable serviceDrawable = new ScaledBitmapDrawable(page.getResources(), icons.serviceIcon, this.textBounds);
                map.put(icons.serviceIcon, serviceDrawable);
                ScaledBitmapDrawable playlistDrawable = new ScaledBitmapDrawable(page.getResources(), icons.playlistIcon, this.textBounds);
                map.put(icons.playlistIcon, playlistDrawable);
                ScaledBitmapDrawable genreDrawable = new ScaledBitmapDrawable(page.getResources(), icons.genreIcon, this.textBounds);
                map.put(icons.genreIcon, genreDrawable);
                ScaledBitmapDrawable radioDrawable = new ScaledBitmapDrawable(page.getResources(), icons.radioIcon, this.textBounds);
                map.put(icons.radioIcon, radioDrawable);
                ScaledBitmapDrawable favoriteDrawable = new ScaledBitmapDrawable(page.getResources(), icons.favoriteIcon, this.textBounds);
                map.put(icons.favoriteIcon, favoriteDrawable);
                ScaledBitmapDrawable queueDrawable = new ScaledBitmapDrawable(page.getResources(), icons.queueIcon, this.textBounds);
                map.put(icons.queueIcon, queueDrawable);
                ScaledBitmapDrawable libraryDrawable = new ScaledBitmapDrawable(page.getResources(), icons.libraryIcon, this.textBounds);
                map.put(icons.libraryIcon, libraryDrawable);
                ScaledBitmapDrawable trackDrawable = new ScaledBitmapDrawable(page.getResources(), icons.trackIcon, this.textBounds);
                map.put(icons.trackIcon, trackDrawable);
                ScaledBitmapDrawable artistDrawable = new ScaledBitmapDrawable(page.getResources(), icons.artistIcon, this.textBounds);
                map.put(icons.artistIcon, artistDrawable);
                ScaledBitmapDrawable albumDrawable = new ScaledBitmapDrawable(page.getResources(), icons.albumIcon, this.textBounds);
                map.put(icons.albumIcon, albumDrawable);
                ScaledBitmapDrawable backDrawable = new ScaledBitmapDrawable(page.getResources(), icons.backIcon, this.textBounds);
                map.put(icons.backIcon, backDrawable);
                ScaledBitmapDrawable folderDrawable = new ScaledBitmapDrawable(page.getResources(), icons.folderIcon, this.textBounds);
                map.put(icons.folderIcon, folderDrawable);
            }
        }
    }

    @Override
    public final void onTimeout() {
        synchronized (bitmapCache) {
            bitmapCache.clear();
            HashMap map = drawableCache;
            if (map != null) {
                map.clear();
            }
            HashMap map1 = containerCache;
            if (map1 != null) {
                map1.clear();
            }
            return;
        }
    }

    public final void scrollNext(ActionButton button, WidgetElement element) {
        SlidingPageView page = (SlidingPageView) element.view;
        int layer = element.layer;
        int index;
        int count;
        HashMap map;
        if (layer != 1) {
            if (layer != 2) {
                return;
            }
            if (loading) {
                return;
            }
            index = this.itemIndex;
            count = itemCount;
            map = drawableCache;
        } else {
            index = containerIndex;
            count = containerCount;
            map = containerCache;
        }
        int target;
        if (index < count - 1) {
            target = index + 1;
        } else {
            target = index;
        }
        int height = page.scrollView.getHeight();
        int offset;
        if (count > 0) {
            offset = (int) ((float) target / count * height);
        } else {
            offset = -1;
        }
        if (target > 0 && target < count) {
            AXTextView childAt = (AXTextView) page.trackContainer.getChildAt(target);
            AXTextView previous = (AXTextView) page.trackContainer.getChildAt(target - 1);
            if (childAt != null && previous != null) {
                highlightView(childAt, map);
                unhighlightView(previous, map);
            }
        }
        if (offset != -1) {
            if (offset >= page.scrollView.getScrollY()) {
                int bottom = page.trackParams.height + offset - 4;
                int scrollY = page.scrollView.getScrollY();
                if (bottom <= page.scrollView.getHeight() + scrollY) {
                    if (index != target) {
                        applyTitle(button);
                    }
                } else {
                    page.scrollView.smoothScrollTo(0, offset);
                    applyTitle(button);
                }
            } else {
                page.scrollView.smoothScrollTo(0, offset);
                applyTitle(button);
            }
        }
        int currentLayer = element.layer;
        if (currentLayer != 1) {
            if (currentLayer == 2) {
                this.itemIndex = target;
            }
        } else {
            containerIndex = target;
        }
    }

    public final void scrollPrevious(ActionButton button, WidgetElement element) {
        SlidingPageView page = (SlidingPageView) element.view;
        int layer = element.layer;
        int index;
        int count;
        HashMap map;
        if (layer != 1) {
            if (layer != 2) {
                return;
            }
            if (loading) {
                return;
            }
            index = this.itemIndex;
            count = itemCount;
            map = drawableCache;
        } else {
            index = containerIndex;
            count = containerCount;
            map = containerCache;
        }
        int target;
        if (index > 0) {
            target = index - 1;
        } else {
            target = index;
        }
        int height = page.scrollView.getHeight();
        int offset;
        if (count > 0) {
            offset = (int) ((float) target / count * height);
        } else {
            offset = -1;
        }
        if (target >= 0) {
            AXTextView childAt = (AXTextView) page.trackContainer.getChildAt(target);
            AXTextView next = (AXTextView) page.trackContainer.getChildAt(target + 1);
            if (childAt != null && next != null) {
                highlightView(childAt, map);
                unhighlightView(next, map);
            }
        }
        if (offset != -1) {
            if (offset >= page.scrollView.getScrollY()) {
                int scrollY = page.scrollView.getScrollY();
                if (offset <= page.scrollView.getHeight() + scrollY) {
                    if (index != target) {
                        applyTitle(button);
                    }
                } else {
                    page.scrollView.smoothScrollTo(0, offset);
                    applyTitle(button);
                }
            } else {
                page.scrollView.smoothScrollTo(0, offset);
                applyTitle(button);
            }
        }
        int currentLayer = element.layer;
        if (currentLayer != 1) {
            if (currentLayer == 2) {
                this.itemIndex = target;
            }
        } else {
            containerIndex = target;
        }
    }

    /** Pops the last browse level and reloads it from its source. */
    public final void navigateBack() {
        if (!browseInFlight) {
            browseInFlight = true;
            synchronized (pendingRequests) {
                pendingRequests.add(Integer.valueOf(++requestCounter));
            }
            int depth = this.navDepth;
            if (depth > 0) {
                int top = depth - 1;
                this.navDepth = top;
                NavEntry[] stack = this.navStack;
                NavEntry entry = stack[top];
                currentObjectId = entry.objectId;
                currentTitle = entry.title;
                String udn = currentDeviceUdn = entry.deviceUdn;
                ContentDirectoryService service = null;
                stack[top] = null;
                if (device.udn.equals(udn)) {
                    service = contentService;
                } else {
                    HashSet set = clients;
                    if (set != null) {
                        synchronized (set) {
                            for (ContentDirectoryService candidate : (HashSet<ContentDirectoryService>) clients) {
                                if (candidate.device.udn.equals(currentDeviceUdn)) {
                                    service = candidate;
                                    break;
                                }
                            }
                        }
                    }
                }
                if ("_axroot_".equals(currentObjectId)) {
                    stateFlags |= 2;
                    browseStage = 0;
                } else if ("_axmusiclibrary_".equals(currentObjectId)) {
                    stateFlags |= 2;
                    browseStage = 1;
                } else if (service != null) {
                    NameValuePair[] params = {new NameValuePair("ObjectID", currentObjectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                            new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
                            new NameValuePair("RequestedCount", "500"),
                            new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
                    try {
                        loading = true;
                        postNow(new SonosViewTask(this, 2));
                        service.invokeAction("Browse", params, 0, Boolean.FALSE, new BrowseCallback());
                    } catch (Exception e) {
                        browseInFlight = false;
                    }
                } else {
                    int source = sourceType;
                    if (source != 0) {
                        if (source != 1) {
                            if (source != 2) {
                                if (source != 3) {
                                    if (source == 4) {
                                        loading = true;
                                        postNow(new SonosMaintenanceTask(this, 1));
                                        MogClient.sendGetMetadata(smapiClient, currentObjectId, googleAuth, true, "mclients.googleapis.com/music/sonos/wsf/smapi", true);
                                    }
                                } else {
                                    loading = true;
                                    postNow(new SonosUpdater(this, 0));
                                    MogClient.sendGetMetadata(smapiClient, currentObjectId, albumSessionId, false, "sonos1.mog.com/gateway", true);
                                }
                            } else {
                                stateFlags |= 2;
                                browseStage = 0;
                            }
                        } else {
                            loading = true;
                            postNow(new SonosActionRunnable(this, 1));
                            MogClient.sendGetMetadata(smapiClient, currentObjectId, musicSessionId, false, "spotify.ws.sonos.com/smapi", true);
                        }
                    } else {
                        String objectId = currentObjectId;
                        if (objectId != null && objectId.startsWith("http")) {
                            loading = true;
                            postNow(new SonosBrowseTask(this, 1));
                            this.browseFilter.fetch(currentObjectId, null, null, null, Boolean.TRUE, eventHandler);
                        }
                    }
                }
            } else {
                stateFlags |= 2;
                browseStage = 0;
            }
        }
    }

    @Override
    public final void setStatus(String status) {
        try {
            String[] parts = JalrarenHelper.splitChar(status, '|', 32);
            selectedIndex = JalrarenHelper.parseColor(parts[0]);
            displayMode = JalrarenHelper.parseColor(parts[1]);
            highlightIndex = JalrarenHelper.parseColor(parts[2]);
            label = parts[3];
            allowShuffle = parts[4].equalsIgnoreCase("YES");
            allowRepeat = parts[5].equalsIgnoreCase("YES");
            allowSearch = parts[6].equalsIgnoreCase("YES");
            appTitle = parts[7];
            authToken = parts[8].replace("&pipe;", "|");
            pandoraUser = parts[9];
            pandoraKey = parts[10].replace("&pipe;", "|");
            accountId = parts[11];
            accountPassword = parts[12].replace("&pipe;", "|");
            if (parts.length >= 16) {
                extraField1 = parts[13].replace("&pipe;", "|");
                extraField2 = parts[14].replace("&pipe;", "|");
                extraField3 = parts[15].replace("&pipe;", "|");
            }
            // Stored credentials are encrypted with a key taken from the session's key data
            if (!"".equals(accountPassword)) {
                byte[] key = ByteSearch.extractBetween(JalrarenHelper.session.config.keyData, "MOG#".getBytes(), axrMarker);
                AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
                accountPassword = new String(cipher.crypt(Base91Codec.decode(accountPassword.getBytes())), Charsets.DEFAULT);
            }
            if (!"".equals(authToken)) {
                byte[] key = ByteSearch.extractBetween(JalrarenHelper.session.config.keyData, "SPOT".getBytes(), axrMarker);
                AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
                authToken = new String(cipher.crypt(Base91Codec.decode(authToken.getBytes())), Charsets.DEFAULT);
            }
            if (!"".equals(pandoraKey)) {
                byte[] key = ByteSearch.extractBetween(JalrarenHelper.session.config.keyData, "PAND".getBytes(), axrMarker);
                AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
                pandoraKey = new String(cipher.crypt(Base91Codec.decode(pandoraKey.getBytes())), Charsets.DEFAULT);
            }
            if (label.length() == 0) {
                label = null;
            }
            Registry.init(thread.activity);
        } catch (Exception e) {
            LogHandler.logWarning("Sonos Applet", "init failed");
            close2();
        }
    }
}
