/*
 * Drives devices and scenes on an HTTP controller for layout widgets, keeping one row per widget
 * binding in a fixed 512-row int table. Each widget carries a pipe separated key that getSlotState
 * parses once and caches, and findOrAddSlot maps that key to a table row. Button presses, slider
 * drags and the periodic getType pass move each row through numbered states. getType turns those
 * states into REST requests through sendRequest: polls for rows that need a reading and at most
 * one pending command per pass. Poll replies come back through responseHandler, which parses the
 * JSON value into the row and posts a NetworkEvent.
 */
package com.jalraren.mobile.Applets.Impl;

import android.util.Base64;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.async.ResponseHandler;
import app.core.AppHelper;
import app.device.AesCipher;
import app.device.Base91Codec;
import app.device.Charsets;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout2.LayoutListener;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.DispatchTask3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row state codes in column 1, as the code uses them: 0 needs a first poll, 1 has given up
 * polling, 2 and 3 are parked by reset, 4 is polling with retries, 5 has a refresh poll due and 6
 * is settled. States 7 to 14 are pending commands (setValue, on, off, level increase, level
 * decrease, stop level change, program, colour) that getType sends before returning the row to 6.
 */
public final class Fibaro_Lighting extends AppletBase
{

    /**
     * setStatus passes these bytes, with the project GUID and a fixed four-character tag, to
     * ByteSearch.search to get the Rc4Cipher key for the stored password.
     */
    public static final byte[] KEY = "AXR$".getBytes();

    /**
     * Number of rows in use. Rows 0 to count-1 are live, and findOrAddSlot appends at index count
     * until it reaches 512.
     */
    public int count;
    // Rows: [0] id, [1] state, [2] value, [3] poll flags and countdown,
    // [4] kind | type << 8 | channel << 16 (bit 24 marks a float value)
    public final int[][] table;
    /**
     * Time left until getType marks settled device rows for a refresh poll. getType subtracts 100
     * per pass and reloads it from pollInterval once it reaches zero or below.
     */
    public int pollCountdown;
    /**
     * sendRequest places these in the request URI's user info and builds a Basic Authorization
     * header from them; setStatus fills them, decrypting the password first.
     */
    public String user;
    public String password;
    /**
     * Refresh period; setStatus raises anything under 500 to 500. With the default 5000, a settled
     * device is re-polled every 50 passes of getType.
     */
    public int pollInterval;
    /**
     * One handler serves every poll request. The tag it receives is the polled table row, so the
     * handler writes results straight into the table.
     */
    public ResponseHandler responseHandler;

    /**
     * Starts with no rows, no credentials and a 5000 poll interval until setStatus runs, and
     * stores this applet in the thread's device field.
     */
    public Fibaro_Lighting(final AppletSocketThread appletSocketThread) {
        super(appletSocketThread);
        this.count = 0;
        this.table = new int[512][5];
        this.pollCountdown = 0;
        this.user = null;
        this.password = null;
        this.pollInterval = 5000;
        this.responseHandler = new ResponseHandler() {
            // Runs when a poll request completes; the tag is the int[] row that was polled.
            @Override
            public final void onResponse(final InputStream inputStream, final HttpURLConnection httpURLConnection, final Object tag) {
                try {
                    final int[] slot = (int[])tag;
                    // Clearing bit 31, the in-flight mark, comes first, so getType's refresh scan
                    // can select the row again whatever the outcome.
                    slot[3] &= Integer.MAX_VALUE;
                    switch (httpURLConnection.getResponseCode()) {
                        // Any other status drains the body and the error stream and leaves the
                        // row's state alone, so a row in state 4 is retried by getType once its
                        // countdown runs out.
                        default: {
                            if (inputStream != null) {
                                while (inputStream.read() != -1) {}
                            }
                            final InputStream errorStream = httpURLConnection.getErrorStream();
                            if (errorStream != null) {
                                while (errorStream.read() != -1) {}
                                errorStream.close();
                                return;
                            }
                            break;
                        }
                        // A 404 is logged with its URL and otherwise treated like other failures.
                        case 404: {
                            LogHandler.logWarning("Fibaro Lighting Applet", "404 Not found: " + httpURLConnection.getURL());
                            if (inputStream != null) {
                                while (inputStream.read() != -1) {}
                                return;
                            }
                            break;
                        }
                        // Any 2xx reply is parsed, and only a body that parseResponse accepts
                        // changes the row's state.
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        case 204:
                        case 205:
                        case 206: {
                            try {
                                final String body = AppHelper.readAsString(inputStream);
                                if (body != null && parseResponse(Fibaro_Lighting.this, body, slot)) {
                                    // States 0 to 5 (waiting, given up, parked, retrying or
                                    // refresh due) become settled 6. A pending command in 7 to 14
                                    // that was queued while the poll ran is not overwritten.
                                    if (slot[1] <= 5) {
                                        slot[1] = 6;
                                    }
                                    // Signals the change through postResult only after a reply has
                                    // been parsed.
                                    Fibaro_Lighting.this.postResult(new NetworkEvent(this, 0, 255));
                                    return;
                                }
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        };
        appletSocketThread.device = this;
    }

    /**
     * Writes the value from a device JSON reply into slot[2]. The value may sit at the top level
     * or inside a properties object. Returns false only on JSONException; a value of another JSON
     * type, or a missing value for non-colour types, leaves slot[2] unchanged but still returns
     * true.
     */
    public static boolean parseResponse(final Fibaro_Lighting lighting, final String json, final int[] slot) {
        boolean parsed = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            final JSONObject properties = jsonObject.optJSONObject("properties");
            if (properties != null) {
                jsonObject = properties;
            }
            // The type comes from bits 8 to 15 of column 4. Types 21 and 22 take the channel-aware
            // branch below.
            final int deviceType = (slot[4] & 0xFF00) >> 8;
            if (deviceType != 21 && deviceType != 22) {
                final Object value = jsonObject.opt("value");
                if (value instanceof Integer) {
                    slot[2] = (Integer)value;
                }
                else if (value instanceof Boolean) {
                    // Booleans are stored as 1 or 0, which the on/off checks in handleEvent read
                    // as on or off.
                    slot[2] = (((Boolean)value) ? 1 : 0);
                }
                else if (value instanceof String) {
                    // Numeric strings are stored as float bits, and bit 24 of slot[4] is set.
                    // Labels for types 10 to 14 then format the value as a float, so "21.5" shows
                    // as 21.50 in a locale with a decimal point.
                    try {
                        slot[2] = Float.floatToIntBits(Float.parseFloat((String)value));
                        slot[4] |= 16777216;
                    }
                    catch (NumberFormatException ex2) {
                        ex2.printStackTrace();
                    }
                }
                else if (value instanceof Double) {
                    // Doubles are narrowed to float and flagged the same way as numeric strings.
                    slot[2] = Float.floatToIntBits(((Double)value).floatValue());
                    slot[4] |= 16777216;
                }
            }
            else {
                // Channels 1 to 4 read their part of the comma separated colour value
                final int channel = (slot[4] & 0xFF0000) >> 16;
                // Channels 1 to 4 take element channel-1 of the split colour string, so for the
                // value 255,128,0,10 channel 2 reads 128.
                if (channel == 1 || channel == 2 || channel == 3 || channel == 4) {
                    slot[2] = Integer.parseInt(JalrarenHelper.splitChar(jsonObject.getString("value"), ',', 4)[channel - 1]);
                }
                else {
                    // Any other channel reads value as an integer. A value that cannot be read as
                    // a number throws JSONException, so the method returns false.
                    slot[2] = jsonObject.getInt("value");
                }
            }
            parsed = true;
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return parsed;
    }

    /**
     * Handles a button action for the row bound to the button, and acts mostly when down is false.
     * Nothing happens until the row is past its first poll (state above 4). Ramp actions return
     * 400 for a press without longPress; every other path returns 0. Each branch sets a target
     * value in column 2 and a pending state in column 1, which the next getType pass turns into a
     * request.
     */
    @Override
    public final int dispatch(final int action, final boolean down, final boolean longPress, final ActionButton actionButton) {
        // The lookup also wakes rows parked by reset, turning 2 into 6 and 3 into 0, before the
        // state check below runs.
        final int index = this.findOrAddSlot(this.getSlotState(actionButton));
        if (index >= 0 && this.table[index][1] > 4) {
            switch (action) {
                // Toggle: a nonzero value counts as on, so 0 goes to 100 and anything else goes to
                // 0. Types 0, 21, 22, 27 and 28 queue off (9) or on (8), types 1 and 26 queue
                // setValue (7) with the new level, and other types change only the cached value.
                case 10000:
                case 10016:
                    if (!down) {
                        boolean isOn;
                        if (this.table[index][2] != 0) {
                            isOn = true;
                        }
                        else {
                            isOn = false;
                        }
                        this.table[index][2] = (isOn ? 0 : 100);
                        switch ((this.table[index][4] & 0xFF00) >> 8) {
                            case 0:
                            case 21:
                            case 22:
                            case 27:
                            case 28: {
                                this.table[index][1] = (isOn ? 9 : 8);
                                break;
                            }
                            case 1:
                            case 26: {
                                this.table[index][1] = 7;
                                break;
                            }
                        }
                    }
                    break;
                // Off actions store 0. Here types 23 to 25 join the switch group, unlike in the
                // toggle above.
                case 10001:
                case 10014:
                case 10023:
                    if (!down) {
                        this.table[index][2] = 0;
                        switch ((this.table[index][4] & 0xFF00) >> 8) {
                            case 0:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 27:
                            case 28: {
                                this.table[index][1] = 9;
                                break;
                            }
                            case 1:
                            case 26: {
                                this.table[index][1] = 7;
                                break;
                            }
                        }
                    }
                    break;
                // On actions store 100 and queue on (8), or setValue for types 1 and 26.
                case 10002:
                case 10015:
                case 10022:
                    if (!down) {
                        this.table[index][2] = 100;
                        switch ((this.table[index][4] & 0xFF00) >> 8) {
                            case 0:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 27:
                            case 28: {
                                this.table[index][1] = 8;
                                break;
                            }
                            case 1:
                            case 26: {
                                this.table[index][1] = 7;
                                break;
                            }
                        }
                    }
                    break;
                // Sets the level to the value fixed in the button's key (its third field) and
                // queues setValue.
                case 10003:
                case 10017:
                case 10024:
                    if (!down) {
                        this.table[index][2] = this.getSlotValue(actionButton, 2);
                        this.table[index][1] = 7;
                    }
                    break;
                // Ramp up. A press with longPress sets confirmRequired, used here to mark a ramp
                // in progress, and queues startLevelIncrease (10). A ramping button's release
                // queues stopLevelChange (12). Any other release steps the level by 10, capped at
                // 100, so 95 becomes 100.
                case 10004:
                case 10025:
                    if (down) {
                        if (!longPress) {
                            return 400;
                        }
                        if (!actionButton.confirmRequired) {
                            actionButton.confirmRequired = true;
                            this.table[index][1] = 10;
                        }
                        break;
                    }
                    if (!actionButton.confirmRequired) {
                        this.table[index][2] = Math.min(100, this.table[index][2] + 10);
                        this.table[index][1] = 7;
                    }
                    else {
                        actionButton.confirmRequired = false;
                        this.table[index][1] = 12;
                    }
                    break;
                // Mirrors the ramp up: startLevelDecrease (11) on a long press, and a plain
                // release steps down by 10, floored at 0, so 5 becomes 0.
                case 10005:
                case 10026:
                    if (down) {
                        if (!longPress) {
                            return 400;
                        }
                        if (!actionButton.confirmRequired) {
                            actionButton.confirmRequired = true;
                            this.table[index][1] = 11;
                        }
                        break;
                    }
                    if (!actionButton.confirmRequired) {
                        this.table[index][2] = Math.max(0, this.table[index][2] - 10);
                        this.table[index][1] = 7;
                    }
                    else {
                        actionButton.confirmRequired = false;
                        this.table[index][1] = 12;
                    }
                    break;
                // On and off regardless of type, queuing 8 or 9. For a scene row (kind 1), getType
                // turns these into a scene start or stop.
                case 10007:
                case 10009:
                    if (!down) {
                        this.table[index][2] = 100;
                        this.table[index][1] = 8;
                    }
                    break;
                case 10008:
                case 10010:
                    if (!down) {
                        this.table[index][2] = 0;
                        this.table[index][1] = 9;
                    }
                    break;
                // Channel-aware ramp up. Colour channels 1 to 4 step by 26 within 0 to 255 and
                // channel 5 steps by 10 within 0 to 100, so 240 on channel 2 becomes 255. Other
                // channels keep their value but still queue state 7.
                case 10018:
                    if (down) {
                        if (!longPress) {
                            return 400;
                        }
                        if (!actionButton.confirmRequired) {
                            actionButton.confirmRequired = true;
                            this.table[index][1] = 10;
                        }
                        break;
                    }
                    if (!actionButton.confirmRequired) {
                        switch ((this.table[index][4] & 0xFF0000) >> 16) {
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                this.table[index][2] = Math.min(255, this.table[index][2] + 26);
                                break;
                            }
                            case 5: {
                                this.table[index][2] = Math.min(100, this.table[index][2] + 10);
                                break;
                            }
                        }
                        this.table[index][1] = 7;
                    }
                    else {
                        actionButton.confirmRequired = false;
                        this.table[index][1] = 12;
                    }
                    break;
                // Mirror of the channel-aware ramp: 20 on channel 1 becomes 0, and 15 on channel 5
                // becomes 5.
                case 10019:
                    if (down) {
                        if (!longPress) {
                            return 400;
                        }
                        if (!actionButton.confirmRequired) {
                            actionButton.confirmRequired = true;
                            this.table[index][1] = 11;
                        }
                        break;
                    }
                    if (!actionButton.confirmRequired) {
                        switch ((this.table[index][4] & 0xFF0000) >> 16) {
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                this.table[index][2] = Math.max(0, this.table[index][2] - 26);
                                break;
                            }
                            case 5: {
                                this.table[index][2] = Math.max(0, this.table[index][2] - 10);
                                break;
                            }
                        }
                        this.table[index][1] = 7;
                    }
                    else {
                        actionButton.confirmRequired = false;
                        this.table[index][1] = 12;
                    }
                    break;
                // Queues startProgram (13), with the program number taken from the button key's
                // value.
                case 10020:
                    if (!down) {
                        this.table[index][2] = this.getSlotValue(actionButton, 2);
                        this.table[index][1] = 13;
                    }
                    break;
                // Queues setColor (14) with the colour packed in the key's value; getType splits
                // it into four bytes.
                case 10021:
                    if (!down) {
                        this.table[index][2] = this.getSlotValue(actionButton, 2);
                        this.table[index][1] = 14;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Marks the applet paused and clears the thread's connected flag. The next getType pass clears
     * paused, runs onIdle and returns 1000.
     */
    @Override
    public final void pause() {
        this.paused = true;
        this.thread.connected = false;
    }

    /**
     * Builds an authenticated HTTP request to the thread's endpoint and queues it on the worker.
     * True means only that the request was queued. A null path, a missing endpoint or address, or
     * a URI that cannot be built gives false, which is how getType skips states with nothing to
     * send. Polls pass their row and responseHandler, while commands pass null for both.
     */
    public final boolean sendRequest(final String path, final String query, final int[] slot, final ResponseHandler handler) {
        if (path != null) {
            final Device endpoint = this.thread.endpoint;
            if (endpoint != null && endpoint.address != null) {
                try {
                    // The port is the endpoint's lastIndex when that is positive, else 80. The
                    // multi-argument URI constructor quotes characters that are illegal in user
                    // info, path and query, so a space in the password becomes %20.
                    final URL url = new URI("http", this.user + ":" + this.password, this.thread.endpoint.address.getHostAddress(), endpoint.lastIndex > 0 ? endpoint.lastIndex : 80, path, query, (String)null).toURL();
                    final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.addRequestProperty("Content-Type", "text/plain; charset=\"utf-8\"");
                    connection.addRequestProperty("X-Fibaro-Version", "2");
                    if (url.getUserInfo() != null) {
                        // The header is rebuilt from the encoded user info. Plus signs become %2B
                        // first, because URLDecoder would otherwise turn a literal + into a space.
                        // Base64 flag 2 is NO_WRAP, which keeps line breaks out of the header.
                        connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(URLDecoder.decode(url.getUserInfo().replace("+", "%2B"), "UTF-8").getBytes(), 2)));
                    }
                    // 3 s to connect and 5 s to read, against getType's retry spacing of 500 per
                    // attempt.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(5000);
                    // The connection is handed to a worker task instead of being opened here, so
                    // this method returns before any network traffic.
                    this.thread.postToWorker(new DispatchTask3(this, connection, slot, handler, 1));
                    return true;
                }
                catch (URISyntaxException ex2) {
                    ex2.printStackTrace();
                    return false;
                }
                catch (MalformedURLException ex) {
                    ex.printStackTrace();
                    return false;
                }
                catch (IOException ex3) {
                    ex3.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reports whether a button's action matches the row's current value, for example whether an on
     * button should show as on. Returns false while the row is below state 5 or has no row.
     */
    @Override
    public final boolean handleEvent(final int action, final ActionButton actionButton) {
        final int index = this.findOrAddSlot(this.getSlotState(actionButton));
        if (index < 0 || this.table[index][1] <= 4) {
            return false;
        }
        switch (action) {
            // On-style actions match when the cached value is nonzero.
            case 10000:
            case 10002:
            case 10006:
            case 10007:
            case 10009:
            case 10015:
            case 10016:
            case 10022: {
                if (this.table[index][2] != 0) {
                    return true;
                }
                break;
            }
            // Off-style actions match only when the cached value is exactly 0.
            case 10001:
            case 10008:
            case 10010:
            case 10014:
            case 10023: {
                return this.table[index][2] == 0;
            }
            // Preset actions match only when the live value equals the key's value. A preset of 50
            // matches after a setValue of 50, but not if the device later reports 49.
            case 10003:
            case 10017:
            case 10021:
            case 10024: {
                final int expected = this.getSlotValue(actionButton, 2);
                return this.table[index][2] == expected;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Turns the cached value into a display and slider level. Types 1 and 23 to 26 show 99 and
     * above as 100. Types 21 and 22 give the raw 0-255 reading on channels 1 to 4 and the same
     * clamp on channel 5, with the channel read from the widget key. Every other type gives 0.
     */
    public final int computeLevel(final Object o, final int index, final int deviceType) {
        switch (deviceType) {
            case 1:
            case 23:
            case 24:
            case 25:
            case 26: {
                if (this.table[index][2] < 99) {
                    return this.table[index][2];
                }
                return 100;
            }
            case 21:
            case 22: {
                switch (this.getSlotValue(o, 4)) {
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        return this.table[index][2];
                    }
                    case 5: {
                        if (this.table[index][2] < 99) {
                            return this.table[index][2];
                        }
                        return 100;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Gives label text for actions 10006 and 10027 to 10029, formatted the same way as getLabel.
     * Returns null for other actions or an unbound button.
     */
    @Override
    public final String getTextOverride(final int action, final ActionButton actionButton) {
        switch (action) {
            case 10029:
            case 10028:
            case 10027:
            case 10006: {
                final int index = this.findOrAddSlot(this.getSlotState(actionButton));
                if (index < 0) {
                    break;
                }
                switch ((this.table[index][4] & 0xFF00) >> 8) {
                    default: {
                        return Integer.toString(this.computeLevel(actionButton, index, (this.table[index][4] & 0xFF00) >> 8));
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if ((this.table[index][4] & 0x1000000) == 16777216) {
                            return String.format("%.2f", Float.intBitsToFloat(this.table[index][2]));
                        }
                        return Integer.toString(this.table[index][2]);
                    }
                    case 10: {
                        float temperature;
                        if ((this.table[index][4] & 0x1000000) == 16777216) {
                            temperature = Float.intBitsToFloat(this.table[index][2]);
                        }
                        else {
                            temperature = this.table[index][2];
                        }
                        // Type 10 passes a float, either the stored float bits or the integer
                        // widened, to the format_celsius string resource.
                        return this.thread.context.getString(R.string.format_celsius, temperature);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns one field of the widget's parsed key (0 id, 1 type, 2 value, 3 kind, 4 channel), or
     * -1 when there is no key or the field is out of range. It reads the key, not the table, so it
     * gives the configured value, not the live one.
     */
    public final int getSlotValue(final Object o, final int field) {
        final int[] slotState = this.getSlotState(o);
        if (slotState == null || slotState.length <= field) {
            return -1;
        }
        return slotState[field];
    }

    /**
     * Maps a parsed key to a row, matching on the device id and on kind, type and channel packed
     * into the low 24 bits of column 4. Masking off bit 24 keeps the float flag from splitting a
     * binding. For the key 57|21|0|0|3 the packed value is 3<<16 | 21<<8 | 0 = 201984. Widgets
     * with the same id, kind, type and channel share a row, and the key's value field plays no
     * part in the match.
     */
    public final int findOrAddSlot(final int[] state) {
        // No key, or a negative id, means no row.
        if (state == null || state[0] < 0) {
            return -1;
        }
        final int key = state[4] << 16 | state[1] << 8 | state[3];
        for (int i = 0; i < this.count; ++i) {
            if (this.table[i][0] == state[0] && (this.table[i][4] & 0xFFFFFF) == key) {
                // The lookup wakes rows parked by reset: 2 resumes as settled 6, and 3 resumes as
                // 0 so it is polled again.
                if (this.table[i][1] == 2) {
                    this.table[i][1] = 6;
                    return i;
                }
                if (this.table[i][1] == 3) {
                    this.table[i][1] = 0;
                }
                return i;
            }
        }
        // A new scene row (kind 1) starts settled because scenes are never polled. A new device
        // row (kind 0) starts at 0 to be polled, and other kinds keep the row's existing state.
        if (this.count < 512) {
            this.table[this.count][0] = state[0];
            this.table[this.count][4] = key;
            switch (state[3]) {
                case 1: {
                    this.table[this.count][1] = 6;
                    break;
                }
                case 0: {
                    this.table[this.count][1] = 0;
                    break;
                }
            }
            this.table[this.count][3] = 0;
            // Returns the new row's index, so the first binding gets 0.
            return ++this.count - 1;
        }
        // The table is full at 512 rows, so the widget stays unbound and callers treat it as
        // having no row.
        return -1;
    }

    /**
     * Parses a widget's pipe separated key into five ints (id, type, value, kind, channel) and
     * caches them. Parsing happens only while the widget's marker (minWidth, preset or stateX) is
     * -1. After that the marker is 1 and the cached array comes back from tag or extraData. Keys
     * with fewer than five fields get kind 0 and channel 0. Other widget classes, and widgets
     * without a key, give null, and parse exceptions are caught here.
     */
    public final int[] getSlotState(final Object o) {
        int[] state = null;
        try {
            if (o instanceof ActionButton) {
                if (((ActionButton)o).dataKey != null) {
                    if (((ActionButton)o).minWidth == -1) {
                        final String[] parts = JalrarenHelper.splitChar(((ActionButton)o).dataKey, '|', 8);
                        state = new int[5];
                        state[0] = Integer.parseInt(parts[0]);
                        state[1] = Integer.parseInt(parts[1]);
                        // Only buttons parse the value as a long and cast it, so a key can hold a
                        // packed colour above Integer.MAX_VALUE: 4294901760 becomes the int -65536
                        // with all its bits kept.
                        state[2] = (int)Long.parseLong(parts[2]);
                        if (parts.length >= 5) {
                            state[3] = Integer.parseInt(parts[3]);
                            state[4] = Integer.parseInt(parts[4]);
                        }
                        else {
                            state[3] = 0;
                            state[4] = 0;
                        }
                        ((ActionButton)o).minWidth = 1;
                        ((ActionButton)o).tag = state;
                    }
                    else {
                        state = (int[])((ActionButton)o).tag;
                    }
                }
            }
            else if (o instanceof SliderView) {
                if (((SliderView)o).variableLabel != null) {
                    if (((SliderView)o).preset == -1) {
                        final String[] parts = JalrarenHelper.splitChar(((SliderView)o).variableLabel, '|', 8);
                        state = new int[5];
                        state[0] = Integer.parseInt(parts[0]);
                        state[1] = Integer.parseInt(parts[1]);
                        state[2] = Integer.parseInt(parts[2]);
                        if (parts.length >= 5) {
                            state[3] = Integer.parseInt(parts[3]);
                            state[4] = Integer.parseInt(parts[4]);
                        }
                        else {
                            state[3] = 0;
                            state[4] = 0;
                        }
                        ((SliderView)o).preset = 1;
                        ((SliderView)o).extraData = state;
                    }
                    else {
                        state = (int[])((SliderView)o).extraData;
                    }
                }
            }
            else if (o instanceof TextElement && ((TextElement)o).formatPattern != null) {
                if (((TextElement)o).stateX == -1) {
                    final String[] parts = JalrarenHelper.splitChar(((TextElement)o).formatPattern, '|', 8);
                    state = new int[5];
                    state[0] = Integer.parseInt(parts[0]);
                    state[1] = Integer.parseInt(parts[1]);
                    state[2] = Integer.parseInt(parts[2]);
                    if (parts.length >= 5) {
                        state[3] = Integer.parseInt(parts[3]);
                        state[4] = Integer.parseInt(parts[4]);
                    }
                    else {
                        state[3] = 0;
                        state[4] = 0;
                    }
                    ((TextElement)o).stateX = 1;
                    ((TextElement)o).extraData = state;
                }
                else {
                    state = (int[])((TextElement)o).extraData;
                }
            }
        }
        catch (Exception ex) {
        }
        return state;
    }

    /**
     * Parks every row after the base reset. Rows that were waiting, retrying or had given up (0,
     * 4, 1) go to 3, and all others go to 2. getType sends nothing for 2 or 3, and the next
     * findOrAddSlot on a row turns 3 into a fresh poll and 2 back into 6, so only rows that
     * widgets look up again resume.
     */
    @Override
    public final void reset() {
        super.reset();
        for (int i = 0; i < this.count; ++i) {
            if (this.table[i][1] == 1 || this.table[i][1] == 4 || this.table[i][1] == 0) {
                this.table[i][1] = 3;
            }
            else {
                this.table[i][1] = 2;
            }
        }
    }

    /**
     * Returns "-" when the widget has no row. Types 11 to 14 print the reading with two decimals
     * when bit 24 marks a float, and as an integer otherwise. Type 10 uses format_celsius, and
     * other types print computeLevel, so a type outside the dimmer and colour groups shows 0.
     */
    @Override
    public final String getLabel(final Object o) {
        final int index = this.findOrAddSlot(this.getSlotState(o));
        if (index < 0) {
            return "-";
        }
        switch ((this.table[index][4] & 0xFF00) >> 8) {
            default: {
                return Integer.toString(this.computeLevel(o, index, (this.table[index][4] & 0xFF00) >> 8));
            }
            case 11:
            case 12:
            case 13:
            case 14: {
                if ((this.table[index][4] & 0x1000000) == 16777216) {
                    return String.format("%.2f", Float.intBitsToFloat(this.table[index][2]));
                }
                return Integer.toString(this.table[index][2]);
            }
            case 10: {
                float temperature;
                if ((this.table[index][4] & 0x1000000) == 16777216) {
                    temperature = Float.intBitsToFloat(this.table[index][2]);
                }
                else {
                    temperature = this.table[index][2];
                }
                return this.thread.context.getString(R.string.format_celsius, temperature);
            }
        }
    }

    /**
     * Gives the slider maximum from the key's type, matching the ranges that computeLevel and
     * dispatch use: 100 for levels, 255 for colour channels 1 to 4 and 100 for channel 5. Types 11
     * to 14 get 400, 300, 150 and 200, and anything else gets 0.
     */
    @Override
    public final int getMaxValue(final Object o) {
        switch (this.getSlotValue(o, 1)) {
            case 1:
            case 10:
            case 23:
            case 24:
            case 25:
            case 26: {
                return 100;
            }
            case 11: {
                return 400;
            }
            case 12: {
                return 300;
            }
            case 13: {
                return 150;
            }
            case 14: {
                return 200;
            }
            case 21:
            case 22: {
                switch (this.getSlotValue(o, 4)) {
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        return 255;
                    }
                    case 5: {
                        return 100;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Gives the slider position as the row's level from computeLevel, or 0 when there is no row.
     */
    @Override
    public final int getValue(final Object o) {
        final int index = this.findOrAddSlot(this.getSlotState(o));
        if (index >= 0) {
            return this.computeLevel(o, index, (this.table[index][4] & 0xFF00) >> 8);
        }
        return 0;
    }

    /**
     * Loads a full pollInterval into pollCountdown so the first refresh scan waits one interval,
     * and sets the thread options. super.startApplet runs only when startWith succeeds, and the
     * result reports whether it did.
     */
    @Override
    public final boolean startApplet() {
        this.enabled = true;
        LogHandler.logInfo("Fibaro Lighting Applet", "init");
        this.pollCountdown = this.pollInterval;
        this.thread.autoReconnect = false;
        this.thread.legacyHandshake = true;
        this.thread.useThreadPool = true;
        if (this.startWith((byte)0)) {
            super.startApplet();
            return true;
        }
        return false;
    }

    /**
     * Puts every device row (kind 0) back to 0 to be polled from scratch, which also drops any
     * pending command on those rows. Column 3 is cleared on all rows, dropping in-flight marks,
     * retries and countdowns; scene rows keep their state. getType calls this when resuming from
     * pause.
     */
    @Override
    public final void onIdle() {
        for (int i = 0; i < this.count; ++i) {
            if ((this.table[i][4] & 0xFF) == 0x0) {
                this.table[i][1] = 0;
            }
            this.table[i][3] = 0;
        }
    }

    /**
     * After the base wake-up, posts the thread's exportTask to its handler.
     */
    @Override
    public final void wakeThread() {
        super.wakeThread();
        final AppletSocketThread thread = this.thread;
        thread.postToHandler(thread.exportTask);
    }

    /**
     * Reads options as user|password|interval. A non-empty password is Base91-decoded, run through
     * Rc4Cipher with a key from ByteSearch.search, and read as UTF-8. Any failure, such as a
     * missing field or a non-numeric interval, logs a warning and calls close2, possibly after
     * user and password have already been set.
     */
    @Override
    public final void setStatus(final String options) {
        try {
            final String[] parts = JalrarenHelper.splitChar(options, '|', 4);
            this.user = parts[0];
            // &pipe; is replaced before decoding, which lets the stored password contain the |
            // separator.
            this.password = parts[1].replace("&pipe;", "|");
            this.pollInterval = Integer.parseInt(parts[2]);
            // Intervals under 500 are raised, so 200 becomes 500.
            if (this.pollInterval < 500) {
                this.pollInterval = 500;
            }
            if (!"".equals(this.password)) {
                final byte[] key = ByteSearch.search(JalrarenHelper.session.sessionHandle.projectGuid, "FIBA".getBytes(), Fibaro_Lighting.KEY);
                final AesCipher.Rc4Cipher rc4Cipher = new AesCipher.Rc4Cipher(key);
                this.password = new String(rc4Cipher.crypt(Base91Codec.decode(this.password.getBytes())), Charsets.UTF_8);
            }
        }
        catch (Exception ex) {
            LogHandler.logWarning("Fibaro Lighting Applet", "parse options failed");
            super.close2();
        }
    }

    /**
     * Runs one scheduling pass. Returns 1000 right after a pause, 800 while the thread is not
     * connected, and 100 otherwise; each counter here drops by that same 100 per pass. A pass ages
     * retry countdowns, polls rows that are due, sends at most one pending command, and every
     * pollInterval marks settled device rows for a refresh.
     */
    @Override
    public final int getType() {
        if (this.paused) {
            this.paused = false;
            this.onIdle();
            return 1000;
        }
        if (!this.thread.connected) {
            return 800;
        }
        // Column 3 packs bit 31 as the in-flight mark, bits 24 to 30 as retries left and bits 0 to
        // 23 as a countdown. A retrying row with no retries left gives up (state 1). Every
        // retrying row's countdown drops by 100, floored at 0, with the top byte kept.
        for (int i = 0; i < this.count; ++i) {
            if (this.table[i][1] == 4) {
                if ((this.table[i][3] & 0x7F000000) == 0x0) {
                    LogHandler.logWarning("poll", "too many failures, giving up..");
                    this.table[i][1] = 1;
                }
                final int[] slot = this.table[i];
                slot[3] = ((this.table[i][3] & 0xFF000000) | Math.max(0, (this.table[i][3] & 0xFFFFFF) - 100));
            }
        }
        String query = null;
        // The main loop. query is declared outside it and so carries over between iterations.
        for (int j = 0; j < this.count; ++j) {
            final int state = this.table[j][1];
            if (state == 0 || state == 4) {
                // A row polls only when its countdown is zero: a new row at once, and a retrying
                // row 500 after its last attempt.
                if ((this.table[j][3] & 0xFFFFFF) == 0x0) {
                    String path;
                    final int deviceType = (this.table[j][4] & 0xFF00) >> 8;
                    // Colour types 21 and 22 read the color property for channels 1 to 4 and the
                    // value property otherwise; all other types read value.
                    if (deviceType != 21 && deviceType != 22) {
                        path = "/api/devices/" + this.table[j][0] + "/properties/value";
                    }
                    else {
                        final int channel = (this.table[j][4] & 0xFF0000) >> 16;
                        path = channel != 1 && channel != 2 && channel != 3 && channel != 4
                                ? "/api/devices/" + this.table[j][0] + "/properties/value"
                                : "/api/devices/" + this.table[j][0] + "/properties/color";
                    }
                    final int[] slot = this.table[j];
                    slot[3] |= Integer.MIN_VALUE;
                    if (slot[1] == 0) {
                        slot[1] = 4;
                        // 10 retries left, 500 ms until the next attempt
                        slot[3] = 167772660;
                    }
                    else if (slot[1] == 4) {
                        final int retries = ((slot[3] & 0x7F000000) >> 24) - 1;
                        slot[3] = retries << 24 | 500;
                    }
                    // When nothing could be queued, the in-flight mark is cleared, while the row's
                    // state and counters stay as set above.
                    if (!this.sendRequest(path, (String)null, slot, this.responseHandler)) {
                        this.table[j][3] &= Integer.MAX_VALUE;
                    }
                }
            }
            else if (state == 5) {
                // Refresh poll: the row goes back to 6 as soon as the request is queued, without
                // waiting for the reply.
                String path;
                final int deviceType = (this.table[j][4] & 0xFF00) >> 8;
                if (deviceType != 21 && deviceType != 22) {
                    path = "/api/devices/" + this.table[j][0] + "/properties/value";
                }
                else {
                    final int channel = (this.table[j][4] & 0xFF0000) >> 16;
                    path = channel != 1 && channel != 2 && channel != 3 && channel != 4
                            ? "/api/devices/" + this.table[j][0] + "/properties/value"
                            : "/api/devices/" + this.table[j][0] + "/properties/color";
                }
                final int[] slot = this.table[j];
                slot[3] |= Integer.MIN_VALUE;
                if (this.sendRequest(path, (String)null, slot, this.responseHandler)) {
                    this.table[j][1] = 6;
                }
                else {
                    this.table[j][3] &= Integer.MAX_VALUE;
                }
            }
            else {
                // Every other state may carry a command. States with none (1, 2, 3, 6) fall to the
                // default null path, which sendRequest rejects, so they send nothing.
                String path;
                switch (state) {
                    // setValue through callAction. Colour types choose setR, setG, setB, setW or
                    // setBrightness by channel.
                    case 7: {
                        path = "/api/callAction";
                        final int deviceType = (this.table[j][4] & 0xFF00) >> 8;
                        if (deviceType != 21 && deviceType != 22) {
                            query = "deviceID=" + this.table[j][0] + "&name=setValue&arg1=" + this.table[j][2];
                            break;
                        }
                        switch ((this.table[j][4] & 0xFF0000) >> 16) {
                            case 1: {
                                query = "deviceID=" + this.table[j][0] + "&name=setR&arg1=" + this.table[j][2];
                                break;
                            }
                            case 2: {
                                query = "deviceID=" + this.table[j][0] + "&name=setG&arg1=" + this.table[j][2];
                                break;
                            }
                            case 3: {
                                query = "deviceID=" + this.table[j][0] + "&name=setB&arg1=" + this.table[j][2];
                                break;
                            }
                            case 4: {
                                query = "deviceID=" + this.table[j][0] + "&name=setW&arg1=" + this.table[j][2];
                                break;
                            }
                            case 5: {
                                query = "deviceID=" + this.table[j][0] + "&name=setBrightness&arg1=" + this.table[j][2];
                                break;
                            }
                        }
                        break;
                    }
                    // Kind 0 devices get turnOn, or secure for type 15. Kind 1 scenes are started
                    // through sceneControl, and other kinds get no path.
                    case 8: {
                        switch (this.table[j][4] & 0xFF) {
                            case 0: {
                                if ((this.table[j][4] & 0xFF00) >> 8 == 15) {
                                    query = "deviceID=" + this.table[j][0] + "&name=secure";
                                }
                                else {
                                    query = "deviceID=" + this.table[j][0] + "&name=turnOn";
                                }
                                path = "/api/callAction";
                                break;
                            }
                            case 1: {
                                query = "id=" + this.table[j][0] + "&action=start";
                                path = "/api/sceneControl";
                                break;
                            }
                            default: {
                                path = null;
                                break;
                            }
                        }
                        break;
                    }
                    // The off counterpart: turnOff, or unsecure for type 15, and a stop for
                    // scenes.
                    case 9: {
                        switch (this.table[j][4] & 0xFF) {
                            case 0: {
                                if ((this.table[j][4] & 0xFF00) >> 8 == 15) {
                                    query = "deviceID=" + this.table[j][0] + "&name=unsecure";
                                }
                                else {
                                    query = "deviceID=" + this.table[j][0] + "&name=turnOff";
                                }
                                path = "/api/callAction";
                                break;
                            }
                            case 1: {
                                query = "id=" + this.table[j][0] + "&action=stop";
                                path = "/api/sceneControl";
                                break;
                            }
                            default: {
                                path = null;
                                break;
                            }
                        }
                        break;
                    }
                    // Level ramps pass arg1=4 and the cached level as arg2.
                    case 10: {
                        query = "deviceID=" + this.table[j][0] + "&name=startLevelIncrease&arg1=4&arg2=" + this.table[j][2];
                        path = "/api/callAction";
                        break;
                    }
                    case 11: {
                        query = "deviceID=" + this.table[j][0] + "&name=startLevelDecrease&arg1=4&arg2=" + this.table[j][2];
                        path = "/api/callAction";
                        break;
                    }
                    case 12: {
                        query = "deviceID=" + this.table[j][0] + "&name=stopLevelChange";
                        path = "/api/callAction";
                        break;
                    }
                    case 13: {
                        query = "deviceID=" + this.table[j][0] + "&name=startProgram&arg1=" + this.table[j][2];
                        path = "/api/callAction";
                        break;
                    }
                    // Unpacks column 2 into four bytes: arg1 from bits 16-23, arg2 from bits 8-15,
                    // arg3 from bits 0-7 and arg4 from bits 24-31. For 0x0AFF8000 it sends 255,
                    // 128, 0 and 10.
                    case 14: {
                        query = "deviceID=" + this.table[j][0] + "&name=setColor&arg1=" + (this.table[j][2] >> 16 & 0xFF) + "&arg2=" + (this.table[j][2] >> 8 & 0xFF) + "&arg3=" + (this.table[j][2] & 0xFF) + "&arg4=" + (this.table[j][2] >> 24 & 0xFF);
                        path = "/api/callAction";
                        break;
                    }
                    default: {
                        path = null;
                        break;
                    }
                }
                // Once a command is queued, the row returns to 6, a NetworkEvent is posted and the
                // loop ends. Only one command leaves per pass, and later rows, polls included,
                // wait for the next pass. A command that cannot be queued stays pending and is
                // tried again on the next pass.
                if (this.sendRequest(path, query, (int[])null, (ResponseHandler)null)) {
                    this.table[j][1] = 6;
                    this.postResult(new NetworkEvent(this, 0, 255));
                    break;
                }
            }
        }
        // Every pollInterval (50 passes at the default 5000), settled device rows with nothing in
        // flight are marked 5 for a refresh poll. Scene rows are never refreshed.
        this.pollCountdown -= 100;
        if (this.pollCountdown <= 0) {
            for (int l = 0; l < this.count; ++l) {
                if (this.table[l][1] == 6 && (this.table[l][3] & Integer.MIN_VALUE) == 0x0 && (this.table[l][4] & 0xFF) == 0x0) {
                    this.table[l][1] = 5;
                }
            }
            this.pollCountdown = this.pollInterval;
        }
        return 100;
    }

    /**
     * Attaches a slider listener. A change with fromUser true, on a row past its first poll,
     * stores the new value and queues setValue (state 7) for types 1 and 21 to 26. Changes with
     * fromUser false are ignored, so a value set from code does not queue a command.
     */
    @Override
    public final void onMaxChanged(final SliderView sliderWidget) {
        sliderWidget.setOnSliderChangeListener(new LayoutListener() {
            @Override
            public final void onItemChanged(final SliderView slider, final int value, final boolean fromUser) {
                if (fromUser) {
                    final int index = Fibaro_Lighting.this.findOrAddSlot(Fibaro_Lighting.this.getSlotState(slider));
                    if (index >= 0 && Fibaro_Lighting.this.table[index][1] > 4) {
                        switch ((Fibaro_Lighting.this.table[index][4] & 0xFF00) >> 8) {
                            case 26:
                            case 25:
                            case 24:
                            case 23:
                            case 22:
                            case 21:
                            case 1: {
                                Fibaro_Lighting.this.table[index][2] = value;
                                Fibaro_Lighting.this.table[index][1] = 7;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public final void onHidden() {
            }

            @Override
            public final void onShown() {
            }
        });
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public final void close2() {
        super.close2();
    }

    /**
     * Accepts actions 10000 to 10026 inclusive, the range dispatch and handleEvent switch on.
     */
    @Override
    public final boolean isSupportedType(final int action) {
        return action >= 10000 && action <= 10026;
    }
}
