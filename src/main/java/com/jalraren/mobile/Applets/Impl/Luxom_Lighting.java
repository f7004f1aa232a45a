/*
 * Controls lights over a ';'-framed text socket, keeping one row per actuator address in a fixed
 * table that widgets, replies and the outbound pump all share. Each widget key "addr|opt" is
 * parsed once by indexOf, cached on the widget and mapped to a row. User events from dispatch and
 * the slider listener only change a row's value and action state. The socket thread calls getType
 * repeatedly, which sends poll, on, off or brightness commands for rows whose state asks for one.
 * getCommandCode parses the replies and writes values back through setState, which also posts
 * presence, daylight and network tasks.
 */
package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.PageHostView;
import app.device.FontStyle;
import app.device.TextViewHelper;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout.TextStyle;
import app.layout.WidgetElement;
import app.layout2.LayoutListener;
import app.logging.NetworkEvent;
import app.tasks.DeviceTask;
import app.tasks.IndexedTask;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaValue;

/**
 * Applet for Luxom lighting. Keeps a table of actuators addressed by the
 * widgets' keys and exchanges ';'-terminated text commands with the controller.
 */
public final class Luxom_Lighting extends AppletBase {

    // Returned by getInitialData().
    public static final byte[] initPacket = {
            -0x80, 0x25, 0x00, 0x00, 0x00, 0x08, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x14,
            -0x80, -0x80, 0x00, 0x00, 0x00
    };

    /**
     * Capacity of entries; once 512 rows are in use, findOrAddSlot returns -1 for new addresses,
     * so further widgets get no row.
     */
    private static final int MAX_DEVICES = 512;

    // entries[i] = { addr, opt, state, value }
    //   addr  = device address (hi<<8 | lo)
    //   opt   = second value of the widget key
    //   state = 0..7 internal action state
    //   value = 0..255 brightness
    public final int[][] entries = new int[MAX_DEVICES][4];
    /**
     * Rows 0..entryCount-1 are valid and every loop stops here. Java zero-fills the table, so a
     * newly added row starts in state 0 and is polled on the next getType pass.
     */
    public int entryCount = 0;

    // Groups and flags parsed from the status string.
    public int daylightGroup;
    public boolean daylightEnabled;
    /**
     * Filled by setStatus; setState compares these groups with a row's address, not with its slot
     * index.
     */
    public int presenceGroup;
    public boolean presenceEnabled;

    // Internal state
    public int idleTime = 0;       // ms since the last poll was sent
    /**
     * Holds a slot index, not an address. *Z,0 consumes it and resets it to -1; *Z,1 applies a
     * value but leaves it set.
     */
    public int pendingIndex = -1;  // slot latched by the last *A message
    /**
     * Shared by all rows, so a hold on one light reverses relative to the last dim on any light.
     */
    public boolean lastOn = false; // last dimming direction (true = up)

    /**
     * Registers itself as the thread's device.
     */
    public Luxom_Lighting(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    @Override
    public boolean isBticinoApplet() {
        return true;
    }

    @Override
    public byte[] getInitialData() {
        // Returns the shared static array itself, not a copy.
        return initPacket;
    }

    @Override
    public boolean startApplet() {
        this.enabled = true;

        // Index 1 starts through startIfPresent. Index 2 starts through startWith((byte) 0) and
        // sets ';' framing first. Any other index, or a failed start, returns false without
        // calling super.startApplet, though enabled is already true.
        int method = this.getCurrentIndex();
        if (method != 1) {
            if (method == 2 && this.startWith((byte) 0)) {
                // Bind the thread to ';'-terminated framing
                AppletSocketThread thread = this.thread;
                // Set before super.startApplet runs, so the framing is in place when the base
                // start happens.
                thread.terminatorMode = true;
                thread.endMarker = ';';
                thread.altEndMarker = '\0';
                super.startApplet();
                return true;
            }
        } else if (this.startIfPresent()) {
            super.startApplet();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Accessors used by the layout engine / socket thread
    // ------------------------------------------------------------------

    @Override
    public int getValue(Object control) {
        // indexOf may add a row as a side effect, so asking for a new widget's value creates its
        // slot with value 0.
        int idx = this.indexOf(control);
        if (idx >= 0) {
            return this.entries[idx][3];
        }
        return 0;
    }

    @Override
    public int getMaxValue(Object control) {
        // Brightness runs 0..255, the range sendCommand encodes as two hex digits.
        return 0xFF;
    }

    @Override
    public String getLabel(Object control) {
        int v = getValue(control);
        if (v == 1) return "1";
        // Scales 0..255 to a rounded percentage: 128 gives 12800/255 = 50.2, shown as "50", and
        // 255 gives "100". A raw 1 would round to "0", so it is shown as "1".
        return Integer.toString(Math.round(v * 100f / 255f));
    }

    @Override
    public boolean isSupportedType(int type) {
        // 0x640..0x644 are 1600..1604, the five event types handled by dispatch.
        return type >= 0x640 && type <= 0x644;
    }

    @Override
    public boolean handleEvent(int type, ActionButton control) {
        boolean result = false;
        switch (type) {
            case 1600: {
                int idx = this.indexOf(control);
                if (idx >= 0 && this.entries[idx][3] > 0) return true;
                break;
            }
            case 1601: {
                int idx = this.indexOf(control);
                if (idx >= 0) return this.entries[idx][3] == 0;
                break;
            }
            case 1602: {
                int idx = this.indexOf(control);
                if (idx >= 0 && this.entries[idx][3] > 0) return true;
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public int dispatch(int type, boolean extended, boolean hold, ActionButton control) {
        // Controls without a resolvable key return 0 and change nothing.
        int idx = this.indexOf(control);
        if (idx < 0) return 0;

        switch (type) {
            case 1600: {
                // An extended press with hold marks the button and may start dimming. The later
                // plain release then stops the dim instead of toggling. A plain press without that
                // mark toggles between off (value 0, state 5) and full (255, state 4).
                if (extended) {
                    if (hold) {
                        if (!control.confirmRequired) {
                            control.confirmRequired = true;
                        }
                        // Only rows whose widget option is 0 dim. Value 0 dims up and value 255
                        // dims down, since up stays false. A middle value such as 100 goes the
                        // opposite way to the last dim.
                        if (this.entries[idx][1] == 0) {
                            // Start dimming: up from off, down from full, else reverse the last direction
                            boolean up = false;
                            if (this.entries[idx][3] == 0) {
                                up = true;
                            } else if (this.entries[idx][3] != 0xFF) {
                                up = !lastOn;
                            }
                            // 6 and 7 are the dim-up and dim-down states that getType steps by 7.
                            this.entries[idx][2] = up ? 6 : 7;
                            lastOn = up;
                        }
                    }
                    // Extended events return 600 to the caller; every other path returns 0.
                    return 600;
                }
                if (!control.confirmRequired) {
                    if (this.entries[idx][3] > 0) {
                        this.setState(idx, 0, 5);
                    } else {
                        this.setState(idx, 0xFF, 4);
                    }
                    break;
                }
                // Release after a hold: clears the mark and ends a running dim by moving state 6
                // or 7 to 2. The value stays as last reported.
                control.confirmRequired = false;
                if (this.entries[idx][2] == 6 || this.entries[idx][2] == 7) {
                    this.entries[idx][2] = 2;
                }
                break;
            }
            case 1601: {
                // 1601 forces off and 1602 forces full on; getType sends *C for state 5 and *S for
                // state 4.
                this.setState(idx, 0, 5);
                break;
            }
            case 1602: {
                this.setState(idx, 0xFF, 4);
                break;
            }
            case 1603: {
                // While extended is true, 1603 sets dim-up. On the non-extended event it ends an
                // active dim. 1604 below does the same downward.
                lastOn = extended;
                if (extended) {
                    this.entries[idx][2] = 6;
                } else if (this.entries[idx][2] == 6 || this.entries[idx][2] == 7) {
                    this.entries[idx][2] = 2;
                }
                break;
            }
            case 1604: {
                lastOn = extended;
                if (extended) {
                    this.entries[idx][2] = 7;
                } else if (this.entries[idx][2] == 6 || this.entries[idx][2] == 7) {
                    this.entries[idx][2] = 2;
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    @Override
    public byte[] getResponseData() {
        return new byte[]{0};
    }

    @Override
    public void onMaxChanged(SliderView slider) {
        slider.setOnSliderChangeListener(new LayoutListener() {
            @Override
            public void onItemChanged(SliderView slider, int index, boolean fromUser) {
                // Only user moves are acted on; programmatic slider changes are ignored.
                if (!fromUser) return;
                int idx = Luxom_Lighting.this.indexOf(slider);
                if (idx >= 0) {
                    // The slider position is used directly as the 0..255 value. State 3 makes the
                    // next getType pass send *A followed by that value.
                    Luxom_Lighting.this.setState(idx, index, 3);
                }
            }

            @Override
            public void onHidden() {
            }

            @Override
            public void onShown() {
            }
        });
    }

    // ------------------------------------------------------------------
    // Terminator handling
    // ------------------------------------------------------------------

    @Override
    public int getCommandCode(String data) {
        // Parses one or more ';'-terminated responses and returns the
        // position after the last one.
        int len = data.length();
        // A leading ';' is skipped.
        int start = (len > 0 && data.charAt(0) == ';') ? 1 : 0;

        while (true) {
            // lastPos = position of the terminating ';' (-1 if none)
            int lastPos = start;
            int nextStart;
            // Scans from start to the next ';'. If there is none, lastPos becomes -1 and nextStart
            // the data length, so an unterminated tail is counted as consumed without being
            // applied.
            while (true) {
                if (lastPos >= len) {
                    nextStart = lastPos;
                    lastPos = -1;
                    break;
                }
                if (data.charAt(lastPos) == ';') {
                    nextStart = lastPos + 1;
                    break;
                }
                lastPos++;
            }
            // Step back over a ';' directly before the terminator
            if (lastPos > 0 && data.charAt(lastPos - 1) == ';') {
                // For an empty segment (a ';' right after the previous one), lastPos moves before
                // start, so the length check below skips it.
                lastPos = lastPos - 1;
            }

            // The five characters from '*' form a prefix such as "*A,0,"; srcIdx + 5 > lastPos
            // means no payload fits. Example: "*A,0,1,2F;*Z,0,80;" first latches the row for
            // address 0x12F from payload "1,2F". Then *Z at index 10 with payload "80" stores 128
            // there with state 2, and 18 is returned.
            int srcIdx = data.indexOf('*', start);
            if (srcIdx < 0 || lastPos < 0 || srcIdx + 5 > lastPos) {
                // No complete command in this response: nothing to apply
            } else if (data.startsWith("*C,0,", srcIdx)) {
                // *C (off) and *S (on) apply only to rows whose widget option is 1. parseAddress
                // adds unknown addresses as new rows, which are then polled.
                int opt = this.parseAddress(data.substring(srcIdx + 5, lastPos));
                this.pendingIndex = opt;
                if (opt >= 0 && this.entries[opt][1] == 1) {
                    this.setState(opt, 0, 2);
                }
                this.pendingIndex = -1;
            } else if (data.startsWith("*S,0,", srcIdx)) {
                int opt = this.parseAddress(data.substring(srcIdx + 5, lastPos));
                this.pendingIndex = opt;
                if (opt >= 0 && this.entries[opt][1] == 1) {
                    this.setState(opt, 0xFF, 2);
                }
                this.pendingIndex = -1;
            } else if (data.startsWith("*A,0,", srcIdx)) {
                // Only latches the slot; the value arrives in the following *Z.
                this.pendingIndex = this.parseAddress(
                        data.substring(srcIdx + 5, lastPos));
            } else if (data.startsWith("*Z,0,", srcIdx)) {
                // Value for the latched address -> apply it
                if (lastPos - srcIdx - 5 >= 2 && this.pendingIndex >= 0) {
                    // At least two payload characters are required. A non-hex payload gives -1 and
                    // is dropped, but the latch is cleared either way.
                    int value = parseHexOrNegative(
                            data.substring(srcIdx + 5, lastPos));
                    if (value >= 0) {
                        this.setState(this.pendingIndex, value, 2);
                    }
                }
                this.pendingIndex = -1;
            } else if (data.startsWith("*Z,1,", srcIdx)
                    && lastPos - srcIdx - 5 >= 2 && this.pendingIndex >= 0) {
                // Same as *Z,0, except pendingIndex stays set afterwards.
                int value = parseHexOrNegative(
                        data.substring(srcIdx + 5, lastPos));
                if (value >= 0) {
                    this.setState(this.pendingIndex, value, 2);
                }
            }

            // Returns the index just past the last ';' handled, or the data length; the loop only
            // continues while data remains.
            if (nextStart >= len) {
                return nextStart;
            }
            start = nextStart;
        }
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    public int indexOf(Object control) {
        // Each widget type keeps its "addr|opt" key in a different field and reuses three int
        // fields as a cache. The marker is -1 until parsed, then 1 with addr and opt stored.
        // Example: "303|1" gives addr 303, opt 1. A null key, another type, an address of 0 or
        // below, a full table or any exception returns -1. A failed parse leaves the marker at -1,
        // so it is retried.
        int addr;
        int opt;
        try {
            if (control instanceof ActionButton) {
                if (((ActionButton) control).dataKey == null) {
                    opt = -1;
                    addr = -1;
                } else if (((ActionButton) control).minWidth == -1) {
                    String[] parts = JalrarenHelper.splitChar(
                            ((ActionButton) control).dataKey, '|', 2);
                    addr = Integer.parseInt(parts[0]);
                    opt = Integer.parseInt(parts[1]);
                    // Cache via reused int fields so we don't re-parse
                    ((ActionButton) control).minWidth = 1;
                    ((ActionButton) control).focusedIndex = addr;
                    ((ActionButton) control).hoverIndex = opt;
                } else {
                    addr = ((ActionButton) control).focusedIndex;
                    opt = ((ActionButton) control).hoverIndex;
                }
            } else if (control instanceof SliderView) {
                if (((SliderView) control).variableLabel == null) {
                    opt = -1;
                    addr = -1;
                } else if (((SliderView) control).preset == -1) {
                    String[] parts = JalrarenHelper.splitChar(
                            ((SliderView) control).variableLabel, '|', 2);
                    addr = Integer.parseInt(parts[0]);
                    opt = Integer.parseInt(parts[1]);
                    ((SliderView) control).preset = 1;
                    ((SliderView) control).source = addr;
                    ((SliderView) control).passive = opt;
                } else {
                    addr = ((SliderView) control).source;
                    opt = ((SliderView) control).passive;
                }
            } else if (control instanceof TextElement) {
                if (((TextElement) control).formatPattern == null) {
                    opt = -1;
                    addr = -1;
                } else if (((TextElement) control).stateX == -1) {
                    String[] parts = JalrarenHelper.splitChar(
                            ((TextElement) control).formatPattern, '|', 2);
                    addr = Integer.parseInt(parts[0]);
                    opt = Integer.parseInt(parts[1]);
                    ((TextElement) control).stateX = 1;
                    ((TextElement) control).stateY = addr;
                    ((TextElement) control).stateZ = opt;
                } else {
                    addr = ((TextElement) control).stateY;
                    opt = ((TextElement) control).stateZ;
                }
            } else {
                opt = -1;
                addr = -1;
            }

            if (addr >= 0) {
                int idx = this.findOrAddSlot(addr);
                // Written on every call, so the last control resolved for an address decides its
                // option.
                this.entries[idx][1] = opt;
                return idx;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Payload is one hex digit, a comma and hex low bits: "1,2F" gives (1 << 8) | 0x2F = 303. A
     * longer first part or a non-hex part yields -1. A new address gets a row.
     */
    public int parseAddress(String hex) {
        // "<hi>,<lo>" -> int with hi = high byte
        if (hex.length() < 3 || hex.charAt(1) != ',') return -1;
        int hi = Character.digit(hex.charAt(0), 16);
        if (hi < 0) return -1;
        int lo = parseHexOrNegative(hex.substring(2));
        if (lo < 0) return -1;
        return this.findOrAddSlot((hi << 8) | lo);
    }

    /**
     * Returns -1 instead of throwing. Input such as "-5" also comes back negative and fails the
     * callers' >= 0 checks.
     */
    private static int parseHexOrNegative(String text) {
        try {
            return Integer.parseInt(text, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Linear search over used rows. An address of 0 or below is never stored and returns -1, as
     * does a new address once all 512 rows are taken.
     */
    public int findOrAddSlot(int addr) {
        int idx = -1;
        if (addr > 0) {
            for (int i = 0; i < this.entryCount; i++) {
                if (this.entries[i][0] == addr) {
                    return i;
                }
            }
            if (this.entryCount < MAX_DEVICES) {
                idx = this.entryCount;
                this.entries[idx][0] = addr;
                this.entryCount++;
            }
        }
        return idx;
    }

    /**
     * Writes value and state without range checks. States 0 and 1 only change the row. From state
     * 2 up, it posts a presence task if the row's address equals presenceGroup and a daylight task
     * if it equals daylightGroup. A NetworkEvent is posted every time.
     */
    public void setState(int idx, int value, int newState) {
        if (idx < 0) return;
        this.entries[idx][3] = value;
        this.entries[idx][2] = newState;
        if (newState >= 2) {
            if (this.presenceEnabled && this.entries[idx][0] == this.presenceGroup) {
                this.postNow(new DeviceTask(this, idx, 1));
            }
            if (this.daylightEnabled && this.entries[idx][0] == this.daylightGroup) {
                this.postNow(new IndexedTask(this, idx, 1));
            }
            this.postResult(new NetworkEvent(this, 0, 0xFF));
        }
    }

    // ------------------------------------------------------------------
    // Main outbound pump - called from socket thread
    // ------------------------------------------------------------------

    @Override
    public int getType() {
        // Returns the wait in ms before the next call. After a pause, onIdle resets every row to
        // poll and 1000 is returned; while disconnected nothing is sent and 800 is returned.
        if (this.paused) {
            this.paused = false;
            this.onIdle();
            return 1000;
        }
        if (!this.thread.connected) {
            return 800;
        }

        // Serves every row in one pass. Success sets state 2 inside sendCommand; a failed send
        // leaves the state unchanged, so the next pass retries it.
        for (int i = 0; i < this.entryCount; i++) {
            switch (this.entries[i][2]) {
                case 0: // new -> send poll
                    // idleTime restarts here, so a row left in state 1 waits 2500 ms, 25 passes of
                    // 100 ms, from the latest poll of any row.
                    this.sendSimpleCommand(i, 1, "*P,0,");
                    this.idleTime = 0;
                    break;
                case 1: // awaiting reply -> after 2.5 s poll again
                    if (this.idleTime >= 2500) {
                        this.entries[i][2] = 0;
                    }
                    break;
                case 2: // nothing pending
                    break;
                case 3: { // user set brightness value
                    this.sendCommand(i, "*A,0,", this.entries[i][3]);
                    break;
                }
                case 4: // turn on
                    this.sendSimpleCommand(i, 2, "*S,0,");
                    break;
                case 5: // turn off
                    this.sendSimpleCommand(i, 2, "*C,0,");
                    break;
                case 6: { // hold -> step UP by 7
                    // Steps from the last reported value: 250 caps at 255 and 3 floors at 0. A
                    // successful send drops the row to state 2, so each pass that sees state 6 or
                    // 7 sends one step.
                    int v = this.entries[i][3] + 7;
                    if (v > 0xFF) v = 0xFF;
                    this.sendCommand(i, "*A,0,", v);
                    break;
                }
                case 7: { // hold -> step DOWN by 7
                    int v = this.entries[i][3] - 7;
                    if (v < 0) v = 0;
                    this.sendCommand(i, "*A,0,", v);
                    break;
                }
            }
        }
        // Advanced once per pass, matching the 100 ms returned.
        this.idleTime += 100;
        return 100;
    }

    public boolean sendSimpleCommand(int idx, int dir /* unused */, String prefix) {
        // -1 tells sendCommand to send the address part only.
        return this.sendCommand(idx, prefix, -1);
    }

    /**
     * Builds and sends {@code <prefix><hi>,<lo>;}, followed by
     * {@code *Z,0<vv>;} when a value is given (value != -1).
     * Returns true when the data was sent.
     */
    public boolean sendCommand(int idx, String prefix, int value) {
        // Example: address 0x12F, prefix "*A,0," and value 128 produce "*A,0,1,2F;*Z,080;". A low
        // byte of 0x05 is written "05", and only the low 8 bits of the value are encoded.
        StringBuilder sb = new StringBuilder(40).append(prefix);
        sb.append(Integer.toHexString((this.entries[idx][0] >> 8) & 0xFF).toUpperCase());
        if (sb.length() < 2) sb.insert(0, '0');
        sb.append(',');
        int mark = sb.length();
        sb.append(Integer.toHexString(this.entries[idx][0] & 0xFF).toUpperCase());
        if (sb.length() - mark < 2) sb.insert(mark, '0');
        sb.append(';');
        if (value != -1) {
            sb.append("*Z,0");
            mark = sb.length();
            sb.append(Integer.toHexString(value & 0xFF).toUpperCase());
            if (sb.length() - mark < 2) sb.insert(mark, '0');
            sb.append(';');
        }
        // The count passed is the string length, which equals the getBytes() length for this ASCII
        // text.
        if (this.sendBytes(sb.toString().getBytes(), sb.length())) {
            this.entries[idx][2] = 2;
            return true;
        }
        return false;
    }

    @Override
    public void onIdle() {
        // Every row returns to state 0, so the next getType pass re-polls all known addresses;
        // values are kept.
        this.idleTime = 0;
        for (int i = 0; i < this.entryCount; i++) {
            this.entries[i][2] = 0;
        }
    }

    @Override
    public void setStatus(String data) {
        // Expects "presenceGroup|YES|daylightGroup|NO" with decimal groups; YES matches
        // case-insensitively and anything else disables. A non-numeric daylight group throws
        // NumberFormatException after the presence fields are already set.
        String[] parts = JalrarenHelper.splitChar(data, '|', 4);
        // Only the low byte is kept, as an unsigned value. For example, 200 is stored as 200.
        this.presenceGroup = Integer.parseInt(parts[0]) & 0xFF;
        this.presenceEnabled = "YES".equalsIgnoreCase(parts[1]);
        this.daylightGroup = Integer.parseInt(parts[2]) & 0xFF;
        this.daylightEnabled = "YES".equalsIgnoreCase(parts[3]);
    }

    @Override
    public void close2() {
        super.close2();
    }

    @Override
    public int getTimeoutMs() {
        return 30_000;
    }

    // Builds the widget view with two single-line labels.
    @Override
    public PageHostView createInstance(WidgetElement element) {
        // The view gets the thread's context and a reference to this applet.
        LightingView view = new LightingView(this.thread.context, element, this);
        TextStyle style = this.textStyle;

        // Container for the two labels
        view.container2 = new LinearLayout(view.getContext());
        view.container2.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        // Id 4098 is the id the constraint calls below refer to, so it is set first.
        view.container2.setId(4098);
        // Sides 1 to 4 are ConstraintSet LEFT, RIGHT, TOP and BOTTOM, each tied to id 0, the
        // parent. With a 0x0 size, the container stretches over the whole view.
        view.constraints.connect(view.container2.getId(), 1, 0, 1);
        view.constraints.connect(view.container2.getId(), 2, 0, 2);
        view.constraints.connect(view.container2.getId(), 3, 0, 3);
        view.constraints.connect(view.container2.getId(), 4, 0, 4);

        view.upperLabel = new AXTextView(view.getContext());
        // Gravity 3 is Gravity.LEFT. The applet text style is applied first, then the style's
        // colour and typeface.
        view.upperLabel.setGravity(3);
        view.upperLabel.setMaxLines(1);
        view.upperLabel.setAllCaps(false);
        TextViewHelper.applyTextStyle(view.upperLabel, view.container.applet);
        view.upperLabel.setTextColor(style.getTextColor());
        view.upperLabel.setTypeface(style.getTypeface());
        view.upperLabel.setText("");

        view.lowerLabel = new AXTextView(view.getContext());
        view.lowerLabel.setGravity(3);
        view.lowerLabel.setMaxLines(1);
        view.lowerLabel.setAllCaps(false);
        TextViewHelper.applyTextStyle(view.lowerLabel, view.container.applet);
        view.lowerLabel.setTextColor(style.getTextColor());
        view.lowerLabel.setTypeface(style.getTypeface());
        view.lowerLabel.setText("");

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each label spans the full width at its own
        // height, upper above lower.
        view.container2.addView(view.upperLabel, new LinearLayout.LayoutParams(-1, -2));
        view.container2.addView(view.lowerLabel, new LinearLayout.LayoutParams(-1, -2));
        view.addView(view.container2);
        return view;
    }

    /**
     * Widget view holding two single-line labels.
     */
    public static final class LightingView extends PageHostView {

        public LinearLayout container2;
        public AXTextView upperLabel;
        public AXTextView lowerLabel;

        public LightingView(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            FontStyle font;
            YogaValue widthMode;
            // The zone holder's font and line height win over the applet style's.
            if (this.container.zoneHolder != null) {
                font = this.container.zoneHolder.getFontRef();
                widthMode = this.container.zoneHolder.getLineHeight();
            } else {
                TextStyle applet = this.container.applet;
                font = applet.background;
                widthMode = applet.lineHeight;
            }
            // Lower the shared font size to the label's actual text size
            if (font != null && font.typeface != null
                    && widthMode != YogaValue.UNDEFINED) {
                // Example: shared 40 and label 32 gives 32, and a shared 0 takes the label size. A
                // label size of 0 never lowers a nonzero shared size.
                float size = this.upperLabel.getTextSize();
                if (font.textSize == 0 ||
                        (font.textSize > size && size > 0)) {
                    font.textSize = size;
                }
            }
        }
    }
}
