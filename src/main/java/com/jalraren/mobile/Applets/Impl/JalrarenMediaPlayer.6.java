package com.jalraren.mobile.Applets.Impl;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import com.jalraren.mobile.UIElements.AXTextView;

import app.tasks.PlayerSetRunnable;
import app.tasks.MediaPlayerRefreshTask;
import app.tasks.PlayerStateTask;
import app.tasks.PlayerPollTask;
import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.NetworkEvent;
import app.logging.CommandHolder;
import app.logging.AppRuntime;
import app.http.DeviceListener;
import app.http.ContentDirectoryService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * Bits 1 and 2 queued for flushCommands(1073741824).
     */
    public int pendingZoneFlags;
    /**
     * Bits 1 through 4096 queued for flushCommands(Integer.MIN_VALUE).
     */
    public int pendingCommandFlags;
    public String pendingText;
    public int selectedIndex;
    /**
     * Bits of requests already written; some of them block repeats of related commands.
     */
    public int sentFlags;
    public boolean playing;
    public boolean refreshing;
    public boolean inputSent;
    public int itemCount;
    public int maxRows;
    public boolean compactMode;
    public int totalTracks;
    public boolean extendedMode;
    public int entryCount;
    public boolean startWhenReady;
    public int currentIndex;
    public int retryCount;
    public int playlistIndex;
    public int nextFetchIndex;
    public int anchorIndex;
    public int anchorEnd;
    public boolean fetchStarted;
    public boolean fetchComplete;
    public int nextEntryIndex;
    public int entryAnchor;
    public int entryAnchorEnd;
    public boolean entryFetchStarted;
    public MediaInfo datastore;
    public HashMap iconMap;
    public HashMap drawableCache;
    public CommandHolder connection;
    public final ArrayList playlist = new ArrayList<>();
    /**
     * Sent as a Short with %02X, so 255 prints as "FF", while values above 255 would print more
     * digits.
     */
    public short maxVolume = 255;
    public String rootTag = "_axroot_";
    public boolean connected = false;
    public final PlayerState state = new PlayerState();

    public static final class MediaItem implements Cloneable {
        public int index;
        public int offset;
        public int count;
        public byte kind;
        public boolean selected;
        public String title;
        public String artist;
        public String album;
        public String subtitle;
        public String albumArtUri;
        public String objectId;
        public Object payload;
        public TextStyle style;
        public Map<Bitmap, Drawable> drawables;

        public MediaItem(Map<Bitmap, Drawable> map) {
            drawables = map;
        }

        /**
         * Styling is reapplied only when the style changed or the view is not tagged with it. Text
         * size comes from the sample view when one is given.
         */
        public final void applyStyle(TextStyle style, AXTextView view, AXTextView sample) {
            if (this.style != style || view.getTag() != style) {
                this.style = style;
                if (sample != null) {
                    view.setTextSizeDimension(0, sample.getTextSize());
                } else {
                    TextViewHelper.applyTextStyle(view, style);
                }
                view.setTypeface(this.style.typeface);
                int lineCount = this.style.lineCount;
            }
        }

        @Override
        public final Object clone() {
            try {
                MediaItem item = (MediaItem) super.clone();
                item.style = null;
                return item;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    public static final class PlayerSetup extends PageHostView.StackedPageView {
        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            MediaInfo.PlayerOverlayView overlay = trackLayout;
            if (overlay != null) {
                overlay.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public PlayerSetup(Context context, WidgetElement widget, AppletBase applet) {
            super(context, widget, applet);
        }
    }

    public interface PlaybackTask extends Runnable {}

    // Builds the hex-encoded frame for one request bit and writes it to the command channel;
    // returns false when a write fails.
    public final boolean writeCommand(int command, byte unit, byte zone) {
        // These values are boxed because String.format takes objects. %02X prints each as two hex
        // digits, so 82 becomes "52" and 84 becomes "54".
        Byte positionCode = (byte) 7;
        Byte queryPrefix = (byte) 84;
        Byte modeCode = (byte) 6;
        Byte commandPrefix = (byte) 82;
        int repeatAll = 2;
        boolean result = false;
        byte[] bytes;
        switch (command) {
            case 1:
                if (state.hasAudioOutput()) {
                    if (state.hasSessionToken()) {
                        short mode = extendedMode && (state.featureFlags & 0x10) != 0 ? (short) 17 : (short) 1;
                        // A negative Byte or Short is formatted as unsigned by %X, so each field
                        // keeps a fixed width; for example, mode 17 prints as "11".
                        bytes = String.format("%02X%02X%02X%02X%02X%02X%02X%02X\r\n", Byte.valueOf((byte) 81),
                                Byte.valueOf(unit), Integer.valueOf((short) zone & 0xff), Short.valueOf(mode),
                                Byte.valueOf(state.buffer[0]), Byte.valueOf(state.buffer[1]), Byte.valueOf(state.buffer[2]),
                                Byte.valueOf(state.buffer[3])).getBytes();
                    } else {
                        // For a remote source, mode 2 is used with a connection and 10 without
                        // one. Otherwise bit 0x10 of featureFlags together with extendedMode
                        // selects 16 over 0.
                        short mode = state.isRemoteSource() ? connection == null ? (short) 10 : (short) 2
                                : extendedMode && (state.featureFlags & 0x10) != 0 ? (short) 16 : (short) 0;
                        bytes = String.format("%02X%02X%02X%02X\r\n", Byte.valueOf((byte) 81), Byte.valueOf(unit),
                                Byte.valueOf(zone), Short.valueOf(mode)).getBytes();
                    }
                    // The status bit is set before the write, so it stays set whether or not the
                    // write succeeds. While it is set, flushCommands sends nothing for ordinary
                    // and zone commands.
                    sentFlags |= 1;
                    if (retryCount > 10) {
                        retryCount = 0;
                    }
                    break;
                }
                // Without audio output no frame is built, and the call still reports success.
                bytes = null;
                break;
            case 2:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 13)).getBytes();
                break;
            case 4:
                bytes = String.format("%02X%02X%02X1130%02X\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Integer.valueOf(compactMode ? 13 : 15)).getBytes();
                break;
            case 8:
                {
                    int flags = sentFlags;
                    // Commands 8 and 8192 share one guard: once either bit is in sentFlags, both
                    // are suppressed until those bits are cleared.
                    if ((flags & 8) == 0 && (flags & 0x2000) == 0) {
                        // A position past the last track of this page hands off to the feature-65
                        // widgets and polls state again after 10 ms, instead of refreshing the
                        // list.
                        if (currentIndex >= totalTracks - getPageOffset()) {
                            Set<WidgetElement> widgets = interactiveComponentsForFeature(65);
                            if (!widgets.isEmpty()) {
                                refreshing = true;
                                postNow(new PlayerSetRunnable(this, widgets, 2));
                            }
                            postDelayed(new PlayerStateTask(this, 5), 10);
                        } else {
                            refreshing = true;
                            postNow(new MediaPlayerRefreshTask(this, 2));
                        }
                        int index = currentIndex;
                        // The absolute position is the page offset plus the row, sent high byte
                        // then low byte; for example, 300 becomes "01" then "2C".
                        int position = getPageOffset() + index;
                        bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                                positionCode, Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                        inputSent = false;
                        sentFlags |= 8;
                        break;
                    }
                    bytes = null;
                    break;
                }
            case 16:
                {
                    // In compact mode a resumable player gets queued command 2 instead of a frame.
                    // The pending bit is cleared only when that succeeds, and a failure returns
                    // false with nothing written.
                    if (compactMode && canResume()) {
                        if (sendQueuedCommand(2)) {
                            pendingCommandFlags &= ~2;
                            bytes = null;
                            break;
                        }
                        return false;
                    }
                    int index = currentIndex;
                    int position = getPageOffset() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 1), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 32:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 2)).getBytes();
                break;
            case 64:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 3)).getBytes();
                break;
            case 128:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 4)).getBytes();
                break;
            case 256:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 5)).getBytes();
                break;
            case 512:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone), modeCode,
                        Integer.valueOf(!isOptionSet((byte) 32) ? 1 : 0)).getBytes();
                break;
            case 1024:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone), modeCode,
                        Integer.valueOf(isOptionSet((byte) 64) ? 0 : repeatAll)).getBytes();
                break;
            case 2048:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 8), Byte.valueOf((byte) (!isQueueLocked(true) ? 1 : 0))).getBytes();
                break;
            case 4096:
                {
                    if (compactMode) {
                        bytes = null;
                        break;
                    }
                    // Requests the next window of up to 16 items, skipping the range already fetched around the anchor.
                    int start;
                    int end;
                    if (!fetchStarted) {
                        fetchStarted = true;
                        if (anchorIndex < Math.min(16, itemCount)) {
                            start = nextFetchIndex;
                            end = Math.min(16, itemCount) - 1;
                            anchorIndex = 0;
                            anchorEnd = 0;
                            nextFetchIndex = end + 1;
                        } else {
                            start = anchorIndex;
                            end = Math.min(start + 16, itemCount) - 1;
                            anchorEnd = end;
                        }
                    } else {
                        start = nextFetchIndex;
                        int anchor = anchorIndex;
                        // While below the anchor the window is cut off at anchorIndex, so the
                        // anchored range is not requested twice from this side.
                        if (start < anchor) {
                            end = Math.min(Math.min(start + 16, itemCount) - 1, anchorIndex);
                        } else {
                            int anchorLimit = anchor + anchorEnd;
                            if (start < anchorLimit) {
                                start = anchorLimit + 1;
                                end = Math.min(start + 16, itemCount) - 1;
                            } else {
                                end = Math.min(start + 16, itemCount) - 1;
                            }
                        }
                        nextFetchIndex = end + 1;
                    }
                    // The %04X fields are masked to 16 bits; once start reaches itemCount nothing
                    // more is sent and fetchComplete is set.
                    if (start < itemCount) {
                        bytes = String.format("%02X%02X%02X040010%04X%04X\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                                Integer.valueOf(start & 0xffff), Integer.valueOf(end & 0xffff)).getBytes();
                        break;
                    }
                    fetchComplete = true;
                    bytes = null;
                    break;
                }
            case 8192:
                {
                    int flags = sentFlags;
                    if ((flags & 8) == 0 && (flags & 0x2000) == 0) {
                        refreshing = true;
                        postNow(new PlayerPollTask(this, 5));
                        bytes = String.format("%02X%02X%02X%02X0000\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone), positionCode)
                                .getBytes();
                        inputSent = false;
                        sentFlags |= 0x2000;
                        break;
                    }
                    bytes = null;
                    break;
                }
            case 16384:
                bytes = String.format("%02X%02X%02X0005E0\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone)).getBytes();
                break;
            case 32768:
                bytes = String.format("%02X%02X%02X0200\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone)).getBytes();
                break;
            case 65536:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 11)).getBytes();
                break;
            case 131072:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 12), Short.valueOf(maxVolume)).getBytes();
                break;
            case 262144:
            case 524288:
                {
                    int mode;
                    if (command == 262144) {
                        // Each output-mode command turns its mode on, or back to 0 when it is
                        // already active; datastore must be non-null here.
                        if (datastore.outputMode != 2) {
                            mode = 2;
                        } else {
                            mode = 0;
                        }
                    } else if (datastore.outputMode != 1) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                    byte modeByte = (byte) mode;
                    bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 22), Byte.valueOf(modeByte)).getBytes();
                    break;
                }
            case 1048576:
                {
                    // Same windowed fetch as above, over the entry list.
                    int start;
                    int end;
                    if (!entryFetchStarted) {
                        entryFetchStarted = true;
                        if (entryAnchor < Math.min(16, entryCount)) {
                            start = nextEntryIndex;
                            end = Math.min(16, entryCount) - 1;
                            entryAnchor = 0;
                            entryAnchorEnd = 0;
                            nextEntryIndex = end + 1;
                        } else {
                            start = entryAnchor;
                            end = Math.min(start + 16, entryCount) - 1;
                            entryAnchorEnd = end;
                        }
                    } else {
                        start = nextEntryIndex;
                        end = Math.min(start + 16, entryCount) - 1;
                        int anchor = entryAnchor;
                        if (start < anchor) {
                            end = Math.min(end, anchor);
                        } else {
                            int anchorLimit = anchor + entryAnchorEnd;
                            if (start < anchorLimit) {
                                start = anchorLimit + 1;
                                end = Math.min(start + 16, entryCount) - 1;
                            }
                        }
                        nextEntryIndex = end + 1;
                    }
                    // Code 42 (hex "2A") marks the window that reaches entryCount, and 10 ("0A")
                    // marks any earlier one.
                    byte rangeCode = nextEntryIndex >= entryCount ? (byte) 42 : (byte) 10;
                    bytes = String.format("%02X%02X%02X%02X0000%02X%02X%02X%02X\r\n", queryPrefix, Byte.valueOf(unit),
                            Byte.valueOf(zone), Byte.valueOf(rangeCode), Integer.valueOf(start >> 8), Integer.valueOf(start & 0xff),
                            Integer.valueOf(end >> 8), Integer.valueOf(end & 0xff)).getBytes();
                    break;
                }
            case 2097152:
                // An empty playlist or an index past its end sends nothing.
                if (playlistIndex < playlist.size()) {
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 16), Integer.valueOf(playlistIndex >> 8), Integer.valueOf(playlistIndex & 0xff)).getBytes();
                    break;
                }
                bytes = null;
                break;
            case 4194304:
                {
                    int index = currentIndex;
                    int position = getPageOffset() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 17), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 8388608:
                if (playlistIndex < playlist.size()) {
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 18), Integer.valueOf(playlistIndex >> 8), Integer.valueOf(playlistIndex & 0xff)).getBytes();
                    break;
                }
                bytes = null;
                break;
            case 16777216:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 19)).getBytes();
                break;
            case 33554432:
                {
                    int index = currentIndex;
                    int position = getPageOffset() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 20), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 67108864:
                {
                    int index = currentIndex;
                    int position = getPageOffset() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 21), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 134217728:
                // The pending text is sent once, appended raw after the hex fields and encoded
                // with the platform default charset, then cleared.
                if (pendingText != null) {
                    bytes = String.format("%02X%02X%02X%02X%s\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 23), pendingText).getBytes();
                    pendingText = null;
                    inputSent = true;
                    break;
                }
                bytes = null;
                break;
            case 268435456:
                // Commands 268435456 and 536870912 are one-shot: each goes out only while its own
                // bit is absent from sentFlags.
                if ((sentFlags & 0x10000000) == 0) {
                    bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 24)).getBytes();
                    sentFlags |= 0x10000000;
                    break;
                }
                bytes = null;
                break;
            case 536870912:
                if ((sentFlags & 0x20000000) == 0) {
                    bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 25)).getBytes();
                    sentFlags |= 0x20000000;
                    break;
                }
                bytes = null;
                break;
            // 1073741825 is 1073741824 | 1, the value flushCommands builds for zone bit 1. It is
            // distinct from the single-bit command 1 and sends a position frame with code 14.
            case 1073741825:
                {
                    int index = currentIndex;
                    int position = getPageOffset() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 14), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    refreshing = true;
                    break;
                }
            // 1073741824 | 2, the other zone bit built by flushCommands, produces no frame and so
            // counts as success.
            case 1073741826:
                bytes = null;
                break;
            // Unknown command values write nothing and count as success.
            default:
                return true;
        }
        // A step that built no frame returns true; otherwise the result is that of the write, and
        // false when it fails.
        return bytes == null || AppRuntime.getInstance().send(bytes, bytes.length) ? true : result;
    }

    /**
     * The size is read inside the same lock as the add, so it counts this item even when other
     * threads add concurrently.
     */
    public final void addItem(MediaItem item, ContentDirectoryService service, int index, PlaybackTask task) {
        int size;
        synchronized (playlist) {
            playlist.add(item);
            size = playlist.size();
        }
        // With the queue locked the item is not requested and the task completes at once; the task
        // must then be a PlaybackCallback or the cast fails.
        if (isQueueLocked(false)) {
            if (task != null) {
                ((PlaybackCallback) task).complete(service, index);
            }
        } else {
            requestItem(service, item, index, size, task);
        }
    }

    // Integer.MIN_VALUE flushes the queued command bits, 1073741824 the queued zone bits;
    // any other value is sent directly unless a status request is outstanding.
    public final boolean flushCommands(int command) {
        boolean done = false;
        // A direct send is attempted only while no status request is outstanding; otherwise this
        // returns false.
        if (command != Integer.MIN_VALUE) {
            if (command != 1073741824) {
                if ((sentFlags & 1) == 0) {
                    return sendZoneCommand(command);
                }
            } else if ((sentFlags & 1) == 0) {
                // Only zone bits 1 and 2 are tried, and a bit is cleared only when its send
                // succeeds, so failed bits stay queued for the next flush.
                for (int bit = 1; bit <= 2; bit <<= 1) {
                    if ((pendingZoneFlags & bit) > 0 && sendZoneCommand(command | bit)) {
                        pendingZoneFlags &= ~bit;
                    }
                }
                if (pendingZoneFlags == 0) {
                    done = true;
                }
            }
            return done;
        }
        // This path ignores the status bit and tries bits 1 through 4096 in ascending order,
        // returning true only when no queued bit is left.
        for (int bit = 1; bit <= 4096; bit <<= 1) {
            if ((pendingCommandFlags & bit) > 0 && sendQueuedCommand(bit)) {
                pendingCommandFlags &= ~bit;
            }
        }
        return pendingCommandFlags == 0 ? true : done;
    }

    /**
     * The view's tag must be a MediaItem. The row is styled, highlighted and decorated before it
     * is added to the container.
     */
    public final void bindItemView(AXTextView view, PageHostView.RowBinding binding) {
        MediaItem item = (MediaItem) view.getTag();
        item.applyStyle(TextStyle.fromElement(binding.element), view, binding.sampleText);
        item.drawables = iconMap;
        TextViewHelper.applyEllipsize(view, item.style, TextUtils.TruncateAt.MARQUEE, 1);
        // Highlighting compares item.index with currentIndex directly, without the page offset.
        if (currentIndex == item.index) {
            applySelectedStyle(view);
        } else {
            applyNormalStyle(view);
        }
        if (item.kind != 0) {
            applyItemDecoration(view, item);
        }
        binding.container.addView(view, binding.layoutParams);
    }
}
