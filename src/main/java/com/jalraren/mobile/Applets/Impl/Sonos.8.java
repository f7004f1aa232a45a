package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import app.applet.AppletBase;
import applet.AppletTask;
import app.applet.MediaInfo;
import escape.Escapers;
import app.logging.IconCache;
import app.layout.Page;
import app.layout.WidgetElement;
import net.jalvovia.header.NameValuePair;
import app.tasks.DatabaseCallback;
import app.tasks.SetNotifyTask;
import app.tasks.SetUpdateTask;
import app.tasks.SonosActionRunnable;
import app.tasks.SonosContextMenuListener;
import app.tasks.SonosMaintenanceTask;
import app.tasks.SonosMenuListener;
import tasks.SonosRefreshTask;
import app.tasks.SonosTextViewTask;
import app.tasks.SonosViewTask;
import app.tasks.TrackUpdateTask;
import app.tasks.ViewBatchAction;
import app.tasks.ViewScrollAction;
import app.tasks.ViewSetTask;
import app.fragment.UiActionRunnable;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.device.TextViewHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener
{
    public static final byte[] axrMarker = "AXR$".getBytes();
    /**
     * A 1x1 bitmap used as a marker in bitmapCache. Lookups compare against this exact instance,
     * and a marker entry never gets a drawable in the row.
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public MediaInfo listModel;
    public int itemCount;
    public HashSet clients;
    public Timer refreshTimer;
    public final HashMap bitmapCache = new HashMap<>();
    public int highlightIndex = -1;
    public String label = null;
    public boolean showAlbumArt = true;
    public String statusText = null;
    public int pageMode = 0;
    public int selectedIndex = 0;
    public String rootContainerId = "_axroot_";
    public String currentObjectId = null;

    public int requestCounter = 0;
    public final ArrayList pendingRequests = new ArrayList<>();
    public int stateFlags;
    public CachedResponse device;
    public String currentDeviceUdn = null;
    public String errorMessage = null;
    public ContentDirectoryService deviceProperties;
    public ContentDirectoryService contentService;
    public HashMap drawableCache;
    public boolean loading = false;
    public String albumName = null;
    public boolean dragging = false;
    public boolean browseInFlight = false;

    public EventHandler eventHandler = new EventHandler();

    // Parses UPnP browse and metadata responses.
    public static final class Parser
    {
        /**
         * Fills the browse list from a Browse response, starting at the parser event the caller
         * has already read. It runs only when some widget has bit 2. A response is applied only if
         * it belongs to the newest pending request.
         */
        public static void parseBrowseResponse(final XmlPullParser parser, final Sonos sonos, int event) throws IOException, XmlPullParserException
        {
            // With no widgets to fill, return before anything is posted or requested.
            final Set<WidgetElement> applets = sonos.getAppletsByBit(2);
            if (applets.isEmpty())
                return;

            // Signal pending refresh.
            sonos.postNow(new SonosViewTask(applets, sonos, 0));

            // Find the content directory of the current device.
            ContentDirectoryService trackController = null;
            // Read the field once, so the null check and the udn comparison see the same device.
            final CachedResponse device = sonos.device;
            if (device != null && device.udn.equals(sonos.currentDeviceUdn))
                trackController = sonos.contentService;
            else if (sonos.clients != null)
                synchronized (sonos.clients)
                {
                    // The clients set is iterated under its own lock. The first controller whose
                    // device udn matches is used.
                    for (Iterator it = sonos.clients.iterator(); it.hasNext(); )
                    {
                        final ContentDirectoryService controller = (ContentDirectoryService)it.next();
                        if (controller.device.udn.equals(sonos.currentDeviceUdn))
                        {
                            trackController = controller;
                            break;
                        }
                    }
                }

            // Request the metadata of the browsed container.
            if (trackController != null)
            {
                // A metadata request for the container being browsed. The reply goes to
                // DatabaseCallback with mode 1, separate from the list parsed here.
                final NameValuePair[] attributes = {
                        new NameValuePair("ObjectID", sonos.currentObjectId),
                        new NameValuePair("BrowseFlag", "BrowseMetadata"),
                        new NameValuePair("Filter", "*"),
                        new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "")
                };

                // A failed metadata request does not stop the browse result from being listed.
                try
                {
                    trackController.invokeAction("Browse", attributes, null, null, new DatabaseCallback(sonos, applets, 1));
                }
                catch (Exception error) {}
            }

            // Taken and cleared before the stale check. Even a response that is then dropped
            // consumes the flag.
            boolean activateStart = sonos.browseInFlight;
            sonos.browseInFlight = false;

            int requestId;
            synchronized (sonos.pendingRequests)
            {
                // An empty pending list means nothing is waiting for this response, so it is
                // ignored.
                int index = sonos.pendingRequests.size() - 1;
                if (index == -1)
                    return;

                // requestCounter is boxed, so indexOf matches by value. The response counts only
                // when the current counter is the last entry. For example, with pending [3, 4] and
                // a counter of 4, the index is 1, which equals size - 1.
                requestId = sonos.pendingRequests.indexOf(sonos.requestCounter);
                boolean isStaleResponse = requestId != index;
                if (isStaleResponse)
                    return;

                requestId = (Integer)sonos.pendingRequests.get(index);
                // -1 means the row to select is not known yet. A container whose id equals
                // rootContainerId claims it during parsing; otherwise the finally block falls back
                // to 0.
                sonos.selectedIndex = activateStart == true ? -1 : 0;
            }

            int itemCount = 0;
            try
            {
                // Checked again because requestCounter can change between the locked section and
                // here.
                if (sonos.requestCounter == requestId)
                {
                    int itemIndex = 0;
                    AXTextView item = null;
                    boolean nextText = false;
                    // Set for plain items until their metadata marks them as containers.
                    boolean isItem = false;
                    boolean hasAlbumArt = false;
                    String name;
                    String text = null;

                    for (int eventCode = event; eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next())
                    {
                        switch (eventCode)
                        {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("container"))
                                {
                                    // Create empty row widget.
                                    item = new AXTextView(sonos.thread.context);
                                    item.setHorizontalFadingEdgeEnabled(true);
                                    TextViewHelper.applyEllipsize(item, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    item.setMaxLines(1);
                                    item.setAllCaps(false);
                                    item.setGravity(Gravity.LEFT);
                                    item.setPadding(3, 0, 0, 0);

                                    item.setCompoundDrawablesWithIntrinsicBounds((Drawable)sonos.drawableCache.get(IconCache.getInstance().containerIcon), null, (Drawable)sonos.drawableCache.get(IconCache.getInstance().arrowIcon), null);
                                    item.setCompoundDrawablePadding(5);
                                    TextViewHelper.applyTextStyle(item, sonos.appletManager);

                                    // Attribute 0 is taken as the object id. This holds for rows
                                    // built here and for the id stored in the tag.
                                    if (activateStart == true && parser.getAttributeValue(0).equals(sonos.rootContainerId))
                                        sonos.selectedIndex = itemIndex;

                                    if (sonos.selectedIndex == itemIndex)
                                        sonos.highlightView(item, sonos.drawableCache);
                                    else
                                        sonos.unhighlightView(item, sonos.drawableCache);

                                    // Style view
                                    item.setTypeface(sonos.appletManager.typeface);
                                    int textSize = sonos.appletManager.textSize;

                                    // Attach tag
                                    ItemTag tag = new ItemTag();
                                    // itemIndex is advanced here at the start tag. Code that runs
                                    // later for the same row uses itemIndex - 1.
                                    tag.index = itemIndex++;
                                    tag.container = true;
                                    tag.objectId = parser.getAttributeValue(0);

                                    // Assign tag
                                    item.setTag(tag);
                                    item.setClickable(true);
                                    nextText = true;
                                }
                                else if (name.equals("item"))
                                {
                                    // Create empty row widget.
                                    item = new AXTextView(sonos.thread.context);
                                    item.setHorizontalFadingEdgeEnabled(true);
                                    TextViewHelper.applyEllipsize(item, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    item.setMaxLines(1);
                                    item.setAllCaps(false);
                                    item.setGravity(Gravity.LEFT);
                                    TextViewHelper.applyTextStyle(item, sonos.appletManager);

                                    if (sonos.selectedIndex == itemIndex)
                                        sonos.highlightView(item, sonos.drawableCache);
                                    else
                                        sonos.unhighlightView(item, sonos.drawableCache);

                                    // Style view
                                    item.setTypeface(sonos.appletManager.typeface);
                                    int textSize = sonos.appletManager.textSize;

                                    // Attach tag
                                    ItemTag tag = new ItemTag();
                                    tag.index = itemIndex++;
                                    tag.container = false;
                                    tag.objectId = parser.getAttributeValue(0);

                                    // Assign tag
                                    item.setTag(tag);
                                    item.setClickable(true);
                                    nextText = true;
                                    isItem = true;
                                    hasAlbumArt = false;
                                }
                                break;

                            // Only the last TEXT event before an end tag is kept. It is cleared
                            // after every end tag, so an element with no text reads as "".
                            case XmlPullParser.TEXT:
                                text = parser.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (text == null)
                                    text = "";

                                if (name.equals("title"))
                                {
                                    // Use title as item text.
                                    item.setText(text);
                                }
                                else if (name.equals("resMD"))
                                {
                                    ((ItemTag)item.getTag()).browsable = true;
                                    ((ItemTag)item.getTag()).metadata = Escapers.escapeXml(text);

                                    // Adding the marker length, 10 for `<item id="`, turns
                                    // indexOf's -1 into 9, so "> 9" means found. For a marker at
                                    // position 5, the id starts at 15. The row's id is replaced by
                                    // the one inside the metadata, and the old id is kept in
                                    // previousObjectId.
                                    int itemStart = 10 + text.indexOf("<item id=\"");
                                    if (itemStart > 9)
                                    {
                                        ((ItemTag) item.getTag()).previousObjectId = ((ItemTag) item.getTag()).objectId;

                                        int itemEnd = text.indexOf("\"", itemStart);
                                        ((ItemTag)item.getTag()).objectId = text.substring(itemStart, itemEnd);
                                    }

                                    // The same offset test for `<upnp:class>`, which is 12
                                    // characters: a miss gives 11.
                                    int classStart = 12 + text.indexOf("<upnp:class>");
                                    if (classStart > 11)
                                    {
                                        int classEnd = text.indexOf("</upnp:class>", classStart);
                                        String upnpClass = text.substring(classStart, classEnd);

                                        // A broadcast class only sets broadcast and leaves
                                        // container and isItem as they are.
                                        boolean isBroadcast = "object.item.audioItem.audioBroadcast".equals(upnpClass);
                                        if (isBroadcast)
                                            ((ItemTag)item.getTag()).broadcast = true;
                                        else
                                        {
                                            boolean isContainerType = false;
                                            ((ItemTag)item.getTag()).broadcast = false;
                                            // Only these four classes turn an item row into a
                                            // container row. Any other class leaves container
                                            // unchanged.
                                            isContainerType = "object.container".equals(upnpClass)
                                                    || "object.container.album.musicAlbum".equals(upnpClass)
                                                    || "object.container.playlistContainer".equals(upnpClass)
                                                    || "object.container.person.musicArtist".equals(upnpClass);

                                            if (isContainerType)
                                            {
                                                ((ItemTag)item.getTag()).container = true;
                                                item.setPadding(3, 0, 0, 0);
                                                item.setCompoundDrawablesWithIntrinsicBounds((Drawable)sonos.drawableCache.get(IconCache.getInstance().containerIcon), null, (Drawable)sonos.drawableCache.get(IconCache.getInstance().arrowIcon), null);
                                                item.setCompoundDrawablePadding(5);

                                                // itemIndex was already advanced at the start tag,
                                                // so itemIndex - 1 is this row.
                                                if (activateStart == true)
                                                    if (((ItemTag) item.getTag()).objectId.equals(sonos.rootContainerId))
                                                        sonos.selectedIndex = itemIndex - 1;

                                                if (sonos.selectedIndex == itemIndex - 1)
                                                    sonos.highlightView(item, sonos.drawableCache);
                                                else
                                                    sonos.unhighlightView(item, sonos.drawableCache);

                                                // 74 is the length of the desc marker string, so a
                                                // miss gives 73.
                                                int verbatimStart = 74 + text.indexOf("<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">");
                                                if (verbatimStart > 73)
                                                {
                                                    String verbatim = text.substring(verbatimStart, text.indexOf("</desc>", verbatimStart));
                                                    // "RINCON_AssociatedZPUDN" targets the current
                                                    // device. Values starting with "SA_RINCON" only set
                                                    // serviceType, chosen by the text after those 9
                                                    // characters. Any other value becomes a udn with a
                                                    // "uuid:" prefix.
                                                    if ("RINCON_AssociatedZPUDN".equals(verbatim))
                                                        ((ItemTag)item.getTag()).targetUdn = sonos.currentDeviceUdn;
                                                    else if (verbatim.startsWith("SA_RINCON"))
                                                    {
                                                        if (!verbatim.startsWith("2311_", 9) && !verbatim.startsWith("3079_", 9))
                                                        {
                                                            if (verbatim.startsWith("3847_", 9))
                                                                ((ItemTag)item.getTag()).serviceType = 3;
                                                            else if (verbatim.startsWith("151_", 9))
                                                                ((ItemTag)item.getTag()).serviceType = 4;
                                                            else
                                                                ((ItemTag)item.getTag()).serviceType = -1;
                                                        }
                                                        else
                                                            ((ItemTag)item.getTag()).serviceType = 1;
                                                    }
                                                    else
                                                        ((ItemTag)item.getTag()).targetUdn = "uuid:" + verbatim;
                                                }

                                                // A container row is no longer a plain item, so no
                                                // text-only update is posted for it when it ends.
                                                isItem = false;
                                            }
                                        }
                                    }
                                    else
                                        ((ItemTag)item.getTag()).container = false;
                                }
                                else if (name.equals("class"))
                                {
                                    // Without metadata, the class tag decides whether this is a broadcast.
                                    if (!((ItemTag)item.getTag()).browsable)
                                    {
                                        boolean isBroadcast = "object.item.audioItem.audioBroadcast".equals(text);
                                        ((ItemTag)item.getTag()).broadcast = isBroadcast;
                                    }
                                }
                                else if (name.equals("albumArtURI"))
                                {
                                    // Relative art URIs are resolved against the host and port of
                                    // the device location, after URL-decoding the path.
                                    if (!isHttpUrl(text))
                                    {
                                        URL url = new URL(sonos.device.location);
                                        final StringBuilder resource = new StringBuilder();
                                        resource.append("http://");
                                        resource.append(url.getHost());
                                        resource.append(':');
                                        resource.append(url.getPort());
                                        resource.append(URLDecoder.decode(text, "UTF-8"));
                                        text = resource.toString();
                                    }

                                    // Set album art url and show a cached icon.
                                    ((ItemTag)item.getTag()).albumArt = text;
                                    // Only a cached bitmap that has a drawable in drawableCache is
                                    // shown here. The placeholder marker and misses leave the
                                    // row's icons as they are.
                                    if (text != null)
                                    {
                                        final Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(text);
                                        if (bitmap != null && bitmap != placeholderBitmap)
                                        {
                                            final BitmapDrawable drawable = (BitmapDrawable) sonos.drawableCache.get(bitmap);
                                            if (drawable != null)
                                            {
                                                ((ItemTag) item.getTag()).hasArt = true;
                                                item.setPadding(3, 0, 0, 0);
                                                item.setCompoundDrawablePadding(5);
                                                // Replaces the left icon and keeps the existing
                                                // right one, for example a container's arrow.
                                                item.setCompoundDrawables(drawable, null, item.getCompoundDrawables()[2], null);
                                            }
                                        }
                                    }

                                    // Set even when no cached art was found, so no text-only
                                    // update is posted when the row ends.
                                    hasAlbumArt = true;
                                }
                                else if (name.equals("res") && nextText)
                                {
                                    ((ItemTag)item.getTag()).resourceUri = text.replace("&", "&amp;");
                                    nextText = false;
                                }
                                else if (name.equals("item") || name.equals("container"))
                                {
                                    // A newer request arrived while parsing, so this list is
                                    // dropped. The return skips the itemCount update and does not
                                    // clear pending requests, but the finally block still runs.
                                    if (sonos.requestCounter != requestId)
                                        return;

                                    // Set context menu.
                                    if (((ItemTag)item.getTag()).resourceUri != null || ((ItemTag)item.getTag()).container)
                                    {
                                        item.setHapticFeedbackEnabled(true);
                                        SonosMenuListener menuListener = new SonosMenuListener(sonos, item, 1);
                                        item.setOnCreateContextMenuListener(new SonosContextMenuListener(sonos, menuListener, 1));
                                    }

                                    if (isItem && !hasAlbumArt)
                                        sonos.postNow(new SonosTextViewTask(item, sonos));

                                    itemCount++;
                                    item.setOnTouchListener(new AppletBase.AppletListener() {
                                        @Override
                                        public final void onTextBound(AXTextView item)
                                        {
                                            // Non-container rows open their context menu through a
                                            // long click. Container rows become the selected row,
                                            // and the previously selected row loses its highlight.
                                            boolean isContainer = ((ItemTag)item.getTag()).container;
                                            if (!Boolean.valueOf(isContainer))
                                            {
                                                item.setPressed(true);
                                                item.performLongClick();
                                            }
                                            else
                                            {
                                                sonos.highlightView(item, sonos.drawableCache);
                                                // The selected row is found by selectedIndex among
                                                // the container's children. It may be absent or may
                                                // be this row.
                                                AXTextView selectedView = (AXTextView) sonos.findBrowseParent(item).trackContainer.getChildAt(sonos.selectedIndex);
                                                if (selectedView != null && selectedView != item)
                                                    sonos.unhighlightView(selectedView, sonos.drawableCache);

                                                sonos.selectedIndex = ((ItemTag)item.getTag()).index;
                                                sonos.stateFlags |= 8;
                                                android.support.v4.media.c_2.c(sonos.label, sonos.thread.host.handle);
                                            }
                                        }

                                        @Override
                                        public final void onTextUnbound(AXTextView item)
                                        {
                                            // The selected row keeps its highlight when unbound.
                                            int index = ((ItemTag)item.getTag()).index;
                                            if (index != sonos.selectedIndex)
                                                sonos.unhighlightView(item, sonos.drawableCache);
                                        }

                                        @Override
                                        public final boolean onTouch(View v, MotionEvent event)
                                        {
                                            android.support.v4.media.c_2.b(this, v, event);
                                            return false;
                                        }
                                        @Override
                                        public final int getId()
                                        {
                                            return sonos.highlightIndex;
                                        }
                                        @Override
                                        public final boolean isEnabled()
                                        {
                                            return sonos.loading;
                                        }
                                        @Override
                                        public final Runnable createUpdate(AXTextView item)
                                        {
                                            return android.support.v4.media.c_2.a(this, item);
                                        }
                                    });
                                    sonos.postNow(new AppletTask(sonos, item, 11));

                                    // Clear tag reference.
                                    item = null;
                                    isItem = false;
                                }

                                text = null;
                                break;
                        }
                    }
                }
            }
            finally
            {
                // No row matched rootContainerId, so the first row is selected.
                if (sonos.selectedIndex == -1)
                    sonos.selectedIndex = 0;
            }

            sonos.itemCount = itemCount;
            // The container just listed becomes rootContainerId. The next parse with
            // browseInFlight set selects the row with that id.
            sonos.rootContainerId = sonos.currentObjectId;
            sonos.currentObjectId = null;
            synchronized (sonos.pendingRequests)
            {
                // Pending requests are cleared only if no newer request was issued during parsing.
                if (requestId == sonos.requestCounter)
                    sonos.pendingRequests.clear();
            }

            if (activateStart)
            {
                // The selected row's position as a fraction of the list. For example, row 5 of 20
                // gives 0.25, and an empty list gives 0.
                float delta = itemCount > 0 ? ((float)sonos.selectedIndex) / ((float)sonos.itemCount) : 0;
                sonos.postNow(new SonosRefreshTask(sonos, applets, delta));
            }
            else
            {
                sonos.postNow(new ViewBatchAction(applets, 3));
            }
        }

        /**
         * Applies now-playing metadata to widgets with bit 0. pageMode selects which fields are
         * posted, and to which tasks. Mode 1 also handles album art and stream fields.
         */
        public static void parseMetadataResponse(final XmlPullParser parser, final Sonos sonos, int event, int pageMode) throws IOException, XmlPullParserException
        {
            // Get the metadata applets.
            final Set<WidgetElement> applets = sonos.getAppletsByBit(0);
            if (applets.isEmpty())
                return;

            // Get media metadata (title, artist, etc.)
            boolean isStream = false, hasAlbumArt = false;
            String name;
            String text = null;
            for (int eventCode = event; eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next())
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("res"))
                        {
                            final int attributeCount = parser.getAttributeCount();
                            if (attributeCount > 0)
                            {
                                final String attributeName = parser.getAttributeName(0);
                                if (attributeName.equals("duration"))
                                    ;
                                else if (attributeName.equals("protocolInfo"))
                                    ;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (text == null)
                            text = "";

                        // A stream resource suppresses later titles, so this only takes effect
                        // when res comes before title. pageMode 2 never treats a resource as a
                        // stream.
                        if (name.equals("res"))
                        {
                            // Detect stream resources.
                            if (pageMode != 2 && text.startsWith("x-sonosapi-stream"))
                                isStream = true;
                        }
                        else if (pageMode == 1 && name.equals("albumArtURI"))
                        {
                            if (!isHttpUrl(text))
                            {
                                URL url = new URL(sonos.device.location);
                                final StringBuilder resource = new StringBuilder();
                                resource.append("http://");
                                resource.append(url.getHost());
                                resource.append(':');
                                resource.append(url.getPort());
                                resource.append(URLDecoder.decode(text, "UTF-8"));
                                text = resource.toString();
                            }

                            // Update album art from the device.
                            if (sonos.showAlbumArt)
                            {
                                // Fetched only when album art display is enabled.
                                final Bitmap decodedArt = JalrarenHelper.loadBitmap(text);
                                sonos.postNow(new UiActionRunnable(applets, decodedArt, 11));
                            }

                            // Set even when showAlbumArt is off, so the fallback after the loop is
                            // skipped.
                            hasAlbumArt = true;
                        }
                        else if (!isStream && name.equals("title"))
                        {
                            sonos.listModel.title = text;
                            switch (pageMode)
                            {
                                case 1:
                                case 3:
                                    sonos.postNow(new SetNotifyTask(applets, 4));
                                    break;
                                case 2:
                                    sonos.postNow(new SonosActionRunnable(sonos, 4));
                                    break;
                            }
                        }
                        else if (name.equals("creator"))
                        {
                            sonos.listModel.artist = text;
                            switch (pageMode)
                            {
                                case 1:
                                    sonos.postNow(new TrackUpdateTask(applets, 3));
                                    break;
                                case 2:
                                    sonos.postNow(new SonosMaintenanceTask(sonos, 3));
                                    break;
                            }
                        }
                        else if (name.equals("album"))
                        {
                            sonos.listModel.album = text;
                            switch (pageMode)
                            {
                                case 1:
                                    sonos.postNow(new ViewScrollAction(applets, 3));
                                    break;
                            }
                        }
                        else if (name.equals("radioShowMd"))
                        {
                            if (pageMode == 1)
                            {
                                // For example, "Show,extra" becomes "Show"; text without a comma
                                // is kept whole. Empty values and stream ids are ignored.
                                if (!"".equals(text) && !text.startsWith("x-sonosapi-stream"))
                                {
                                    int prevIndex = text.lastIndexOf(',');
                                    if (prevIndex != -1)
                                        text = text.substring(0, prevIndex);

                                    sonos.listModel.album = text;
                                    sonos.postNow(new SetUpdateTask(applets, 1));
                                }
                            }
                        }
                        else if (name.equals("streamContent"))
                        {
                            if (pageMode == 1)
                            {
                                if (!"".equals(text))
                                {
                                    // A value starting with ZPSTR_ is shown as the localized
                                    // "connecting" string instead of the raw value.
                                    if (text.startsWith("ZPSTR_"))
                                        sonos.listModel.artist = sonos.thread.context.getString(com.jalraren.mobileapp.R.string.connecting);
                                    else
                                        sonos.listModel.artist = text;

                                    sonos.postNow(new ViewBatchAction(applets, 4));
                                }
                            }
                        }

                        // Reset text.
                        text = null;
                        break;
                }
            }

            // In mode 1, when the response had no art URI, the art is reset through ViewSetTask.
            if (pageMode == 1 && !hasAlbumArt)
            {
                if (sonos.showAlbumArt)
                {
                    sonos.postNow(new ViewSetTask(applets, 3));
                }
            }
        }
    }

    /**
     * Per-row state stored as the row view's tag. index is the row position in the list, and
     * objectId may be replaced by the id found in the row's metadata.
     */
    public static final class ItemTag
    {
        public String metadata = "";
        public int index;
        public String objectId;
        public String targetUdn;
        public String resourceUri;
        public String previousObjectId;
        public String artist;
        public String albumArt;
        public String upnpClass;
        public boolean hasArt = false;
        public boolean container;
        public boolean browsable = false;
        public boolean broadcast = false;
        public int serviceType;
    }

    public static final class StringTriple
    {
        public String name;
        public String title;
        public String artUri;
    }

}
