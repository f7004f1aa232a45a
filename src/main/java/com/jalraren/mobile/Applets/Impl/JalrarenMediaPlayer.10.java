package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.logging.ByteSearch;
import app.logging.CommandHolder;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.logging.ZoneManager.DistributedSource;
import app.logging.ZoneManager.Source;
import app.logging.ZoneManager.Zone;
import app.device2.Device;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.layout2.ScaledBitmapDrawable;
import app.tasks.MediaPlayerRefreshTask;
import tasks.MediaPlayerSyncTask;
import tasks.MediaPlayerTask;
import app.tasks.MediaPlayerUiTask;
import app.tasks.PlayerStateTask;
import app.layout.Page;
import app.layout.Styleable;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.Listener, Page.Listener, DeviceListener
{
    public int stateFlags;
    public int auxValue;
    public int stateFlags2;
    public ContentDirectoryService browseService;
    public boolean isPaused;
    public boolean optionEnabled;
    public int firstVisible2;
    public byte auxCode;
    public Device currentEntry;
    public String auxText;
    public boolean initialized;
    public int auxCount;
    public MediaInfo datastore;
    public HashMap auxMap;
    public CommandHolder connection;
    public final HashMap bitmapCache = new HashMap<>();
    public boolean autoAdvance = true;
    public boolean autoPlay2 = true;
    public int elapsedMs = 10000;
    public int elapsed = 0;
    public short auxLevel = 255;
    public String baseUrl = "";
    public String altUrl = "";
    public boolean loading = false;
    public boolean dirty3 = false;
    public boolean refreshPending = false;
    public final MediaPlayerUiTask uiTask = new MediaPlayerUiTask(this, 0);
    public final MediaPlayerSyncTask syncTask = new MediaPlayerSyncTask(this, 0);
    public boolean updatePending = false;
    public boolean resumePending = false;
    public final PlayerState state = new PlayerState();

    public static final class PlayerSetup extends PageHostView.StackedPageView
    {
        @Override
        public final void setInstance(AppletBase instance)
        {
            super.setInstance(instance);

            // After the base class takes the instance, an existing overlay receives the player's
            // datastore. instance must be an JalrarenMediaPlayer.
            MediaInfo.PlayerOverlayView layout = trackLayout;
            if (layout != null)
            {
                layout.setDatastore(((JalrarenMediaPlayer)instance).datastore);
            }
        }

        public PlayerSetup(Context context, WidgetElement store, AppletBase instance)
        {
            super(context, store, instance);
        }
    }

    /**
     * Zone binding of one player. index -1 and group -1 mean unset, and index -100 marks a valid
     * state. In flags, 0x01 is active, 0x04 is locked, and 0x02 or 0x08 means audio output. 0x08
     * also makes the player register with a fresh random tag.
     */
    public static final class PlayerState implements Cloneable
    {
        public boolean valid;

        public byte[] buffer;

        /**
         * The Z:index number currently targeted by this state.
         */
        public int index;

        public byte mode;

        public byte flags;

        public byte currentId;

        public byte group;

        /**
         * Zone indices 0 to 95 address ZoneManager zones. Station slots 240 to 244, used by locked
         * players, fall outside this range.
         */
        public final boolean hasValidIndex()
        {
            return index >= 0 && index < 96;
        }

        public final boolean hasAudioOutput()
        {
            return (flags & 0xa) != 0;
        }

        /**
         * Object.clone gives a shallow copy, so the clone shares the same buffer array. Since the
         * class is Cloneable, the null branch is not reached.
         */
        @Override
        public final Object clone()
        {
            try
            {
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

        public final boolean isActive()
        {
            return (flags & 1) != 0;
        }

        public final boolean isLocked()
        {
            return (flags & 4) != 0;
        }

        public PlayerState()
        {
            index = -1;
            group = -1;
        }
    }

    @Override
    public final int parseResponse(byte[] incomingData, int messageOffset, int messageLength)
    {
        switch (incomingData[messageOffset])
        {
            // Both kinds carry their payload after a three-byte header, so handleData gets offset
            // + 3 and length - 3.
            case 62:
            case 83:
                handleData(incomingData, messageOffset + 3, messageLength - 3);
                break;
            case 85:
                // Only messages whose byte 3 is '@' or 0x02 are handled, and locked players ignore
                // them entirely.
                if (messageLength > 3 &&
                    (incomingData[messageOffset + 3] == '@' || incomingData[messageOffset + 3] == 0x02))
                {
                    if (!state.isLocked())
                    {
                        byte disposition = incomingData[messageOffset + 2];
                        boolean inverted = JalrarenHelper.pendingFlag;
                        short dispositionValue = (short)(disposition & 0xff);
                        int dispositionIndex = ByteSearch.toIndex(dispositionValue);

                        // The disposition at byte 2 is mapped through ByteSearch.toIndex before
                        // comparing, so it matches the mode as stored by the registration reply.
                        if (state.mode == dispositionIndex)
                        {
                            // Group messages carry a two-byte entry id before the zone list.
                            int offset = 4;
                            if (incomingData[messageOffset + 3] == 0x02)
                            {
                                // The group form needs bytes 4 and 5 for a big-endian entry id,
                                // e.g. 0x01 0x2C gives 300. A message naming an entry other than
                                // currentEntry is dropped.
                                if (messageLength < 6)
                                {
                                    break;
                                }

                                int entryId = (((short) (incomingData[messageOffset + 4] & 0xff)) << 8) | (short) (incomingData[messageOffset + 5] & 0xff);

                                if (currentEntry != null &&
                                    currentEntry.cache.id == entryId) offset = 6;
                                else
                                {
                                    break;
                                }
                            }

                            // Ignore the message if this player's zone is listed.
                            for (int n = offset; n < messageLength; n++)
                            {
                                if (incomingData[messageOffset + n] == state.index) return 0;
                            }

                            // Reaching here means this player's zone was not listed. The player
                            // loses its mode and raises stateFlags bit 0x01.
                            stateFlags |= 1;

                            firstVisible2 = 0;
                            state.mode = -1;

                            if (state.hasAudioOutput())
                            {
                                Source activeSource = state.hasValidIndex()
                                                      ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                                      : null;

                                if (activeSource != null)
                                {
                                    state.currentId = (byte)activeSource.index;
                                }
                                else
                                {
                                    state.currentId = -1;
                                }
                            }
                        }
                    }
                }

                break;
            case 81:
                // Both branches below read up to byte 4, so shorter messages are dropped.
                if (messageLength < 5)
                {
                    break;
                }

                // With bit 0x40 of byte 3 set, a player whose mode equals the mapped index of byte
                // 4 drops that mode. With audio output it re-reads currentId from its zone's
                // active source, or sets -1 when none is active.
                if ((incomingData[messageOffset + 3] & 0x40) != 0)
                {
                    if (!state.isLocked() &&
                        state.mode == (byte)ByteSearch.toIndex(incomingData[messageOffset + 4]))
                    {
                        stateFlags |= 1;

                        firstVisible2 = 0;

                        state.mode = -1;

                        if (state.hasAudioOutput())
                        {
                            Source activeSource = state.hasValidIndex()
                                                  ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                                  : null;

                            if (activeSource != null)
                            {
                                state.currentId = (byte)activeSource.index;
                            }
                            else
                            {
                                state.currentId = -1;
                            }
                        }
                    }
                }
                else if ((stateFlags2 & 1) != 0)
                {
                    if (state.isActive())
                    {
                        int zoneId = ByteSearch.toIndex(incomingData[messageOffset + 2]);
                        byte disposition = incomingData[messageOffset + 4];
                        boolean inverted = JalrarenHelper.pendingFlag;
                        short dispositionValue = (short)(disposition & 0xff);

                        // A disposition of 0xff, or an unknown zone on an unlocked player, is a
                        // failed registration. queueNext still runs, and the pending bit stays set
                        // until the retry limit below.
                        if (dispositionValue == 0xff ||
                            (zoneId == -1 && !state.isLocked())
                                )
                        {
                            LogHandler.debugError("AX_MPlay Applet", "Failed to register media player");
                        }
                        else
                        {
                            // With bit 0x01 set, the group entry id starts at offset 9 instead of
                            // 5. For example, bytes 9 and 10 of 0x01 0x2C give entry id 300.
                            int entryOffset = (incomingData[messageOffset + 3] & 0x01) != 0
                                              ? 9   // a four-byte client tag follows
                                              : 5;

                            // A reply with bit 0x01 set carries this player's four-byte tag at
                            // offsets 5 to 8. Only when all four bytes match state.buffer does the
                            // reporting zone become currentId, so a reply tagged for another
                            // player never changes this one.
                            if (state.hasAudioOutput() &&
                                (incomingData[messageOffset + 3] & 0x01) != 0 &&
                                messageLength >= 9)
                            {
                                if (incomingData[messageOffset + 5] == state.buffer[0] &&
                                    incomingData[messageOffset + 6] == state.buffer[1] &&
                                    incomingData[messageOffset + 7] == state.buffer[2] &&
                                    incomingData[messageOffset + 8] == state.buffer[3])
                                {
                                    state.currentId = (byte)zoneId;
                                }
                            }

                            // Locate the group entry by its entry id.
                            if ((incomingData[messageOffset + 3] & 0x20) != 0)
                            {
                                if (messageLength >= entryOffset + 2)
                                {
                                    int entryId = (((short) (incomingData[messageOffset + entryOffset] & 0xff)) << 8) | (short) (incomingData[messageOffset + entryOffset + 1] & 0xff);

                                    for (Device device : JalrarenHelper.session.devices)
                                    {
                                        if (device.cache.id == entryId &&
                                            (device.cache.type == 5 ||
                                             device.cache.type == 20)
                                                )
                                        {
                                            currentEntry = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Otherwise use the station slot, limited to 240-244.
                                int targetId = state.index;
                                if (targetId < 240 || targetId > 244)
                                {
                                    targetId = 240;
                                }
                                for (Device device : JalrarenHelper.session.devices)
                                {
                                    if (device.cache.slaveId == targetId)
                                    {
                                        currentEntry = device;
                                        break;
                                    }
                                }
                            }

                            // Whichever branch below adopts a mode takes the mapped index of the
                            // disposition, not the raw byte.
                            byte modeValue = (byte)ByteSearch.toIndex(dispositionValue);

                            // Bit 0x02 of byte 3 matters only for locked players. The comparison
                            // here is against the raw disposition byte, not its mapped index.
                            if (state.isLocked() && (incomingData[messageOffset + 3] & 0x02) != 0)
                            {
                                // A locked player only follows its own source.
                                if (state.currentId == (byte)dispositionValue)
                                {
                                    state.mode = modeValue;
                                    stateFlags |= 4;
                                    stateFlags2 &= ~1;
                                }
                            }
                            else if (zoneId == state.currentId)
                            {
                                isPaused = false;
                                // stateFlags bit 0x04 is raised only when the mode actually
                                // changes, so repeated identical replies do not mark the player as
                                // changed.
                                if (modeValue != state.mode)
                                {
                                    state.mode = modeValue;
                                    stateFlags |= 4;

                                    if ((state.flags & 0x08) != 0)
                                    {
                                        selectMatchingItem(false, true);
                                    }
                                }

                                stateFlags2 &= ~1;

                                firstVisible2 = 0;

                                // The task is posted, and ZoneManager replays what it buffered for
                                // this player, only once the zone's source matches currentId and
                                // mode is set. Otherwise only the warning is logged.
                                if (isValidSource(state.index, true))
                                {
                                    postNow(new MediaPlayerTask(this, 1));
                                    ZoneManager.getInstance().replayBuffered(this);
                                }
                                else
                                {
                                    LogHandler.debugWarn("AX_MPlay Applet",
                                                         "not a valid media source.. " +
                                                         "Z:" +
                                                         state.index +
                                                         " MS:" +
                                                         state.currentId +
                                                         " SSN:" +
                                                         ZoneManager.getInstance().zones[state.index].sourceIndex +
                                                         " SSNA:" +
                                                         ZoneManager.getInstance().zones[state.index].alternateIndex
                                    );
                                }
                            }
                        }

                        queueNext();
                    }

                    // Each such reply while bit 0x01 of stateFlags2 is pending counts once.
                    // Without a successful registration, the bit is cleared on the eleventh reply.
                    if (++firstVisible2 > 10)
                    {
                        stateFlags2 &= ~1;
                    }
                }

                break;
        }
        return 0;
    }

    /**
     * True only when the active source reports bit 0x02 for the current connection.
     */
    public final boolean canReconcile()
    {
        final Source activeSource = getSource();
        return activeSource != null && (activeSource.getShortValue(this.connection) & 2) != 0;
    }

    @Override
    public final void onEvent(NetworkEvent e)
    {
        // Only events whose top four bits of kind are zero count. Value 255 reaches every player;
        // any other value reaches only the player whose zone index equals it.
        if ((e.kind & 0xf0000000) == 0)
        {
            int id = e.value;
            if (state.index == id || id == 255)
            {
                postResult(e);

                // Bit 0x8000 also refreshes the track info of every applet with bit 5. Each
                // refresh is posted through the item view rather than run here.
                if ((e.kind & 0x8000) != 0)
                {
                    for (WidgetElement element : getAppletsByBit(5))
                    {
                        // Every element returned for bit 5 must have a ListItemView as its view,
                        // or the cast throws ClassCastException.
                        ListItemView implementer = (ListItemView)element.view;
                        ListItemView.TrackInfoLayout disk = implementer.trackInfo;
                        implementer.post(disk::refresh);
                    }
                }
            }
        }
    }

    /**
     * A distributed source qualifies when its zoneLink is of kind 5 or 20 or has a source. Any
     * other non-media source always qualifies. A media source needs zone shiftLevel, which must be
     * 0 to 95, to have a bound input with a source.
     */
    public final boolean canRegister(Source source, int shiftLevel)
    {
        if (source instanceof DistributedSource)
        {
            CommandHolder entry = ((DistributedSource)source).zoneLink;
            return entry != null &&
                   (entry.type == 5 ||
                    entry.type == 20 ||
                    entry.isHost());
        }
        else
        {
            return (!source.isMediaSource() ||
                    (ZoneManager.getInstance().zones[shiftLevel].boundInput != null &&
                     ZoneManager.getInstance().zones[shiftLevel].boundInput.isHost())
                   );
        }
    }

    /**
     * Parses a '|'-separated status of at most 16 fields: 0 zone index, 1 to 3 colours, 4 genre, 5
     * to 7 YES/NO switches, 8 mode, 9 to 11 title, artist and album with "&pipe;" standing for
     * '|', and 12 flags. Fields 0 to 7 must be present and numeric fields must parse, otherwise an
     * exception propagates.
     */
    @Override
    public final void setStatus(String status)
    {
        TextStyle textStyle = new TextStyle(state);

        TextStyle.TrackMetadata meta = textStyle.span;

        String[] parameters = JalrarenHelper.splitChar(status, '|', 16);

        state.index = Integer.parseInt(parameters[0]);

        textStyle.width = JalrarenHelper.parseColor(parameters[1]);
        textStyle.minWidth = JalrarenHelper.parseColor(parameters[2]);
        textStyle.minHeight = JalrarenHelper.parseColor(parameters[3]);
        meta.genre = parameters[4];
        textStyle.isBold = parameters[5].equalsIgnoreCase("YES");
        textStyle.isItalic = parameters[6].equalsIgnoreCase("YES");
        textStyle.isSelectable = parameters[7].equalsIgnoreCase("YES");

        if (parameters.length > 9)
        {
            state.mode = (byte)Integer.parseInt(parameters[8]);
            meta.title = parameters[9].replace("&pipe;", "|");
            meta.artist = parameters[10].replace("&pipe;", "|");
            meta.album = parameters[11].replace("&pipe;", "|");
        }

        if (parameters.length > 12)
        {
            state.flags = (byte)Integer.parseInt(parameters[12]);

            if ((state.flags & 0x08) != 0)
            {
                // Bit 0x10 is forced on when adpVersion is below 6.30.
                if ((state.flags & 0x10) == 0x00000000 &&
                    JalrarenHelper.adpVersion < 6.30f)
                {
                    state.flags |= 0x10;
                }

                state.currentId = -1;
                state.mode = -1;

                state.buffer = new byte[4];

                // Random tag that identifies this player in replies.
                new Random().nextBytes(state.buffer);

                Source activeSource = state.hasValidIndex()
                                      ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                      : null;

                if (activeSource != null)
                {
                    state.currentId = (byte)activeSource.index;

                    // A source that cannot be registered leaves the player inactive, with mode
                    // derived from currentId. An input index goes through ByteSearch.toSourceCode,
                    // and anything else has 18 subtracted, e.g. currentId 20 gives mode 2.
                    if (canRegister(activeSource, state.index))
                    {
                        state.flags |= 1;
                    }
                    else
                    {
                        state.flags &= ~1;
                        if (Source.isInputIndex(state.currentId))
                        {
                            state.mode = ByteSearch.toSourceCode(state.currentId);
                        }
                        else
                        {
                            state.mode = (byte)(state.currentId - 18);
                        }
                    }
                }
            }
            else if (state.isActive())
            {
                if(state.isLocked())
                {
                    state.currentId = state.mode;

                    // Keep the station slot within 240-244.
                    if (state.index < 240 || state.index > 244)
                    {
                        state.index = 240;
                    }
                    // Only the first device with the matching slot is used. With none,
                    // currentEntry keeps its previous value, which still becomes the endpoint, and
                    // connection is left unchanged.
                    for (Device device : JalrarenHelper.session.devices)
                    {
                        if (device.cache.slaveId == state.index)
                        {
                            currentEntry = device;
                            break;
                        }
                    }

                    thread.endpoint = currentEntry;
                    if (currentEntry != null)
                    {
                        connection = currentEntry.cache;
                    }
                }
                else if (state.hasAudioOutput())
                {
                    if ((state.flags & 0x10) == 0x00000000 &&
                        JalrarenHelper.adpVersion < 6.30f)
                    {
                        state.flags |= 0x10;
                    }

                    // With a valid index but no active source, currentId keeps its previous value.
                    // Only an invalid index resets it to -1.
                    if (state.hasValidIndex())
                    {
                        Source activeSource = ZoneManager.getInstance().zones[state.index].getActiveSource();
                        if (activeSource != null)
                        {
                            state.currentId = (byte)activeSource.index;
                        }
                    }
                    else
                    {
                        state.currentId = -1;
                    }

                    state.buffer = new byte[4];

                    // Random tag that identifies this player in replies.
                    new Random().nextBytes(state.buffer);
                }
                else
                {
                    state.currentId = (byte)ByteSearch.toIndex(state.mode);
                }

                // Every active player leaves here with mode -1. The registration reply in
                // parseResponse sets it again.
                state.mode = -1;
            }
            else
            {
                // An inactive player derives currentId from mode: mapped for media indices, offset
                // by 18 otherwise, e.g. mode 3 gives 21. The same +18 offset applies below when no
                // flags field is present.
                if (Source.isMediaIndex(state.mode))
                {
                    state.currentId = (byte)ByteSearch.toIndex(state.mode);
                }
                else
                {
                    state.currentId = (byte)(state.mode + 18);
                }
            }
        }
        else
        {
            state.currentId = (byte)(state.mode + 18);
        }

        // -100 is the valid-state marker, which onLayoutChanged writes back after restoring.
        if (state.index == -100)
        {
            state.valid = true;
        }

        // No genre given.
        if (meta.genre.length() == 0)
        {
            meta.genre = null;
        }

        appletManager.style = textStyle;
    }

    /**
     * Requires shiftLevel to be 0 to 95 and, when useGate is true, mode to be set. currentId must
     * then match the zone's source or alternate index. For a zone with no alternate whose source
     * is an input, it must match that DistributedSource's index2, and that source must be a
     * DistributedSource or the cast throws. Locked players skip only the matching test.
     */
    public final boolean isValidSource(int shiftLevel, boolean useGate)
    {
        return shiftLevel >= 0 && shiftLevel < 96 &&
               (!useGate || state.mode != -1) &&
               ((ZoneManager.getInstance().zones[shiftLevel].sourceIndex == state.currentId ||
                 ZoneManager.getInstance().zones[shiftLevel].alternateIndex == state.currentId ||
                 (ZoneManager.getInstance().zones[shiftLevel].alternateIndex == -1 &&
                  Source.isInputIndex(ZoneManager.getInstance().zones[shiftLevel].sourceIndex) &&
                  state.currentId == ((DistributedSource)ZoneManager.getInstance().sources[ZoneManager.getInstance().zones[shiftLevel].sourceIndex]).index2)) || state.isLocked());
    }

    @Override
    public final void onLayoutChanged(Styleable parameters)
    {
        // Copy the zone state stored with the style.
        state.valid = ((TextStyle)parameters).zoneState.valid;
        state.index = ((TextStyle)parameters).zoneState.index;
        state.mode = ((TextStyle)parameters).zoneState.mode;
        state.flags = ((TextStyle)parameters).zoneState.flags;
        state.currentId = ((TextStyle)parameters).zoneState.currentId;
        state.group = ((TextStyle)parameters).zoneState.group;

        // Nothing further is restored for a player with no currentId and no audio output, or for
        // one never assigned (not valid and index -1).
        if (state.currentId == -1 && !state.hasAudioOutput())
        {
            return;
        }

        if (!state.valid && state.index == -1)
        {
            return;
        }

        if ((state.flags & 0x08) != 0)
        {
            state.currentId = -1;
            state.mode = -1;

            state.buffer = new byte[4];
            new Random().nextBytes(state.buffer);

            // Only a state that is not valid looks up its zone's active source here. A valid one
            // keeps currentId and mode at -1.
            if (!state.valid)
            {
                Source activeSource = state.hasValidIndex()
                                      ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                      : null;

                if (activeSource != null)
                {
                    state.currentId = (byte)activeSource.index;

                    if (canRegister(activeSource, state.index))
                    {
                        state.flags |= 1;
                    }
                    else
                    {
                        state.flags &= ~1;
                        if (Source.isInputIndex(state.currentId))
                        {
                            state.mode = ByteSearch.toSourceCode(state.currentId);
                        }
                        else
                        {
                            state.mode = (byte)(state.currentId - 18);
                        }
                    }
                }
            }
        }

        if (state.isActive())
        {
            if (state.isLocked())
            {
                // Unlike setStatus, the slot is not clamped to 240-244 here, so index is matched
                // as stored.
                for (Device device : JalrarenHelper.session.devices)
                {
                    if (device.cache.slaveId == state.index)
                    {
                        currentEntry = device;
                        break;
                    }
                }

                thread.endpoint = currentEntry;
                if (currentEntry != null)
                {
                    connection = currentEntry.cache;
                }
            }
            else if (state.hasAudioOutput())
            {
                if (!state.valid)
                {
                    Source activeSource = ZoneManager.getInstance().zones[state.index].getActiveSource();
                    if (activeSource != null)
                    {
                        state.currentId = (byte)activeSource.index;
                    }
                }
                else
                {
                    state.currentId = -1;
                }

                // Random tag that identifies this player in replies.
                state.buffer = new byte[4];
                new Random().nextBytes(state.buffer);
            }

            state.mode = -1;
        }

        if (state.valid)
        {
            state.index = -100;
        }

        // Restore the stored group when neither bit 0x01 nor 0x08 is set.
        if (state.group != -1 &&
            (state.flags & 0x09) == 0
                )
        {
            // For example, group 4 gives mode 4 and currentId 22.
            state.mode = (byte)state.group;
            state.currentId = (byte)(state.mode + 18);
        }
    }

    /**
     * True only when the active source reports bit 0x08 for the current connection.
     */
    public final boolean canSeek()
    {
        final Source activeSource = getSource();
        return activeSource != null && (activeSource.getShortValue(this.connection) & 8) != 0;
    }

    /**
     * True when there is no active source, or it reports neither bit 0x04 nor bit 0x08 for the
     * connection.
     */
    public final boolean isUnsupported()
    {
        final Source activeSource = getSource();
        CommandHolder connection = this.connection;
        return activeSource == null || (activeSource.getShortValue(connection) & 0xc) == 0x00000000;
    }

    @Override
    public final boolean closeConnections()
    {
        if (super.closeConnections())
        {
            // Counters and auto flags are reset only when the base class reports success.
            elapsedMs = elapsed = 0;
            dirty3 = true;

            autoAdvance = autoPlay2 = true;

            // Choosing between PlayerStateTask and acquiring wifiAndPower, and posting the
            // refresh, happen under the player's own lock. No refresh is queued while loading is
            // true.
            synchronized (this)
            {
                if (!needsReconnect())
                {
                    thread.postToWorker(new PlayerStateTask(this, 1));
                }
                else if (JalrarenHelper.wifiAndPower != null)
                {
                    JalrarenHelper.wifiAndPower.acquire(this);
                }

                if (!loading)
                {
                    thread.postToWorker(new MediaPlayerRefreshTask(this, 1));
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * For a supported source, returns true when the service's control URL and baseUrl have the
     * same host part, or when seekToItem(baseUrl) succeeds. Any exception, such as a URL with no
     * '/' after the host, yields false.
     */
    @Override
    public final boolean needsReconnect()
    {
        try
        {
            // ftpUrl0 starts empty and ftpUrl1 null, so the two compare equal only when both hosts
            // were extracted.
            String ftpUrl0 = "";
            String ftpUrl1 = null;

            if (browseService != null && browseService.controlUrl != null)
            {
                int addressStart = browseService.controlUrl.indexOf("://") + 3;
                if (addressStart > 2)
                {
                    // Host part of the service URL.
                    ftpUrl0 = browseService.controlUrl.substring(addressStart, browseService.controlUrl.indexOf('/', addressStart));

                    // Host part of the stored URL.
                    addressStart = baseUrl.indexOf("://") + 3;

                    if (addressStart > 2)
                    {
                        ftpUrl1 = baseUrl.substring(addressStart, baseUrl.indexOf('/', addressStart));
                    }
                }
            }

            if (!isUnsupported())
            {
                return ftpUrl0.equals(ftpUrl1) || seekToItem(baseUrl);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public final void loadIcons(PageHostView.SlidingPageView parent, Map<Bitmap, Drawable> icons)
    {
        IconCache iconCache = IconCache.getInstance();
        iconCache.init(parent.getResources(), 255);

        // Icons are built only into a non-null, empty map, so a filled map is never rebuilt.
        if (icons != null &&
            icons.isEmpty())
        {
            // The square side is the track height less 2 on each side, e.g. height 48 gives 44 by
            // 44.
            int size = parent.trackParams.height - (2 * 2);

            bounds.set(0, 0, size, size);

            synchronized (bitmapCache)
            {
                ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.playIcon, bounds);
                icons.put(iconCache.playIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.pauseIcon, bounds);
                icons.put(iconCache.pauseIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.nextIcon, bounds);
                icons.put(iconCache.nextIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.prevIcon, bounds);
                icons.put(iconCache.prevIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.shuffleIcon, bounds);
                icons.put(iconCache.shuffleIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.repeatIcon, bounds);
                icons.put(iconCache.repeatIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.stopIcon, bounds);
                icons.put(iconCache.stopIcon, drawable);
            }
        }
    }

    /**
     * Returns state.index, unless connection is bound to another zone. In that case it returns the
     * primaryIndex of the first zone whose boundInput is connection. With no match, or an index
     * outside 0 to 95, state.index is returned unchanged.
     */
    public final int resolveTarget()
    {
        int entryId = state.index;

        // If the connection is not bound to this zone, use the zone it is bound to.
        if (connection != null && entryId >= 0 && entryId < 96 &&
            connection != ZoneManager.getInstance().zones[entryId].boundInput
                )
        {
            for (Zone store : ZoneManager.getInstance().zones)
            {
                if (connection == store.boundInput)
                {
                    entryId = store.primaryIndex;
                    break;
                }
            }
        }
        return entryId;
    }
}
