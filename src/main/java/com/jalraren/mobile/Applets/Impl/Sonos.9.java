package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.async.HttpRequester;
import app.device.TextViewHelper;
import escape.Escapers;
import app.http.CachedResponse;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.IconCache;
import app.tasks.MultiStepTask;
import app.tasks.SonosFavouritesContextMenu;
import app.tasks.SonosIconUpdater;
import tasks.SonosItemContextMenu;
import tasks.SonosItemMenuClickListener;
import app.tasks.SonosMenuClickListener;
import app.tasks.SonosRefreshTask;
import app.tasks.SonosSetTask;
import app.tasks.TextUpdateTask;
import app.tasks.ViewBatchAction;
import app.tasks.ViewResetTask;
import app.tasks.ViewSetRunnable;
import app.tasks.ViewSetTask;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener {
    /**
     * axrMarker is only copied into locals by the parsers below; no shown code reads those copies.
     */
    public static final byte[] axrMarker = "AXR$".getBytes();
    // Sentinel that bitmapCache entries are compared against; it never gets a drawable
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * Maps an album-art URL to its Bitmap. The Bitmap is then the key into drawableCache or
     * containerCache for the drawable that is actually shown.
     */
    public final HashMap bitmapCache = new HashMap();
    public int displayMode = -1;
    public int highlightIndex = -1;
    public String label = null;
    public int browseDepth = 0;
    public volatile int volumeLevel = 0;
    public volatile boolean muted = false;
    /**
     * queueVersion and pendingVersion start unequal, so the first queue event that carries an
     * UpdateID other than -1 raises flag 4.
     */
    public volatile int queueVersion = -2;
    public volatile int pendingVersion = -1;
    public int browseRetries = 0;
    public int page1Index = 0;
    public String rootContainerId = "_axroot_";
    public String currentObjectId = null;
    public HttpResourceLoader eventListener;
    public int requestCounter = 0;
    public final ArrayList pendingRequests = new ArrayList();
    public Timer refreshTimer;
    public CachedResponse device;
    public int itemCount;
    public HashMap drawableCache;
    public HashMap containerCache;
    public String errorMessage = null;
    public boolean loading = false;
    public HashSet clients;
    public String albumName = null;
    public boolean dragging = false;
    public int itemCount2;
    public boolean hasPendingAdd = false;
    public boolean browseInFlight = false;
    public int stateFlags;
    public HttpRequester browseFilter = new HttpRequester();
    public MenuListener eventHandler = new MenuListener();

    public static final class TrackInfo {
        public String title;
        public String artist;
        public String album;
    }

    /** Tag attached to every list row view. */
    public static final class ItemTag {
        public int index;
        public boolean container;
        public String objectId;
        public String resourceUri;
        public String title;
        public String albumArt;
        public String artist;
        public String album;
        public int duration;
        public String parentId;
        public boolean selected = false;
        public boolean pending = false;
        public String description = "";
        public boolean hasArt = false;
    }

    // Event types used below: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG, 4 = TEXT
    public static final class Parser {

        /**
         * Builds one row per OPML outline of type "link" or "audio". Outlines of other types are
         * skipped and take no index.
         */
        public static void parseOpml(XmlPullParser xpp, final Sonos sonos, int eventType) throws IOException, XmlPullParserException {
            byte[] axrMarker = Sonos.axrMarker;
            Set<WidgetElement> applets = sonos.getAppletsByBit(2);
            if (applets.isEmpty()) {
                return;
            }
            // Only runs when no browse target is set or the target is an http URL.
            if (sonos.currentObjectId != null && !sonos.currentObjectId.startsWith("http")) {
                return;
            }
            sonos.postNow(new ViewSetRunnable(applets, sonos, 0));
            // browseInFlight is read and cleared before the staleness check. A response that is
            // thrown away still clears it.
            boolean inFlight = sonos.browseInFlight;
            sonos.browseInFlight = false;
            int requestId;
            synchronized (sonos.pendingRequests) {
                // An empty pendingRequests gives lastIndex -1 and returns at once. indexOf
                // compares the boxed requestCounter by equals.
                int lastIndex = sonos.pendingRequests.size() - 1;
                // Only the newest pending request may fill the list
                if (lastIndex == -1 || sonos.pendingRequests.indexOf(sonos.requestCounter) != lastIndex) {
                    return;
                }
                requestId = (Integer) sonos.pendingRequests.get(lastIndex);
            }
            // Resetting browseRetries makes row 0 the highlighted row of a fresh list.
            sonos.browseRetries = 0;
            String text = null;
            int count = 0;
            // requestCounter can move on between the snapshot above and here. If it has, no rows
            // are built, but itemCount, rootContainerId and currentObjectId below are still
            // written, with count 0.
            if (sonos.requestCounter == requestId) {
                int index = 0;
                while (eventType != 1) {
                    switch (eventType) {
                        case 2:
                            if (xpp.getName().equals("outline")) {
                                String v = xpp.getAttributeValue(null, "type");
                                boolean isLink = "link".equals(v);
                                boolean isAudio = "audio".equals(v);
                                if (isLink || isAudio) {
                                    final AXTextView imView = new AXTextView(sonos.thread.context);
                                    imView.setHorizontalFadingEdgeEnabled(true);
                                    TextViewHelper.applyEllipsize(imView, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    imView.setMaxLines(1);
                                    imView.setAllCaps(false);
                                    imView.setGravity(3);
                                    if (isLink) {
                                        imView.setPadding(3, 0, 0, 0);
                                        // Link rows get the folder icon on the left and the arrow
                                        // icon on the right. The art branch below keeps slot 2 so
                                        // the arrow survives.
                                        imView.setCompoundDrawablesWithIntrinsicBounds((Drawable) sonos.drawableCache.get(IconCache.getInstance().folderIcon), null, (Drawable) sonos.drawableCache.get(IconCache.getInstance().arrowIcon), null);
                                        imView.setCompoundDrawablePadding(5);
                                    }
                                    TextViewHelper.applyTextStyle(imView, sonos.applet);
                                    // The row whose index equals browseRetries is highlighted, and
                                    // every other row is explicitly unhighlighted.
                                    if (sonos.browseRetries == index) {
                                        sonos.highlightView(imView, sonos.drawableCache);
                                    } else {
                                        sonos.unhighlightView(imView, sonos.drawableCache);
                                    }
                                    imView.setTypeface(sonos.applet.typeface);
                                    int textSize = sonos.applet.textSize;
                                    ItemTag tag = new ItemTag();
                                    tag.index = index;
                                    imView.setTag(tag);
                                    imView.setClickable(true);
                                    v = xpp.getAttributeValue(null, "text");
                                    imView.setText(v);
                                    if (isLink) {
                                        tag.container = true;
                                        tag.objectId = xpp.getAttributeValue(null, "URL");
                                    } else {
                                        String attributeValue = xpp.getAttributeValue(null, "image");
                                        tag.albumArt = attributeValue;
                                        String nowPlayingId = xpp.getAttributeValue(null, "now_playing_id");
                                        tag.container = false;
                                        tag.resourceUri = android.support.v4.media.e_2.f("x-sonosapi-stream:", nowPlayingId, "?sid=254&amp;flags=32");
                                        // The whole DIDL-Lite document is escaped as one string,
                                        // so it can travel as text inside another XML body.
                                        tag.description = Escapers.escapeXml("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"-1\" parentID=\"-1\" restricted=\"true\"><dc:title>" + v + "</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class><desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">" + "SA_RINCON65031_" + "</desc></item></DIDL-Lite>");
                                        // A placeholder entry, or a Bitmap with no cached drawable
                                        // yet, leaves the row without art and with hasArt false.
                                        if (attributeValue != null) {
                                            BitmapDrawable drawable;
                                            Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(attributeValue);
                                            if (bitmap != null) {
                                                if (bitmap != Sonos.placeholderBitmap) {
                                                    drawable = (BitmapDrawable) sonos.drawableCache.get(bitmap);
                                                    if (drawable != null) {
                                                        ((ItemTag) imView.getTag()).hasArt = true;
                                                        imView.setPadding(3, 0, 0, 0);
                                                        imView.setCompoundDrawablePadding(5);
                                                        // setCompoundDrawables uses the drawable's existing
                                                        // bounds, unlike the intrinsic-bounds variant used
                                                        // for link rows.
                                                        imView.setCompoundDrawables(drawable, null, imView.getCompoundDrawables()[2], null);
                                                    }
                                                }
                                            }
                                        }
                                        imView.setHapticFeedbackEnabled(true);
                                        final SonosMenuClickListener menuClickListener = new SonosMenuClickListener(sonos, imView);
                                        imView.setOnCreateContextMenuListener(new SonosFavouritesContextMenu(sonos, menuClickListener));
                                    }
                                    // count and index rise together for every built row. They
                                    // differ only when the return below cuts the row off before
                                    // index++.
                                    count++;
                                    imView.setOnTouchListener(new AppletBase.AppletListener() {
                                        @Override
                                        public final void onTextBound(AXTextView view) {
                                            // Tapping a link moves the highlight from the row at
                                            // browseRetries to this one, then stores this row's
                                            // index and raises flag 8.
                                            if (((ItemTag) view.getTag()).container) {
                                                sonos.highlightView(view, sonos.drawableCache);
                                                // getChildAt returns null for an index out of range,
                                                // which the check below tolerates.
                                                AXTextView listTextbox = (AXTextView) sonos.findBrowseParent(view).trackContainer.getChildAt(sonos.browseRetries);
                                                if (!(listTextbox == null || listTextbox == view)) {
                                                    sonos.unhighlightView(listTextbox, sonos.drawableCache);
                                                }
                                                sonos.browseRetries = ((ItemTag) view.getTag()).index;
                                                sonos.stateFlags |= 8;
                                                android.support.v4.media.c_2.c(sonos.label, sonos.thread.callbacks.handler);
                                                return;
                                            }
                                            // Audio entries open their context menu instead
                                            view.setPressed(true);
                                            view.performLongClick();
                                        }

                                        @Override
                                        public final void onTextUnbound(AXTextView view) {
                                            if (((ItemTag) view.getTag()).index != sonos.browseRetries) {
                                                sonos.unhighlightView(view, sonos.drawableCache);
                                            }
                                        }

                                        @Override
                                        public final int getId() {
                                            return sonos.highlightIndex;
                                        }

                                        @Override
                                        public final boolean isEnabled() {
                                            return sonos.loading;
                                        }

                                        @Override
                                        public final Runnable createPressRunnable(AXTextView view) {
                                            return android.support.v4.media.c_2.a(this, view);
                                        }

                                        @Override
                                        public final boolean onTouch(View view, MotionEvent event) {
                                            android.support.v4.media.c_2.b(this, view, event);
                                            // Returning false leaves the touch to the view's
                                            // normal handling, so click and long-click still fire.
                                            return false;
                                        }
                                    });
                                    // A newer request started while this document was being read.
                                    // Stop before posting the row; itemCount and pendingRequests
                                    // are left untouched.
                                    if (sonos.requestCounter != requestId) {
                                        return;
                                    }
                                    sonos.postNow(new MultiStepTask(sonos, imView, 14));
                                    index++;
                                }
                            }
                            break;
                        case 3:
                            String name = xpp.getName();
                            // An END_TAG with no TEXT before it yields "". text is cleared after
                            // every end tag so it never carries over to the next element.
                            if (text == null) {
                                text = "";
                            }
                            if (name.equals("title")) {
                                // Only a "title" end tag updates the header. Text of any other
                                // element is dropped.
                                sonos.postNow(new TextUpdateTask(applets, text, 1));
                            }
                            text = null;
                            break;
                        case 4:
                            text = xpp.getText();
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
            }
            sonos.itemCount = count;
            // rootContainerId may become null here, since null currentObjectId is accepted above.
            sonos.rootContainerId = sonos.currentObjectId;
            sonos.currentObjectId = null;
            synchronized (sonos.pendingRequests) {
                // pendingRequests is cleared only if no newer request began during parsing.
                if (requestId == sonos.requestCounter) {
                    sonos.pendingRequests.clear();
                }
            }
            if (inFlight) {
                // Fraction of the list above the highlighted row, e.g. browseRetries 3 of 12 items
                // gives 0.25. The count check keeps the division off zero.
                float max = count > 0 ? ((float) sonos.browseRetries) / ((float) sonos.itemCount) : 0.0f;
                sonos.postNow(new SonosSetTask(sonos, applets, max));
                return;
            }
            sonos.postNow(new ViewSetTask(applets, 3));
        }

        /**
         * Dispatches on the root element. Its namespace is tried first, and "opml" and "Envelope"
         * are matched by name only when no namespace matched.
         */
        public static void parse(XmlPullParser xpp, Sonos sonos, Reader reader, int i) {
            try {
                xpp.setInput(reader);
                int eventType = xpp.next();
                if ("urn:schemas-upnp-org:metadata-1-0/RCS/".equals(xpp.getNamespace())) {
                    parseRenderingControl(xpp, sonos, eventType);
                } else if ("urn:schemas-upnp-org:metadata-1-0/AVT/".equals(xpp.getNamespace())) {
                    parseEvents(xpp, sonos, eventType);
                } else if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(xpp.getNamespace())) {
                    // For DIDL-Lite, i selects the handler: 0 means a browse response, 1 to 9
                    // means metadata, and 10 or more builds the item list with i passed as depth.
                    if (i == 0) {
                        parseBrowseResponse(xpp, sonos, eventType);
                    } else if (i >= 10) {
                        parseItems(xpp, sonos, eventType, i);
                    } else {
                        parseMetadataResponse(xpp, sonos, eventType, i);
                    }
                } else if ("urn:schemas-sonos-com:metadata-1-0/Queue/".equals(xpp.getNamespace())) {
                    // Passing 0 sends queue events to the UpdateID branch of parseItems, not to
                    // the list builder.
                    parseItems(xpp, sonos, eventType, 0);
                } else if ("opml".equals(xpp.getName())) {
                    parseOpml(xpp, sonos, eventType);
                } else if ("Envelope".equals(xpp.getName())) {
                    parseBrowse(xpp, sonos, eventType);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        /**
         * depth 10 or more rebuilds the list from DIDL-Lite items. Lower values only track the
         * queue's UpdateID.
         */
        public static void parseItems(XmlPullParser xpp, final Sonos sonos, int eventType, int depth) throws IOException, XmlPullParserException {
            byte[] axrMarker = Sonos.axrMarker;
            Set<WidgetElement> applets = sonos.getAppletsByBit(1);
            if (applets.isEmpty()) {
                return;
            }
            if (depth >= 10) {
                sonos.postNow(new ViewResetTask(applets, 1));
                String text = null;
                AXTextView view = null;
                int index = 0;
                int count = 0;
                boolean hasArt = false;
                while (eventType != 1) {
                    switch (eventType) {
                        case 2:
                            if (xpp.getName().equals("item")) {
                                view = new AXTextView(sonos.thread.context);
                                view.setHorizontalFadingEdgeEnabled(true);
                                TextViewHelper.applyEllipsize(view, null, TextUtils.TruncateAt.MARQUEE, 1);
                                view.setMaxLines(1);
                                view.setAllCaps(false);
                                view.setGravity(3);
                                TextViewHelper.applyTextStyle(view, sonos.applet);
                                // page1Index is kept from earlier lists, so the same position
                                // stays highlighted after a rebuild.
                                if (sonos.page1Index == index) {
                                    sonos.highlightView(view, sonos.containerCache);
                                } else {
                                    sonos.unhighlightView(view, sonos.containerCache);
                                }
                                view.setTypeface(sonos.applet.typeface);
                                int textSize = sonos.applet.textSize;
                                ItemTag tag = new ItemTag();
                                tag.index = index;
                                // The item id is taken as the first attribute, so it must come
                                // first in the element.
                                tag.objectId = xpp.getAttributeValue(0);
                                view.setTag(tag);
                                view.setClickable(true);
                                index++;
                            }
                            break;
                        case 3:
                            String tagName = xpp.getName();
                            if (text == null) {
                                text = "";
                            }
                            if (tagName.equals("title")) {
                                // title, albumArtURI and res are expected to close inside an item,
                                // because view is null between items.
                                view.setText(text);
                            } else if (tagName.equals("albumArtURI")) {
                                BitmapDrawable drawable;
                                // Relative art paths are served by the player itself
                                if (!Sonos.isHttpUrl(text)) {
                                    URL streamUrl = new URL(sonos.device.location);
                                    text = "http://" + streamUrl.getHost() + ":" + streamUrl.getPort() + URLDecoder.decode(text, "UTF-8");
                                }
                                ((ItemTag) view.getTag()).albumArt = text;
                                Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(text);
                                if (bitmap != null) {
                                    if (bitmap != Sonos.placeholderBitmap) {
                                        drawable = (BitmapDrawable) sonos.containerCache.get(bitmap);
                                        if (drawable != null) {
                                            ((ItemTag) view.getTag()).hasArt = true;
                                            view.setPadding(3, 0, 0, 0);
                                            view.setCompoundDrawablePadding(5);
                                            view.setCompoundDrawables(drawable, null, view.getCompoundDrawables()[2], null);
                                        }
                                    }
                                }
                                // This local flag records that an art URI was seen, whether or not
                                // a drawable was shown. ItemTag.hasArt is set only when one was
                                // applied.
                                hasArt = true;
                            } else if (tagName.equals("res")) {
                                ((ItemTag) view.getTag()).resourceUri = text;
                            } else if (tagName.equals("item")) {
                                // The closing item tag finishes a row. Listeners are attached only
                                // now, after its title, art and res have been read.
                                count++;
                                view.setHapticFeedbackEnabled(true);
                                SonosItemMenuClickListener menuClickListener = new SonosItemMenuClickListener(sonos, view);
                                view.setOnCreateContextMenuListener(new SonosItemContextMenu(sonos, menuClickListener));
                                view.setOnTouchListener(new AppletBase.AppletListener() {
                                    @Override
                                    public final void onTextBound(AXTextView view) {
                                        sonos.highlightView(view, sonos.containerCache);
                                        AXTextView listTextbox = (AXTextView) sonos.findBrowseParent(view).queuePage.listContainer.getChildAt(sonos.page1Index);
                                        if (!(listTextbox == null || listTextbox == view)) {
                                            sonos.unhighlightView(listTextbox, sonos.containerCache);
                                        }
                                        sonos.page1Index = ((ItemTag) view.getTag()).index;
                                        // Picking a queue row raises flag 0x1000, where browse
                                        // rows raise 8.
                                        sonos.stateFlags |= 0x1000;
                                        android.support.v4.media.c_2.c(sonos.label, sonos.thread.callbacks.handler);
                                    }

                                    @Override
                                    public final void onTextUnbound(AXTextView view) {
                                        if (((ItemTag) view.getTag()).index != sonos.page1Index) {
                                            sonos.unhighlightView(view, sonos.containerCache);
                                        }
                                    }

                                    @Override
                                    public final int getId() {
                                        return sonos.highlightIndex;
                                    }

                                    @Override
                                    public final boolean isEnabled() {
                                        return sonos.loading;
                                    }

                                    @Override
                                    public final Runnable createPressRunnable(AXTextView view) {
                                        return android.support.v4.media.c_2.a(this, view);
                                    }

                                    @Override
                                    public final boolean onTouch(View view, MotionEvent event) {
                                        android.support.v4.media.c_2.b(this, view, event);
                                        return false;
                                    }
                                });
                                sonos.postNow(new SonosIconUpdater(!hasArt, view, sonos));
                                // Clearing view and hasArt here keeps one item's state from
                                // reaching the next.
                                view = null;
                                hasArt = false;
                            }
                            text = null;
                            break;
                        case 4:
                            text = xpp.getText();
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
                sonos.itemCount2 = count;
                // If the highlighted index still fits, or the list is empty, the list is shown as
                // is. Otherwise it is clamped to the last row, e.g. page1Index 5 with 3 items
                // becomes 2.
                if (sonos.page1Index < count || count <= 0) {
                    sonos.postNow(new ViewBatchAction(applets, 2));
                    return;
                }
                sonos.page1Index = count - 1;
                sonos.postNow(new SonosRefreshTask(applets, sonos, 0));
                return;
            }
            int queueId = 0;
            while (eventType != 1) {
                switch (eventType) {
                    case 2:
                        String name2 = xpp.getName();
                        if (name2.equals("QueueID")) {
                            // QueueID must come before UpdateID, since only an UpdateID seen while
                            // the current QueueID is 0 counts. parseInt throws
                            // NumberFormatException on non-numeric values, which parse does not
                            // catch.
                            queueId = Integer.parseInt(xpp.getAttributeValue(0));
                        } else if (name2.equals("UpdateID") && queueId == 0) {
                            name2 = xpp.getAttributeValue(0);
                            // An unchanged UpdateID returns early, so flag 4 is not raised for a
                            // repeat event.
                            if (sonos.queueVersion == Integer.parseInt(name2)) {
                                return;
                            }
                            sonos.queueVersion = Integer.parseInt(xpp.getAttributeValue(0));
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
            // Flag 4 stays raised while the received version differs from pendingVersion.
            if (sonos.pendingVersion != sonos.queueVersion) {
                sonos.stateFlags |= 4;
            }
        }

        /**
         * Only the Master channel is read. Attribute 0 must be the channel and attribute 1 the
         * value.
         */
        public static void parseRenderingControl(XmlPullParser xpp, final Sonos sonos, int eventType) throws IOException, XmlPullParserException {
            while (eventType != 1) {
                switch (eventType) {
                    case 2:
                        String name = xpp.getName();
                        if (!name.equals("Volume")) {
                            if (!name.equals("Mute")) {
                                break;
                            } else if (xpp.getAttributeValue(0).equals("Master")) {
                                final int mute = Integer.parseInt(xpp.getAttributeValue(1));
                                // Any positive Mute value counts as muted. The field is volatile,
                                // so other threads see the new value.
                                sonos.muted = mute > 0;
                            }
                        } else if (!xpp.getAttributeValue(0).equals("Master")) {
                            break;
                        } else {
                            final int volume = Integer.parseInt(xpp.getAttributeValue(1));
                            sonos.volumeLevel = volume;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        }
    }

}
