package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import applet.AppletHost;
import applet.AppletViews;
import applet.Datastore;
import device.Device;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.AppRuntime;
import network.Connection;
import app.logging.IconCache;
import app.logging.ListenerRegistry;
import app.logging.NetworkEvent;
import network.ZoneCodec;
import app.logging.ZoneManager;
import app.http.DeviceListener;
import service.ServiceCatalog;
import service.ServiceEntry;
import app.device.TextViewHelper;
import app.tasks.ActionTask;
import tasks.ArtworkTask;
import app.tasks.BufferingMessageTask;
import app.tasks.BufferingStatusTask;
import tasks.CtxMenuInflater;
import app.tasks.IconApplyTask;
import tasks.InvokeCall;
import tasks.ListRefreshRunnable;
import app.tasks.MediaPlayerScroller;
import app.tasks.MediaPlayerTask2;
import app.tasks.MediaPlayerTask3;
import tasks.PlayerCallback;
import app.tasks.PlayerItemUpdater;
import app.tasks.PlayerRefreshRunnable;
import app.tasks.PlayerViewTask;
import app.tasks.PlayerViewUpdater;
import tasks.PopUpContainer;
import tasks.RefreshRunnable;
import app.tasks.ScrollTask;
import tasks.ScrollingRunnable;
import app.tasks.SetNotifyTask;
import app.tasks.StateEncoder;
import app.tasks.TrackUpdateTask;
import app.tasks.ViewBatchAction;
import app.tasks.ViewSetTask;
import util.RequestTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Applet driving a media player. It parses player packets into list, queue, track and zone state,
 * and posts view updates to the visible applets.
 */
public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {
    // 1x1 placeholder for artwork that has no real bitmap yet
    public static final Bitmap PLACEHOLDER_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public ZoneManager.Source activeSource;
    public long lastUpdateMillis;
    public int flagsAndPagerState;
    public int extraFlags;
    public boolean labelsCreated;
    public int viewMode;
    public String currentTitle;
    public int selectedZone;
    public int stateFlags;
    public boolean restored;
    public boolean browseMode;
    public boolean promptForPremium;
    public boolean subList;
    public boolean partialList;
    public ServiceCatalog serviceCatalog;
    public boolean partialQueue;
    public int listEnd;
    public ServiceEntry primaryEntry;
    public int partialEnd;
    public ServiceEntry secondaryEntry;
    public int resultCode;
    public boolean hidden;
    public int listStart;
    public int queuePartialEnd;
    public int queueCount;
    public boolean durationPending;
    public int seekInt;
    public boolean refreshPosted;
    public boolean playerExpanded;
    public int pendingCount;
    public int queueScroll;
    public int queueLoaded;
    public String lastArtworkUrl;
    public int queueSelected;
    public Device controlPoint;
    public int requestedCount;
    public String deviceName;
    public int scrollTarget;
    public boolean fetching;
    public boolean hasPandora;
    public boolean fetchPending;
    public int queueRequested;
    public int queueScrollStart;
    public boolean queueFetching;
    public int options;
    public Datastore datastore;
    public HashMap iconMap;
    public HashMap queueIconMap;
    public Connection connection;
    public final HashMap bitmapCache = new HashMap<>();
    public boolean firstStatus = true;
    public boolean notifyEnabled = true;
    /**
     * -5000 is the value restored whenever a list header or a selection arrives.
     */
    public int pendingScroll = -5000;
    public boolean canPromptLogin = true;
    /**
     * Starts above 255 so it cannot equal a one-byte wire sequence until a peer supplies one.
     */
    public short listSequence = 256;
    public short queueSequence = -1;
    public short selectionSequence = -1;
    public boolean scrollPending = true;
    /**
     * 10000 is the threshold checked before posting a player refresh.
     */
    public int elapsedMs = 10000;
    public int uptimeMs = 0;
    public final ArrayList queueItems = new ArrayList<>();
    public short maxInputValue = 255;
    public final ArrayList items = new ArrayList<>();
    public byte pagerState = 0;
    public boolean isFirstDevice = true;
    public final String[] columnLabels = new String[20];
    public String searchText = "";
    public RequestTracker requestTracker = new RequestTracker();
    public boolean optionPending = false;
    public boolean keepScroll = false;
    public boolean closing = false;
    public final PopUpContainer popupTask = new PopUpContainer(this, 0);
    public final RefreshRunnable refreshTask = new RefreshRunnable(this, 0);
    public boolean paused = false;
    public final PlayerState state = new PlayerState();
    public final PlayerCallback playerCallback = new PlayerCallback(this);

    /**
     * Zone index and flags of the current player. clone is Object.clone, so data is shared with
     * the copy.
     */
    public static final class PlayerState implements Cloneable {
        public boolean initialized;
        public byte[] data;
        public byte mode;
        public byte flags;
        public byte status;
        public int index = -1;
        public byte currentId = -1;

        /**
         * Checks is got valid state index
         * @return true if valid
         */
        public final boolean hasValidIndex() {
            int current = index;
            // The index must lie within 0 to 95 before it is used to index zoneManager.zones.
            return current >= 0 && current < 96;
        }

        public final boolean hasAudioOutput() {
            // True when bit 0x2 or bit 0x8 is set.
            return (flags & 0xa) != 0;
        }

        @Override
        public final Object clone() {
            try {
                // Cloneable is implemented, so the catch does not run in practice.
                return super.clone();
            } catch (CloneNotSupportedException e) {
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

    /**
     * Row model attached as the tag of a label, or held in the queue list.
     */
    public static final class MediaItem implements Cloneable {
        public int index;
        public int position;
        public int sequence;
        public byte kind2;
        public boolean selected;
        public String title;
        public String detail;
        public String albumArtUri;
        public String subtitle;
        public String extra;
        public String key;
        public Object payload;
        public TextStyle style;
        public Map<Bitmap, Drawable> iconMap;

        public MediaItem(Map<Bitmap, Drawable> map) {
            iconMap = map;
        }

        public final void applyStyle(TextStyle style, AXTextView view, AXTextView reference) {
            // Styling is skipped only when both the cached style and the view tag already match.
            if (this.style != style || view.getTag() != style) {
                this.style = style;
                // A reference view copies only its text size. Otherwise the whole style is applied
                // through TextViewHelper.
                if (reference != null) {
                    view.applyTextSize(0, reference.getTextSize());
                } else {
                    TextViewHelper.applyTextStyle(view, style);
                }
                view.setTypeface(this.style.typeface);
                int color = this.style.textColor;
            }
        }

        @Override
        public final Object clone() {
            try {
                MediaItem copy = (MediaItem) super.clone();
                // The copy loses its style, so the next applyStyle on it always restyles the view.
                copy.style = null;
                return copy;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    public static final class SmallPlayerView extends AppletViews.SmallView {
        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            // The track layout exists only after super.setInstance, and it must read this applet's
            // datastore. The applet must be an JalrarenMediaPlayer or the cast fails.
            Datastore.TrackLayout current = trackLayout;
            if (current != null) {
                current.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public SmallPlayerView(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }
    }

    public static final class LargePlayerView extends AppletViews.LargeView {
        @Override
        public final void setOverlayVisible(boolean visible) {
            // 0 and 8 are View.VISIBLE and View.GONE. The overlay and toolbar item 4096 are always
            // switched together, before super runs.
            if (visible) {
                overlay.setVisibility(0);
                toolbar.setItemVisibility(4096, 0);
            } else {
                overlay.setVisibility(8);
                toolbar.setItemVisibility(4096, 8);
            }
            super.setOverlayVisible(visible);
        }

        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            Datastore.TrackLayout current = trackLayout;
            if (current != null) {
                current.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public LargePlayerView(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }
    }

    public interface PlayerTask extends Runnable {}

    // Handles one packet from the player; its first byte gives the packet type.
    public final void handlePacket(byte[] rawData, int offset, int len) {
        AppletHost host;
        // Only the validity check and the host read run under the lock. The packet itself is
        // handled outside it, with lists and queues locked separately.
        synchronized (this) {
            if (len == 0 || !isValidSource(state.index, true)) {
                return;
            }
            host = thread;
        }
        ZoneManager.Source source = getPrimary();
        // Packets are ignored while closing or when there is no connection.
        if (source != null && !this.closing && this.connection != null) {
            byte packetType = rawData[offset];
            // premiumStatus is the value sent as "status" when the premium bit of packet 22 is
            // set.
            int premiumStatus = 2;
            packet: switch (packetType) {
                case 0:
                    {
                        if (len < 2) {
                            break;
                        }
                        float scroll = 0.0F;
                        // These four states are read before the status byte is applied, so each
                        // change can be detected by comparing them afterward.
                        boolean wasUnsupported = isUnsupported();
                        boolean couldSeek = canSeek();
                        boolean wasPlaying = isPlaying();
                        boolean hadCachingEnabled = isCachingEnabled();
                        source.setShortValue(rawData[offset + 1], this.connection);
                        boolean seekReflectedNow = canSeek();
                        // The supported state did not change. Only seek capability and the first
                        // status need handling here, and resetPlayer runs once, on the first
                        // status packet.
                        if (wasUnsupported == isUnsupported()) {
                            if (!wasUnsupported) {
                                if (seekReflectedNow) {
                                    flagsAndPagerState |= 0x8000;
                                    dispatchMediaCommand(7);
                                } else {
                                    dispatchMediaCommand(6);
                                }
                            }
                            if (!playerExpanded && couldSeek != seekReflectedNow) {
                                elapsedMs = 10000;
                            }
                            if (firstStatus) {
                                resetPlayer();
                                flagsAndPagerState |= 0x4000;
                                firstStatus = false;
                            }
                        } else {
                            resetPlayer();
                            if (!wasUnsupported) {
                                resetBrowseState(true);
                                int itemCount = getSecondary();
                                int mediaOffset = getScrollPosition();
                                // This keeps the scroll position as a fraction of the rows after
                                // the playing-state offset. For example, 30 of 120 rows gives
                                // 0.25. When there are no such rows the fraction stays 0 instead
                                // of dividing by zero.
                                float customScrolling = itemCount - getPlayingState() > 0
                                        ? (float) mediaOffset / (itemCount - getPlayingState()) : scroll;
                                // The 20 ms delay lets resetPlayer and resetBrowseState take
                                // effect before the scroll is restored.
                                postDelayed(new ScrollTask(this, customScrolling, 0), 20);
                            } else {
                                flagsAndPagerState |= 0x4000;
                                elapsedMs = 10000;
                                postNow(new PopUpContainer(this, 1));
                                if (seekReflectedNow) {
                                    flagsAndPagerState |= 0x8000;
                                }
                            }
                        }
                        // Within the first 30 s of uptime, a player that just became supported can
                        // enable its zone. This only happens when flag 0x10 is set and the index
                        // passes hasValidIndex, which guards the zones array.
                        if ((state.flags & 0x10) != 0 && wasUnsupported && !isUnsupported() && uptimeMs <= 30000) {
                            ZoneManager zoneManager = ZoneManager.getInstance();
                            if (state.hasValidIndex() && !zoneManager.zones[state.index].enabled) {
                                ZoneManager.Zoneset zoneSet = zoneManager.zoneSetAt(state.index);
                                if (zoneSet != null && zoneSet.grouped) {
                                    for (ZoneManager.Zone zone : zoneSet.members) {
                                        zoneManager.zones[state.index].pending = false;
                                        zone.enabled = true;
                                    }
                                } else {
                                    zoneManager.zones[state.index].enabled = true;
                                    zoneManager.zones[state.index].pending = false;
                                }
                                byte[] enabledMsg = android.support.v4.media.c_2.h("01").append(ZoneCodec.encodeZone(state.index))
                                        .append("01\r\n").toString().getBytes();
                                // The zone message goes through AppRuntime when it is connected,
                                // otherwise through ListenerRegistry.
                                if (AppRuntime.getInstance().isConnected()) {
                                    AppRuntime.getInstance().send(enabledMsg, enabledMsg.length);
                                } else {
                                    ListenerRegistry.getInstance().send(enabledMsg, enabledMsg.length);
                                }
                                zoneManager.notifyMatching(new NetworkEvent(this, 1, state.index));
                            }
                        }
                        if (hadCachingEnabled != isCachingEnabled() && !hadCachingEnabled && hidden) {
                            resumeCaching();
                        }
                        if (!hidden && isPlaying() != wasPlaying) {
                            Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                            if (!wasPlaying) {
                                postNow(new PlayerViewTask(this, visibleApplets, 1));
                            } else if (!visibleApplets.isEmpty()) {
                                postNow(new MediaPlayerTask2(this, visibleApplets, 1));
                            }
                        }
                        int zoneIndex;
                        // An unset zone index of -1 is reported as 255.
                        postResult(new NetworkEvent(this, 131072, (zoneIndex = state.index) == -1 ? 255 : zoneIndex));
                        break;
                    }
                case 1:
                    if (len >= 8) {
                        // Counts and indexes are 16-bit big-endian from two unsigned bytes. For
                        // example, 0x01 0x2C gives 300. Header layout: start, count, begin index,
                        // flags at offset 7, and optionally a sequence at 8 and a window end at 9
                        // and 10. listEnd is start plus count.
                        int start = listStart = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        int previousEnd = listEnd;
                        int end = start + (JalrarenHelper.toUnsigned(rawData[offset + 3]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 4]));
                        listEnd = end;
                        int beginIndex = JalrarenHelper.toUnsigned(rawData[offset + 5]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 6]);
                        int flagsOffset = offset + 7;
                        subList = (rawData[flagsOffset] & 1) != 0;
                        boolean partial;
                        if ((rawData[flagsOffset] & 2) != 0) {
                            partial = true;
                        } else {
                            partial = false;
                        }
                        partialList = partial;
                        short sequence;
                        if (len >= 9) {
                            // The & 0xff keeps the wire sequence in 0 to 255, so -1 can only mean
                            // that the byte is absent.
                            sequence = (short) (rawData[offset + 8] & 0xff);
                        } else {
                            sequence = -1;
                        }
                        sequenceCheck: {
                            if (sequence == -1) {
                                // No sequence byte came with this header, so listSequence is
                                // bumped within its private range above 255. A one-byte wire
                                // sequence (0 to 255) can then never match it, and tasks still
                                // holding an older value see the change. If the short wraps past
                                // 32767 it turns negative and is reset to 256 here.
                                int next = listSequence;
                                if (next > 255) {
                                    next++;
                                    listSequence = (short) next;
                                } else {
                                    listSequence = 256;
                                }
                                // Setting previousEnd to 0 forces a full rebuild. startLine
                                // becomes 0 below, so items are cleared and every row label is
                                // created again.
                                previousEnd = 0;
                            } else if (partial && len >= 11) {
                                if (listSequence != sequence) {
                                    listSequence = sequence;
                                    previousEnd = 0;
                                }
                                int high = JalrarenHelper.toUnsigned(rawData[offset + 9]) << 8;
                                partialEnd = JalrarenHelper.toUnsigned(rawData[offset + 10]) | high;
                            } else {
                                Device currentEntry = this.controlPoint;
                                if (currentEntry != null) {
                                    Connection mediaVersion = currentEntry.mediaVersion;
                                    // Only peers newer than 1.2 get their wire sequence trusted
                                    // when the header is not partial. Older peers, or a missing
                                    // controlPoint, fall through to the local counter and a full
                                    // rebuild.
                                    if (mediaVersion.majorVersion > 1 || mediaVersion.minorVersion > 2) {
                                        if (listSequence != sequence) {
                                            listSequence = sequence;
                                            previousEnd = 0;
                                        }
                                        break sequenceCheck;
                                    }
                                }
                                int next = listSequence;
                                if (next > 255) {
                                    next++;
                                    listSequence = (short) next;
                                } else {
                                    listSequence = 256;
                                }
                                previousEnd = 0;
                            }
                        }
                        stateFlags &= ~0x2008;
                        pendingScroll = -5000;
                        if (!browseMode && !keepScroll) {
                            scrollPending = false;
                        }
                        // Updates queued for the old list are dropped so they cannot land on rows
                        // of the new list.
                        for (WidgetElement pageElement : getVisibleApplets(69)) {
                            AppletViews.SlidingPageView pageView = (AppletViews.SlidingPageView) pageElement.content;
                            synchronized (pageView.pendingUpdates) {
                                pageView.pendingUpdates.clear();
                            }
                        }
                        // A begin index outside the new list, or before the offset, selects row 0.
                        if (beginIndex >= getPlayingState() && beginIndex < end) {
                            seekInt = beginIndex - getPlayingState();
                        } else {
                            seekInt = 0;
                        }
                        int startLine;
                        // previousEnd is the list end from before this header, made relative by
                        // subtracting getPlayingState(). With an old end of 40, a new end of 60
                        // and an offset of 0, only rows 40 to 59 get new labels.
                        if (previousEnd > 0) {
                            startLine = previousEnd - getPlayingState();
                        } else {
                            startLine = 0;
                        }
                        if (startLine == 0) {
                            scrollTarget = seekInt;
                            fetching = false;
                            requestedCount = 0;
                            flagsAndPagerState |= 0x1000;
                            fetchPending = false;
                            pagerState = 1;
                            // Items are cleared only after labels were created, so an untouched
                            // list is left alone.
                            synchronized (items) {
                                if (labelsCreated) {
                                    items.clear();
                                }
                            }
                        } else {
                            // The header adds no rows past the old end, so nothing is built. The
                            // break leaves the switch, but the refresh check after it still runs.
                            if (previousEnd >= end) {
                                break;
                            }
                            if (requestedCount >= previousEnd) {
                                flagsAndPagerState |= 0x1000;
                                fetchPending = false;
                            }
                            pagerState = 2;
                        }
                        synchronized (items) {
                            int lastMediaId = end - getPlayingState();
                            // One label per new row. MediaItem.index is the row number relative to
                            // the offset, and it also serves as the view id, so the lookup in
                            // packet 4 can match on it.
                            for (; startLine < lastMediaId; startLine++) {
                                labelsCreated = true;
                                AXTextView mediaItemLabel = new AXTextView(host.activity);
                                mediaItemLabel.setHorizontalFadingEdgeEnabled(true);
                                mediaItemLabel.setMaxLines(1);
                                mediaItemLabel.setAllCaps(false);
                                mediaItemLabel.setIncludeFontPadding(false);
                                mediaItemLabel.setLineSpacing(0.0F, 1.0F);
                                mediaItemLabel.setGravity(8388627);
                                mediaItemLabel.setPadding(3, 0, 0, 0);
                                mediaItemLabel.setCompoundDrawablePadding(5);
                                MediaItem item = new MediaItem(iconMap);
                                item.index = startLine;
                                mediaItemLabel.setTag(item);
                                mediaItemLabel.setId(item.index);
                                mediaItemLabel.setClickable(true);
                                mediaItemLabel.setSelected(false);
                                mediaItemLabel.setHapticFeedbackEnabled(true);
                                CtxMenuInflater ctxMenuInflater = new CtxMenuInflater(this, mediaItemLabel, item, 1);
                                mediaItemLabel.setOnCreateContextMenuListener(new InvokeCall(this, ctxMenuInflater, 0));
                                mediaItemLabel.setOnTouchListener(new JalrarenMediaPlayerTouchListener(this, mediaItemLabel));
                                items.add(mediaItemLabel);
                            }
                        }
                        // Library entries are appended after listEnd only for a top-level list,
                        // never for a sublist. Pandora is added only while the player is not
                        // active.
                        if (!subList) {
                            ServiceCatalog catalog = serviceCatalog;
                            if (catalog != null) {
                                synchronized (catalog) {
                                    if (!isFirstDevice) {
                                        setPendingCallback(listEnd, host.activity.getString(com.jalraren.mobileapp.R.string.local_music_library), "0", 0,
                                                (Drawable) iconMap.get(IconCache.getInstance().localLibraryIcon), false);
                                    }
                                    if (!state.isActive() && hasPandora) {
                                        setPendingCallback(listEnd, host.activity.getString(com.jalraren.mobileapp.R.string.pandora_service), "1", 1,
                                                (Drawable) iconMap.get(IconCache.getInstance().pandoraIcon), false);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (len >= 3) {
                        int itemIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        int end = listEnd;
                        if (itemIndex < end) {
                            if (itemIndex < getPlayingState()) {
                                seekInt = 0;
                            } else {
                                seekInt = itemIndex - getPlayingState();
                            }
                            short sequence = listSequence;
                            int flags = stateFlags;
                            if ((flags & 8) != 0) {
                                elapsedMs = 10000;
                            }
                            scrollPending = false;
                            // Clears bits 0x2008 of stateFlags, as the list header does.
                            stateFlags = flags & ~0x2008;
                            pendingScroll = -5000;
                            Set<WidgetElement> visibleApplets = getVisibleApplets(65);
                            if (!hidden && !visibleApplets.isEmpty()) {
                                postNow(new ActionTask(this, visibleApplets, sequence));
                            }
                            if (len >= 4) {
                                short previous = selectionSequence;
                                int sequenceOffset = offset + 3;
                                // A repeated selection sequence byte means this selection was
                                // already handled, so resetBrowseState is skipped. The byte is
                                // signed, so a wire value of 0xFF reads as -1 and matches the
                                // initial selectionSequence.
                                if (previous == rawData[sequenceOffset]) {
                                    break;
                                }
                                selectionSequence = (short) rawData[sequenceOffset];
                            } else {
                                // Without a sequence byte every selection counts as new.
                                selectionSequence++;
                            }
                            resetBrowseState(false);
                            break;
                        }
                        // A selection past listEnd is kept only when it falls inside the partial
                        // window. The flag is then set, and the row is matched once it arrives.
                        if (partialList) {
                            int windowEnd = partialEnd;
                            if (end < windowEnd && itemIndex < windowEnd) {
                                seekInt = itemIndex - getPlayingState();
                                flagsAndPagerState |= 0x10000000;
                            }
                        }
                    }
                    break;
                case 3:
                    {
                        // The whole payload after the type byte becomes the text, decoded with the
                        // platform default charset. A one-byte packet gives an empty string.
                        this.datastore.statusText = new String(rawData, offset + 1, len - 1);
                        String statusText = this.datastore.statusText;
                        if (!hidden) {
                            Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                            if (!visibleApplets.isEmpty()) {
                                postNow(new MediaPlayerTask3(this, visibleApplets, 1));
                            }
                        }
                        break;
                    }
                case 4:
                    if (!hidden && len >= 3) {
                        int itemIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        if (itemIndex < listEnd) {
                            String text = new String(rawData, offset + 3, len - 3);
                            // Empty item text is ignored. The label is updated in place when its
                            // row is already built, otherwise a task is posted for the views.
                            if (!text.isEmpty()) {
                                Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                                PlayerItemUpdater task = new PlayerItemUpdater(this, visibleApplets, itemIndex, text);
                                if (!visibleApplets.isEmpty()) {
                                    synchronized (items) {
                                        if (labelsCreated) {
                                            int position = itemIndex - getPlayingState();
                                            if (position >= 0) {
                                                Iterator iterator = items.iterator();
                                                while (true) {
                                                    int found;
                                                    if (iterator.hasNext()) {
                                                        AXTextView view = (AXTextView) iterator.next();
                                                        if (position != ((MediaItem) view.getTag()).index) {
                                                            continue;
                                                        }
                                                        setItemText(view, itemIndex, text);
                                                        found = 1;
                                                    } else {
                                                        found = 0;
                                                    }
                                                    if (found == 0) {
                                                        postNow(task);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            postNow(task);
                                        }
                                    }
                                    byte pendingPagerState = pagerState;
                                    if (pendingPagerState != 0) {
                                        short sequence = listSequence;
                                        pagerState = 0;
                                        // The refresh is held back until 300 ms have passed since
                                        // lastUpdateMillis. For example, 120 ms after the last
                                        // update the delay is 180 ms, and after 400 ms it is 0.
                                        // pagerState is cleared first, so only one updater is
                                        // posted per header.
                                        postDelayed(new PlayerViewUpdater(this, sequence, pendingPagerState, visibleApplets),
                                                Math.min(300,
                                                Math.max(0, 300 - (int) (System.currentTimeMillis() - lastUpdateMillis))));
                                    }
                                } else {
                                    synchronized (items) {
                                        if (labelsCreated) {
                                            int position = itemIndex - getPlayingState();
                                            if (position >= 0) {
                                                Iterator iterator = items.iterator();
                                                while (true) {
                                                    int found;
                                                    if (iterator.hasNext()) {
                                                        AXTextView view = (AXTextView) iterator.next();
                                                        if (position != ((MediaItem) view.getTag()).index) {
                                                            continue;
                                                        }
                                                        setItemText(view, itemIndex, text);
                                                        found = 1;
                                                    } else {
                                                        found = 0;
                                                    }
                                                    if (found == 0) {
                                                        postNow(task);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reaching the last requested row sets the flag again, so more rows
                            // can be asked for.
                            if (itemIndex >= requestedCount - 1) {
                                flagsAndPagerState |= 0x1000;
                            }
                            break;
                        }
                        new String(rawData, offset + 3, len - 3);
                    }
                    break;
                case 5:
                    {
                        this.datastore.firstLine = new String(rawData, offset + 1, len - 1);
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        if (!visibleApplets.isEmpty()) {
                            postNow(new ViewBatchAction(visibleApplets, 0));
                            dispatchMediaCommand(2);
                        }
                        break;
                    }
                case 6:
                    {
                        this.datastore.secondLine = new String(rawData, offset + 1, len - 1);
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        if (!visibleApplets.isEmpty()) {
                            postNow(new SetNotifyTask(visibleApplets, 0));
                            dispatchMediaCommand(1);
                        }
                        break;
                    }
                case 7:
                    {
                        this.datastore.thirdLine = new String(rawData, offset + 1, len - 1);
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        if (!visibleApplets.isEmpty()) {
                            postNow(new ViewSetTask(visibleApplets, 0));
                            dispatchMediaCommand(0);
                        }
                        break;
                    }
                case 8:
                    {
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        Iterator<WidgetElement> iterator = visibleApplets.iterator();
                        do {
                            if (!iterator.hasNext()) {
                                // Labelled break: with no visible applet that shows artwork, the
                                // URL is not built. The switch is left and the refresh check still
                                // runs.
                                break packet;
                            }
                        } while (!TextStyle.fromElement(iterator.next()).showArtwork);
                        // The artwork host is controlPoint while the player is active, otherwise
                        // the host thread's endpoint.
                        String artworkUrl = buildArtworkUrl(rawData, offset + 1, len - 1, state.isActive() ? this.controlPoint : thread.endpoint);
                        thread.postToHandler(new ArtworkTask(this, visibleApplets, artworkUrl, 1));
                        break;
                    }
                case 9:
                    if (len >= 3 && !isUnsupported()) {
                        Datastore datastore = this.datastore;
                        int high = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8;
                        // The wire value is in seconds. For example, 0x00 0x5A is 90 s, or 90000
                        // ms. The maximum, 65535 s, still fits an int in milliseconds.
                        datastore.positionMs = (JalrarenHelper.toUnsigned(rawData[offset + 2]) | high) * 1000;
                        // A duration packet sets durationPending, so command 5 is dispatched once,
                        // on the first position after it.
                        if (durationPending) {
                            dispatchMediaCommand(5);
                            durationPending = false;
                        }
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        Iterator<WidgetElement> iterator = visibleApplets.iterator();
                        while (true) {
                            int found;
                            if (iterator.hasNext()) {
                                TextStyle style = TextStyle.fromElement(iterator.next());
                                // The track task is posted only when some visible applet shows
                                // progress or time.
                                if (!style.showsProgress && !style.showsTime) {
                                    continue;
                                }
                                found = 1;
                            } else {
                                found = 0;
                            }
                            if (found != 0) {
                                postNow(new TrackUpdateTask(visibleApplets, 0));
                            }
                            break;
                        }
                    }
                    break;
                case 10:
                    if (len >= 3 && !isUnsupported()) {
                        Datastore datastore = this.datastore;
                        int high = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8;
                        datastore.durationMs = (JalrarenHelper.toUnsigned(rawData[offset + 2]) | high) * 1000;
                        dispatchMediaCommand(4);
                        durationPending = true;
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        Iterator<WidgetElement> iterator = visibleApplets.iterator();
                        while (true) {
                            int found;
                            if (iterator.hasNext()) {
                                TextStyle style = TextStyle.fromElement(iterator.next());
                                if (!style.showsProgress && !style.showsTime) {
                                    continue;
                                }
                                found = 1;
                            } else {
                                found = 0;
                            }
                            if (found != 0) {
                                postNow(new MediaPlayerTask3(this, visibleApplets, 0));
                            }
                            break;
                        }
                    }
                    break;
                case 11:
                    {
                        if (len < 2) {
                            break;
                        }
                        byte changedOutputMethod = rawData[offset + 1];
                        // 0xFF, read as -1, carries no buffering change and is ignored.
                        if (changedOutputMethod != -1) {
                            for (WidgetElement element : getVisibleApplets(227)) {
                                TextStyle style = TextStyle.fromElement(element);
                                Datastore.TrackLayout playingTrackLayout = ((AppletViews.PlayingTrackHolder) element.content).getPlayingTrackLayout();
                                if (style.showsProgress) {
                                    // Layout mode 0 takes the status task and mode 2 the message
                                    // task. Any other mode is skipped.
                                    int layoutMode = playingTrackLayout.layoutMode;
                                    if (layoutMode != 0) {
                                        if (layoutMode != 2) {
                                            continue;
                                        }
                                        postNow(new BufferingMessageTask(this, playingTrackLayout, changedOutputMethod));
                                        continue;
                                    }
                                    postNow(new BufferingStatusTask(this, playingTrackLayout, changedOutputMethod));
                                }
                            }
                        }
                        break;
                    }
                case 12:
                    {
                        if (len < 2) {
                            break;
                        }
                        int previousOptions = this.options;
                        // Options are one low byte, plus an optional high byte when len is at
                        // least 3.
                        short low = (short) (this.options = JalrarenHelper.toUnsigned(rawData[offset + 1]));
                        if (len >= 3) {
                            this.options = JalrarenHelper.toUnsigned(rawData[offset + 2]) << 8 | low;
                        }
                        int zoneIndex;
                        postResult(new NetworkEvent(this, 0, (zoneIndex = state.index) == -1 ? 255 : zoneIndex));
                        Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                        // When bit 0x400 goes from set to clear, the queue is emptied and its
                        // views rebuilt. A bit that stays clear does nothing.
                        if (!appletsByBit.isEmpty() && (previousOptions & 0x400) != 0 && (this.options & 0x400) == 0) {
                            synchronized (this.queueItems) {
                                queueCount = 0;
                                this.queueScroll = 0;
                                this.queueItems.clear();
                                queueLoaded = 0;
                            }
                            postNow(new PlayerViewTask(this, appletsByBit, 0));
                        }
                        queueSeek((this.options & 0x200) != 0);
                        break;
                    }
                case 13:
                    if (len >= 2) {
                        // Stored unsigned, so the range is 0 to 255.
                        maxInputValue = JalrarenHelper.toUnsigned(rawData[offset + 1]);
                    }
                    break;
                case 16:
                    if (!hidden && len >= 4) {
                        int previousCount = queueCount;
                        int count = queueCount = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        boolean partial;
                        if ((rawData[offset + 3] & 1) != 0) {
                            partial = true;
                        } else {
                            partial = false;
                        }
                        partialQueue = partial;
                        if (partial && len >= 7) {
                            short sequence = queueSequence;
                            int sequenceOffset = offset + 4;
                            if (sequence != rawData[sequenceOffset]) {
                                queueSequence = (short) rawData[sequenceOffset];
                                // A new wire sequence invalidates every loaded queue row.
                                // previousCount of -1 takes the full-reset path below.
                                previousCount = -1;
                            }
                            int high = JalrarenHelper.toUnsigned(rawData[offset + 5]) << 8;
                            queuePartialEnd = JalrarenHelper.toUnsigned(rawData[offset + 6]) | high;
                        } else {
                            // A non-partial header always starts a new queue generation, and its
                            // window covers the whole count.
                            queueSequence++;
                            queuePartialEnd = count;
                            previousCount = -1;
                        }
                        // Clears bit 0x20000000 of stateFlags.
                        stateFlags &= 0xdfffffff;
                        synchronized (this.queueItems) {
                            if (partialQueue) {
                                int selected = this.queueSelected;
                                if (selected < queuePartialEnd && selected >= queueCount) {
                                    flagsAndPagerState |= 0x20000000;
                                }
                            }
                        }
                        if (previousCount == -1) {
                            queueFetching = false;
                            int currentScroll = this.queueScroll;
                            int visibleEnd = currentScroll + 16;
                            int total = queueCount;
                            if (visibleEnd > total) {
                                // Near the end of the queue the window is pulled back so 16 rows
                                // still fit. With queueScroll 10 and queueCount 20, visibleEnd is
                                // 26, so the start becomes max(0, 20 - 26 + 10) = 4. A queue
                                // shorter than 16 starts at 0.
                                queueScrollStart = Math.max(0, total - visibleEnd + currentScroll);
                            } else {
                                queueScrollStart = currentScroll;
                            }
                            queueRequested = 0;
                            flagsAndPagerState |= 0x100000;
                            Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                            if (!appletsByBit.isEmpty()) {
                                synchronized (this.queueItems) {
                                    this.queueItems.clear();
                                    queueLoaded = 0;
                                    this.queueScroll = 0;
                                }
                                postNow(new MediaPlayerTask2(this, appletsByBit, 0));
                            }
                            break;
                        }
                        // The queue size changed within the same sequence. If requests had already
                        // reached the old count, queueRequested is rewound to it and the fetch
                        // flag is set again.
                        if (previousCount != queueCount && queueRequested >= previousCount) {
                            queueRequested = previousCount;
                            flagsAndPagerState |= 0x100000;
                        }
                    }
                    break;
                case 17:
                    if (!hidden && len >= 3 && !getAppletsByBit(3).isEmpty()) {
                        int itemIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        // Queue rows beyond queueCount are dropped. Accepted rows carry the
                        // current queueSequence.
                        if (itemIndex < queueCount) {
                            String label = new String(rawData, offset + 3, len - 3);
                            short sequence = queueSequence;
                            MediaItem mediaItem = new MediaItem(queueIconMap);
                            mediaItem.kind2 = 1;
                            mediaItem.subtitle = label;
                            mediaItem.index = itemIndex;
                            insertItem(mediaItem, itemIndex, sequence);
                            if (itemIndex >= queueRequested - 1) {
                                flagsAndPagerState |= 0x100000;
                            }
                        }
                    }
                    break;
                case 18:
                    if (!hidden && len >= 5) {
                        int first = (JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2])) - getPlayingState();
                        int last = (JalrarenHelper.toUnsigned(rawData[offset + 3]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 4])) - getPlayingState();
                        String url = buildArtworkUrl(rawData, offset + 5, len - 5, this.controlPoint);
                        if (first >= 0) {
                            short sequence = listSequence;
                            synchronized (items) {
                                // Rows below childCount already exist in the page view, so their
                                // artwork is posted to the view. Rows from childCount up to
                                // childCount plus the pending labels are still waiting in items,
                                // so only their MediaItem gets the URL. Rows beyond both are
                                // skipped.
                                int itemOffset = labelsCreated ? items.size() : 0;
                                // last is clamped to the final list row. For listEnd 50 and offset
                                // 0, a range ending at 80 stops at row 49.
                                int min = Math.min(last, listEnd - getPlayingState() - 1);
                                Bitmap bitmap = (Bitmap) bitmapCache.get(url);
                                Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                                Iterator iterator = visibleApplets.iterator();
                                int childCount;
                                if (iterator.hasNext()) {
                                    AppletViews.SlidingPageView pageView = (AppletViews.SlidingPageView) ((WidgetElement) iterator.next()).content;
                                    if (!browseMode) {
                                        childCount = pageView.listContainer.getChildCount();
                                    } else {
                                        childCount = 0;
                                    }
                                } else {
                                    childCount = 0;
                                }
                                for (; first <= min; first++) {
                                    if (first < childCount) {
                                        postNow(new ScrollingRunnable(this, sequence, visibleApplets, first, url, bitmap));
                                    } else if (first < childCount + itemOffset) {
                                        ((MediaItem) ((AXTextView) items.get(first - childCount)).getTag()).albumArtUri = url;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (!hidden && len >= 5) {
                        Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                        if (!appletsByBit.isEmpty()) {
                            int startIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                            int endIndex = JalrarenHelper.toUnsigned(rawData[offset + 3]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 4]);
                            if (startIndex >= 0 && startIndex < queueCount) {
                                short sequence = queueSequence;
                                String artworkUrl = buildArtworkUrl(rawData, offset + 5, len - 5, this.controlPoint);
                                synchronized (this.queueItems) {
                                    Bitmap currentBitmap = (Bitmap) bitmapCache.get(artworkUrl);
                                    // The range is clamped to the rows already loaded and present
                                    // in queueItems.
                                    int min = Math.min(Math.min(endIndex, queueLoaded - 1), this.queueItems.size() - 1);
                                    for (int index = startIndex; index <= min; index++) {
                                        MediaItem mediaItem = (MediaItem) this.queueItems.get(index);
                                        mediaItem.albumArtUri = artworkUrl;
                                        // Icons are applied only for a bitmap actually cached for
                                        // this URL. A missing bitmap or the placeholder leaves the
                                        // URL stored for later.
                                        if (currentBitmap != null && currentBitmap != JalrarenMediaPlayer.PLACEHOLDER_BITMAP) {
                                            for (WidgetElement pageElement : appletsByBit) {
                                                AXTextView view = ((AppletViews.SlidingPageView) pageElement.content).getTextViewAt(index);
                                                if (view != null) {
                                                    postNow(new IconApplyTask(this, sequence, view, currentBitmap, mediaItem));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 20:
                    {
                        if (len < 2) {
                            break;
                        }
                        this.datastore.playMode = rawData[offset + 1];
                        int zoneIndex;
                        postResult(new NetworkEvent(this, 0, (zoneIndex = state.index) == -1 ? 255 : zoneIndex));
                        break;
                    }
                case 21:
                    if (!hidden && len >= 3) {
                        Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                        if (!appletsByBit.isEmpty()) {
                            int high = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8;
                            int selected = JalrarenHelper.toUnsigned(rawData[offset + 2]) | high;
                            int count = queueCount;
                            if (selected < count) {
                                synchronized (this.queueItems) {
                                    this.queueSelected = selected;
                                }
                                short sequence = queueSequence;
                                pickerPreviewResource();
                                int total = queueCount;
                                // Selection is turned into a fraction of the queue. For example,
                                // row 5 of 20 is 0.25, and an empty queue gives 0.
                                float position = total > 0 ? (float) selected / total : 0.0F;
                                postDelayed(new MediaPlayerScroller(this, sequence, appletsByBit, position), 1);
                                break;
                            }
                            // A selection past queueCount is kept only inside the partial window,
                            // and it is flagged until that row arrives.
                            if (partialQueue) {
                                int windowEnd = queuePartialEnd;
                                if (count < windowEnd && selected < windowEnd) {
                                    synchronized (this.queueItems) {
                                        this.queueSelected = selected;
                                    }
                                    flagsAndPagerState |= 0x20000000;
                                }
                            }
                        }
                    }
                    break;
                case 22:
                    {
                        if (len < 3) {
                            break;
                        }
                        int flagsOffset = offset + 1;
                        int premium;
                        if ((rawData[flagsOffset] & 4) != 0) {
                            premium = 1;
                        } else {
                            premium = 0;
                        }
                        // The credentials form opens only in browse mode, or when promptForPremium
                        // is set and the premium bit is set.
                        if (!browseMode && (!promptForPremium || premium == 0)) {
                            break;
                        }
                        boolean passwordOnly;
                        if ((rawData[flagsOffset] & 1) != 0) {
                            passwordOnly = true;
                        } else {
                            passwordOnly = false;
                        }
                        boolean hasPremium = (rawData[flagsOffset] & 2) != 0;
                        byte requestId = rawData[offset + 2];
                        host.awaitingResult = true;
                        JalrarenHelper.wifiAndPower.register(this);
                        Intent intent = new Intent(host.activity.getBaseContext(), AccountCredentialsForm.class);
                        // Without the premium bit, status is 0.
                        intent.putExtra("status", premium == 0 ? 0 : premiumStatus);
                        intent.putExtra("type", 1);
                        intent.putExtra("password_only", passwordOnly);
                        intent.putExtra("has_premium", hasPremium);
                        // The request id from the packet goes to the callback, which encodes the
                        // reply.
                        AccountCredentialsForm.setPendingCallback(new StateEncoder(this, requestId, passwordOnly));
                        // Request code 100 identifies this form's result to the host activity.
                        host.activity.startActivityForResult(intent, 100);
                        canPromptLogin = false;
                        break;
                    }
                default:
                    break;
            }
            // refreshPosted makes sure only one refresh runs while it stays set. An unsupported
            // player refreshes its list only when expanded with no scroll pending. Otherwise the
            // player view refreshes once elapsedMs reaches 10000 while collapsed.
            if (!refreshPosted) {
                Set<WidgetElement> visibleApplets = getVisibleApplets(65);
                if (!visibleApplets.isEmpty()) {
                    if (isUnsupported()) {
                        if (!scrollPending && playerExpanded) {
                            refreshPosted = true;
                            postNow(new ListRefreshRunnable(this, visibleApplets, 0));
                        }
                    } else if (elapsedMs >= 10000 && !playerExpanded) {
                        refreshPosted = true;
                        postNow(new PlayerRefreshRunnable(this, visibleApplets, 0));
                    }
                }
            }
        }
    }
}
