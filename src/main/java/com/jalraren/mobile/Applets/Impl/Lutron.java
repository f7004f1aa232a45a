/*
 * Drives a lighting and climate controller over a line-based text protocol. Buttons and sliders
 * call dispatch or the slider listener, which mark a pending command on a Device entry or queue
 * action bits on a Link entry. getType later sends those as '#' command lines and '?' query lines
 * through flushDevices and flushLinks. Replies reach parseResponse, which cuts them at CR or CR LF
 * and passes each line starting with '~' to parseMessage; that method refreshes the same entries,
 * which getValue, handleEvent and getTextOverride then read back for display. setStatus supplies
 * the mode, the temperature scale, the option tables that the Link constructor and the status
 * queries read, and the login lines sent before any command in network mode.
 */
package com.jalraren.mobile.Applets.Impl;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.device.Base91Codec;
import app.device.Charsets;
import app.device.AesCipher;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout2.LayoutListener;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.NetworkEvent;

/**
 * Holds up to 1024 Device and 1024 Link entries in fixed arrays, appended by findOrAddDevice and
 * findOrAddLink and found by linear scan on every lookup.
 */
public final class Lutron extends AppletBase {

    /**
     * One keypad component, keyed by integration id and component number, with an optional paired
     * component whose action 9 reply sets enabled.
     */
    public final class Link {

        /**
         * 0 means the paired component still needs its query, 2 that the query was sent and 1 that
         * it was answered or that the link has no pair; bits 4, 8, 16, 32 and 64 sit on top as
         * actions queued for flushLinks.
         */
        public byte state;
        public short address;
        public short primary;
        public short secondary;
        /**
         * Last action 9 value reported for the paired component; handleEvent returns it for source
         * codes 10000 and 10023.
         */
        public boolean enabled;

        // Resolves the component paired with newId for the keypad type configured for this integration id
        public Link(int type, int newId) {
            // type is the integration id and newId either half of a pair, so a later lookup by
            // either number in findOrAddLink finds this one entry.
            address = (short)type;
            primary = (short)newId;
            // The first option word whose low 16 bits equal type decides the pairing, and the
            // break at the end of the switch leaves the loop. With no match, primary stays newId,
            // secondary stays 0 and the link starts in state 1, so it is never queried.
            for (int i = 0; i < optionCount; i++) {
                // Each option word packs an integration id in its low 16 bits and a keypad kind in
                // its high 16 bits, e.g. 0x000E0005 is id 5 of kind 14.
                short element = (short)(optionWords[i] & 0xffff);
                short elementType = (short)((optionWords[i] >> 16) & 0xffff);
                if (element != type) continue;
                switch (elementType) {
                    // Kind 14 pairs components 1-8 with 81-88: newId 3 gives primary 3 and
                    // secondary 83, and newId 83 gives the same pair; any other number is left
                    // unpaired.
                    case 14:
                        if (newId >= 1 && newId <= 8) {
                            primary = (short)newId;
                            secondary = (short)(80 + newId);
                        } else if (newId >= 81 && newId <= 88) {
                            primary = (short)(newId - 80);
                            secondary = (short)newId;
                        } else {
                            primary = (short)newId;
                        }
                        break;
                    // Kind 16 uses the same offset of 80 but only over 1-6 and 81-86.
                    case 16:
                        if (newId >= 1 && newId <= 6) {
                            primary = (short)newId;
                            secondary = (short)(80 + newId);
                        } else if (newId >= 81 && newId <= 86) {
                            primary = (short)(newId - 80);
                            secondary = (short)newId;
                        } else {
                            primary = (short)newId;
                        }
                        break;
                    // Kinds 1 and 3 pair 1-100 with 101-200: newId 150 gives primary 50 and
                    // secondary 150.
                    case 1:
                    case 3:
                        if (newId >= 1 && newId <= 100) {
                            primary = (short)newId;
                            secondary = (short)(100 + newId);
                            break;
                        }
                        if (newId >= 101 && newId <= 200) {
                            primary = (short)(newId - 100);
                            secondary = (short)newId;
                            break;
                        }
                        primary = (short)newId;
                        break;
                    // Kind 2 has no pairs, so secondary stays 0 and the link starts in state 1.
                    case 2:
                        primary = (short)newId;
                        break;
                    case 4:
                        // Kind 4 uses fixed pairs 70/201, 71/210, 76/219, 77/228 and 83/237; every
                        // other component of this kind is unpaired.
                        switch (newId) {
                            case 70: {
                                secondary = 201;
                                primary = (short)newId;
                                break;
                            }
                            case 201: {
                                primary = 70;
                                secondary = (short)newId;
                                break;
                            }
                            case 71: {
                                secondary = 210;
                                primary = (short)newId;
                                break;
                            }
                            case 210: {
                                primary = 71;
                                secondary = (short)newId;
                                break;
                            }
                            case 76: {
                                secondary = 219;
                                primary = (short)newId;
                                break;
                            }
                            case 219: {
                                primary = 76;
                                secondary = (short)newId;
                                break;
                            }
                            case 77: {
                                secondary = 228;
                                primary = (short)newId;
                                break;
                            }
                            case 228: {
                                primary = 77;
                                secondary = (short)newId;
                                break;
                            }
                            case 83: {
                                secondary = 237;
                                primary = (short)newId;
                                break;
                            }
                            case 237: {
                                primary = 83;
                                secondary = (short)newId;
                                break;
                            }
                            default:
                                primary = (short)newId;
                        }
                        break;
                    // Kinds 5, 6, 7 and 10 pair 1-7 with 81-87, e.g. newId 85 gives primary 5 and
                    // secondary 85.
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                        if (newId >= 1 && newId <= 7) {
                            primary = (short)newId;
                            secondary = (short)(80 + newId);
                            break;
                        }
                        if (newId >= 81 && newId <= 87) {
                            primary = (short)(newId - 80);
                            secondary = (short)newId;
                            break;
                        }
                        primary = (short)newId;
                        break;
                    // Kind 8 pairs 1-10 with 81-90.
                    case 8:
                        if (newId >= 1 && newId <= 10) {
                            primary = (short)newId;
                            secondary = (short)(80 + newId);
                            break;
                        }
                        if (newId >= 81 && newId <= 90) {
                            primary = (short)(newId - 80);
                            secondary = (short)newId;
                            break;
                        }
                        primary = (short)newId;
                        break;
                    // Kind 9 pairs 1-15 with 81-95.
                    case 9:
                        if (newId >= 1 && newId <= 15) {
                            primary = (short)newId;
                            secondary = (short)(80 + newId);
                            break;
                        }
                        if (newId >= 81 && newId <= 95) {
                            primary = (short)(newId - 80);
                            secondary = (short)newId;
                            break;
                        }
                        primary = (short)newId;
                        break;
                    case 11:
                    case 12:
                    case 22:
                        // pairs come from the configured long options: id | first << 16 | second << 32
                        secondary = 0;
                        primary = (short)newId;
                        // Only longs whose low 16 bits equal type are checked, and the first that
                        // names newId on either side wins; e.g. the long 4 | 2 << 16 | 51 << 32
                        // turns newId 51 on id 4 into primary 2, secondary 51.
                        for (int t = 0 ; t < longCount ; ++t ) {
                            if ((optionLongs[t] & 0xffffL) != type) continue;
                            if (newId == (optionLongs[t] >> 16 & 0xffffL)) {
                                primary = (short)newId;
                                secondary = (short)(optionLongs[t] >> 32 & 0xffffL);
                                break;
                            }
                            if (newId == (optionLongs[t] >> 32 & 0xffffL)) {
                                primary = (short)(optionLongs[t] >> 16 & 0xffffL);
                                secondary = (short)newId;
                                break;
                            }
                        }
                        break;
                    // Any other kind is unpaired.
                    default:
                        primary = (short)newId;
                        secondary = 0;
                }
                break;
            }
            // A paired link starts at 0 so flushLinks sends one query about the secondary
            // component; an unpaired link starts at 1 and only ever sends queued button actions.
            if (secondary > 0) {
                state = 0;
            } else {
                state = 1;
            }
        }

    }

    /**
     * Cached status and one pending command for an output or thermostat id.
     */
    public static final class Device {

        public short id;
        // low five bits hold the pending command, 0x20 a held raise, 0x40 / 0x80 the value kind
        public byte type;
        /**
         * Output level from action 1 or 10 replies, or the first setpoint of a thermostat; also
         * the level sent by code 3 and stepped by codes 20 and 21.
         */
        public short value;
        /**
         * Output value from action 9 or 10 replies, or the second thermostat setpoint, stepped by
         * codes 22 and 23.
         */
        public short altValue;
        /**
         * For outputs the encoded fade field (see appendEncodedValue); for thermostats the
         * temperature from HVAC reply 1 or 15.
         */
        public short timeA;
        /**
         * For outputs the encoded delay field; for thermostats a bit field with action 3 in bits
         * 0-2, action 4 in bits 3-4, action 5 in bits 5-6, action 7 in bits 7-9 and action 11 in
         * bits 10-12.
         */
        public short timeB;

        /**
         * Type 0 marks a device with no reply yet, so flushDevices sends its status query on the
         * next pass.
         */
        public Device(int argId) {
            id = (short)argId;
            type = 0;
        }
    }

    /**
     * Passed to the key derivation in setStatus together with the project guid and the bytes of
     * "LUTR".
     */
    public static final byte[] magic = "AXR$".getBytes();
    /**
     * Returned by getResponseData in network mode.
     */
    public static final byte[] lineEnd = "\r\n".getBytes();
    /**
     * Set only by setStatus when the current index is 1; getInitialData puts its four bytes first,
     * low byte first.
     */
    public int sessionId = 0;
    /**
     * Login line, stored with CR LF already appended; getType sends it before password.
     */
    public String header = null;
    public String password = null;
    /**
     * Picks HVAC actions 1 and 2 instead of 15 and 16 for queries and setpoint commands, and
     * decides which of those replies parseMessage accepts.
     */
    public boolean useFahrenheit = false;
    /**
     * Packed id and kind words from setStatus; the kind also picks the status query in
     * flushDevices (20 and 21 are special there).
     */
    public int[] optionWords;
    public int optionCount = 0;
    /**
     * Packed pairs for keypad kinds 11, 12 and 22: integration id in bits 0-15, first component in
     * bits 16-31, second in bits 32-47.
     */
    public long[] optionLongs;
    public int longCount = 0;
    public int deviceCount = 0;
    public int linkCount = 0;
    /**
     * Entries are created lazily and only up to 1024 of each; beyond that the lookups return -1.
     */
    public final Lutron.Device[] devices = new Lutron.Device[1024];
    public final Lutron.Link[] links = new Lutron.Link[1024];
    /**
     * Bit 1 asks getType to send header and password before anything else; it is cleared only
     * after both sends succeed.
     */
    public byte pendingFlags = 0;
    public boolean useNetwork = false;
    /**
     * Reused for every outgoing line; flushDevices and flushLinks clear it before building each
     * one.
     */
    public final StringBuilder buffer = new StringBuilder();

    public Lutron(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    // The top two bits select h:m:s, m:s, a plain number or a major.minor pair
    public final void appendEncodedValue(StringBuilder builder, short time) {
        // Both top bits set: the low 14 bits are seconds printed as h:m:s without padding, so
        // 0xC000 | 3725 prints 1:2:5.
        if ((time & 49152) == 49152) {
            time = (short)(time & 16383);
            builder.append(String.valueOf((short)(time / 3600)));
            builder.append(':');
            builder.append(String.valueOf((short)(time / 60 % 60)));
            builder.append(':');
            builder.append(String.valueOf((short)(time % 60)));
        } else if ((time & 32768) == 32768) {
            time = (short)(time & 16383);
            builder.append(String.valueOf((short)(time / 60)));
            builder.append(':');
            builder.append(String.valueOf((short)(time % 60)));
        } else if ((time & 16384) == 16384) {
            builder.append(String.valueOf((short)(time & 16383)));
        } else {
            // No top bit set: high byte and low byte printed as major.minor, so 0x0205 prints 2.5;
            // the high part can be at most 63 here.
            builder.append(String.valueOf((short)(time >> 8 & 255)));
            builder.append('.');
            builder.append(String.valueOf((int)(time & 255)));
        }
    }

    /**
     * Returns the index of the entry with this id, appending a new one if absent; ids of 0 or
     * below and a full table give -1, which every caller checks. Because getters also call it,
     * merely displaying an unseen id creates an entry with type 0, which flushDevices then
     * queries.
     */
    public final int findOrAddDevice(int newId) {
        if (newId > 0) {
            for (int i = 0; i < deviceCount; ++i) {
                if (devices[i].id != newId) continue;
                return i;
            }
            if (deviceCount < 1024) {
                devices[deviceCount] = new Device(newId);
                return deviceCount++;
            }
        }
        return -1;
    }

    /**
     * Matches on integration id plus either half of a pair, so on a kind-14 keypad a reply about
     * component 83 finds the link created for button 3. New entries take their pairing from the
     * option tables at creation, so a link built while optionCount is 0 stays unpaired.
     */
    public final int findOrAddLink(int type, int newId) {
        if (newId > 0) {
            for (int i = 0; i < linkCount; ++i) {
                if (links[i].address != type || links[i].primary != newId && links[i].secondary != newId) continue;
                return i;
            }
            if (linkCount < 1024) {
                links[linkCount] = new Link(type, newId);
                return linkCount++;
            }
        }
        return -1;
    }

    /**
     * Sends at most one line per device per call, chosen by the low five bits of type. After a
     * successful send those bits become 2 while 0x20, 0x40 and 0x80 are kept; a failed send leaves
     * the code in place for the next call. Codes without a case, such as 1, 2, 11 and 12, send
     * nothing.
     */
    public final void flushDevices() {
        nextDevice : for (int i = 0; i < deviceCount; ++i) {
            if (devices[i] == null) continue;
            switch (devices[i].type & 31) {
                // Type 0 sends the status query set by the first option word for this id: kind 20
                // asks '?OUTPUT,id,10', kind 21 asks six HVAC values, any other kind asks
                // '?OUTPUT,id,1'.
                case 0: {
                    buffer.delete(0, buffer.length());
                    for (int k = 0; k < optionCount; ++k) {
                        short wordId = (short)(optionWords[k] & 65535);
                        short wordType = (short)((optionWords[k] >> 16) & 65535);
                        if (wordId != devices[i].id) continue;
                        switch (wordType) {
                            case 20: {
                                buffer.append("?OUTPUT,");
                                buffer.append(wordId);
                                buffer.append(",10");
                                break;
                            }
                            // The HVAC queries go out in one send with CR LF between them; the
                            // last terminator is appended after the switch. In Fahrenheit mode
                            // actions 1 and 2 replace 15 and 16.
                            case 21: {
                                if (useFahrenheit) {
                                    buffer.append("?HVAC,");
                                    buffer.append(wordId);
                                    buffer.append(",1\r\n");
                                    buffer.append("?HVAC,");
                                    buffer.append(wordId);
                                    buffer.append(",2\r\n");
                                } else {
                                    buffer.append("?HVAC,");
                                    buffer.append(wordId);
                                    buffer.append(",15\r\n");
                                    buffer.append("?HVAC,");
                                    buffer.append(wordId);
                                    buffer.append(",16\r\n");
                                }
                                buffer.append("?HVAC,");
                                buffer.append(wordId);
                                buffer.append(",3\r\n");
                                buffer.append("?HVAC,");
                                buffer.append(wordId);
                                buffer.append(",4\r\n");
                                buffer.append("?HVAC,");
                                buffer.append(wordId);
                                buffer.append(",5\r\n");
                                buffer.append("?HVAC,");
                                buffer.append(wordId);
                                buffer.append(",7\r\n");
                                buffer.append("?HVAC,");
                                buffer.append(wordId);
                                buffer.append(",11");
                                break;
                            }
                            default: {
                                buffer.append("?OUTPUT,");
                                buffer.append(wordId);
                                buffer.append(',');
                                buffer.append('1');
                            }
                        }
                        break;
                    }
                    break;
                }
                // Codes 20 to 23 step a setpoint by one from the cached values and always send
                // both: 20 raises value, 21 lowers it, 22 raises altValue, 23 lowers it. For
                // example value 70 and altValue 74 with code 22 sends '#HVAC,id,2,70,75' in
                // Fahrenheit mode. The cache itself is left for the next ~HVAC reply to update.
                case 20: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    if (useFahrenheit) {
                        buffer.append(",2,");
                    } else {
                        buffer.append(",16,");
                    }
                    buffer.append(devices[i].value + 1);
                    buffer.append(',');
                    buffer.append(devices[i].altValue);
                    break;
                }
                case 21: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    if (useFahrenheit) {
                        buffer.append(",2,");
                    } else {
                        buffer.append(",16,");
                    }
                    buffer.append(devices[i].value - 1);
                    buffer.append(',');
                    buffer.append(devices[i].altValue);
                    break;
                }
                case 22: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    if (useFahrenheit) {
                        buffer.append(",2,");
                    } else {
                        buffer.append(",16,");
                    }
                    buffer.append(devices[i].value);
                    buffer.append(',');
                    buffer.append(devices[i].altValue + 1);
                    break;
                }
                case 23: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    if (useFahrenheit) {
                        buffer.append(",2,");
                    } else {
                        buffer.append(",16,");
                    }
                    buffer.append(devices[i].value);
                    buffer.append(',');
                    buffer.append(devices[i].altValue - 1);
                    break;
                }
                // Cycles action 3 through 1 to 5: the cached bits 0-2 plus one, wrapping to 1 once
                // they reach 5, so a cached 4 sends 5 and a cached 5 sends 1.
                case 25: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('3');
                    buffer.append(',');
                    if ((devices[i].timeB & 7) < 5) {
                        buffer.append((devices[i].timeB & 7) + 1);
                        break;
                    }
                    buffer.append('1');
                    break;
                }
                // Toggles action 5: a cached field value of 2 (mask result 64) sends 1, anything
                // else sends 2.
                case 26: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('5');
                    buffer.append(',');
                    if ((devices[i].timeB & 96) == 64) {
                        buffer.append('1');
                        break;
                    }
                    buffer.append('2');
                    break;
                }
                // Toggles action 4 the same way, reading bits 3-4 (2 there gives mask result 16).
                case 27: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('4');
                    buffer.append(',');
                    if ((devices[i].timeB & 24) == 16) {
                        buffer.append('1');
                        break;
                    }
                    buffer.append('2');
                    break;
                }
                // Toggles action 7: a cached field value of 1 (mask result 128) sends 2, anything
                // else sends 1.
                case 24: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#HVAC,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('7');
                    buffer.append(',');
                    if ((devices[i].timeB & 896) == 128) {
                        buffer.append('2');
                        break;
                    }
                    buffer.append('1');
                    break;
                }
                // Sets a level: with 0x40 and 0x80 both set it sends action 10 with value and
                // altValue, with only 0x80 action 9 with altValue, otherwise action 1 with value;
                // the encoded fade and delay follow.
                case 3: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    if ((devices[i].type & 192) == 192) {
                        buffer.append("10,");
                        buffer.append(devices[i].value);
                        buffer.append(',');
                        buffer.append(devices[i].altValue);
                    } else if ((devices[i].type & 128) == 128) {
                        buffer.append('9');
                        buffer.append(',');
                        buffer.append(devices[i].altValue);
                    } else {
                        buffer.append('1');
                        buffer.append(',');
                        buffer.append(devices[i].value);
                    }
                    if ((devices[i].timeA & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeA);
                    }
                    if ((devices[i].timeB & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeB);
                    }
                    break;
                }
                // Full on: action 1 at level 100, followed by the stored fade and delay.
                case 4: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('1');
                    buffer.append(',');
                    buffer.append(100);
                    if ((devices[i].timeA & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeA);
                    }
                    if ((devices[i].timeB & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeB);
                    }
                    break;
                }
                // Off: action 1 at level 0, followed by the stored fade and delay.
                case 5: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('1');
                    buffer.append(',');
                    buffer.append(0);
                    if ((devices[i].timeA & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeA);
                    }
                    if ((devices[i].timeB & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeB);
                    }
                    break;
                }
                // Action 5 with the stored fade and delay.
                case 7: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('5');
                    if ((devices[i].timeA & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeA);
                    }
                    if ((devices[i].timeB & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeB);
                    }
                    break;
                }
                // Action 6 with the stored fade and delay.
                case 6: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('6');
                    if ((devices[i].timeA & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeA);
                    }
                    if ((devices[i].timeB & 16383) >= 0) {
                        buffer.append(',');
                        appendEncodedValue(buffer, devices[i].timeB);
                    }
                    break;
                }
                // Action 4 with no further fields; dispatch queues it on release after a hold.
                case 10: {
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('4');
                    break;
                }
                // Sets 0x20 before sending action 2, so the next long press on a dispatch 10005
                // button queues code 9 instead.
                case 8: {
                    devices[i].type = (byte)(devices[i].type | 32);
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('2');
                    break;
                }
                // Clears 0x20 (-33 is every bit but 0x20) and sends action 3, so long presses on a
                // dispatch 10005 button alternate between actions 2 and 3.
                case 9: {
                    devices[i].type = (byte)(devices[i].type & -33);
                    buffer.delete(0, buffer.length());
                    buffer.append("#OUTPUT,");
                    buffer.append(devices[i].id);
                    buffer.append(',');
                    buffer.append('3');
                    break;
                }
                default:
                    continue nextDevice;
            }
            // Every command line, including the multi-line HVAC query, ends with a single CR LF
            // added here.
            buffer.append('\r');
            buffer.append('\n');
            // The builder's char count is passed as the length; every line here is built from
            // ASCII text and numbers, so it equals the byte count.
            if (!sendBytes(buffer.toString().getBytes(), buffer.length())) continue;
            // -32 clears the low five bits and keeps 0x20, 0x40 and 0x80; parseMessage only turns
            // codes 0 and 3 to 12 into 1, so a code 2 set here is left as it is by replies.
            devices[i].type = (byte)(devices[i].type & -32);
            Lutron.this.devices[i].type = (byte)(devices[i].type | 2);
        }
    }

    /**
     * For each link, either sends the lowest queued action bit or, in state 0, the one-time query
     * for action 9 on the paired component. Each link sends at most one line per call, and a
     * failed send leaves its state unchanged so the same line is tried again.
     */
    public final void flushLinks() {
        nextLink : for (int i = 0; i < linkCount; ++i) {
            if (links[i] == null) continue;
            short flag = 4;
            buffer.delete(0, buffer.length());
            if (links[i].state != 0) {
                // Scans bits 4, 8, 16, 32 and 64 from the lowest and stops at the first one set,
                // so a press (4) always goes out before its release (8).
                while (flag <= 64) {
                    if ((links[i].state & flag) <= 0) {
                        flag = (short)(flag << 1);
                        continue;
                    }
                    switch (flag) {
                        // On the primary component, bit 4 sends action 3, 8 sends 4, 16 sends 5,
                        // 32 sends 32 and 64 sends 6; state 40, queued after a hold, sends action
                        // 4 on one call and action 32 on the next.
                        case 4: {
                            buffer.append("#DEVICE,");
                            buffer.append(links[i].address);
                            buffer.append(',');
                            buffer.append(links[i].primary);
                            buffer.append(',');
                            buffer.append('3');
                            break;
                        }
                        case 8: {
                            buffer.append("#DEVICE,");
                            buffer.append(links[i].address);
                            buffer.append(',');
                            buffer.append(links[i].primary);
                            buffer.append(',');
                            buffer.append('4');
                            break;
                        }
                        case 16: {
                            buffer.append("#DEVICE,");
                            buffer.append(links[i].address);
                            buffer.append(',');
                            buffer.append(links[i].primary);
                            buffer.append(',');
                            buffer.append('5');
                            break;
                        }
                        case 32: {
                            buffer.append("#DEVICE,");
                            buffer.append(links[i].address);
                            buffer.append(',');
                            buffer.append(links[i].primary);
                            buffer.append(",32");
                            break;
                        }
                        case 64: {
                            buffer.append("#DEVICE,");
                            buffer.append(links[i].address);
                            buffer.append(',');
                            buffer.append(links[i].primary);
                            buffer.append(',');
                            buffer.append('6');
                            break;
                        }
                        default: {
                            continue nextLink;
                        }
                    }
                    break;
                }
                // With no action bit set, for example state 1 or 2, the buffer stays empty and
                // nothing is sent for this link.
                if (this.buffer.length() > 0) {
                    buffer.append('\r');
                    buffer.append('\n');
                    if (sendBytes(buffer.toString().getBytes(), buffer.length())) {
                        // Clears only the bit just sent: flag ^ 255 keeps the others, so state
                        // 0x29 after sending bit 8 becomes 0x21.
                        links[i].state = (byte)(links[i].state & (flag ^ 255));
                    }
                }
                continue;
            }
            // State 0 asks for action 9 of the secondary component; after a successful send, state
            // 2 waits for the ~DEVICE reply that sets it to 1.
            buffer.append("?DEVICE,");
            buffer.append(links[i].address);
            buffer.append(',');
            buffer.append(links[i].secondary);
            buffer.append(',');
            buffer.append('9');
            buffer.append('\r');
            buffer.append('\n');
            if (!sendBytes(buffer.toString().getBytes(), buffer.length())) continue;
            links[i].state = 2;
        }
    }

    /**
     * Reverses appendEncodedValue, choosing the form by which separators the text contains; totals
     * above 16383 seconds are masked to 14 bits.
     */
    public final short parseEncodedValue(String time) {
        // Characters 46 and 58 are '.' and ':'.
        int a = time.indexOf(46);
        // A dot after at least one digit gives major.minor packed into two bytes, so "2.5" returns
        // 0x0205.
        if (a > 0) {
            short k = (short)Integer.parseInt(time.substring(0, a++));
            short m = (short)Integer.parseInt(time.substring(a));
            return (short)(((k & 16383) << 8) | m);
        }
        a = time.indexOf(58);
        if (a == -1) {
            // No separator gives a plain number with bit 14 set, so "30" returns 0x4000 | 30.
            return (short)(16384 + ((short)Integer.parseInt(time) & 16383));
        }
        int b = a + 1;
        int c = time.indexOf(58, b);
        // One colon gives m:s, so "2:05" returns 0x8000 | 125.
        if (c == -1) {
            int k = Integer.parseInt(time.substring(0, a)) * 60;
            int m = Integer.parseInt(time.substring(b));
            return (short)(32768 + ((short)(m + k) & 16383));
        }
        // Two colons give h:m:s, so "1:02:05" returns 0xC000 | 3725.
        int k = Integer.parseInt(time.substring(0, a)) * 3600;
        int m = Integer.parseInt(time.substring(b, c)) * 60;
        int n = Integer.parseInt(time.substring(++c));
        return (short)(49152 + ((short)(k + m + n) & 16383));
    }

    /**
     * Parses a widget's '|'-separated integers once and caches them on the widget: a marker field
     * at -1 means parsing is still due and is set to 1 afterwards. Buttons with source code 10000
     * hold four numbers and every other widget six; arg -1 only fills the cache. A parse failure
     * leaves the marker at -1, so it is retried on each call, and any exception, an index past the
     * end or a widget without data gives -1.
     */
    public final int getArg(Object item, int arg) {
        try {
            if (item instanceof ActionButton) {
                if (((ActionButton)item).dataKey != null && ((ActionButton)item).minWidth == -1) {
                    String[] tokens = JalrarenHelper.splitChar(((ActionButton)item).dataKey, '|', 16);
                    int[] data = null;
                    // Elsewhere index 0 is the id, 1 and 2 the encoded fade and delay, 3 the
                    // value, 4 the second value and 5 the mode; for source code 10000 index 0 is
                    // the integration id, 1 the component and 3 the press behaviour bits.
                    data = ((ActionButton)item).sourceCode == 10000 ? new int[4] : new int[6];
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = Integer.parseInt(tokens[i]);
                    }
                    ((ActionButton)item).minWidth = 1;
                    ((ActionButton)item).tag = data;
                    if (arg != -1) {
                        return data[arg];
                    }
                } else if (((ActionButton)item).tag != null && arg != -1) {
                    return ((int[])((ActionButton)item).tag)[arg];
                }
            } else if (item instanceof SliderView) {
                if (((SliderView)item).variableLabel != null && ((SliderView)item).preset == -1) {
                    String[] tokens = JalrarenHelper.splitChar(((SliderView)item).variableLabel, '|', 16);
                    int[] data = new int[6];
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = Integer.parseInt(tokens[i]);
                    }
                    ((SliderView)item).preset = 1;
                    ((SliderView)item).extraData = data;
                    if (arg != -1) {
                        return data[arg];
                    }
                } else if (((SliderView)item).extraData != null && arg != -1) {
                    return ((int[])((SliderView)item).extraData)[arg];
                }
            } else if (item instanceof TextElement) {
                if (((TextElement)item).formatPattern != null && ((TextElement)item).stateX == -1) {
                    String[] tokens = JalrarenHelper.splitChar(((TextElement)item).formatPattern, '|', 16);
                    int[] data = new int[6];
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = Integer.parseInt(tokens[i]);
                    }
                    ((TextElement)item).stateX = 1;
                    ((TextElement)item).extraData = data;
                    if (arg != -1) {
                        return data[arg];
                    }
                } else if (((TextElement)item).extraData != null && arg != -1) {
                    return ((int[])((TextElement)item).extraData)[arg];
                }
            }
        }
        catch (Exception ex) {
            // malformed arguments yield -1
        }
        return -1;
    }

    /**
     * Index 5 of the widget data narrowed to a byte: 33 and 34 pick the first or second setpoint,
     * 65 and 66 pick value or altValue; -1 stays -1.
     */
    public final byte getMode(Object item) {
        return (byte)this.getArg(item, 5);
    }

    /**
     * Handles one '~' line already stripped of its terminator: tokens[1] is the id and tokens[2]
     * the action or component, and lines with fewer than three fields are dropped. Any number that
     * fails to parse throws out to parseResponse, which logs the line.
     */
    public final void parseMessage(char[] responseData) {
        String response;
        String[] tokens;
        int type;
        int id;
        if (responseData[0] != '~') {
            return;
        }
        tokens = JalrarenHelper.splitChar(response = new String(responseData), ',', 32);
        id = Integer.parseInt(tokens[1]);
        if (tokens.length <= 2) {
            return;
        }
        switch (tokens[0]) {
            // A reply creates the link if it is new; any reply moves a state of exactly 0 or 2 to
            // 1, while a state carrying queued action bits is left alone.
            case "~DEVICE": {
                type = Integer.parseInt(tokens[2]);
                int linkIndex = findOrAddLink(id, type);
                int a = Integer.parseInt(tokens[3]);
                if (linkIndex > -1) {
                    if (links[linkIndex].state == 0 || links[linkIndex].state == 2) {
                        links[linkIndex].state = 1;
                    }
                    // Only action 9 on a paired link carries the enabled value; e.g.
                    // '~DEVICE,5,83,9,1' sets enabled on the 3/83 pair of a kind-14 keypad.
                    if (a == 9 && this.links[linkIndex].secondary > 0) {
                        links[linkIndex].enabled = Integer.parseInt(tokens[4]) > 0;
                        postResult(new NetworkEvent(this, 0, 255));
                        break;
                    }
                }
                break;
            }
            // Action 1 replies update value, action 9 altValue and action 10 both; optional
            // trailing fields are the encoded fade and delay.
            case "~OUTPUT": {
                type = Integer.parseInt(tokens[2]);
                int deviceIndex = findOrAddDevice(id);
                if (deviceIndex > -1) {
                    switch (type) {
                        case 1: {
                            // Levels are parsed as floats and truncated, so "75.50" stores 75.
                            devices[deviceIndex].value = (short)Float.parseFloat(tokens[3]);
                            if (tokens.length > 4) {
                                devices[deviceIndex].timeA = this.parseEncodedValue(tokens[4]);
                                if (tokens.length > 5) {
                                    devices[deviceIndex].timeB = this.parseEncodedValue(tokens[5]);
                                }
                            }
                            // Marks the device as refreshed (code 1) only when it had no reply yet
                            // (type 0) or held a command code 3 to 12, keeping bits 0x20 to 0x80;
                            // a command still waiting for flushDevices is replaced and not sent.
                            if (devices[deviceIndex].type == 0 || (devices[deviceIndex].type & 31) >= 3 && (devices[deviceIndex].type & 31) <= 12) {
                                devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                                Device device = devices[deviceIndex];
                                device.type = (byte)(device.type | 1);
                            }
                            this.postResult(new NetworkEvent(this, 0, 255));
                            break;
                        }
                        case 9: {
                            devices[deviceIndex].altValue = (short)Float.parseFloat(tokens[3]);
                            if (tokens.length > 4) {
                                devices[deviceIndex].timeA = this.parseEncodedValue(tokens[4]);
                                if (tokens.length > 5) {
                                    devices[deviceIndex].timeB = this.parseEncodedValue(tokens[5]);
                                }
                            }
                            if (devices[deviceIndex].type == 0 || (devices[deviceIndex].type & 31) >= 3 && (devices[deviceIndex].type & 31) <= 12) {
                                devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                                Device device = devices[deviceIndex];
                                device.type = (byte)(device.type | 1);
                            }
                            this.postResult(new NetworkEvent(this, 0, 255));
                            break;
                        }
                        case 10: {
                            devices[deviceIndex].value = (short)Float.parseFloat(tokens[3]);
                            devices[deviceIndex].altValue = (short)Float.parseFloat(tokens[4]);
                            if (tokens.length > 5) {
                                devices[deviceIndex].timeA = this.parseEncodedValue(tokens[5]);
                                if (tokens.length > 6) {
                                    devices[deviceIndex].timeB = this.parseEncodedValue(tokens[6]);
                                }
                            }
                            if (devices[deviceIndex].type == 0 || (devices[deviceIndex].type & 31) >= 3 && (devices[deviceIndex].type & 31) <= 12) {
                                devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                                Device device = devices[deviceIndex];
                                device.type = (byte)(device.type | 1);
                            }
                            this.postResult(new NetworkEvent(this, 0, 255));
                            break;
                        }
                        // Action 6 and 5 replies set codes 12 and 11 outright, clearing the flag
                        // bits; handleEvent reports them for buttons 10002 and 10006, and dispatch
                        // reads them for those buttons.
                        case 6: {
                            devices[deviceIndex].type = 12;
                            this.postResult(new NetworkEvent(this, 0, 255));
                            break;
                        }
                        case 5: {
                            devices[deviceIndex].type = 11;
                            this.postResult(new NetworkEvent(this, 0, 255));
                        }
                    }
                }
                break;
            }
            // Marks the device refreshed the same way as ~OUTPUT, then stores setpoints,
            // temperature or one of the timeB fields; replies for the scale not in use are
            // ignored.
            case "~HVAC": {
                type = Integer.parseInt(tokens[2]);
                int deviceIndex = findOrAddDevice(id);
                if (deviceIndex > -1) {
                    if (devices[deviceIndex].type == 0 || (devices[deviceIndex].type & 31) >= 3 && (devices[deviceIndex].type & 31) <= 12) {
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 1);
                    }
                    switch (type) {
                        // Action 2 in Fahrenheit, like action 16 in Celsius, carries both
                        // setpoints into value and altValue.
                        case 2: {
                            if (!useFahrenheit) break;
                            devices[deviceIndex].value = (short)Integer.parseInt(tokens[3]);
                            devices[deviceIndex].altValue = (short)Integer.parseInt(tokens[4]);
                            break;
                        }
                        // Action 15 in Celsius, like action 1 in Fahrenheit, carries the
                        // temperature into timeA.
                        case 15: {
                            if (useFahrenheit) break;
                            devices[deviceIndex].timeA = (short)Integer.parseInt(tokens[3]);
                            break;
                        }
                        case 1: {
                            if (!useFahrenheit) break;
                            devices[deviceIndex].timeA = (short)Integer.parseInt(tokens[3]);
                            break;
                        }
                        // Each field is cleared and then ORed in at its offset; e.g.
                        // '~HVAC,12,5,2' sets bits 5-6 to 2, the mask result 64 that flushDevices
                        // code 26 and handleEvent 10020 test for.
                        case 5: {
                            devices[deviceIndex].timeB = (short)(devices[deviceIndex].timeB & -97);
                            Device device = devices[deviceIndex];
                            device.timeB = (short)(device.timeB | Integer.parseInt(tokens[3]) << 5);
                            break;
                        }
                        case 4: {
                            devices[deviceIndex].timeB = (short)(devices[deviceIndex].timeB & -25);
                            Device device = devices[deviceIndex];
                            device.timeB = (short)(device.timeB | Integer.parseInt(tokens[3]) << 3);
                            break;
                        }
                        // Action 11 goes to bits 10-12, read by getTextOverride and handleEvent
                        // for 10022.
                        case 11: {
                            devices[deviceIndex].timeB = (short)(devices[deviceIndex].timeB & -7169);
                            Device device = devices[deviceIndex];
                            device.timeB = (short)(device.timeB | Integer.parseInt(tokens[3]) << 10);
                            break;
                        }
                        case 16: {
                            if (useFahrenheit) break;
                            devices[deviceIndex].value = (short)Integer.parseInt(tokens[3]);
                            devices[deviceIndex].altValue = (short)Integer.parseInt(tokens[4]);
                            break;
                        }
                        // Action 7 goes to bits 7-9, read for 10021 and by flushDevices code 24.
                        case 7: {
                            devices[deviceIndex].timeB = (short)(devices[deviceIndex].timeB & -897);
                            Device device = devices[deviceIndex];
                            device.timeB = (short)(device.timeB | Integer.parseInt(tokens[3]) << 7);
                            break;
                        }
                        // Action 3 goes to bits 0-2, read for 10018 and by flushDevices code 25.
                        case 3: {
                            devices[deviceIndex].timeB = (short)(devices[deviceIndex].timeB & -8);
                            Device device = devices[deviceIndex];
                            device.timeB = (short)(device.timeB | Integer.parseInt(tokens[3]));
                        }
                    }
                    // Posted for every ~HVAC reply with a known device, including actions that
                    // were ignored above.
                    this.postResult(new NetworkEvent(this, 0, 255));
                }
            }
        }
    }

    /**
     * Network mode starts through startWith(0) and then has the thread end messages at '\r' or
     * '\n'; other modes use startIfPresent. super.startApplet runs only after a successful start,
     * and enabled is set to true before either attempt, even if it fails.
     */
    @Override
    public final boolean startApplet() {
        enabled = true;
        LogHandler.logInfo("Lutron Lighting Applet", "init");
        if (useNetwork) {
            if (this.startWith((byte)0)) {
                thread.terminatorMode = true;
                thread.endMarker = '\r';
                thread.altEndMarker = '\n';
                super.startApplet();
                return true;
            }
            return false;
        }
        if (this.startIfPresent()) {
            super.startApplet();
            return true;
        }
        return false;
    }

    @Override
    public final void close2() {
        super.close2();
    }

    @Override
    public final int getTimeoutMs() {
        return 30000;
    }

    @Override
    public final byte[] getResponseData() {
        if (useNetwork) {
            return lineEnd;
        }
        return new byte[]{0};
    }

    /**
     * Chunks of six bytes or fewer are ignored. Otherwise a leading LF is skipped, bytes before
     * the first '~' are discarded, and each CR-terminated line (CR LF counts as one terminator) is
     * passed to parseMessage if it starts with '~'. A trailing piece with no CR is dropped, and 0
     * is returned in every case.
     */
    @Override
    public final int parseResponse(byte[] responseData, int offset, int length) {
        if (length > 6) {
            int dataEnd = offset + length;
            if (responseData[offset] == 10) {
                ++offset;
            }
            // 126 is '~'.
            while (offset < dataEnd && responseData[offset] != 126) {
                ++offset;
            }
            nextCommand : while (true) {
                int i = offset;
                while (i < dataEnd) {
                    ++i;
                    // 13 is CR; a following 10 (LF) is taken as part of the same terminator.
                    if (responseData[i - 1] != 13) continue;
                    int terminatorLen;
                    if (i < dataEnd && responseData[i] == 10) {
                        ++i;
                        terminatorLen = 2;
                    } else {
                        terminatorLen = 1;
                    }
                    // only lines starting with '~' are status reports
                    if (responseData[offset] == 126) {
                        // The command length excludes the terminator: '~OUTPUT,5,1,75\r\n' at
                        // offset 0 ends with i at 16, giving a 14-char command.
                        int cmdEnd = i - offset - terminatorLen;
                        char[] command = new char[cmdEnd];
                        for (int t = 0; t < command.length; ++t) {
                            // Each byte becomes one char with no charset decoding.
                            command[t] = (char)responseData[t + offset];
                        }
                        try {
                            // A bad line is printed and logged, and scanning continues with the
                            // next line.
                            parseMessage(command);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            LogHandler.logWarning("Lutron Lighting Applet", new String(command));
                        }
                    }
                    // The next line starts right after the terminator; a line that does not start
                    // with '~' is skipped whole.
                    offset = i;
                    continue nextCommand;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Turns a button event into pending work: most cases act on release (clicked false), store a
     * code in the device's low five bits plus fade and delay from args 1 and 2, and leave sending
     * to flushDevices. Source code 10000 instead queues action bits on a Link for flushLinks. Some
     * press paths return 500, 150 or the rest of a 300 ms tap window; everything else returns 0.
     */
    @Override
    public final int dispatch(int command, boolean clicked, boolean longPress, ActionButton button) {
        int deviceIndex;
        switch (command) {
            // Release queues code 4, full on with this button's fade and delay.
            case 10003: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 4);
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // Release queues code 5, off with this button's fade and delay.
            case 10004: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 5);
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // Toggle with hold: a short press returns 500 and queues nothing. The first long-press
            // call arms confirmRequired and queues action 2 (code 8), or action 3 (code 9) if 0x20
            // shows action 2 was sent last. A release after a hold queues code 10 and disarms; a
            // plain release toggles between on and off by the cached level.
            case 10005: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex >= 0) {
                    if (clicked) {
                        // While the press is not yet long, 500 is returned and nothing is queued.
                        if (!longPress) {
                            return 500;
                        }
                        // confirmRequired keeps one hold from queuing twice and tells the release
                        // that a hold took place.
                        if (!button.confirmRequired) {
                            button.confirmRequired = true;
                            if ((devices[deviceIndex].type & 32) == 32) {
                                devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                                Device device = devices[deviceIndex];
                                device.type = (byte)(device.type | 9);
                            } else {
                                devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                                Device device = devices[deviceIndex];
                                device.type = (byte)(device.type | 8);
                            }
                        }
                    } else if (button.confirmRequired) {
                        // Releasing after a hold queues code 10, which flushDevices sends as
                        // action 4.
                        button.confirmRequired = false;
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 0xA);
                    } else if (devices[deviceIndex].value > 0) {
                        // A cached level above 0 turns the output off, otherwise on, both with
                        // this button's fade and delay.
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 5);
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    } else {
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 4);
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // If the last ~OUTPUT reply was action 5 (code 11), release queues code 3, which sends
            // the cached value; otherwise code 7, which sends action 5.
            case 10006: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        if ((devices[deviceIndex].type & 31) == 11) {
                            devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                            Device device = devices[deviceIndex];
                            device.type = (byte)(device.type | 3);
                        } else {
                            devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                            Device device = devices[deviceIndex];
                            device.type = (byte)(device.type | 7);
                            devices[deviceIndex].timeA = (short)getArg(button, 1);
                            devices[deviceIndex].timeB = (short)getArg(button, 2);
                        }
                    }
                }
                break;
            }
            // Arg 3 is stored as the level that code 3 will send.
            case 10007: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    int value = getArg(button, 3);
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].value = (short)value;
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 3);
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // Queues code 6 (action 6) unless the last reply was action 6 (code 12); assigning 6
            // outright also clears bits 0x20 to 0x80.
            case 10002: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0 && (devices[deviceIndex].type & 31) != 12) {
                        devices[deviceIndex].type = 6;
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // Toggle without new timing: full on when the cached level is 0 or below, off
            // otherwise, reusing whatever fade and delay timeA and timeB hold.
            case 10001: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        if (devices[deviceIndex].value > 0) {
                            devices[deviceIndex].type = 5;
                        } else {
                            devices[deviceIndex].type = 4;
                        }
                    }
                }
                break;
            }
            // Thermostat buttons 10019, 10020, 10021 and 10018 queue codes 27, 26, 24 and 25,
            // which flushDevices turns into new values for HVAC actions 4, 5, 7 and 3.
            case 10019: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].type = 27;
                    }
                }
                break;
            }
            case 10020: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].type = 26;
                    }
                }
                break;
            }
            case 10021: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].type = 24;
                    }
                }
                break;
            }
            case 10018: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].type = 25;
                    }
                }
                break;
            }
            // Press queues code 8 (action 2) and release code 10 (action 4) each time, without
            // checking 0x20.
            case 10010:
            case 10012: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex >= 0) {
                    devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                    if (clicked) {
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type | 8);
                    } else {
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 10);
                    }
                }
                break;
            }
            // -125 is 0x83 as a byte: code 3 with 0x80, so flushDevices sends action 9 with
            // altValue taken from arg 4.
            case 10008: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    int altValue = getArg(button, 4);
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].altValue = (short)altValue;
                        devices[deviceIndex].type = -125;
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // -61 is 0xC3 as a byte: code 3 with 0x40 and 0x80, so flushDevices sends action 10
            // with both values.
            case 10009: {
                if (!clicked) {
                    deviceIndex = findOrAddDevice(getArg(button, 0));
                    int value = getArg(button, 3);
                    int altValue = getArg(button, 4);
                    if (deviceIndex >= 0) {
                        devices[deviceIndex].value = (short)value;
                        devices[deviceIndex].altValue = (short)altValue;
                        devices[deviceIndex].type = -61;
                        devices[deviceIndex].timeA = (short)getArg(button, 1);
                        devices[deviceIndex].timeB = (short)getArg(button, 2);
                    }
                }
                break;
            }
            // Press queues code 9 (action 3) and release code 10 (action 4).
            case 10011:
            case 10013: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex >= 0) {
                    devices[deviceIndex].type = (byte)(devices[deviceIndex].type & -32);
                    if (clicked) {
                        devices[deviceIndex].type = (byte)(devices[deviceIndex].type | 9);
                    } else {
                        Device device = devices[deviceIndex];
                        device.type = (byte)(device.type | 10);
                    }
                }
                break;
            }
            // Setpoint up: mode 33 steps the first setpoint (code 20) and mode 34 the second (code
            // 22). A short press returns 500; the first long-press call queues a step, arms
            // confirmRequired and returns 150, and later calls in the same hold return 0.
            case 10016: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex >= 0) {
                    if (clicked) {
                        if (!longPress) {
                            return 500;
                        }
                        if (!button.confirmRequired) {
                            button.confirmRequired = true;
                            switch (getMode(button)) {
                                case 34: {
                                    devices[deviceIndex].type = 22;
                                    break;
                                }
                                case 33: {
                                    devices[deviceIndex].type = 20;
                                }
                            }
                            return 150;
                        }
                    } else if (button.confirmRequired) {
                        // A release after a hold only disarms, because the hold already queued its
                        // step.
                        button.confirmRequired = false;
                    } else {
                        // A release with no hold queues one step for the chosen setpoint.
                        switch (getMode(button)) {
                            case 33: {
                                devices[deviceIndex].type = 20;
                                break;
                            }
                            case 34: {
                                devices[deviceIndex].type = 22;
                            }
                        }
                    }
                }
                break;
            }
            // Setpoint down, with the same press, hold and release rules as 10016 but codes 21 and
            // 23.
            case 10017: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex >= 0) {
                    if (clicked) {
                        if (!longPress) {
                            return 500;
                        }
                        if (!button.confirmRequired) {
                            button.confirmRequired = true;
                            switch (getMode(button)) {
                                case 34: {
                                    devices[deviceIndex].type = 23;
                                    break;
                                }
                                case 33: {
                                    devices[deviceIndex].type = 21;
                                }
                            }
                            return 150;
                        }
                    } else if (button.confirmRequired) {
                        button.confirmRequired = false;
                    } else {
                        switch (getMode(button)) {
                            case 33: {
                                devices[deviceIndex].type = 21;
                                break;
                            }
                            case 34: {
                                devices[deviceIndex].type = 23;
                            }
                        }
                    }
                }
                break;
            }
            // Keypad button: args 0 and 1 find the link and arg 3 holds behaviour bits. Unless
            // both 0x80 and 0x02, or both 0x80 and 0x01, are set, a press queues bit 4 (action 3)
            // and a release bit 8 (action 4). The button's hoverIndex and focusedIndex hold the
            // first tap time and the tap count.
            case 10000: {
                deviceIndex = findOrAddLink(getArg(button, 0), getArg(button, 1));
                if (deviceIndex <= -1) break;
                byte state = (byte)getArg(button, 3);
                if ((state & 130) != 130 && (state & 129) != 129) {
                    Link link = links[deviceIndex];
                    link.state = (byte)(link.state | (clicked ? 4 : 8));
                    break;
                }
                // Release: after a hold armed through 0x81 it queues 8 | 32; after two or more
                // quick taps it queues 64 and ends the tap window; with 0x82 and no hold it only
                // reports the time left in the window; otherwise it queues 8.
                if (!clicked) {
                    if (button.confirmRequired) {
                        button.confirmRequired = false;
                        Link link = links[deviceIndex];
                        link.state = (byte)(link.state | 40);
                    } else if (button.focusedIndex > 1) {
                        Link link = links[deviceIndex];
                        link.state = (byte)((int)link.state | 64);
                        button.hoverIndex = -1;
                    } else if ((state & 130) == 130 && !longPress) {
                        if (button.hoverIndex >= 0) {
                            // Times are milliseconds from System.nanoTime masked to 28 bits so
                            // they fit a positive int; a first tap at 1000 and a release at 1120
                            // return 180.
                            return 300 - (((int)(System.nanoTime() / 1000000L) & 268435455) - button.hoverIndex);
                        }
                    } else {
                        Link link = links[deviceIndex];
                        link.state = (byte)((int)link.state | 8);
                    }
                    break;
                }
                // A press that is not yet long returns 500 and either counts a tap or starts a new
                // series.
                if (!longPress) {
                    // a second press within 300 ms counts as a multi-tap
                    if ((state & 130) == 130 && button.hoverIndex >= 0 && ((long)(System.nanoTime() / 1000000L) & 268435455L) - (long)button.hoverIndex < 300L) {
                        // A tap within 300 ms of the first only raises the count; otherwise the
                        // count resets to 1, the time is recorded and bit 4 is queued.
                        ++button.focusedIndex;
                    } else {
                        button.focusedIndex = 1;
                        button.hoverIndex = (int)(System.nanoTime() / 1000000L) & 268435455;
                        Link link = links[deviceIndex];
                        link.state = (byte)(link.state | 4);
                    }
                    return 500;
                }
                // A long press with 0x81 behaviour queues bit 16 (action 5) once and arms
                // confirmRequired for the release.
                if ((state & 129) == 129 && !button.confirmRequired) {
                    button.confirmRequired = true;
                    Link link = links[deviceIndex];
                    link.state = (byte)(link.state | 0x10);
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Builds label text for thermostat widgets from the cached Device: temperatures use the
     * localized Fahrenheit or Celsius format, and timeB fields map to fixed words. It returns null
     * for other source codes, unknown field values or an id of -1.
     */
    @Override
    public final String getTextOverride(int sourceCode, ActionButton button) {
        int deviceIndex;
        switch (sourceCode) {
            // Shows the temperature held in timeA.
            case 10014: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    if (useFahrenheit) {
                        return thread.context.getString(R.string.format_fahrenheit, Short.valueOf(devices[deviceIndex].timeA));
                    }
                    return thread.context.getString(R.string.format_celsius, Short.valueOf(devices[deviceIndex].timeA));
                }
                break;
            }
            // Mode 33 shows value and mode 34 altValue; any other mode gives null.
            case 10015: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    switch (getMode(button)) {
                        case 33: {
                            if (useFahrenheit) {
                                return thread.context.getString(R.string.format_fahrenheit, Short.valueOf(devices[deviceIndex].value));
                            }
                            return thread.context.getString(R.string.format_celsius, Short.valueOf(devices[deviceIndex].value));
                        }
                        case 34: {
                            if (useFahrenheit) {
                                return thread.context.getString(R.string.format_fahrenheit, Short.valueOf(devices[deviceIndex].altValue));
                            }
                            return thread.context.getString(R.string.format_celsius, Short.valueOf(devices[deviceIndex].altValue));
                        }
                    }
                }
                break;
            }
            // Bits 0-2 hold action 3: 1 Off, 2 Heat, 3 Cool, 4 Auto, 5 Em. Heat; timeB 0x12 has 2
            // there and shows "Heat".
            case 10018: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    switch (devices[deviceIndex].timeB & 7) {
                        case 1: {
                            return "Off";
                        }
                        case 2: {
                            return "Heat";
                        }
                        case 3: {
                            return "Cool";
                        }
                        case 4: {
                            return "Auto";
                        }
                        case 5: {
                            return "Em. Heat";
                        }
                    }
                }
                break;
            }
            // Bits 3-4 hold action 4: the same 0x12 has 2 there and shows "On".
            case 10019: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    switch ((devices[deviceIndex].timeB & 24) >> 3) {
                        case 1: {
                            return "Auto";
                        }
                        case 2: {
                            return "On";
                        }
                    }
                }
                break;
            }
            case 10020: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    switch ((devices[deviceIndex].timeB & 96) >> 5) {
                        case 1: {
                            return "Off";
                        }
                        case 2: {
                            return "On";
                        }
                    }
                }
                break;
            }
            // Bits 7-9 hold action 7: 2 or 3 show "Hold", 1 "Following", 0 "Unavailable".
            case 10021: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    switch ((devices[deviceIndex].timeB & 896) >> 7) {
                        case 2: 
                        case 3: {
                            return "Hold";
                        }
                        case 1: {
                            return "Following";
                        }
                        case 0: {
                            return "Unavailable";
                        }
                    }
                }
                break;
            }
            // Bits 10-12 hold action 11: 3 "Green", 2 "Away", 1 "Normal".
            case 10022: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1) {
                    switch ((devices[deviceIndex].timeB & 7168) >> 10) {
                        case 3: {
                            return "Green";
                        }
                        case 2: {
                            return "Away";
                        }
                        case 1: {
                            return "Normal";
                        }
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Tells whether a widget shows as active from cached state; unknown source codes or an id of
     * -1 give false.
     */
    @Override
    public final boolean handleEvent(int sourceCode, ActionButton button) {
        int deviceIndex;
        boolean state;
        switch (sourceCode) {
            // Active only when type is exactly 1, refreshed by a reply with no flag bits, and the
            // cached level equals arg 3; the sign-extended byte masked with 16383 equals 1 only
            // for type 1.
            case 10007: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1 && (devices[deviceIndex].type & 16383) == 1) {
                    short value = (short)getArg(button, 3);
                    if (devices[deviceIndex].value == value) {
                        return true;
                    }
                }
                return false;
            }
            case 10009: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1 && (devices[deviceIndex].type & 16383) == 1) {
                    short value = (short)getArg(button, 3);
                    short altValue = (short)getArg(button, 4);
                    return this.devices[deviceIndex].value == value && this.devices[deviceIndex].altValue == altValue;
                }
                return false;
            }
            case 10008: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                if (deviceIndex > -1 && (devices[deviceIndex].type & 16383) == 1) {
                    short altValue = (short)getArg(button, 4);
                    if (devices[deviceIndex].altValue == altValue) {
                        return true;
                    }
                }
                return false;
            }
            // On/off buttons are active while the cached level is above 0.
            case 10001: 
            case 10005: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                state = deviceIndex > -1 && devices[deviceIndex].value > 0;
                return state;
            }
            // Keypad widgets show the enabled value of their link, creating the link if needed.
            case 10000:
            case 10023: {
                deviceIndex = findOrAddLink(getArg(button, 0), getArg(button, 1));
                state = deviceIndex > -1 && this.links[deviceIndex].enabled;
                return state;
            }
            // Active when action 3 holds more than 1, i.e. any mode other than Off or unknown.
            case 10018: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                state = deviceIndex > -1 && (this.devices[deviceIndex].timeB & 7) > 1;
                return state;
            }
            // Active when action 5 holds 2, the value flushDevices code 26 switches away from.
            case 10020: {
                deviceIndex = this.findOrAddDevice(this.getArg(button, 0));
                state = deviceIndex > -1 && (this.devices[deviceIndex].timeB & 96) == 64;
                return state;
            }
            // Active when action 7 holds 1, shown as "Following".
            case 10021: {
                deviceIndex = this.findOrAddDevice(this.getArg(button, 0));
                state = deviceIndex > -1 && (this.devices[deviceIndex].timeB & 896) == 128;
                return state;
            }
            // Active when action 11 holds 1 (1 << 10), shown as "Normal".
            case 10022: {
                deviceIndex = this.findOrAddDevice(this.getArg(button, 0));
                state = deviceIndex > -1 && (this.devices[deviceIndex].timeB & 7168) == 1024;
                return state;
            }
            // Active when the last ~OUTPUT reply was action 5, stored as code 11.
            case 10006: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                state = deviceIndex > -1 && this.devices[deviceIndex].type == 11;
                return state;
            }
            // Active when the last ~OUTPUT reply was action 6, stored as code 12.
            case 10002: {
                deviceIndex = findOrAddDevice(getArg(button, 0));
                state = deviceIndex > -1 && this.devices[deviceIndex].type == 12;
                return state;
            }
        }
        return false;
    }

    /**
     * 10000 to 10023 inclusive are the source codes this class switches on in dispatch,
     * handleEvent and getTextOverride.
     */
    @Override
    public final boolean isSupportedType(int type) {
        return type >= 10000 && type <= 10023;
    }

    /**
     * Slider position: mode 65 gives value and mode 66 altValue; any other mode or an id of -1
     * gives 0, and getMaxValue fixes the top at 100.
     */
    @Override
    public final int getValue(Object item) {
        int deviceIndex = findOrAddDevice(getArg(item, 0));
        if (deviceIndex < 0) {
            return 0;
        }
        switch (getMode(item)) {
            case 65: {
                return devices[deviceIndex].value;
            }
            case 66: {
                return this.devices[deviceIndex].altValue;
            }
        }
        return 0;
    }

    @Override
    public final int getMaxValue(Object item) {
        return 100;
    }

    /**
     * The first four bytes are sessionId low byte first, followed by a fixed tail; e.g. sessionId
     * 0x01020304 starts 04 03 02 01.
     */
    @Override
    public final byte[] getInitialData() {
        byte[] data = new byte[]{(byte)(sessionId & 255),
                (byte)((sessionId >> 8) & 255),
                (byte)((sessionId >> 16) & 255),
                (byte)((sessionId >> 24) & 255),
                0, 8,
                1, 0,
                2, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 13, 10,
                0, 0, 0,
                0, 0, 0,
                50, -128,
                0, 0, 0, 0
        };
        return data;
    }

    /**
     * Reads the '|'-separated settings. Index 1 takes a session id, index 2 switches to network
     * mode with header and password; every index then reads the Fahrenheit flag, the two counts
     * and the words and longs. For example, index 1 with "7|NO|1|0|917509" gives session 7,
     * Celsius and one word 0x000E0005. A parse error is logged and closes through super.close2,
     * leaving the fields already set.
     */
    @Override
    public final void setStatus(String label) {
        int a = 0;
        try {
            String[] tokens = JalrarenHelper.splitChar(label, '|', 2048);
            switch (getCurrentIndex()) {
                case 1: {
                    useNetwork = false;
                    sessionId = Integer.parseInt(tokens[a++]);
                    break;
                }
                case 2: {
                    useNetwork = true;
                    header = tokens[a++] + "\r\n";
                    // "&pipe;" stands for '|', which otherwise separates fields.
                    password = tokens[a++].replace("&pipe;", "|");
                    if (!"".equals(password)) {
                        // the stored password is encoded and encrypted with a key derived from the app
                        byte[] keyBytes = ByteSearch.deriveKey(JalrarenHelper.session.sessionHandle.projectGuid, "LUTR".getBytes(), magic);
                        AesCipher.Rc4Cipher rc4 = new AesCipher.Rc4Cipher(keyBytes);
                        String cryptedHex = new String(rc4.crypt(Base91Codec.decode(password.getBytes())), Charsets.DEFAULT);
                        password = cryptedHex + "\r\n";
                    }
                    // The login goes out on the next getType call.
                    pendingFlags = 1;
                }
            }
            // Any value but "YES", in any letter case, means Celsius.
            useFahrenheit = "YES".equalsIgnoreCase(tokens[a++]);
            optionCount = Integer.parseInt(tokens[a++]);
            longCount = Integer.parseInt(tokens[a++]);
            // Both arrays are sized from the counts, so too few fields after them throws and lands
            // in the catch below.
            optionWords = new int[optionCount];
            for (int i = 0; i < optionCount; ++i) {
                optionWords[i] = Integer.parseInt(tokens[a++]);
            }
            optionLongs = new long[longCount];
            for (int i = 0; i < longCount; ++i) {
                optionLongs[i] = Long.parseLong(tokens[a++]);
            }
        }
        catch (Exception ex) {
            LogHandler.logWarning("Lutron Lighting Applet", "parse options failed");
            super.close2();
        }
    }

    /**
     * After a pause it resets everything through onIdle and returns 1000; while disconnected it
     * returns 800. If login is pending it sends header then password and returns 1 once both
     * succeed; otherwise it flushes devices before links and returns 50.
     */
    @Override
    public final int getType() {
        int i;
        if (paused) {
            paused = false;
            onIdle();
            return 1000;
        }
        if (!thread.connected) {
            return 800;
        }
        // The loop runs only for bit 1; if either send fails the flag stays set, the header is
        // sent again next time, and this call goes on to flush.
        for (i = 1; i <= 1; i <<= 1) {
            if ((pendingFlags & i) <= 0 || i != 1 || !this.sendBytes(header.getBytes(), header.length()) || !this.sendBytes(password.getBytes(), password.length())) {
                continue;
            }
            pendingFlags = 0;
            return 1;
        }
        try {
            // Exceptions from building or sending are printed, and the call still returns 50.
            flushDevices();
            flushLinks();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * Attaches a listener that turns user moves into commands: mode 65 stores the level and queues
     * code 3, which sends action 1; mode 66 stores altValue and sets 0x83, which sends action 9.
     * Moves not made by the user are ignored.
     */
    @Override
    public final void onMaxChanged(final SliderView view) {
        view.setOnSliderChangeListener(new LayoutListener() {

            @Override
            public final void onShown() {
            }

            @Override
            public final void onHidden() {
            }

            @Override
            public final void onItemChanged(SliderView view2, int value, boolean fromUser) {
                if (fromUser) {
                    int deviceIndex = findOrAddDevice(getArg(view2, 0));
                    if (deviceIndex >= 0) {
                        switch (getMode(view2)) {
                            case 65: {
                                // The cache changes at once, before any reply confirms it, so
                                // getValue already returns the new position.
                                devices[deviceIndex].value = (short)value;
                                devices[deviceIndex].type = 3;
                                break;
                            }
                            case 66: {
                                devices[deviceIndex].altValue = (short)value;
                                devices[deviceIndex].type = -125;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets cached state so everything is read again: every device goes to type 0, dropping
     * pending commands and flag bits; paired links go to 0 and unpaired ones to 1, dropping queued
     * actions. Network mode also re-arms the login.
     */
    @Override
    public final void onIdle() {
        for (int i = 0; i < deviceCount; ++i) {
            if (devices[i] == null) continue;
            devices[i].type = 0;
        }
        for (int i = 0; i < linkCount; ++i) {
            if (links[i] == null) continue;
            if (links[i].secondary > 0) {
                links[i].state = 0;
                continue;
            }
            links[i].state = 1;
        }
        if (useNetwork) {
            pendingFlags = 1;
        }
    }
}
