/*
 * Drives a byte-level request and reply exchange with a device to read and rewrite a pair of
 * analogue threshold limits, and shows the lower limit as a slider value. The poll method getType
 * sends the one command that matches the current bit-flag state, and moves to a waiting state only
 * once the send succeeds. parseResponse checks each reply against that waiting state, then picks
 * the next state or reports an error. The read path runs a UUID lookup, a handle lookup, a
 * settings read, optional table and point reads, and then a slot release. The write path, started
 * from dispatch, runs a slot lookup, a settings write, and then a release. The slider listener and
 * dispatch share lowValue, highValue and delta with the parsed settings.
 */
package com.jalraren.mobile.Applets.Impl;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.applet.AppletSocketThread;
import app.device.ObjectHandler;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextStyle;
import app.layout.WidgetElement;
import app.layout2.LayoutListener;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.DispatchTask;
import app.tasks.SwitchRunnable;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;

public final class AnalogueInputThreshold extends AppletBase implements NetworkEvent.StreamListener {
    public int maxValue = 0;
    public String label = "";
    public boolean thresholdActive = false;
    public byte[] uuid = null;
    /**
     * Big-endian handle taken from the UUID lookup reply; it is -1 until found, and a lookup reply
     * that carries -1 reports not-found.
     */
    public short handle = -1;
    /**
     * Step of the exchange, 0 when idle; each send state is followed by a wait state twice its
     * value, entered only after a successful send.
     */
    public int state;
    public int minValue = 0;
    /**
     * Slot reported by the device for the current exchange, -1 when none is held; it is sent back
     * in each settings read, write and release.
     */
    public byte slot = -1;
    /**
     * Length of the last settings write packet; a write reply is accepted only if it has at least
     * this many bytes after the status byte.
     */
    public int dataLength = 0;
    /**
     * Smaller and larger of limitA and limitB; the slider moves lowValue and keeps highValue at
     * lowValue plus |delta|.
     */
    public int lowValue = 0;
    public int highValue = 0;
    /**
     * limitA minus limitB as last read; its sign records which limit is the upper one, so a write
     * puts the moved values back in the same order.
     */
    public int delta = 0;
    public ThresholdSettings settings = new ThresholdSettings();
    /**
     * Ten table points, each sent and received as a 2-byte x and a 4-byte y, 60 bytes in all.
     */
    public int[][] points = new int[10][2];
    public boolean dataReceived = false;
    /**
     * Counts up from -10000 by each returned tick while the worker is alive; user input resets it,
     * so automatic re-reads wait for a quiet period.
     */
    public int pollElapsed = -10000;
    /**
     * Second countdown, which runs only once pollElapsed reaches zero; when it also reaches zero,
     * an idle applet re-reads the settings.
     */
    public int retryElapsed = -5000;
    /**
     * Run on slider moves and on reset after data has arrived, and posted each time a full
     * settings read completes.
     */
    public final SwitchRunnable refreshTask = new SwitchRunnable(this, 0);

    public AnalogueInputThreshold(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    @Override // app.applet.AppletBase
    public final void reset() {
        super.reset();
        // Re-runs the refresh only after a settings read has filled the values it works from.
        if (dataReceived) {
            this.refreshTask.run();
        }
    }

    @Override
    public final int getMaxValue(Object keyCode) {
        // Usable range is the span minus the gap between the limits, so the upper limit cannot
        // pass maxValue; e.g. min 0, max 1000 and limits 300 and 400 give 900.
        int ret = maxValue - minValue;
        if (thresholdActive) {
            ret -= Math.abs(delta);
        }
        // Clamps to zero when the gap is wider than the span, or when max is below min.
        if (ret <= 0) {
            return 0;
        }
        return ret;
    }

    @Override
    public final boolean handleEvent(int total, ActionButton event) {
        return false;
    }

    @Override
    public final int getValue(Object keyCode) {
        int ret = 0;
        // Slider position is the lower limit relative to minValue; it stays 0 until a full read
        // has set thresholdActive.
        if (thresholdActive) {
            ret = lowValue - minValue;
        }
        return ret;
    }

    /**
     * Runs one poll step. For a send state it sends that state's command and, only if sendBytes
     * succeeds, moves on, so a failed send is retried on the next call. Returns 10 while an
     * exchange is under way and 100 when idle.
     */
    @Override // app.applet.AppletBase
    public final int getType() {
        byte[] bytes;
        switch (this.state) {
            // UUID lookup: opcode 22 followed by the 16 UUID bytes; the reply is matched in
            // parseResponse case 22.
            case 1:
                byte[] uuidBytes = new byte[17];
                uuidBytes[0] = 22;
                System.arraycopy(uuid, 0, uuidBytes, 1, 16);
                if (sendBytes(uuidBytes, 17)) {
                    state = 2;
                    break;
                }
                break;
            // Handle lookup: opcode 17, a zero byte, then the handle with the high byte first,
            // matching readShortBE on the reply.
            case 4:
                byte[] findBytes = new byte[4];
                findBytes[0] = 17;
                findBytes[1] = 0;
                findBytes[2] = (byte) (handle >> 8);
                findBytes[3] = (byte) (handle & 0xff);
                if (sendBytes(findBytes, 4)) {
                    state = 8;
                    break;
                }
                break;
            // Settings read for the slot; its reply is parsed in wait state 32.
            case 16:
                bytes = new byte[]{20, slot, 0, 0, 0, 0, 23};
                if (sendBytes(bytes, 7)) {
                    state = 32;
                    break;
                }
                break;
            // Table read for the slot, reached only when the settings flags enable the table.
            case 64:
                bytes = new byte[]{20, slot, 0, 0, 0, 23, 60};
                if (sendBytes(bytes, 7)) {
                    state = 128;
                    break;
                }
                break;
            // Point read; the sixth byte is 23, or 83 when the table is enabled.
            case 256:
                byte[] tableBytes = new byte[7];
                tableBytes[0] = 20;
                tableBytes[1] = slot;
                tableBytes[2] = 0;
                tableBytes[3] = 0;
                tableBytes[4] = 0;
                tableBytes[5] = 23;
                if (settings.tableEnabled) {
                    tableBytes[5] += 60;
                }
                tableBytes[6] = 4;
                if (sendBytes(tableBytes, 7)) {
                    state = 512;
                    break;
                }
                break;
            // Read path finished or abandoned; releasing the slot returns the applet to idle.
            case 1024:
                releaseSlot();
                break;
            // Settings write layout: opcode, slot, mode, channel, inverted, flags (1, or 3 with
            // the table), a zero byte, three little-endian limits at 7, 11 and 15, and three
            // offsets at 19, 21 and 23.
            case 8192:
                byte[] setBytes = new byte[89];
                setBytes[0] = 21;
                setBytes[1] = slot;
                setBytes[2] = (byte) settings.mode;
                setBytes[3] = (byte) settings.channel;
                setBytes[4] = (byte) (settings.inverted ? 1 : 0);
                setBytes[5] = (byte) ((!settings.tableEnabled ? 1 : 3));
                setBytes[6] = 0;

                writeInt(setBytes, 7, settings.limitA);
                writeInt(setBytes, 11, settings.limitB);
                writeInt(setBytes, 15, settings.limitC);
                writeShort(setBytes, 19, settings.offsetA);
                writeShort(setBytes, 21, settings.offsetB);
                writeShort(setBytes, 23, settings.offsetC);

                // Base packet is 25 bytes; the table adds 60 and mode 1 adds 4 for the point, so
                // the largest case is 25 + 60 + 4 = 89, the buffer size.
                dataLength = 25;
                if (settings.tableEnabled) {
                    for (int i = 0; i < 10; i++) {
                        writeShort(setBytes, dataLength, (short) points[i][0]);
                        writeInt(setBytes, dataLength + 2, points[i][1]);
                        dataLength += 6;
                    }
                }
                if (settings.mode == 1) {
                    writeShort(setBytes, dataLength, (short) settings.pointX);
                    writeShort(setBytes, dataLength + 2, (short) settings.pointY);
                    dataLength += 4;
                }

                // Only dataLength bytes go out, and state 16384 waits for a reply of that same
                // length.
                if (sendBytes(setBytes, dataLength)) {
                    state = 16384;
                }
                break;
            // Slot lookup for a write: opcode 18, a zero byte, 27, then the handle with the high
            // byte first.
            case 2048:
                byte[] deleteBytes = new byte[5];
                deleteBytes[0] = 18;
                deleteBytes[1] = 0;
                deleteBytes[2] = 27;
                deleteBytes[3] = (byte) (handle >> 8);
                deleteBytes[4] = (byte) (handle & 0xff);
                if (sendBytes(deleteBytes, 5)) {
                    state = 4096;
                }
                break;
            // Write finished; release the slot.
            case 32768:
                releaseSlot();
                break;
        }
        // Idle steps poll ten times less often than active ones.
        int timeout = 10;
        if (state == 0) {
            timeout = 100;
        }
        // Auto re-read timer: with idle ticks of 100, pollElapsed climbs from -10000 to 0 in 100
        // ticks, then retryElapsed from -5000 to 0 in about 50 more; if the applet is still idle,
        // state 4 re-reads using the handle already known.
        if (this.thread.endpoint.isWorkerAlive()) {
            this.pollElapsed += timeout;
            if (this.pollElapsed >= 0) {
                this.retryElapsed += timeout;
                if (this.retryElapsed >= 0) {
                    if (state == 0) {
                        state = 4;
                        this.retryElapsed = -5000;
                    }
                }
            } else {
                // During the quiet period the second countdown is held at its start.
                this.retryElapsed = -5000;
            }
        }
        return timeout;
    }

    /**
     * Handles the two codes accepted by isSupportedType: 10001 restarts the full read from the
     * UUID lookup, and 10000 writes the slider's limits back. Every call resets pollElapsed, which
     * delays automatic re-reads. Always returns 0.
     */
    @Override
    public final int dispatch(int year, boolean pressed, boolean repeated, ActionButton button) {
        int ret;
        this.pollElapsed = -10000;
        if (year != 10000) {
            if (year == 10001) {
                state = 1;
            }
            ret = 0;
        } else {
            // Writes only after a completed read, and only when the lower limit has moved since
            // the values were last read or set.
            if (this.thresholdActive && Math.min(this.settings.limitA, this.settings.limitB) != this.lowValue) {
                // Keeps the read order: delta >= 0 means limitA was the upper limit, so it gets
                // highValue. E.g. with A 400 and B 300, moving the slider to 350 gives B 350 and A
                // 450.
                if (this.delta >= 0) {
                    ThresholdSettings settings = this.settings;
                    settings.limitB = this.lowValue;
                    settings.limitA = this.highValue;
                } else {
                    ThresholdSettings settings2 = this.settings;
                    settings2.limitA = this.lowValue;
                    settings2.limitB = this.highValue;
                }
                // When idle the write starts on the next poll; otherwise a DispatchTask is posted
                // with a delay of 5 instead of breaking into the running exchange.
                if (state == 0) {
                    state = 2048;
                } else {
                    postDelayed(new DispatchTask(this, 0), 5);
                }
            }
            ret = 0;
        }
        return ret;
    }

    @Override
    public final boolean onStatus(int key) {
        return false;
    }

    /**
     * Expects four '|'-separated parts: a string of tokens matched by JalrarenHelper.pattern, the
     * minimum, the maximum and a label. Non-numeric bounds throw NumberFormatException.
     */
    @Override
    public final void setStatus(String value) {
        String[] parts = JalrarenHelper.splitChar(value, '|', 4);
        String s = parts[0];
        this.minValue = Integer.parseInt(parts[1]);
        this.maxValue = Integer.parseInt(parts[2]);
        this.label = parts[3];

        String[] params = new String[4];
        // Group 1 of each match is collected in order; the second match is taken as the UUID and
        // the third as the device index.
        Matcher matcher = JalrarenHelper.pattern.matcher(s);
        int i = 0;
        while (matcher.find()) {
            params[i] = matcher.group(1);
            i++;
        }
        // Needs at least two matches and an active session; otherwise nothing below runs.
        if (i > 1) {
            if (JalrarenHelper.session != null) {
                this.uuid = JalrarenHelper.uuidFromString(params[1]);

                this.textStyle.deviceIndex = Integer.parseInt(params[2]);
                // Binds the first session device with that index; if none matches, the previous
                // endpoint stays.
                for (Device device : JalrarenHelper.session.devices) {
                    if (device.index == this.textStyle.deviceIndex) {
                        this.thread.endpoint = device;
                        break;
                    }
                }
                // Registers for stream events under the set's own lock, the same lock close2 takes
                // when it removes this listener.
                ObjectHandler handler = this.thread.endpoint.ensureWorker();
                HashSet<NetworkEvent.StreamListener> listeners = handler.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        handler.listeners.add(this);
                    }
                }
            }
        }
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    /**
     * Consumes one reply starting at the status byte s[pStatus]; dataLength counts that byte as
     * well. Returns the bytes used, status byte included. Returns 0 when the reply does not fit
     * the current wait state, is too short or does not match. An unknown status byte consumes the
     * whole dataLength.
     */
    @Override
    public final int parseResponse(byte[] s, int pStatus, int dataLength) {
        byte status = s[pStatus];
        int pointer = -1;
        switch (status) {
            case 17:
                if (this.state == 8) {
                    int i = pStatus + 1;
                    int sub = dataLength - 1;
                    // Needs 7 payload bytes, with a big-endian handle at payload offsets 1-2 that
                    // equals the handle looked up.
                    if (sub >= 7 && this.handle == readShortBE(s, i + 1)) {
                        byte scheduleType = s[i + 3];
                        this.slot = scheduleType;
                        // A -1 slot, or unexpected bytes at payload offsets 4 and 5, gives the
                        // trigger-data error, which drops back to idle.
                        if (scheduleType == -1 || s[i + 4] != 27 || s[i + 5] != 0) {
                            String message = this.thread.context.getString(R.string.schedule_trigger_data);
                            LogHandler.logWarning("ScheduledEvent", message);
                            setErrorStatus(message);
                        } else if (s[i + 6] >= 23) {
                            this.state = 16;
                        } else {
                            String message = this.thread.context.getString(R.string.schedule_trigger_data);
                            LogHandler.logWarning("ScheduledEvent", message);
                            setErrorStatus(message);
                        }
                        pointer = 7;
                    }
                    return pointer + 1;
                }
                return pointer + 1;
            // Write-path slot lookup reply: handle at payload offsets 2-3 and slot at 4; a -1 slot
            // reports the write error.
            case 18:
                if (this.state == 4096) {
                    int i = pStatus + 1;
                    int sub = dataLength - 1;
                    if (sub >= 5 && this.handle == readShortBE(s, i + 2)) {
                        byte scheduleType = s[i + 4];
                        this.slot = scheduleType;
                        if (scheduleType != -1) {
                            this.state = 8192;
                        } else {
                            String message = this.thread.context.getString(R.string.schedule_trigger_write_err);
                            setErrorStatus(message);
                        }
                        pointer = 5;
                    }
                    return pointer + 1;
                }
                return pointer + 1;
            // Release acknowledgement: the status byte plus one byte, with nothing checked.
            case 19:
                return 2;
            case 20:
                switch (this.state) {
                    // Settings reply: needs at least 29 payload bytes, and the first must be this
                    // applet's slot; otherwise 0 bytes are consumed.
                    case 32: {
                        int i = pStatus + 1;
                        int sub = dataLength - 1;
                        if (sub >= 29 && s[i] == this.slot) {
                            this.dataReceived = true;
                            // The consumed length comes from the reply itself: payload byte 5 read
                            // unsigned, plus 7 with the status byte; e.g. 22 gives 29.
                            int numLimits = s[i + 5] & 0xff;
                            this.settings.mode = s[i + 6];
                            ThresholdSettings cfg = this.settings;
                            // Only modes 0 and 1 are handled; any other mode releases the slot
                            // without loading values.
                            if (cfg.mode != 0 && cfg.mode != 1) {
                                this.state = 1024;
                            } else {
                                // Flag bit 0 must be set for the values to be used; bit 1 enables
                                // the table.
                                if ((s[i + 9] & 1) != 0) {
                                    this.settings.channel = s[i + 7];
                                    this.settings.inverted = s[i + 8] != 0;
                                    this.settings.tableEnabled = (s[i + 9] & 2) != 0;
                                    this.settings.limitA = readInt(s, i + 11);
                                    this.settings.limitB = readInt(s, i + 15);
                                    this.settings.limitC = readInt(s, i + 19);
                                    this.settings.offsetA = readShort(s, i + 23);
                                    this.settings.offsetB = readShort(s, i + 25);
                                    this.settings.offsetC = readShort(s, i + 27);
                                    // Derived slider values: limits 400 and 300 give low 300, high
                                    // 400 and delta 100.
                                    this.lowValue = Math.min(this.settings.limitA, this.settings.limitB);
                                    this.highValue = Math.max(this.settings.limitA, this.settings.limitB);
                                    this.delta = this.settings.limitA - this.settings.limitB;
                                    // The next read covers the extra data still needed, the table
                                    // first and then the mode 1 point; with neither, the read ends
                                    // here and thresholdActive is set.
                                    if (!this.settings.tableEnabled) {
                                        if (this.settings.mode == 1) {
                                            this.state = 256;
                                        } else {
                                            this.state = 1024;
                                            this.thresholdActive = true;
                                            postResult(new NetworkEvent(this, 0, 255));
                                            postNow(this.refreshTask);
                                        }
                                    } else {
                                        this.state = 64;
                                    }
                                    pointer = numLimits + 6;
                                } else {
                                    this.state = 1024;
                                }
                            }
                        }
                        return pointer + 1;
                    }
                    // Table reply: ten 6-byte points starting at payload offset 6, so 66 bytes are
                    // needed.
                    case 128: {
                        int i = pStatus + 1;
                        int sub = dataLength - 1;
                        if (sub >= 66) {
                            if (this.settings.tableEnabled) {
                                int pos = i + 6;
                                for (int j = 0; j < 10; j++) {
                                    this.points[j][0] = readShort(s, pos);
                                    this.points[j][1] = readInt(s, pos + 2);
                                    pos += 6;
                                }
                                if (this.settings.mode == 1) {
                                    this.state = 256;
                                } else {
                                    this.state = 1024;
                                    this.thresholdActive = true;
                                    postResult(new NetworkEvent(this, 0, 255));
                                    postNow(this.refreshTask);
                                }
                                pointer = 66;
                            } else {
                                this.state = 1024;
                            }
                        }
                        return pointer + 1;
                    }
                    // Point reply: little-endian x and y at payload offsets 6 and 8; this
                    // completes the read.
                    case 512: {
                        int i = pStatus + 1;
                        int sub = dataLength - 1;
                        if (sub >= 10) {
                            if (this.settings.mode == 1) {
                                this.settings.pointX = readShort(s, i + 6);
                                this.settings.pointY = readShort(s, i + 8);
                                this.state = 1024;
                                this.thresholdActive = true;
                                postResult(new NetworkEvent(this, 0, 255));
                                postNow(this.refreshTask);
                                pointer = 10;
                            } else {
                                this.state = 1024;
                            }
                        }
                        return pointer + 1;
                    }
                    default:
                        return pointer + 1;
                }
            // Write reply: must be at least as long as the packet sent and start with this slot. A
            // nonzero last byte means success and leads to the release; zero reports the write
            // error.
            case 21:
                if (this.state == 16384) {
                    int i = pStatus + 1;
                    int responseLength = this.dataLength;
                    if (responseLength > 0 && dataLength - 1 >= responseLength && s[i] == this.slot) {
                        int responseLength2 = this.dataLength;
                        if (s[i + responseLength2 - 1] != 0) {
                            this.state = 32768;
                        } else {
                            String message = this.thread.context.getString(R.string.schedule_trigger_write_err);
                            setErrorStatus(message);
                        }
                        pointer = this.dataLength;
                    }
                    return pointer + 1;
                }
                return pointer + 1;
            // UUID lookup reply: 16 UUID bytes, then a big-endian handle; a reply for another UUID
            // is left unconsumed.
            case 22:
                if (this.state == 2) {
                    int i = pStatus + 1;
                    int sub = dataLength - 1;
                    if (sub >= 18) {
                        byte[] uuid = new byte[16];
                        System.arraycopy(s, i, uuid, 0, 16);
                        if (Arrays.equals(uuid, this.uuid)) {
                            this.handle = readShortBE(s, i + 16);
                            if (this.handle == -1) {
                                String message = this.thread.context.getString(R.string.schedule_trigger_not_found);
                                setErrorStatus(message);
                            } else {
                                this.state = 4;
                            }
                            pointer = 18;
                        }
                    }
                    return pointer + 1;
                }
                return pointer + 1;
            // Unrecognised status; consume the whole reply.
            default:
                return dataLength;
        }
    }

    /**
     * An error abandons the exchange by going idle, then passes the message on.
     */
    public final void setErrorStatus(String message) {
        state = 0;
        JalrarenHelper.sendStatus(message);
    }

    /**
     * Sends opcode 19 with the slot. State and slot reset only after the send succeeds, so a
     * failed release is retried by the next poll in the same state.
     */
    public final void releaseSlot() {
        if (sendBytes(new byte[]{19, slot}, 2)) {
            this.state = 0;
            this.slot = -1;
        }
    }

    /**
     * Removes this listener from the endpoint worker before detaching, so no further stream events
     * arrive; after this, sendBytes returns false.
     */
    @Override
    public final void close2() {
        if (this.thread.endpoint != null) {
            Device device = this.thread.endpoint;
            ObjectHandler s = device.ensureWorker();

            HashSet<NetworkEvent.StreamListener> nsListeners = s.listeners;
            if (nsListeners != null) {
                synchronized(nsListeners) {
                    s.listeners.remove(this);
                }
            }
            this.thread.endpoint = null;
        }
        super.close2();
    }

    /**
     * Marks the applet paused and drops to idle, so the next polls send nothing.
     */
    @Override // app.applet.AppletBase
    public final void pause() {
        this.paused = true;
        this.state = 0;
    }

    /**
     * Builds a text view in the applet's text style, starting empty, limited to 32 lines and
     * aligned left (gravity 3); 0 by 0 layout params let the constraints size it.
     */
    @Override
    public final PageHostView createInstance(WidgetElement userProfile) {
        PageHostView.TextPageView view = new PageHostView.TextPageView(this.thread.context, userProfile, this);
        TextStyle typeface = this.textStyle;
        view.setupText(typeface, typeface.textColor, "");
        view.constraints.connect(4096, 4, 0, 4);
        view.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        view.textView.setMaxLines(32);
        view.textView.setGravity(3);
        return view;
    }

    /**
     * Starts from the UUID lookup every time, and turns off auto-reconnect for this thread.
     */
    @Override // app.applet.AppletBase
    public final boolean startApplet() {
        this.enabled = true;
        this.thread.autoReconnect = false;
        state = 1;
        super.startApplet();
        return true;
    }

    /**
     * Returns false when there is no endpoint, which getType treats as a failed send and retries.
     */
    @Override
    public final boolean sendBytes(byte[] buffer, int length) {
        Device device = this.thread.endpoint;
        if (device != null) {
            return device.ensureWorker().send(buffer, length);
        }
        return false;
    }

    /**
     * Accepts only the two codes that dispatch acts on, 10000 and 10001.
     */
    @Override
    public final boolean isSupportedType(int uiType) {
        return uiType >= 10000 && uiType <= 10001;
    }

    @Override
    public final void onEvent(NetworkEvent event) {}

    /**
     * Installs a listener that turns user slider moves into new limits; moves not made by the user
     * are ignored.
     */
    @Override
    public final void onMaxChanged(SliderView sliderView) {
        sliderView.setOnSliderChangeListener(new LayoutListener() {
            @Override
            public final void onItemChanged(SliderView hlView, int position, boolean fromUser) {
                if (fromUser) {
                    pollElapsed = -10000;
                    if (thresholdActive) {
                        // Position is relative to minValue and the gap is kept: min 0, delta -100
                        // and position 250 give low 250 and high 350. Only local values and the
                        // refresh change here; the write to the device goes through dispatch with
                        // code 10000.
                        int value = position + minValue;
                        if (lowValue != value) {
                            lowValue = value;
                            highValue = value + Math.abs(delta);
                            refreshTask.run();
                        }
                    }
                }
            }

            @Override // app.layout2.LayoutListener
            public final void onHidden() { }

            @Override
            public final void onShown() { }
        });
    }

    /**
     * Little-endian, low byte first; e.g. 0x1234 writes 0x34 and then 0x12.
     */
    public static void writeShort(byte[] b, int offset, short s) {
        b[offset] = (byte) (s & 0xFF);
        b[offset + 1] = (byte) ((s >> 8) & 0xFF);
    }

    /**
     * Little-endian 4-byte write, with the least significant byte at offset.
     */
    public static void writeInt(byte[] b, int offset, int i) {
        b[offset] = (byte) (i & 0xFF);
        b[offset + 1] = (byte) ((i >> 8) & 0xFF);
        b[offset + 2] = (byte) ((i >> 16) & 0xFF);
        b[offset + 3] = (byte) ((i >> 24) & 0xFF);
    }

    /**
     * Little-endian 4-byte read, the inverse of writeInt.
     */
    public static int readInt(byte[] buffer, int offset) {
        boolean debug = JalrarenHelper.logging;
        return ((buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8) | ((buffer[offset + 2] & 0xFF) << 16) | ((buffer[offset + 3] & 0xFF) << 24));
    }

    /**
     * Big-endian: bytes 0x12, 0x34 give 0x1234. Used for handles, which getType also sends high
     * byte first.
     */
    public static short readShortBE(byte[] buffer, int offset) {
        boolean debug = JalrarenHelper.logging;
        return (short) ((buffer[offset + 1] & 0xFF) | ((buffer[offset] & 0xFF) << 8));
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234; the short cast makes values above 0x7FFF
     * negative.
     */
    public static short readShort(byte[] buffer, int offset) {
        boolean debug = JalrarenHelper.logging;
        return (short) ((buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8));
    }
    /**
     * Replaces every occurrence of token with the decimal text of value, each search resuming
     * where the last insertion began; e.g. "x=%v, y=%v" with "%v" and 7 gives "x=7, y=7".
     */
    public static void replaceToken(StringBuilder builder, String token, int value) {
        int indexOf = builder.indexOf(token);
        do {
            if (indexOf >= 0) {
                builder.delete(indexOf, token.length() + indexOf);
                builder.insert(indexOf, value);
            }
            indexOf = builder.indexOf(token, indexOf);
        } while (indexOf >= 0);
    }
    /**
     * Settings block written by the write packet and filled from the settings, table and point
     * replies.
     */
    public static final class ThresholdSettings implements Cloneable {
        public int mode;
        public int channel;
        public boolean inverted;
        public boolean tableEnabled;
        public int limitA;
        public int limitB;
        public int limitC;
        public short offsetA;
        public short offsetB;
        public short offsetC;
        public int pointX;
        public int pointY;

        /**
         * Shallow copy through Object.clone; returns null if the copy throws
         * CloneNotSupportedException.
         */
        @Override
        public final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
