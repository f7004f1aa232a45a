package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;
import app.applet.AppletBase;
import app.layout.Page;
import app.layout.WidgetElement;
import app.tasks.SonosContextMenuListener;
import app.tasks.SonosMenuListener;
import app.tasks.SonosRefreshTask;
import app.tasks.SonosTextViewTask;
import app.tasks.SonosUiUpdater;
import app.tasks.TrackTextUpdateTask;
import app.http.DeviceListener;
import app.http.CachedResponse;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.device.TextViewHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("ClickableViewAccessibility")
final public class Sonos extends AppletBase implements DeviceListener, Page.PageListener {

    public static final byte[] axrMarker = "AXR$".getBytes();

    /* Filler bitmap marking artwork that is not loaded yet: */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public CachedResponse device;

    /**
     * Holds the container icons keyed by IconCache entries and artwork drawables keyed by their
     * bitmap.
     */
    public HashMap drawableCache;
    /**
     * Artwork keyed by URL. placeholderBitmap marks a load that has not finished.
     */
    public final HashMap bitmapCache = new HashMap();

    public HashSet clients;

    public Timer refreshTimer;
    public int stateFlags;

    public int highlightIndex = -1;

    public int itemCount;
    public String label = null;

    public int browseDepth = 0;
    public int browseRetries = 0;

    /**
     * Initial root id, replaced by currentObjectId after each accepted browse.
     */
    public String rootContainerId = "_axroot_";
    public String rootTitle = host.context.getString(com.jalraren.mobileapp.R.string.music);
    public String currentObjectId = null;
    public String currentTitle = null;
    public int requestCounter = 0;
    public final ArrayList pendingRequests = new ArrayList();

    public String errorMessage = null;

    /* Session ids per music source: */
    public String musicSessionId = null;
    public String albumSessionId = null;
    public String googleAuth = null;

    public static final class TextTriple {
        public String first;
        public String second;
        public String third;
    }

    /**
     * Tag attached to each browse entry view.
     */
    public static final class ItemTag {

        public int index;

        public boolean container;
        public boolean broadcast = false;
        public boolean hasArt = false;
        public boolean browsable = false;

        public String description = "";

        public String description2;
        public String description3;

        public String objectId;

        public String albumArt;
        public String artist;

        public String resourceUri;
        public String upnpClass;

        public int childCount;

    }

    /**
     * Values of sourceType. They decide which session id a SessionIdInvalid fault clears.
     */
    private static final int MUSIC_SOURCE = 1;
    private static final int ALBUM_SOURCE = 3;
    private static final int ISONG_SOURCE = 4;

    public int sourceType = 0;
    public boolean loading = false;

    public static final class Parser {

        /**
         * Namespace awareness makes getName() return the bare local name, so a SOAP "s:Fault"
         * matches "Fault" below. Returns null when no parser can be created, so callers must
         * check.
         */
        public static XmlPullParser createPullParser() {

            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newPullParser();

            } catch (XmlPullParserException ex) {
                return null;
            }
        }

        /**
         * eventType is the parser's current event, so the caller has already advanced the parser
         * before this call.
         */
        public static void parseBrowse(XmlPullParser parser, Sonos thread, int eventType)
                throws IOException, XmlPullParserException {

            int i = 0;
            // Set at getMetadataResult and never cleared, so entries before that element are
            // ignored.
            boolean onStack = false;
            String text = null;

            byte[] temp = axrMarker;

            int requestId;
            Set<WidgetElement> marks = thread.getAppletsByBit(2);

            // Posted before the request check, so it runs even when this response is discarded
            // below.
            thread.postNow(new SonosUiUpdater(marks, thread, 0));
            thread.browseRetries = 0;

            // Read before clearing so the rest of the parse knows whether a browse was in flight.
            boolean runningTrack = thread.browseInFlight;
            thread.browseInFlight = false;

            synchronized (thread.pendingRequests) {

                // An empty pending list gives -1, meaning no request is waiting and the response
                // is dropped.
                if ((i = thread.pendingRequests.size() - 1) == -1) {
                    return;
                }

                /* Only the latest pending request is handled: */
                if (thread.pendingRequests.indexOf(Integer.valueOf(thread.requestCounter)) != i) {
                    // indexOf finds the first match, so this also returns when requestCounter is
                    // missing or queued earlier than the last slot.
                    return;
                } else {

                    requestId = (Integer) thread.pendingRequests.get(i);
                }
            }

            // From here i counts the finished entries and becomes itemCount.
            i = 0;

            // Checked again outside the lock because requestCounter can change once the lock is
            // released.
            if (thread.requestCounter == requestId) {

                AXTextView itemView = null;
                ItemTag tag = null;
                int index = 0;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {

                        case XmlPullParser.START_TAG:

                            String xmlTag = parser.getName();

                            if ("getMetadataResult".equals(xmlTag)) {

                                onStack = true;

                            } else if (("mediaCollection".equals(xmlTag))
                                    || ("mediaMetadata".equals(xmlTag))) {

                                /* Start a new entry: */
                                if (onStack) {

                                    // Each mediaCollection or mediaMetadata gets a fresh tag and
                                    // view. The child elements below fill them in until the
                                    // closing tag.
                                    tag = new ItemTag();
                                    itemView = new AXTextView(thread.host.context);
                                }
                            }

                            break;

                        case XmlPullParser.END_TAG:

                            String closingTag = parser.getName();

                            // Tags without text see "" instead of null, so the equals() calls
                            // below cannot throw.
                            if (text == null) {
                                text = "";
                            }

                            if ("mediaCollection".equals(closingTag)
                                    || "mediaMetadata".equals(closingTag)) {

                                if (onStack) {

                                    itemView.setHapticFeedbackEnabled(true);
                                    SonosMenuListener h = new SonosMenuListener(thread, itemView, 2);

                                    itemView.setOnCreateContextMenuListener
                                            (new SonosContextMenuListener(thread, h, 2));

                                    // Counted only for entries inside getMetadataResult.
                                    i++;

                                    itemView.setOnTouchListener(new AppletBase.AppletListener() {

                                        @Override
                                        public final void onSelect(final AXTextView view) {

                                            // Items such as tracks and streams open the context
                                            // menu through a long click. Only containers become
                                            // the selection.
                                            if (!((ItemTag) view.getTag()).container) {

                                                /* Send as a long click for a menu action: */
                                                view.setPressed(true);
                                                view.performLongClick();

                                            } else {

                                                /* Choose this directory and/or expand it: */
                                                thread.highlightView(view, thread.drawableCache);

                                                /* Previously selected entry: */
                                                AXTextView fwdView = (AXTextView) thread.findBrowseParent(view).trackContainer.getChildAt(thread.browseRetries);

                                                /* Unhighlight any current view: */
                                                if (fwdView != null && fwdView != view) {
                                                    thread.unhighlightView(fwdView, thread.drawableCache);
                                                }

                                                /* Remember the selected entry: */
                                                thread.browseRetries = Integer.valueOf(((ItemTag) view.getTag()).index);
                                                thread.stateFlags |= 8;

                                                /* Update the concerned Applet: */
                                                android.support.v4.media.c_2.c(thread.label, thread.host.panel.target);
                                            }
                                        }

                                        @Override
                                        public final void onRelease(final AXTextView view) {

                                            // User released on this entry, so remove the
                                            // highlight unless it is the selected one:

                                            if (Integer.valueOf(((ItemTag) view.getTag()).index) != thread.browseRetries) {
                                                thread.unhighlightView(view, thread.drawableCache);
                                            }
                                        }

                                        @Override
                                        public final boolean isLoading() {
                                            return thread.loading;
                                        }

                                        @Override
                                        public final int getHighlightIndex() {
                                            return thread.highlightIndex;
                                        }

                                        @Override
                                        public final boolean onTouch(View view, MotionEvent event) {
                                            android.support.v4.media.c_2.b(this, view, event);
                                            // Returning false leaves the event unconsumed, so the
                                            // view's own touch handling still runs.
                                            return false;
                                        }

                                        @Override
                                        public final Runnable createAction(final AXTextView view) {
                                            return android.support.v4.media.c_2.a(this, view);
                                        }

                                    });

                                    /* Stop if a newer request has superseded this one: */
                                    if (thread.requestCounter != requestId) {
                                        return;
                                    }

                                    thread.postNow(new SonosTextViewTask(thread, itemView, 2));
                                }

                            } else if ("itemType".equals(closingTag)) {

                                if (onStack) {

                                    // ============== TEXT VIEW PROPERTIES ====================

                                    itemView.setHorizontalFadingEdgeEnabled(true);

                                    TextViewHelper.applyEllipsize(itemView, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    itemView.setMaxLines(1);

                                    itemView.setAllCaps(false);
                                    itemView.setGravity(Gravity.LEFT);

                                    TextViewHelper.applyStyle(itemView, thread.appletManager);

                                    itemView.setTypeface(thread.appletManager.typeface);
                                    int textColor = thread.appletManager.textColor;

                                    itemView.setTag(tag);
                                    itemView.setClickable(true);

                                    // Every itemType other than "track" starts as a container with
                                    // both icons. The "stream" branch undoes that.
                                    if (!"track".equals(text)) {

                                        tag.container = true;

                                        /* Add to this an indentation and an object icon: */
                                        itemView.setPadding(3, 0, 0, 0);
                                        itemView.setCompoundDrawablesWithIntrinsicBounds(
                                                (Drawable) thread.drawableCache.get(IconCache.getInstance().leftIcon),
                                                null,
                                                (Drawable) thread.drawableCache.get(IconCache.getInstance().rightIcon),
                                                null);

                                        itemView.setCompoundDrawablePadding(5);

                                        if ("album".equals(text)) {
                                            tag.upnpClass = "object.container.album.musicAlbum";

                                        } else if ("playlist".equals(text)
                                                || "favorites".equals(text)) {
                                            tag.upnpClass = "object.container.playlistContainer";

                                        } else if ("artist".equals(text)) {
                                            tag.upnpClass = "object.container.person.musicArtist";

                                        } else if ("program".equals(text)) {
                                            tag.upnpClass = "object.container";

                                        } else if ("stream".equals(text)) {

                                            // Streams are playable items, so the container icons
                                            // and flag are removed again.
                                            tag.container = false;
                                            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                            itemView.setCompoundDrawablePadding(5);
                                            tag.upnpClass = "object.item.audioItem.audioBroadcast";
                                            tag.broadcast = true;

                                            /* favorites or default: */
                                        } else if ("favorites".equals(text)) {
                                            tag.upnpClass = "object.container";
                                        } else {
                                            tag.upnpClass = "object.container";
                                        }

                                    } else {

                                        tag.container = false;
                                        tag.upnpClass = "object.item.audioItem.musicTrack";
                                    }

                                    /* Select the entry that matches the previous root: */
                                    if (runningTrack && text.equals(thread.rootContainerId)) {
                                        thread.browseRetries = index;
                                    }

                                    // browseRetries was reset to 0 above, so the first entry is
                                    // highlighted unless the check above picked another one.
                                    if (thread.browseRetries == index) {
                                        /* highlight */
                                        thread.highlightView(itemView, thread.drawableCache);
                                    } else {
                                        /* unhighlight */
                                        thread.unhighlightView(itemView, thread.drawableCache);
                                    }

                                    // The index advances only when an itemType closes, so an entry
                                    // without itemType gets no index of its own.
                                    tag.index = index++;
                                }

                            } else if ("id".equals(closingTag)) {

                                if (onStack) {
                                    tag.objectId = text;
                                }

                            } else /* Artwork: */

                                if (("albumArtURI".equals(closingTag))
                                        || ("logo".equals(closingTag))) {

                                    if (onStack) {

                                        /* Relative URIs are resolved against the device: */
                                        if (!isHttpUrl(text)) {

                                            URL u = new URL(thread.device.baseUrl);
                                            text = "http://" + u.getHost() + ":" + u.getPort() + URLDecoder.decode(text, "UTF-8");
                                        }

                                        tag.albumArt = text;

                                        /* Use the cached artwork if it is already loaded: */

                                        if (text != null) {

                                            // bitmapCache is keyed by the artwork URL.
                                            // drawableCache maps that bitmap to its drawable.
                                            final Bitmap cache = (Bitmap) thread.bitmapCache.get(text);

                                            // The placeholder means loading has not finished, so
                                            // it is never shown.
                                            if (cache != null && cache != placeholderBitmap) {

                                                final BitmapDrawable drawable = (BitmapDrawable) thread.drawableCache.get(cache);

                                                if (drawable != null) {

                                                    ((ItemTag) itemView.getTag()).hasArt = true;

                                                    itemView.setPadding(3, 0, 0, 0);
                                                    itemView.setCompoundDrawablePadding(5);
                                                    // Index 2 is the right drawable, so only the left
                                                    // icon is replaced by the artwork.
                                                    itemView.setCompoundDrawables(drawable,
                                                            null, itemView.getCompoundDrawables()[2],
                                                            null);
                                                }
                                            }
                                        }
                                    }

                                } else if ("title".equals(closingTag)) {

                                    if (onStack) {
                                        itemView.setText(text);
                                    }

                                } else if ("artist".equals(closingTag)) {

                                    if (onStack) {
                                        tag.artist = text;
                                    }

                                } else if (("canEnumerate".equals(closingTag))
                                        || ("canPlay".equals(closingTag))
                                        || ("canScroll".equals(closingTag))) {

                                    // Ignore these flags:

                                } else /* Encountered SOAP error: */
                                    if ("Fault".equals(closingTag)) {

                                        // Only the session id of the active source is cleared. The
                                        // others are kept.
                                        if ("Client.SessionIdInvalid".equals(text)) {

                                            LogHandler.logWarning("Sonos Applet", "SessionIdInvalid.  SessionId reset.");

                                            switch (thread.sourceType) {

                                                case MUSIC_SOURCE:
                                                    thread.musicSessionId = null;
                                                    break;

                                                case ALBUM_SOURCE:
                                                    thread.albumSessionId = null;
                                                    break;

                                                case ISONG_SOURCE:
                                                    thread.googleAuth = null;
                                                    break;
                                            }

                                        } else {
                                            LogHandler.logWarning("Sonos Applet", "SOAP ERROR! " + text);
                                        }
                                    }

                            // Cleared after every end tag so one element's text never leaks into
                            // the next.
                            text = null;
                            break;

                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                    }

                    eventType = parser.next();
                }
            }

            // Commits the browse: the requested container becomes the new root and the request
            // slot is freed.
            thread.itemCount = i;
            thread.rootContainerId = thread.currentObjectId;
            thread.rootTitle = thread.currentTitle;
            thread.currentObjectId = null;

            synchronized (thread.pendingRequests) {

                // If a newer request was issued meanwhile, its pending entry is kept.
                if (requestId == thread.requestCounter) {
                    thread.pendingRequests.clear();
                }
            }

            if (runningTrack) {

                float v = 0;

                // The i > 0 guard avoids dividing by zero. Example: selection 3 of 12 entries
                // gives 0.25.
                if (i > 0) {
                    v = (float) (thread.browseRetries) / (float) (thread.itemCount);
                }

                thread.postNow(new TrackTextUpdateTask(marks, thread, v));

            } else {
                thread.postNow(new SonosRefreshTask(marks, thread, 1));
            }
        }
    }

    public boolean dragging = false;
    public boolean browseInFlight = false;

    public String albumName = null;

    public MenuListener eventHandler = new MenuListener();
}
