package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.layout.Page;
import app.layout.Page2;
import app.layout.WidgetElement;
import app.logging.AppRuntime;
import app.logging.CommandHolder;
import app.logging.IconCache;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.BrowseResultHandler;
import app.tasks.ControlSourceTask;
import app.tasks.MediaPlayerContextMenuListener;
import app.tasks.MediaPlayerTask3;
import app.tasks.MediaPlayerUiTask;
import app.tasks.MultiCallback;
import app.tasks.PlayerMenuListener;
import app.tasks.PlayerResultHandler;
import app.tasks.PlayerTask3;
import app.tasks.PlayerThenRunnable;
import app.tasks.ProgressUpdateTask;
import app.tasks.RefreshTask;
import app.tasks.ViewUpdateRunnable;
import app.tasks.WidgetUpdateTask;
import app.device.TextViewHelper;
import net.jalvovia.header.NameValuePair;
import radio.client.PandoraClient;
import radio.client.Song;
import radio.client.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener
{
    /**
     * This is a 1x1 sentinel stored in bitmapCache. Code compares against it by reference, never
     * by content.
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    public boolean dataLoaded;
    public int stateFlags;
    public int updateFlags;
    public int pendingState;
    public int stateFlags2;
    public boolean refreshPending;
    public boolean dragEnabled;
    public boolean filterActive;
    public boolean dirty;
    public CachedResponse currentContainer;
    public boolean canScroll;
    public CachedResponse currentDevice;
    public ContentDirectoryService avTransport;
    public int totalItems;
    public ContentDirectoryService controlPoint;
    public int limitItems;
    public ContentDirectoryService browseService;
    public int refreshCount;
    public boolean compactMode;
    public int trackTotal;
    public int duration;
    public int firstVisible;
    public int currentIndex;
    public String deviceName;
    public boolean isShuffled;
    public int requestId;
    public int currentScrollIndex;
    public int itemCount;
    public int currentIndex2;
    public Station currentItemData;
    public int maxRows;
    public int bufferLevel;
    public int rangeLength;
    public boolean playing;
    public boolean paused2;
    public MediaInfo datastore;
    public HashMap iconMap;
    public HashMap drawableCache;
    public CommandHolder connection;
    public boolean avTransportSubscribed;
    public final HashMap bitmapCache = new HashMap();
    public short currentSubId = -1;
    public int elapsedMs = 10000;
    public int elapsed = 0;
    public final ArrayList playlist = new ArrayList();
    public short maxVolume = 255;
    public String containerTitle = "";
    public int errorCount = 0;
    public final String[] columnLabels = new String[20];
    public String baseUrl = "";
    public String nextUri = "";
    public PandoraClient session = new PandoraClient();
    public final MediaPlayerUiTask refreshTask = new MediaPlayerUiTask(this, 0);
    public boolean connected = false;
    public boolean buffering = false;
    public final PlayerState state = new PlayerState();

    public static final class MediaItem implements Cloneable
    {
        public int index;
        public int flags;
        public int kind;
        public byte kind2;
        public boolean selected;
        public String objectId;
        public String title;
        public String albumArtUri;
        public String artist;
        public String album;
        public String subtitle;
        public Object payload;
        public TextStyle style;
        public Map<Bitmap, Drawable> drawables;

        public MediaItem(final Map<Bitmap, Drawable> bitmapDrawableMap)
        {
            drawables = bitmapDrawableMap;
        }
        
        public final void applyStyle(final TextStyle pageStyle, final AXTextView targetView, final AXTextView sourceView)
        {
            // Restyling is skipped only when both the cached style and the view's tag already
            // equal the page style.
            if (style != pageStyle || targetView.getTag() != pageStyle)
            {
                style = pageStyle;
                if (sourceView != null)
                {
                    targetView.setTextSizeDimension(0, sourceView.getTextSize());
                }
                else
                {
                    TextViewHelper.applyTextStyle(targetView, pageStyle);
                }
                
                targetView.setTypeface(style.typeface);
                int lines = style.lineCount;
            }
        }
        
        @Override
        public final Object clone()
        {
            try
            {
                final MediaItem item = (MediaItem) super.clone();
                // Object.clone is shallow, so the copy shares drawables and payload. Clearing
                // style forces applyStyle to restyle the copy's view.
                item.style = null;
                return item;
            }
            catch (final CloneNotSupportedException ex)
            {
            }
            return null;
        }
    }
    
    public static final class PlayerSetup extends PageHostView.StackedPageView
    {
        @Override
        public final void setInstance(final AppletBase applet)
        {
            super.setInstance(applet);
            // The applet must be an JalrarenMediaPlayer for the cast. The overlay may be absent, and
            // then nothing is bound.
            if (overlay != null)
            {
                overlay.setDatastore(
                ((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public PlayerSetup(final Context context, final WidgetElement element, final AppletBase host)
        {
            super(context, element, host);
        }
    }
    
    // Builds the hex-encoded command line for the given action bit and sends it; returns false only on a failed send or action.
    public final boolean sendCommand2(final int command, final byte p5, final byte p6)
    {
        byte[] bytes = null;
        switch (command)
        {
            case 2: // 0x00000002
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 13).getBytes();
                break;
            }
            case 4: // 0x00000004
            {
                bytes = String.format("%02X%02X%02X30%02X\r\n", (byte) 63, new Byte(p5), new Byte(p6), compactMode ? 13 : 15).getBytes();
                break;
            }
            case 8: // 0x00000008
            {
                // This is a one-shot guard. Bit 8 in stateFlags2 is set below once the command is
                // built, and while bit 8 or 0x2000 is set no second request of either kind is
                // built. In that case bytes stays null and the call reports success.
                if ((stateFlags2 & 8) != 0 || (stateFlags2 & 0x2000) != 0) break;
                if (currentIndex >= trackTotal - getPlayingState())
                {
                    final Set<WidgetElement> widgets = findWidgets(65);
                    if (!widgets.isEmpty())
                    {
                        dragEnabled = true;
                        postNow(new WidgetUpdateTask(this, widgets, 1));
                    }
                    postLater(new PlayerTask3(this, 4), 10);
                }
                else
                {
                    dragEnabled = true;
                    postNow(new ProgressUpdateTask(this, 1));
                }
                int targetIndex = currentIndex + getPlayingState();
                // Indexes go out as two bytes, high then low, each as two hex digits; for example
                // 300 becomes "012C". Values up to 0xFFFF keep this fixed width.
                bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 7, targetIndex >> 8, targetIndex & 0xff).getBytes();
                stateFlags2 |= 8;
                break;
            }
            case 16: // 0x00000010
            {
                if (compactMode && isUnsupported())
                {
                    if (handleAction(2))
                    {
                        // The compact path hands the work to handleAction(2). On success it clears
                        // bit 2 of updateFlags (-3 is ~2) and sends no bytes.
                        updateFlags &= -3;
                        break;
                    }
                    else
                    {
                        return false;
                    }
                }
                int nextIndex = currentIndex + getPlayingState();
                bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 1, nextIndex >> 8, nextIndex & 0xff).getBytes();
                break;
            }
            case 32: // 0x00000020
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 2).getBytes();
                break;
            }
            case 64: // 0x00000040
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 3).getBytes();
                break;
            }
            case 128: // 0x00000080
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 4).getBytes();
                break;
            }
            case 256: // 0x00000100
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 5).getBytes();
                break;
            }
            case 512: // 0x00000200
            {
                // The last byte is 0 when toggleFlag returns true, and 1 otherwise. The 1024 case
                // uses 2 instead of 1.
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), new Byte((byte) 6), toggleFlag((byte) 32) ? 0 : 1).getBytes();
                break;
            }
            case 1024: // 0x00000400
            {
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), new Byte((byte) 6), toggleFlag((byte) 64) ? 0 : 2).getBytes();
                break;
            }
            case 2048: // 0x00000800
            {
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), new Byte((byte) 8), new Byte(updateControlState(true) ? (byte) 0 : 1)).getBytes();
                break;
            }
            case 4096: // 0x00001000
            {
                if (compactMode) break;
                int i;
                int j;
                if (!playing)
                {
                    playing = true;
                    // This pages the list in windows of up to 16 rows. With totalItems 40: the
                    // first call asks for rows 0..15 and sets maxRows 16. Later calls ask for
                    // 16..31, then 32..39. The next call finds i = 40, which is not below
                    // totalItems, so it sets paused2 and sends nothing.
                    if (bufferLevel < Math.min(16, totalItems))
                    {
                        i = maxRows;
                        j = Math.min(16, totalItems) - 1;
                        bufferLevel = 0;
                        rangeLength = 0;
                        maxRows = j + 1;
                    }
                    else
                    {
                        i = bufferLevel;
                        j = Math.min(i + 16, totalItems) - 1;
                        rangeLength = j;
                    }
                }
                else
                {
                    i = maxRows;
                    if (i < bufferLevel)
                    {
                        j = Math.min(Math.min(i + 16, totalItems) - 1, bufferLevel);
                    }
                    else if (i < bufferLevel + rangeLength)
                    {
                        // If the next row falls inside the range already held from bufferLevel,
                        // the window resumes just past that range.
                        i = bufferLevel + rangeLength + 1;
                        j = Math.min(i + 16, totalItems) - 1;
                    }
                    else
                    {
                        j = Math.min(i + 16, totalItems) - 1;
                    }
                    maxRows = j + 1;
                }
                if (i < totalItems)
                {
                    bytes = String.format("%02X%02X%02X10%02X%02X%02X%02X\r\n", (byte) 63, new Byte(p5), new Byte(p6), i >> 8, i & 0xff, j >> 8, j & 0xff).getBytes();
                }
                else
                {
                    paused2 = true;
                }
                break;
            }
            case 8192: // 0x00002000
            {
                // This uses the same one-shot pattern as case 8. It is also blocked while a case-8
                // request is outstanding.
                if ((stateFlags2 & 8) != 0 || (stateFlags2 & 8192) != 0) break;
                dragEnabled = true;
                postNow(new MediaPlayerTask3(this, 2));
                bytes = String.format("%02X%02X%02X%02X0000\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 7).getBytes();
                stateFlags2 |= 8192;
                break;
            }
            case 16384: // 0x00004000
            {
                bytes = String.format("%02X%02X%02X05E0\r\n", (byte)63, new Byte(p5), new Byte(p6)).getBytes();
                break;
            }
            case 32768: // 0x00008000
            {
                bytes = String.format("%02X%02X%02X0200\r\n", (byte)63, new Byte(p5), new Byte(p6)).getBytes();
                break;
            }
            case 65536: // 0x00010000
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte)61, new Byte(p5), new Byte(p6), (byte) 11).getBytes();
                break;
            }
            case 131072: // 0x00020000
            {
                // maxVolume is sent as one byte, so it is kept within 0..255.
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte)61, new Byte(p5), new Byte(p6), (byte) 12, maxVolume).getBytes();
                break;
            }
            default:
            {
                return true;
            }
        }
        // A null bytes means there was nothing to send, and it counts as success.
        return bytes == null || AppRuntime.getInstance().send(bytes, bytes.length);
    }
    
    public final void setArtBounds(final Map<Bitmap, Drawable> drawables, final Rect rect)
    {
        // Bounds are set only once the icon set is loaded. The bitmapCache lock serialises this
        // with the icon lookups in styleItemIcons.
        if (IconCache.getInstance().unselectedIcon != null && drawables != null)
        {
            synchronized (bitmapCache)
            {
                for (final Drawable item : drawables.values())
                {
                    item.setBounds(rect);
                }
            }
        }
    }

    public final boolean handleAction(int action)
    {
        switch (action)
        {
            case 1:
            {
                if (currentDevice != null && (stateFlags2 & 1) == 0)
                {
                    taskQueue.post(new PlayerTask3(this, 3));
                    return true;
                }
                break;
            }
            case 2:
            case 16:
            case 256:
            {
                if (currentDevice != null && (stateFlags2 & 1) == 0)
                {
                    setControlledSource(new BrowseResultHandler(this, action));
                    return true;
                }
                break;
            }
            case 128:
            case 32:
            case 64:
            {
                sendPlaybackCommand(action, true);
                return true;
            }
            case 4:
            {
                if ((stateFlags2 & 1) == 0)
                {
                    setControlledSource(new MultiCallback(this, 0));
                    return true;
                }
                break;
            }
            case 8:
            {
                if ((stateFlags2 & 1) == 0)
                {
                    setControlledSource(new ControlSourceTask(this));
                    return true;
                }
                break;
            }
            case 512: // 0x00000200
            case 1024: // 0x00000400
            {
                if (action == 512)
                {
                    synchronized (this.playlist)
                    {
                        int idx = -1;
                        MediaItem data = null;
                        // The scan runs from the end and removes only the last entry whose index
                        // matches currentScrollIndex.
                        for (int i = this.playlist.size() - 1; i >= 0; i--)
                        {
                            data = (MediaItem) this.playlist.get(i);
                            if (data.index == currentScrollIndex)
                            {
                                idx = i;
                                // Removing an entry before the current position shifts the list,
                                // so currentIndex2 is moved back to keep it on the same item.
                                if (i < currentIndex2)
                                {
                                    currentIndex2--;
                                }
                                this.playlist.remove(i);
                                break;
                            }
                        }
                        if (idx == -1)
                        {
                            // No matching entry is still reported as handled.
                            return true;
                        }
                        postNow(new ViewUpdateRunnable(this, idx, 0));
                        // The removed entry was the queued next item. The one after the current
                        // item is queued in its place, or the next slot is cleared if none is
                        // left.
                        if (nextUri.equals(data.title))
                        {
                            if (currentIndex2 < this.playlist.size() - 1)
                            {
                                this.playItem((MediaItem)this.playlist.get(currentIndex2 + 1), true);
                            }
                            else
                            {
                                this.playUri("", "", true, null);
                                nextUri = "";
                            }
                        }
                        if (playlist.size() == 0)
                        {
                            currentItemData = null;
                        }
                        return true;
                    }
                }
                currentScrollIndex = 0;
                synchronized (playlist)
                {
                    for (final Object media : playlist)
                    {
                        // The entry matching baseUrl stops current playback and ends the scan. The
                        // entry matching nextUri clears the next slot, called with true, the same
                        // way nextUri is cleared elsewhere in this class.
                        if (((MediaItem)media).title.equals(baseUrl))
                        {
                            playUri("", "", false, null);
                            break;
                        }
                        if (((MediaItem)media).title.equals(nextUri))
                        {
                            playUri("", "", true, null);
                        }
                    }
                    playlist.clear();
                    currentIndex2 = 0;
                    itemCount = 0;
                }
                nextUri = "";
                currentItemData = null;
                scheduleSubtitleUpdate(0, currentSubId);
                return  true;
            }
            case 2048: // 0x00000800
            case 4096: // 0x00001000
            {
                // While a drag is in progress no visible entry is looked up, so the near-end task
                // is not queued.
                MediaItem viewData = (dragEnabled) ? null : findVisibleEntry();
                if (viewData != null && viewData.kind == 1)
                {
                    this.runWhenNearEnd(!isUnsupported() ? new MediaPlayerUiTask(this, 5) : null);
                }
                skipTrack(action);
                return true;
            }
            default:
            {
                return true;
            }
        }
        // Only cases 1, 2, 16, 256, 4 and 8 reach this line, when their guard fails: no device
        // where one is required, or bit 1 of stateFlags2 is set.
        return false;
    }

    public final void playNextItem(final Runnable runnable)
    {
        try
        {
            MediaItem queueItem = null;
            MediaItem preloadItem = null;
            if (currentIndex2 < playlist.size() - 1)
            {
                queueItem = (MediaItem)playlist.get(++currentIndex2);
                if (currentIndex2 < playlist.size() - 1)
                {
                    preloadItem = (MediaItem)playlist.get(currentIndex2 + 1);
                }
                scheduleRefresh();
            }
            else if (this.hasFlag((byte)64))
            {
                currentIndex2 = 0;
                queueItem = (MediaItem)playlist.get(0);
                if (currentIndex2 < playlist.size() - 1)
                {
                    preloadItem = (MediaItem)playlist.get(currentIndex2 + 1);
                }
                scheduleRefresh();
            }
            if (queueItem != null)
            {
                // Items other than kind 1 are resolved by a ContentDirectory Browse with
                // BrowseMetadata before playing. Kind 1 items carry a Song payload and are played
                // directly.
                if (queueItem.kind != 1)
                {
                    if (browseService != null)
                    {
                        final NameValuePair[] params = new NameValuePair[6];
                        params[0] = new NameValuePair("ObjectID", queueItem.objectId);
                        params[1] = new NameValuePair("BrowseFlag", "BrowseMetadata");
                        params[2] = new NameValuePair("Filter", "*");
                        params[3] = new NameValuePair("StartingIndex", "0");
                        params[4] = new NameValuePair("RequestedCount", "500");
                        params[5] = new NameValuePair("SortCriteria", "");
                        try
                        {
                            browseService.invokeAction("Browse", params, null, null, new PlayerResultHandler(this, queueItem, preloadItem, runnable));
                        }
                        catch (Exception ignored) { }
                    }
                }
                else if (((Song) queueItem.payload).isValid())
                {
                    // When a following item exists, the runnable is wrapped so the preload happens
                    // before the caller's runnable.
                    playUri(queueItem.title, buildDidlXml(queueItem), false, (preloadItem != null) ? new PlayerThenRunnable(this, preloadItem, runnable) : runnable);
                }
            }
            else
            {
                this.playUri("", null, false, runnable);
            }
            // nextUri always tracks the title of the preloaded item. It is emptied, and the next
            // slot cleared, when there is no preloaded item.
            if (preloadItem != null)
            {
                nextUri = preloadItem.title;
            }
            else
            {
                nextUri = "";
                playUri("", null, true, null);
            }
        }
        catch (Exception e) { }
    }
    
    public final void enableHaptics(final MediaInfo.PlayerOverlayView overlay)
    {
        overlay.iconView.setHapticFeedbackEnabled(true);
        overlay.iconView.setOnCreateContextMenuListener(new MediaPlayerContextMenuListener(this, new PlayerMenuListener(this), 1));
    }

    public final boolean canShowOption(Page2 page, int index) {
        // Index must be within 0..95 to address the zone array. Out of range, the option shows
        // only when the state is locked.
        if (index >= 0 && index < 96) {
            ZoneManager.DistributedSource ds = null;
            if (!state.isActive()) {
                ds = ZoneManager.getInstance().zones[index].getDistributedSource();
            }
            else if (state.hasAudioOutput() && state.currentId != -1 && getCurrentSource() != ZoneManager.getInstance().zones[index].getSource()) {
                return false;
            }
            if (ds == null) {
                if (page.selectedIndex == index || ZoneManager.getInstance().zones[index].owner == connection) {
                    return true;
                }
            }
            else if (ds.zoneLink == connection) {
                return true;
            }
        }
        else if (state.isLocked()) {
            return true;
        }
        return false;
    }

    public final void styleItemIcons(AXTextView view, MediaItem item) {
        Drawable[] drawables = view.getCompoundDrawables();
        // A view that already has a left drawable is treated as styled and left alone.
        if (drawables[0] != null)
            return;

        view.setPadding(3, 0, 0, 0);
        view.setCompoundDrawablePadding(5);
        if (item.albumArtUri != null) {
            if (item.kind2 == 2) {
                drawables[2] = (currentIndex == item.index) ?
                        (Drawable)this.iconMap.get(IconCache.getInstance().selectedIcon) : (Drawable)iconMap.get(IconCache.getInstance().unselectedIcon);
            }
            synchronized (this.bitmapCache) {
                Bitmap icon = (Bitmap) this.bitmapCache.get(item.albumArtUri);
                // placeholderBitmap marks art that is missing or not yet loaded, and is compared
                // by identity. In that case the folder or item icon is shown instead.
                if (icon != null && icon != JalrarenMediaPlayer.placeholderBitmap) {
                    drawables[0] = (Drawable)iconMap.get(icon);
                    // selected records that real album art was applied to this item.
                    if (drawables[0] != null)
                        item.selected = true;
                } else {
                    drawables[0] = (item.kind2 == 2) ?
                            (Drawable)iconMap.get(IconCache.getInstance().folderIcon) : (Drawable)iconMap.get(IconCache.getInstance().itemIcon);
                }
            }
            view.setCompoundDrawables(drawables[0], null, drawables[2], null);
        }
        else if (item.kind2 == 2) {
            // The favourites icon applies only to a folder whose text is exactly "Favourites",
            // with no filter and an inactive state.
            if (!filterActive && !state.isActive() && "Favourites".contentEquals(view.getText())) {
                drawables[0] = (Drawable)iconMap.get(IconCache.getInstance().favouritesIcon);
            }
            else {
                drawables[0] = (Drawable)iconMap.get(IconCache.getInstance().folderIcon);
            }
            view.setCompoundDrawables(drawables[0], null, (currentIndex == item.index) ?
                (Drawable)iconMap.get(IconCache.getInstance().selectedIcon) : (Drawable)iconMap.get(IconCache.getInstance().unselectedIcon), null);
        }
        else {
            view.setCompoundDrawables((Drawable)iconMap.get(IconCache.getInstance().itemIcon), null, null, null);
        }
    }

    @Override
    public final void onPageChanged(Page page, int dir) {
        buffering = true;
        ViewGroup parent = (ViewGroup) ((View) page).getParent();
        if ((parent instanceof PageHostView.SlidingPageView)) {
            PageHostView.SlidingPageView host = (PageHostView.SlidingPageView)parent;
            synchronized (page) {
                View lastView;
                int visibleHeight;
                switch (host.container.mode) {
                    case 0:
                    case 6:
                        if (!isUnsupported() && !isShuffled)
                            this.elapsedMs = 0;

                        lastView = host.trackContainer.getChildAt(host.trackContainer.getChildCount() - 1);
                        visibleHeight = host.scrollView.getHeight();
                        break;
                    case 2:
                        lastView = host.trackContainer.getChildAt(host.trackContainer.getChildCount() - 1);
                        visibleHeight = host.scrollView.getHeight();
                        break;
                    case 3:
                        lastView = host.trackContainer.getChildAt(host.trackContainer.getChildCount() - 1);
                        visibleHeight = host.scrollView.getHeight();
                        break;
                    // Other container modes never trigger paging.
                    default:
                        return;
                }
                int bottomPos = visibleHeight + dir;
                // Near the end of the list: request the next block of rows
                if ((lastView != null) && (lastView.getTop() >= dir) && (lastView.getTop() <= bottomPos)) {
                    switch (host.container.mode) {
                        case 0:
                        case 6:
                        case 2:
                            // For modes 0, 6 and 2 a further block is marked only while more items
                            // exist, that is totalItems below limitItems.
                            if ((this.dirty) && ((this.stateFlags2 & 0x10000000) == 0) && (this.totalItems < this.limitItems))
                            {
                                this.stateFlags |= 0x10000000;
                            }
                            break;
                        case 3:
                            // Mode 3 pages on firstVisible against duration instead.
                            if ((this.canScroll) && ((this.stateFlags2 & 0x20000000) == 0) && (this.firstVisible < this.duration))
                            {
                                this.stateFlags |= 0x20000000;
                            }
                            break;
                    }
                }
            }
        }
    }

    public final void addProgressRow(PageHostView.SlidingPageView slidingPage, boolean param2) {
        LinearLayout trk = slidingPage.collectVisibleViews(viewSpec);
        // The collected row goes at the top of the host layout, before the tracks are swapped.
        slidingPage.scrollView.hostLayout.addView(trk, 0);
        slidingPage.trackContainer.addView(slidingPage.getProgressIndicator());
        slidingPage.switchTrack(true);
        slidingPage.swapTracks(slidingPage.trackContainer, trk, param2);
    }

    public final void selectDevice(final CachedResponse device)
    {
        final CachedResponse previous = this.currentDevice;
        if (previous != device)
        {
            // The same device id arriving as a new object is ignored when a subscription or loaded
            // data already exists. This avoids dropping live subscriptions.
            if (previous != null && previous.id.equals(device.id) && (this.avTransportSubscribed || this.dataLoaded))
            {
                return;
            }
            this.currentDevice = device;
            // Old subscriptions are cancelled before the services are replaced. Otherwise events
            // from the previous device would keep arriving.
            if (avTransport != null)
            {
                this.avTransport.unsubscribe();
                avTransportSubscribed = false;
            }
            if (controlPoint != null)
            {
                this.controlPoint.unsubscribe();
                dataLoaded = false;
            }
            avTransport = null;
            controlPoint = null;
            for (final Object entry : this.currentDevice.services)
            {
                final ContentDirectoryService service = (ContentDirectoryService) entry;
                // Any AVTransport version matches the prefix. Only the first matching service is
                // used, and it sets the sign bit of stateFlags and bit 1 of updateFlags.
                if (service.serviceType != null && service.serviceType.startsWith("urn:schemas-upnp-org:service:AVTransport:"))
                {
                    avTransport = service;
                    stateFlags |= Integer.MIN_VALUE;
                    updateFlags |= 1;
                    break;
                }
            }
        }
        // The container is filled only when none is set, so switching devices keeps an existing
        // container.
        if (currentContainer == null)
        {
            currentContainer = this.currentDevice.container;
        }
    }

    @Override
    public final int getDefaultHeight(final PageHostView pageHost)
    {
        // A text page keeps whatever height it already measured.
        if (pageHost instanceof TextPageView)
        {
            return pageHost.getMeasuredHeight();
        }
        // The default row height is 21.6 scaled units, rounded; for example rowScale 2 gives 43.2,
        // which rounds to 43.
        return Math.round(pageHost.container.getPage().metrics.rowScale * 21.6f);
    }
    
    public final void insertItem(final MediaItem item, final int n, final short n2)
    {
        synchronized (playlist)
        {
            // itemCount is resynced from the list first, so earlier drift cannot skew the position
            // checks.
            this.itemCount = this.playlist.size();
            // An index inside the list replaces that entry. An index past the end pads the gap
            // with kind2 = 1 fillers; for example size 3 and n = 5 add fillers at 3 and 4, then
            // the item at 5.
            if (n < this.itemCount)
            {
                this.playlist.remove(n);
                this.playlist.add(n, item);
            }
            else if (n > this.itemCount)
            {
                // Fill the gap up to the requested position with empty entries
                for (int missing = n - this.itemCount; missing > 0; missing--)
                {
                    final MediaItem item2 = new MediaItem(drawableCache);
                    item2.kind2 = 1;
                    this.playlist.add(item2);
                    this.itemCount++;
                }
                this.playlist.add(item);
                this.itemCount++;
            }
            else
            {
                this.playlist.add(item);
                this.itemCount++;
            }
        }
        this.scheduleSubtitleUpdate(this.currentIndex2, n2);
    }
    
    public final void resetBrowseState(final boolean b)
    {
        // Playback fields are cleared before the refresh is posted, so the refresh sees the empty
        // state.
        MediaInfo mediaInfo = this.datastore;
        mediaInfo.position = 0;
        mediaInfo.duration = 0;
        mediaInfo.title = null;
        mediaInfo.artist = null;
        mediaInfo.album = null;
        postNow(new RefreshTask(this, b, 0));
    }
}
