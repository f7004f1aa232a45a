/*
 * Keeps a table of up to 255 device slots keyed by group and address, fills it from
 * "##"-terminated text frames read from the connection, and turns button presses and slider moves
 * into slot levels and send states. getCommandCode parses incoming frames into levels. dispatch,
 * the slider listener, stepUp and stepDown change levels or queue states. Each getType call first
 * sends the activation or deactivation frame flagged in pendingFlags, then lets sendPendingCommand
 * write at most one outgoing frame and mark that slot settled. getValue and handleEvent read the
 * table back for display, and because slotOf creates missing slots, every resolved view is
 * registered and queued for a status query while its state is 0.
 */
package com.jalraren.mobile.Applets.Impl;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.TaskRunnable2;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout2.LayoutListener;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Send state in column 1: 0 means unknown, so a status query is queued and the readers report
 * nothing; 1 means settled; 2 to 6 mean a command frame is waiting. Level in column 2: 0 is off, 1
 * is on at the level kept in column 3, and 2 to 10 are explicit steps.
 */
public final class Bticino extends AppletBase {
    /**
     * Returned by getSocket; getType points it at pendingSocket while the activation frame is sent
     * and then restores the earlier value.
     */
    public Socket socket2;

    /**
     * Number of used rows in slots; only findOrAddSlot grows it and nothing here shrinks it.
     */
    public int    slotCount = 0;
    // per slot: [0] group << 16 | address, [1] send state, [2] level, [3] previous level, [4] direction toggle
    public final int[][] slots    = new int[255][5];

    /**
     * Handed to the base class through getLock; getType only ever calls tryLock, so while another
     * holder has it, that round sends nothing.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Bit 1 asks getType to send activateBytes and bit 2 asks for deactivateBytes; each bit is
     * cleared only after a successful send, and startApplet and onIdle set both (3).
     */
    public int pendingFlags;
    /**
     * Set by attachSocket and returned by getConnection; getType swaps it into socket2 for the
     * activation send.
     */
    public Socket pendingSocket;
    /**
     * Both frames are sent by getType; deactivateBytes is also what getResponseData returns.
     */
    public static final byte[] activateBytes   = "*99*1##".getBytes();
    public static final byte[] deactivateBytes = "*99*0##".getBytes();

    public Bticino(AppletSocketThread socketThread) {
        super(socketThread);
        socketThread.device = this;
    }

    @Override
    public final int dispatch(int type, boolean isRepeat, boolean stillPressed, ActionButton button) {
        int slot = this.slotOf(button);
        if (slot < 0) {
            return 0;
        } else {
            if (!isRepeat) {
                switch(type) {
                case 10000:
                    if (!button.confirmRequired) {
                        // Any nonzero level goes to 0 and 0 goes to 1, which getValue shows as the
                        // step kept in column 3, so on and off switch without losing the last
                        // step.
                        this.setSlotValue(slot, this.slots[slot][2] != 0?0:1);
                    } else {
                        button.confirmRequired = false;
                        // Flipping column 4 after a hold makes the next hold of this button walk
                        // the level the other way; the same column is the on/off toggle for types
                        // 10005, 10010 and 10013.
                        if (this.slots[slot][4] == 0) {
                            this.slots[slot][4] = 1;
                        } else {
                            this.slots[slot][4] = 0;
                        }
                    }
                    break;
                case 10001:
                    this.setSlotValue(slot, 0);
                    break;
                case 10002:
                    this.setSlotValue(slot, 1);
                    break;
                case 10003:
                    if (!button.confirmRequired) {
                        this.stepUp(slot);
                    } else {
                        button.confirmRequired = false;
                    }
                    break;
                case 10004:
                    if (!button.confirmRequired) {
                        this.stepDown(slot);
                    } else {
                        button.confirmRequired = false;
                    }
                    break;
                case 10005:
                case 10010:
                case 10013:
                    // Alternates states 6 and 5, which sendPendingCommand turns into "*16*3*" and
                    // "*16*13*" frames for groups 1, 2 and 3; the toggle follows column 4, not the
                    // reported level.
                    if (this.slots[slot][4] == 0) {
                        this.slots[slot][4] = 1;
                        this.setSlotState(slot, 6);
                    } else {
                        this.slots[slot][4] = 0;
                        this.setSlotState(slot, 5);
                    }
                    break;
                case 10006:
                case 10011:
                case 10014:
                    this.setSlotState(slot, 6);
                    break;
                case 10007:
                case 10012:
                case 10015:
                    // State 0 makes sendPendingCommand send a status query instead of a command,
                    // and handleEvent and getValue report false or 0 until a reply arrives.
                    this.setSlotState(slot, 0);
                    break;
                case 10008:
                    if (!button.confirmRequired) {
                        this.setSlotState(slot, 3);
                    } else {
                        button.confirmRequired = false;
                    }
                    break;
                case 10009:
                    if (!button.confirmRequired) {
                        this.setSlotState(slot, 4);
                    } else {
                        button.confirmRequired = false;
                    }
                    break;
                case 10016:
                    // State 2 sends the level for group 0 and a "*16*23*" frame for group 2;
                    // groups 1 and 3 send nothing for it.
                    this.setSlotState(slot, 2);
                }
            } else {
                // Trace of a hold starting from off: the first repeat steps 0 to 2 and sets the
                // flag, and later repeats take the middle branch and climb 3, 4 and so on while
                // column 4 is 0. At 10 no branch applies once the flag is set, so the level stays
                // there. A hold starting at 1 or 10 steps down to 9 on its first repeat.
                if(type == 10000) {
                    int level = this.slots[slot][2];
                    if (!stillPressed) {
                        return 400;
                    }

                    if (level == 0) {
                        if (!button.confirmRequired) {
                            this.stepUp(slot);
                            this.applyTitle(button);
                        }
                    } else if (level != 1 && level != 10) {
                        if (this.slots[slot][4] == 0) {
                            this.stepUp(slot);
                        } else {
                            this.stepDown(slot);
                        }
                        this.applyTitle(button);
                    } else if (!button.confirmRequired) {
                        this.stepDown(slot);
                        this.applyTitle(button);
                    }

                    // Setting the flag after the first step keeps later repeats out of the
                    // first-repeat branches and makes the next non-repeat event only clear it.
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                    }

                    return 100;
                }

                // Each repeat steps once and refreshes the title. The flag makes the release-side
                // non-repeat event skip its own extra step.
                if (type == 10003) {
                    if (!stillPressed) {
                        return 400;
                    }

                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                    }

                    this.stepUp(slot);
                    this.applyTitle(button);
                    return 100;
                }

                if (type == 10004) {
                    if (!stillPressed) {
                        return 400;
                    }

                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                    }

                    this.stepDown(slot);
                    this.applyTitle(button);
                    return 100;
                }

                // States 3 and 4 are set again on every repeat, so after sendPendingCommand
                // settles the slot to 1, the same frame is queued once more.
                if (type == 10008) {
                    if (!stillPressed) {
                        return 400;
                    }

                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                    }

                    this.setSlotState(slot, 3);
                    this.applyTitle(button);
                    return 100;
                }

                if (type == 10009) {
                    if (!stillPressed) {
                        return 400;
                    }

                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                    }

                    this.setSlotState(slot, 4);
                    this.applyTitle(button);
                    return 100;
                }
            }

            return 0;
        }
    }

    @Override
    public final int getCommandCode(String data) {
        int start = 0;

        while(true) {
            int end;
            // A trailing fragment without "##" is not parsed in this call.
            if ((end = data.indexOf("##", start)) == -1) {
                return 0;
            }

            try {
                String frame = data.substring(start, end);
                int value;
                int slot;
                byte address;
                String[] parts;
                if (frame.startsWith("*1*")) {
                    parts = JalrarenHelper.splitChar(data.substring(start + 1, end), '*', 4);
                    value = Integer.parseInt(parts[1]);
                    // The byte cast makes addresses above 127 negative, and OR keeps the sign, so
                    // the key is negative and findOrAddSlot rejects the frame.
                    slot = this.findOrAddSlot(0 | (byte) Integer.parseInt(parts[2]));
                    if (slot >= 0) {
                        // The last step above 1 is kept in column 3 before it is overwritten, so a
                        // later level of 1 can still display it.
                        if (this.slots[slot][2] > 1) {
                            this.slots[slot][3] = this.slots[slot][2];
                        }

                        this.slots[slot][2] = value;
                        // Only state 0 is promoted to 1; a queued command state (2 to 6) survives
                        // the report, so the pending send still goes out.
                        if (this.slots[slot][1] == 0) {
                            this.slots[slot][1] = 1;
                        }

                        this.postResult(new NetworkEvent(this, 0, 255));
                    }
                } else if (frame.startsWith("*#16*")) {
                    // parts[1] is the address and parts[3] the raw value for a group 1 slot;
                    // getValue on channel 1 shows it as value + 1 out of 32.
                    parts = JalrarenHelper.splitChar(data.substring(start + 1, end), '*', 4);
                    value = Integer.parseInt(parts[1]);
                    address = (byte)value;
                    value = Integer.parseInt(parts[3]);
                    slot = this.findOrAddSlot(65536 | address);
                    if (slot >= 0) {
                        this.slots[slot][3] = value;
                        if (this.slots[slot][1] == 0) {
                            this.slots[slot][1] = 1;
                        }

                        this.postResult(new NetworkEvent(this, 0, 255));
                    }
                } else if (frame.startsWith("*16*")) {
                    parts = JalrarenHelper.splitChar(data.substring(start + 1, end), '*', 4);
                    value = Integer.parseInt(parts[1]);
                    address = (byte)Integer.parseInt(parts[2]);
                    // Only values 0 and 3 (stored as on, level 1) and 10 and 13 (stored as off,
                    // level 0) change anything; other values are ignored.
                    if (value == 0 || value == 3 || value == 10 || value == 13) {
                        int group = -1;
                        byte broadcast = 0;
                        int offset;
                        // Addresses below 100 map to group 1. Addresses 101 to 109 map to group 3
                        // and are spread over ten-step offsets. Addresses from 110 map to a single
                        // group 3 slot. Exactly 100 leaves group -1, whose key is negative and is
                        // rejected.
                        if (address < 100) {
                            group = 1;
                        } else if (address > 100) {
                            if (address - 100 < 10) {
                                group = 3;
                                broadcast = 1;
                            } else {
                                group = 3;
                            }
                        }

                        if (broadcast != 0) {
                            // Example: address 103 updates, or creates, group 3 slots 113, 123 and
                            // so on up to 193.
                            for(offset = 10; offset < 100; offset += 10) {
                                slot = this.findOrAddSlot(address + offset | group << 16);
                                if (slot >= 0) {
                                    if (value == 0 || value == 3) {
                                        this.slots[slot][2] = 1;
                                    } else {
                                        this.slots[slot][2] = 0;
                                    }

                                    if (this.slots[slot][1] == 0) {
                                        this.slots[slot][1] = 1;
                                    }
                                }
                            }

                            // Mirrors the same on/off report onto the matching group 2 zone slot.
                            this.updateRelatedSlots(group, address, value);
                            this.postResult(new NetworkEvent(this, 0, 255));
                        } else {
                            slot = this.findOrAddSlot(group << 16 | address);
                            if (slot >= 0) {
                                if (value == 0 || value == 3) {
                                    this.slots[slot][2] = 1;
                                } else {
                                    this.slots[slot][2] = 0;
                                }

                                if (this.slots[slot][1] == 0) {
                                    this.slots[slot][1] = 1;
                                }

                                this.updateRelatedSlots(group, address, value);
                                this.postResult(new NetworkEvent(this, 0, 255));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed frame is printed and skipped, and scanning continues with the next
                // frame.
                e.printStackTrace();
            }

            start = end + 2;
        }
    }

    @Override
    public final boolean handleEvent(int type, ActionButton button) {
        int slot = this.slotOf(button);
        if (slot >= 0 && this.slots[slot][1] != 0) {
            int level = this.slots[slot][2];
            switch(type) {
            case 10000:
            case 10002:
            case 10005:
            case 10006:
            case 10010:
            case 10011:
            case 10013:
            case 10014:
                if (level != 0) {
                    return true;
                }
                break;
            case 10001:
            case 10007:
            case 10012:
            case 10015:
                return level == 0;
            case 10003:
            case 10004:
            case 10008:
            case 10009:
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Linear search on the packed key; a miss appends a new row and returns its index. Negative
     * keys, and misses once 255 rows are in use, give -1. Example: with rows for keys 21 and
     * 65543, key 65543 returns 1 and key 30 becomes row 2.
     */
    public final int findOrAddSlot(int key) {
        if (key < 0) {
            return -1;
        } else {
            int i = 0;

            while(true) {
                if (i >= this.slotCount) {
                    if (this.slotCount < 255) {
                        this.slots[this.slotCount][0] = key;
                        return this.slotCount++;
                    }

                    return -1;
                }

                if (this.slots[i][0] == key) {
                    return i;
                }

                ++i;
            }
        }
    }

    /**
     * Builds the key from the view's parsed parameters: the second one is the group in the high
     * half and the first is the address. Both are cast to byte, so a value of 128 or more makes
     * the key negative and the lookup fails. Resolving a view creates its slot.
     */
    public final int slotOf(Object obj) {
        byte address = (byte) this.readParam(obj, 0);
        return this.findOrAddSlot(this.getChannel(obj) << 16 | address);
    }

    /**
     * 1 (on at the kept step) goes to 9, 2 goes to 0 (off), and 3 to 10 drop by one; any other
     * level is kept but is still queued by setSlotValue.
     */
    public final void stepDown(int slot) {
        int level;
        if ((level = this.slots[slot][2]) == 1) {
            level = 9;
        } else if (level == 2) {
            level = 0;
        } else if (level > 2 && level <= 10) {
            --level;
        }

        this.setSlotValue(slot, level);
    }

    /**
     * Parses the view's "a|b" string once into an int[2] cached on the view, using the field that
     * starts at -1 as a not-yet-parsed marker. Example: "21|1" gives address 21 and channel 1, and
     * a missing second part leaves 0. A non-numeric part, or a third part that overruns the array,
     * ends in the catch, returns 0 and leaves the marker unset, so parsing is retried on the next
     * call. An idx of -1 only fills the cache.
     */
    public final int readParam(Object obj, int idx) {
        try {
            if (obj instanceof ActionButton) {
                ActionButton button = (ActionButton) obj;
                if (button.dataKey != null && button.minWidth == -1) {
                    String[] parts = JalrarenHelper.splitChar(button.dataKey, '|', 4);
                    int[] values = new int[2];

                    for (int i = 0; i < parts.length; ++i) {
                        values[i] = Integer.parseInt(parts[i]);
                    }

                    // The marker and cache are set only after every part parsed, so later calls
                    // read the cached array.
                    button.minWidth = 1;
                    button.tag = values;
                    if (idx != -1) {
                        return values[idx];
                    }
                } else if (button.tag != null && idx != -1) {
                    return ((int[]) button.tag)[idx];
                }
            } else if (obj instanceof SliderView) {
                SliderView slider = (SliderView) obj;
                if (slider.variableLabel != null && slider.preset == -1) {
                    String[] parts = JalrarenHelper.splitChar(slider.variableLabel, '|', 4);
                    int[] values = new int[2];

                    for (int i = 0; i < parts.length; ++i) {
                        values[i] = Integer.parseInt(parts[i]);
                    }

                    slider.preset = 1;
                    slider.extraData = values;
                    if (idx != -1) {
                        return values[idx];
                    }
                } else if (slider.extraData != null && idx != -1) {
                    return ((int[]) slider.extraData)[idx];
                }
            } else if (obj instanceof TextElement) {
                TextElement text = (TextElement) obj;
                if (text.formatPattern != null && text.stateX == -1) {
                    String[] parts = JalrarenHelper.splitChar(text.formatPattern, '|', 4);
                    int[] values = new int[2];

                    for (int i = 0; i < parts.length; ++i) {
                        values[i] = Integer.parseInt(parts[i]);
                    }

                    text.stateX = 1;
                    text.extraData = values;
                    if (idx != -1) {
                        return values[idx];
                    }
                } else if (text.extraData != null && idx != -1) {
                    return ((int[]) text.extraData)[idx];
                }
            }
        } catch (Exception e) {
            // malformed data: fall back to 0
        }

        return 0;
    }

    /**
     * 0 goes to 2, the lowest step, and 2 to 9 rise by one; 1 and 10 stay as they are but are
     * still queued for sending.
     */
    public final void stepUp(int slot) {
        int level = this.slots[slot][2];
        if (level == 0) {
            level = 2;
        } else if (level >= 2 && level <= 9) {
            ++level;
        }

        this.setSlotValue(slot, level);
    }

    /**
     * Walks the slots in index order and sends at most one frame per call. The first slot with a
     * nonzero address whose state yields a frame and whose send succeeds is set to 1, and the
     * method returns true. A failed send keeps that state for a later retry and moves on to the
     * next slot. Groups above 3 never send.
     */
    public final boolean sendPendingCommand() {
        StringBuilder command = null;

        for(int i = 0; i < this.slotCount; ++i) {
            command = null;
            if (this.getAddress(this.slots[i]) != 0) {
                int group = this.slots[i][0] >> 16 & '\uffff';
                if (group != 0) {
                    switch(group) {
                    case 1:
                    case 3:
                        // Groups 1 and 3 send commands for states 3, 4, 6 and 5, and a two-part
                        // status query for state 0; state 2 produces no frame here.
                        if (this.slots[i][1] == 3) {
                            command = new StringBuilder("*16*1001*").append(this.getAddress(this.slots[i]))
                                    .append("##");
                        } else if (this.slots[i][1] == 4) {
                            command = new StringBuilder("*16*1101*").append(this.getAddress(this.slots[i]))
                                    .append("##");
                        } else if (this.slots[i][1] == 6) {
                            command = new StringBuilder("*16*3*").append(this.getAddress(this.slots[i]))
                                    .append("##");
                        } else if (this.slots[i][1] == 5) {
                            command = new StringBuilder("*16*13*").append(this.getAddress(this.slots[i]))
                                    .append("##");
                        } else if (this.slots[i][1] == 0) {
                            command = new StringBuilder("*#16*").append(this.getAddress(this.slots[i]))
                                    .append("*5##*#16*").append(this.getAddress(this.slots[i])).append("*1##");
                        }

                        if (command != null) {
                            byte[] bytes = command.toString().getBytes();
                            if (this.sendBytes(bytes, bytes.length)) {
                                this.slots[i][1] = 1;
                                return true;
                            }
                        }
                        continue;
                    // Group 2 frames carry only the tens digit of the address's last two digits:
                    // address 45 in state 6 sends "*16*3*#4##".
                    case 2:
                        if (this.slots[i][1] == 2) {
                            command = new StringBuilder("*16*23*").append(this.getAddress(this.slots[i]))
                                    .append("##");
                        } else if (this.slots[i][1] == 6) {
                            command = new StringBuilder("*16*3*#")
                                    .append(this.getAddress(this.slots[i]) % 100 / 10).append("##");
                        } else if (this.slots[i][1] == 5) {
                            command = new StringBuilder("*16*13*#")
                                    .append(this.getAddress(this.slots[i]) % 100 / 10).append("##");
                        } else if (this.slots[i][1] == 0) {
                            command = new StringBuilder("*#16*#")
                                    .append(this.getAddress(this.slots[i]) % 100 / 10).append("*5##");
                        }

                        if (command != null) {
                            byte[] bytes = command.toString().getBytes();
                            if (this.sendBytes(bytes, bytes.length)) {
                                this.slots[i][1] = 1;
                                return true;
                            }
                        }
                        break;
                    }
                } else {
                    // Group 0 example: address 21 at level 7 in state 2 sends "*1*7*21##"; in
                    // state 0 it sends "*#1*21##".
                    if (this.slots[i][1] == 2) {
                        command = new StringBuilder("*1*").append(this.slots[i][2]).append("*");
                    } else if (this.slots[i][1] == 0) {
                        command = new StringBuilder("*#1*");
                    }

                    if (command != null) {
                        command.append(this.getAddress(this.slots[i]));
                        command.append("##");
                        byte[] bytes = command.toString().getBytes();
                        if (this.sendBytes(bytes, bytes.length)) {
                            this.slots[i][1] = 1;
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The address is the low 16 bits of the packed key; the group is the high half.
     */
    public final int getAddress(int[] slotData) {
        return slotData[0] & '\uffff';
    }

    /**
     * Queues a level send with state 2; an index outside 0 to 254, such as -1, is ignored.
     * Example: level 7 set to 0 stores 7 in column 3. A later set to 1 leaves column 3 at 7,
     * because the current 0 is not above 1, so getValue shows 7 again.
     */
    public final void setSlotValue(int slot, int value) {
        if (slot >= 0 && slot < 255) {
            this.slots[slot][1] = 2;
            if (this.slots[slot][2] > 1) {
                this.slots[slot][3] = this.slots[slot][2];
            }

            this.slots[slot][2] = value;
            this.postResult(new NetworkEvent(this, 0, 255));
        }
    }

    /**
     * The second parsed parameter, used as the group in slotOf and as the display mode in getValue
     * and getMaxValue.
     */
    public final byte getChannel(Object obj) {
        return (byte)this.readParam(obj, 1);
    }

    /**
     * Queues a command state for sendPendingCommand and posts a NetworkEvent so views refresh.
     */
    public final void setSlotState(int slot, int state) {
        if (slot >= 0 && slot < 255) {
            this.slots[slot][1] = state;
            this.postResult(new NetworkEvent(this, 0, 255));
        }
    }

    @Override
    public final void close2() {
        super.close2();
    }

    /**
     * Copies an on/off report onto the first group 2 slot of the same zone, which is the tens
     * digit of the address; the break stops after one match. For group 1, address 45 gives zone 4,
     * which matches group 2 address 42 because 42 % 100 / 10 is 4. For group 3, zone 0 matches the
     * first group 2 slot of any zone.
     */
    public final void updateRelatedSlots(int group, int address, int value) {
        int i;
        if (group == 1) {
            for(i = 0; i < this.slotCount; ++i) {
                if ((this.slots[i][0] >> 16 & '\uffff') == 2 && this.getAddress(this.slots[i]) % 100 / 10 == address / 10) {
                    if (value != 0 && value != 3) {
                        if (value == 10 || value == 13) {
                            this.slots[i][2] = 0;
                        }
                    } else {
                        this.slots[i][2] = 1;
                    }
                    break;
                }
            }
        } else if (group == 3) {
            for(i = 0; i < this.slotCount; ++i) {
                if ((this.slots[i][0] >> 16 & '\uffff') == 2) {
                    int zone;
                    if ((zone = address % 100 / 10) == 0 || this.getAddress(this.slots[i]) % 100 / 10 == zone) {
                        if (value != 0 && value != 3) {
                            if (value == 10 || value == 13) {
                                this.slots[i][2] = 0;
                            }
                        } else {
                            this.slots[i][2] = 1;
                        }
                        break;
                    }
                }
            }
        }

    }

    @Override
    public final int getValue(Object view) {
        int slot = this.slotOf(view);
        if (slot >= 0 && this.slots[slot][1] != 0) {
            byte channel;
            if ((channel = this.getChannel(view)) == 0) {
                if (this.slots[slot][2] == 1) {
                    return view instanceof TextElement ? this.slots[slot][3] * 10 : this.slots[slot][3];
                } else {
                    return view instanceof TextElement ? this.slots[slot][2] * 10 : this.slots[slot][2];
                }
            } else if (channel == 1) {
                if (this.slots[slot][2] == 0) {
                    return 0;
                } else {
                    return view instanceof TextElement ? Math.max(0, Math.round((float)(this.slots[slot][3] + 1) / 0.32F)) : this.slots[slot][3] + 1;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public final boolean startApplet() {
        this.enabled = true;
        this.pendingFlags = 3;
        if (this.getCurrentIndex() == 2 && this.startWith((byte)0)) {
            super.startApplet();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onIdle() {
        this.pendingFlags = 3;

        for(int i = 0; i < this.slotCount; ++i) {
            this.slots[i][1] = 0;
        }

    }

    @Override
    public final boolean isSupportedType(int type) {
        switch(type) {
        case 10000:
        case 10001:
        case 10002:
        case 10003:
        case 10004:
        case 10005:
        case 10006:
        case 10007:
        case 10008:
        case 10009:
        case 10010:
        case 10011:
        case 10012:
        case 10013:
        case 10014:
        case 10015:
        case 10016:
            return true;
        default:
            return false;
        }
    }

    @Override
    public final int getType() {
        if (this.paused) {
            this.paused = false;
            this.onIdle();
            return 1000;
        } else if (!this.thread.connected) {
            return 800;
        } else {
            // The current socket is remembered so every path can restore it after the temporary
            // switch to pendingSocket.
            Socket previousSocket = this.socket2;
            if (this.lock.tryLock()) {
                this.socket2 = this.pendingSocket;
                // paused may have been set since the check above, so activation is requested
                // again.
                if (this.paused) {
                    this.pendingFlags |= 1;
                }

                if ((this.pendingFlags & 1) > 0) {
                    if (this.sendBytes(activateBytes, activateBytes.length)) {
                        // -2 clears only bit 1 and leaves any deactivation request in place; the
                        // earlier socket is passed to a delayed TaskRunnable2.
                        this.pendingFlags &= -2;
                        this.postDelayed(new TaskRunnable2(this, previousSocket, 6), 1);
                        this.lock.unlock();
                        return 5;
                    }
                }

                this.lock.unlock();
            }

            if (this.lock.tryLock()) {
                try {
                    this.socket2 = previousSocket;
                    if (this.paused) {
                        this.pendingFlags |= 2;
                    }

                    if ((this.pendingFlags & 2) > 0) {
                        if (this.sendBytes(deactivateBytes, deactivateBytes.length)) {
                            this.pendingFlags &= -3;
                        }

                        // Returns 100 whether or not the send worked; on failure bit 2 stays set
                        // and the next call retries.
                        return 100;
                    }

                    if (this.sendPendingCommand()) {
                        return 1;
                    }
                } finally {
                    this.lock.unlock();
                }
            } else {
                // When the lock is busy, socket2 is still restored, so the activation-time switch
                // never outlives this call.
                this.socket2 = previousSocket;
            }

            return 100;
        }
    }

    @Override
    public final byte[] getResponseData() {
        return deactivateBytes;
    }

    @Override
    public final int getTimeoutMs() {
        return 15000;
    }

    @Override
    public final Lock getLock() {
        return this.lock;
    }

    @Override
    public final Socket getSocket() {
        return this.socket2;
    }

    @Override
    public final void setSocket(Socket socket) {
        this.socket2 = socket;
    }

    @Override
    public final int getMaxValue(Object view) {
        return this.getChannel(view) != 1?10:32;
    }

    @Override
    public final void onMaxChanged(SliderView slider) {
        slider.setOnSliderChangeListener(new LayoutListener() {
            @Override
            public final void onShown() {
            }

            @Override
            public final void onHidden() {
            }

            @Override
            public final void onItemChanged(SliderView source, int value, boolean fromUser) {
                if (fromUser) {
                    int slot = Bticino.this.slotOf(source);
                    if (slot >= 0) {
                        Bticino.this.setSlotValue(slot, value == 1?0:value);
                    }

                }
            }
        });
    }

    @Override
    public final Socket getConnection() {
        return this.pendingSocket;
    }

    @Override
    public final void setStatus(String status) {
    }

    @Override
    public final void attachSocket(Socket socket) {
        this.pendingSocket = socket;
    }
}
