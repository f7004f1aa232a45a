/*
 * Edits one alarm on a remote unit. Soft actions 1400–1427 choose the alarm, days and on/off
 * state, and hardware actions step the hour and minute with a delay that shortens as a button is
 * held. Edits are queued as bits in pendingFlags and sent by the periodic getType poll: bit 1
 * selects the alarm and bit 2 writes its definition. Type-27 replies are parsed back into the
 * fields, and setStatus seeds the selection from status text. handleEvent and getTextOverride
 * expose the state to the buttons.
 */
package com.jalraren.mobile.Applets.Impl;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.PageHostView;
import app.device2.Device;
import app.fragment.UiActionRunnable;
import app.layout.ActionButton;
import app.layout.WidgetElement;
import app.logging.AppRuntime;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;

import java.util.Iterator;

public final class JalrarenAlarm extends AppletBase implements NetworkEvent.StreamListener
{
    /**
     * Kept in 0–23 by the wrap-around in dispatch.
     */
    public int hours;
    public int minutes;
    /**
     * Eight bytes copied from a type-27 reply and sent back unchanged in the definition command.
     */
    public final byte[] alarmData = new byte[8];
    /**
     * True means enabled; on the wire the 0x80 bit is set when the alarm is off.
     */
    public boolean toggled;
    /**
     * Bits 0–6 map to actions 1406–1412.
     */
    public int dayMask;
    /**
     * Counts held repeats of an hour or minute key and picks the delay in getRepeatDelay; any soft
     * action resets it.
     */
    public int repeatCount;
    /**
     * -1 means no alarm is selected. Action 1427 or status 15 gives 0, actions 1400–1405 give 1–6
     * and 1419–1426 give 7–14. The wire index is one higher.
     */
    public int selectedIndex;
    public boolean awaitingResponse;
    /**
     * Bit 1 requests the select command and bit 2 the definition command; getType sends each and
     * clears it.
     */
    public int pendingFlags;

    public JalrarenAlarm(AppletSocketThread socket) {
        super(socket);
        this.awaitingResponse = false;
        this.selectedIndex = -1;
        this.dayMask = 0;
        this.repeatCount = 0;
        this.hours = 0;
        this.minutes = 0;
        // Registers this applet as the socket thread's device.
        socket.device = this;
    }
    
    @Override
    public final boolean startApplet() {
        // These thread settings are made before the thread is started below.
        super.enabled = true;
        this.thread.autoReconnect = false;
        this.thread.legacyHandshake = true;
        this.thread.useThreadPool = true;
        try {
            final AppState session = JalrarenHelper.session;

            if (session != null) {
                final Iterator<Device> iterator = session.devices.iterator();

                while (iterator.hasNext()) {

                    final Device next = iterator.next();

                    // Uses the first session device of type 6; with none, the endpoint is left as
                    // it was.
                    if (next.deviceType != 6) continue;

                    this.thread.endpoint = next;

                    break;
                }
            }

            // Start worker thread
            this.thread.start();

            LogHandler.logWarning("AX_AlarmApplet","init");

        } catch (Exception e) {
            // On failure the applet is closed and returns false, skipping the ZoneManager
            // notification and super.startApplet.
            this.close2();
            return false;
        }

        // Notify other components
        ZoneManager.getInstance().onStateChanged(this, true);

        super.startApplet();

        return true;
    }

    @Override
    public final void close2() {

        // Notify state manager of disconnection
        ZoneManager.getInstance().onStateChanged(this, false);

        super.close2();
    }

    @Override
    public final void pause(){
        super.paused = true;
        // Commands that have not yet been sent are dropped while paused.
        this.pendingFlags = 0; // Reset command flags
    }

    @Override
    public final PageHostView createInstance(WidgetElement renderer) {
        final PageHostView.TextPageView textPageView = new PageHostView.TextPageView(this.thread.context, renderer, this);

        textPageView.setupText(this.textStyle, this.textStyle.textColor, "--:--");
        textPageView.constraints.connect(4096,4,0,4);
        textPageView.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0,0));
        textPageView.textView.setMaxLines(1);
        textPageView.textView.setGravity(3);

        // With no alarm selected, the placeholder is replaced by the select-preset prompt.
        if (this.selectedIndex == -1) {
            textPageView.textView.setText(R.string.select_preset);
        }

        return textPageView;
    }

    @Override
    public final boolean isSupportedType(int actionId) {
        // Covers exactly the action ids handled by dispatch, getTextOverride and handleEvent.
        return actionId >= 1400 && actionId <= 1427;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final void onEvent(NetworkEvent event) {
        // Every stream event is reported with status 0x200000, the bit that onStatus tests.
        postResult(new NetworkEvent(this, 2097152, 255));
    }

    @Override
    public final int dispatch(int actionId, final boolean hardwareAction, final boolean hold, final ActionButton soft) {
        if(hardwareAction) {
            // Incremented before the switch, so a first press with repeatCount 0 gets the 500 ms
            // delay and held repeats get shorter ones.
            if(hold) this.repeatCount++;
            switch(actionId) {
                case 1414:
                    // Wraps around, e.g. 23 becomes 24 and then 0. Time edits only refresh the
                    // display; they reach the unit only after action 1418 sets bit 2.
                    if (++this.hours == 24) this.hours = 0;
                    this.sendDisplay(this.getTimeText());
                    postResult(new NetworkEvent(this, 0, 255));
                    // The returned delay in milliseconds paces the next hold repeat. Unhandled
                    // hardware ids fall through and return 0.
                    return getRepeatDelay();
                case 1415:
                    if (--this.hours == -1) this.hours = 23;
                    this.sendDisplay(this.getTimeText());
                    postResult(new NetworkEvent(this, 0, 255));
                    return getRepeatDelay();
                case 1416:
                    if (++this.minutes == 60) this.minutes = 0;
                    this.sendDisplay(this.getTimeText());
                    postResult(new NetworkEvent(this, 0, 255));
                    return getRepeatDelay();
                case 1417:
                    if (--this.minutes == -1) this.minutes = 59;
                    this.sendDisplay(this.getTimeText());
                    postResult(new NetworkEvent(this, 0, 255));
                    return getRepeatDelay();
            }
        } else {
            switch(actionId) {
                case 1400:case 1401:case 1402:case 1403:case 1404:case 1405:
                    // Maps 1400 to 1 up to 1405 to 6.
                    this.selectedIndex = actionId - 1400 + 1;
                    this.pendingFlags |= 1;// Set flag 1
                    postResult(new NetworkEvent(this, 0, 255));
                    break;
                case 1406:case 1407:case 1408:case 1409:case 1410:case 1411:case 1412:
                    // XOR flips one day bit, e.g. 1406 toggles 0x01 and 1412 toggles 0x40.
                    this.dayMask = 1 << actionId - 1406 ^ this.dayMask;
                    postResult(new NetworkEvent(this, 0, 255));
                    break;
                case 1413:
                    this.toggled ^= true;
                    postResult(new NetworkEvent(this, 0, 255));
                    break;
                case 1418:
                    // No event is posted here; the definition goes out on the next poll.
                    this.pendingFlags |= 2;// Set flag 2
                    break;
                case 1419:case 1420:case 1421:case 1422:case 1423:case 1424:case 1425:case 1426:
                    // Maps 1419 to 7 up to 1426 to 14.
                    this.selectedIndex = 7 + (actionId - 1419);
                    this.pendingFlags |= 1;
                    postResult(new NetworkEvent(this, 0, 255));
                    break;
                case 1427:
                    this.selectedIndex = 0;
                    this.pendingFlags |= 1;// Set flag 1
                    postResult(new NetworkEvent(this, 0, 255));
                    break;
            }
            // Any soft action resets the hold counter, so the next hold starts again at the
            // slowest delay.
            this.repeatCount = 0;
        }
        return 0;
    }

    @Override
    public final String getTextOverride(final int actionId, final ActionButton soft) {
        switch(actionId) {
            case 1400:case 1401:case 1402:case 1403:case 1404:case 1405:
                // The preset index follows the same mapping that dispatch uses for selectedIndex.
                return ZoneManager.getInstance().presets[actionId - 1400 + 1].getLabel(soft.getContext());
            case 1419:case 1420:case 1421:case 1422:case 1423:case 1424:case 1425:case 1426:
                return ZoneManager.getInstance().presets[7 + (actionId - 1419)].getLabel(soft.getContext());
            case 1427:
                return ZoneManager.getInstance().presets[0].getLabel(soft.getContext());
        }
        return null;
    }

    @Override
    public final boolean handleEvent(final int actionId, final ActionButton softKey) {
        switch(actionId) {
            case 1400:case 1401:case 1402:case 1403:case 1404:case 1405:
                // Each case reports whether the key's state is currently on.
                return this.selectedIndex == actionId - 1400 + 1;
            case 1406:case 1407:case 1408:case 1409:case 1410:case 1411:case 1412:
                return (1 << actionId - 1406 & this.dayMask) != 0x0;
            case 1413:
                return this.toggled;
            case 1419:case 1420:case 1421:case 1422:case 1423:case 1424:case 1425:case 1426:
                return this.selectedIndex == 7 + (actionId - 1419);
            case 1427:
                return this.selectedIndex == 0;
        }
        return false;
    }

    @Override
    public final int getType() {
        // Use shorter delay while pending operations exist
        int delay = (this.pendingFlags == 0) ? 100 : 10;

        // Check and process pending command flags
        if (AppRuntime.getInstance().connected) {
            // Bit 1 is handled before bit 2, so when both are set the alarm is selected before its
            // definition is written.
            for (int mask = 1; mask <= 2; mask <<= 1) {
                if ((this.pendingFlags & mask) <= 0) continue;

                switch (mask) {
                    case 1:{// Select alarm
                        // The wire index is one higher than selectedIndex. awaitingResponse gates
                        // acceptance of the type-27 reply, which can come before the send returns.
                        this.awaitingResponse = true;

                        // The reply to this select is accepted by parseResponse only while
                        // awaitingResponse is set.
                        this.sendCommand(ByteSearch.formatIndex(this.selectedIndex + 1));

                    } break;
                    case 2: {// Send alarm definition
                        // Build alarm programming command
                        final StringBuilder command = new StringBuilder(32);
                        // Example: selectedIndex 2, hours 7, minutes 30, dayMask 0x1F and toggled
                        // true give "03071E1F"; with toggled false the last byte is 9F.
                        command.append(String.format("%02X%02X%02X%02X",
                                this.selectedIndex + 1,
                                this.hours,
                                this.minutes,
                                this.dayMask | (this.toggled ? 0 : 0x80)));
                        // Append alarm data
                        for (int i = 0; i < 8; ++i) {
                            command.append(ByteSearch.toHex(this.alarmData[i]));
                        }
                        this.sendCommand(command.toString());
                        // Notify listeners
                        this.postResult(new NetworkEvent(this, 0, 255));
                    } break;
                }

                // The flag is cleared after the send call whatever its outcome.
                this.pendingFlags &= ~mask;// Clear flag after processing
            }
        } else {
            // While disconnected, flags stay pending and the poll slows to 800 ms.
            delay = 800;// Reduced polling otherwise
        }

        return delay;
    }

    @Override
    public final void setStatus(final String s) {
        // Parses the first field of the '|'-split status; non-numeric text throws
        // NumberFormatException.
        int selectedNumber = Integer.parseInt(JalrarenHelper.splitChar(s, '|', 4)[0]);

        // Convert status value to alarm index
        this.selectedIndex = selectedNumber;

        // Status 0 means no selection and 15 means alarm 0. Other numbers are kept as they are,
        // e.g. 3 stays 3.
        if (this.selectedIndex == 0) this.selectedIndex = -1;
        else if (this.selectedIndex == 15) this.selectedIndex = 0;

        if (this.selectedIndex >= 0) {
            // Request alarm data when a valid alarm is selected
            this.pendingFlags = 1;
        }
    }

    @Override
    public final int parseResponse(final byte[] data, final int offset, final int length){
        // The first byte of the reply selects how it is handled.
        switch (data[offset]) {
            case 42: {
                this.postResult(new NetworkEvent(this, 0, 255));
                break;
            }
            case 27:
                // A reply needs at least 14 bytes: six header bytes and eight data bytes. Its wire
                // index must equal selectedIndex + 1, e.g. selectedIndex 2 accepts byte 3.
                if (length < 14 || !this.awaitingResponse || this.selectedIndex < 0 || (data[offset + 2] & 0xFF) - 1 != this.selectedIndex) {
                    return 0;
                }

                // Cleared so further type-27 replies are ignored until the next select.
                this.awaitingResponse = false;

                // Parse alarm time
                this.hours = (short)(data[offset + 3] & 0xFF);
                this.minutes = (short)(data[offset + 4] & 0xFF);

                // Update time display
                this.sendDisplay(this.getTimeText());

                // Parse day mask and status
                this.dayMask = (data[offset + 5] & 0x7F);
                // A clear 0x80 bit means enabled, the inverse of the encoding in getType.
                this.toggled = (data[offset + 5] & 0x80) == 0x0;

                // Parse additional alarm data
                System.arraycopy(data, offset + 6, this.alarmData, 0, 8);

                // Notify listeners
                this.postResult(new NetworkEvent(this, 0, 255));
                break;
        }

        // Every path returns 0.
        return 0;
    }

    // Appends the number zero-padded to two decimal digits
    public final void appendTwoDigits(final StringBuilder sb, final int number) {
        // Pads on the left, e.g. 7 becomes "07"; values that already have two or more characters
        // are unchanged.
        final StringBuilder prefix = new StringBuilder(2);
        prefix.append(number);

        while (prefix.length() < 2) {
            prefix.insert(0, '0');
        }

        sb.append(prefix);
    }

    // Helper method to dynamically calculate incremental delay based on repeat count
    public final int getRepeatDelay() {
        // With repeatCount 0 the delay is 500; 1–4 give 200, 5–9 give 150, 10–14 give 125, 15–19
        // give 80, 20–59 give 40 and 60 or more give 20.
        if (this.repeatCount == 0) {
            return 50 * 10;
        } else if (this.repeatCount < 5) {
            return 200;
        } else if (this.repeatCount < 10) {
            return 150;
        } else if (this.repeatCount < 15) {
            return 125;
        } else if (this.repeatCount < 20) {
            return 80;
        } else if (this.repeatCount < 60) {
            return 40;
        }
        return 20;
    }

    // Helper method to get the time as an HH:mm string
    public final String getTimeText() {
        final StringBuilder sb = new StringBuilder(10);
        appendTwoDigits(sb, this.hours);
        sb.append(':');
        appendTwoDigits(sb, this.minutes);

        return sb.toString();
    }

    public final void sendDisplay(final String s) {
        // The display is refreshed only when an alarm is selected.
        if (this.selectedIndex >= 0) {
            postNow(new UiActionRunnable(this, s, 3));
        }
    }

    public final void sendCommand(final String str) {
        // Frames the payload as "1BFF" + payload + CRLF, e.g. "03" becomes "1BFF03\r\n".
        byte[] b = String.format("%02XFF%s\r\n", Integer.valueOf(27), str).getBytes();
        AppRuntime.getInstance().send(b, b.length);
    }

    @Override
    public final boolean onStatus(final int status) {
        // True for the events posted by onEvent.
        return (status & 0x200000) == 2097152;
    }
}
