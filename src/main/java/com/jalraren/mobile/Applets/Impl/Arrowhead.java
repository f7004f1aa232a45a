/*
 * Drives an alarm panel over a line-based text link: UI actions become queued work, a periodic
 * call sends it, and panel replies are parsed into state that the UI reads back. dispatch records
 * requests as pendingCommands bits, per-zone or per-code flags, or a pendingAction that collects
 * keypad digits, and getType drains these through sendCommand. parseResponse splits received bytes
 * into lines for handleCommand, which updates zoneStates, areaStates, codeStates, alarmFlags and
 * ready, then posts a refresh event. handleEvent and getTextOverride read that state. mode, set by
 * setStatus, chooses between the KEYS_ command set and the word command set throughout.
 */
package com.jalraren.mobile.Applets.Impl;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;

public final class Arrowhead extends AppletBase {
	/**
	 * 0 selects the KEYS_ command set and 1 the word commands (ARMAWAY, STATUS, BYPASS and so on);
	 * set by setStatus.
	 */
	public int mode = 0;
	/**
	 * When set in mode 0, away arming first collects a PIN on the keypad (pendingAction 1) instead
	 * of queuing KEYS_R at once.
	 */
	public boolean keypadEnabled = false;
	/**
	 * When set in mode 0, stay arming first collects a PIN (pendingAction 2) instead of queuing
	 * KEYS_S at once.
	 */
	public boolean stayEnabled = false;
	/**
	 * Makes zone bypass collect a PIN first (pendingAction 3) and drops the X from the KEYS_ zone
	 * commands built in getType.
	 */
	public boolean expandedKeys = false;
	/**
	 * Sized by setStatus in mode 1 to the number of set bits in the area mask; its length is how
	 * many areas the all-area checks and texts cover, and it stays null when the mask is zero.
	 */
	public byte[] areas = null;

	/**
	 * Bit set of commands awaiting sending; each bit value from 1 to 128 is the command number
	 * getType passes to sendCommand, and a bit is cleared only once that call returns true.
	 */
	public int pendingCommands = 0;
	/**
	 * Count of digits held in pinDigits; a seventh digit wraps it back to the start.
	 */
	public int pinLength = 0;
	/**
	 * -1 while no digit entry is running; each digit resets it to 0 and getType adds 100 per pass,
	 * clearing the entry at 5000.
	 */
	public int pinTimeout = -1;
	/**
	 * Chooses what collected digits mean when enter (command 128) is processed: 0 plain keys, 1
	 * away arm, 2 stay arm, 3 bypass with PIN, 4 a zone number to toggle, 5 a code number.
	 */
	public int pendingAction = 0;
	/**
	 * Zone or area number attached to the next ARMAWAY, DISARM or KEYS_X request; reset to 0 after
	 * use.
	 */
	public int pendingZone = 0;

	/**
	 * Panel trouble bits set and cleared by handleCommand; getTextOverride type 10025 reports the
	 * lowest set bit from 1 upward, so the bit numbers map to the texts listed there.
	 */
	public int alarmFlags;

	/**
	 * Per-zone bits: 0x1 to 0x40 mirror panel zone messages, 0x80 marks a bypass toggle waiting to
	 * be sent, and bits 8-15 hold a pass count that delays that send.
	 */
	public final short[] zoneStates = new short[64];
	/**
	 * Per-code bits: 0x1 is set by OO and cleared by OR lines, and 0x2 marks a KEYS_C command
	 * waiting for getType in mode 0.
	 */
	public final byte[] codeStates = new byte[32];
	/**
	 * Low three bits hold the area state 0-4 through setAreaState; bit 0x8 means a PIN is being
	 * collected for that area and turns its status text into Enter Pin.
	 */
	public final byte[] areaStates = new byte[32];
	public final byte[] pinDigits = new byte[6];

	/**
	 * Reported for type 10013; set by RO lines and cleared by any line starting with N.
	 */
	public boolean ready = true;
	/**
	 * Holds the start of a line whose terminator has not arrived yet; parseResponse treats a
	 * nonzero lineBuffer[0] as a buffered line being present.
	 */
	public byte[] lineBuffer = new byte[256];
	public int lineLength = 0;

	public Arrowhead(AppletSocketThread thread) {
		super(thread);
		thread.device = this;
	}

	@Override
	public final void close2() {
		super.close2();
	}

	@Override
	public final int dispatch(int type, boolean target, boolean longPress, ActionButton button) {
		if (target) {
			return 0;
		}

		switch (type) {
		case 10017: {
			if (mode != 0) {
				return 0;
			}

			// Bit 0x10 becomes KEYS_H in sendCommand; mode 1 ignores this action.
			pendingCommands |= 0x10;

			return 0;
		}

		case 10018: {
			if (mode != 0) {
				return 0;
			}

			int value = getFirstValue(button);

			// A button bound to code n queues KEYS_Cn E through codeStates bit 0x2; with no number
			// the code is typed on the keypad instead and read by sendCommand case 5.
			if (value > 0) {
				codeStates[(value - 1)] |= 0x2;
			} else {
				pendingAction = 5;

				return 0;
			}

			return 0;
		}

		case 10012: {
			switch (mode) {
			case 0: {
				// Queues enter (command 128) and drops the Enter Pin marker on areas A and B,
				// since the typed digits are about to be sent.
				pendingCommands |= 0x80;
				areaStates[0] &= ~8;
				areaStates[1] &= ~8;

				break;
			}

			case 1: {
				pendingCommands |= 0x80;

				break;
			}
			}

			return 0;
		}

		case 10010: {
			pendingCommands |= 0x20;

			return 0;
		}

		case 10019: {
			int value = getFirstValue(button);

			// With expanded keys, bypass starts a PIN entry and remembers the zone in pendingZone;
			// sendCommand case 3 later schedules the zone send.
			if (expandedKeys) {
				pendingAction = 3;
				pendingZone = value;

				areaStates[0] |= 8;
				areaStates[1] |= 8;

				postResult(new NetworkEvent(this, 0, 0xFF));

				return 0;
			}

			// Otherwise a known zone is queued for getType directly, and zone 0 means the number
			// will be typed and confirmed with enter (pendingAction 4).
			if (value > 0) {
				zoneStates[(value - 1)] |= 0x80;

				return 0;
			}

			pendingAction = 4;

			return 0;
		}

		case 10016: {
			if (mode != 1) {
				return 0;
			}

			// Mode 1 disarm needs a zone or area number; value 0 queues nothing.
			int value = getFirstValue(button);

			if (value > 0) {
				pendingZone = value;
				pendingCommands |= 0x8;
			}

			return 0;
		}

		case 10011: {
			pendingCommands |= 0x40;

			return 0;
		}

		case 10015: {
			switch (mode) {
			case 0: {
				// With stay PIN entry, value n marks area n-1 and value 0 marks both A and B as
				// waiting for a PIN; nothing is sent until enter.
				if (stayEnabled) {
					pendingAction = 2;

					int value = getFirstValue(button);

					if (value != 0) {
						areaStates[(value - 1)] |= 8;
					} else {
						areaStates[0] |= 8;
						areaStates[1] |= 8;
					}

					postResult(new NetworkEvent(this, 0, 0xFF));

					return 0;
				}

				pendingCommands |= 0x4;

				break;
			}

			case 1: {
				pendingCommands |= 0x4;

				break;
			}
			}

			return 0;
		}

		case 10014: {
			switch (mode) {
			case 0: {
				if (keypadEnabled) {
					pendingAction = 1;

					int value = getFirstValue(button);

					if (value != 0) {
						areaStates[(value - 1)] |= 8;
					} else {
						areaStates[0] |= 8;
						areaStates[1] |= 8;
					}

					postResult(new NetworkEvent(this, 0, 0xFF));

					return 0;
				}

				pendingCommands |= 0x2;

				break;
			}

			case 1: {
				pendingCommands |= 0x2;

				int value2 = getSecondValue(button);

				// In mode 1, bit 0 of the second value clear means the first value is an area to
				// append to ARMAWAY, e.g. first value 2 sends ARMAWAY2.
				if ((value2 & 1) == 0) {
					int value = getFirstValue(button);

					if (value > 0) {
						pendingZone = value;
					}
				}

				return 0;
			}
			}

			return 0;
		}

		case 10000:
		case 10001:
		case 10002:
		case 10003:
		case 10004:
		case 10005:
		case 10006:
		case 10007:
		case 10008:
		case 10009: {
			// Digits are refused while an enter is still queued so they cannot mix into the PIN
			// being sent.
			if ((pendingCommands & 0x80) != 0) {
				return 0;
			}

			// Accepts digits only while pendingAction is between 0 and 5.
			if ((pendingAction != 0 && pendingAction != 1 && pendingAction != 2 && pendingAction != 3 && pendingAction != 4) && pendingAction != 5) {
				return 0;
			}

			// Restarts the entry timeout that getType counts up.
			pinTimeout = 0;

			// After six digits the next one starts over at index 0: a seventh digit replaces the
			// first and pinLength becomes 1.
			if (pinLength == pinDigits.length) {
				pinLength = 0;
			}

			// Stores the digit's value, e.g. type 10007 stores 7.
			pinDigits[(pinLength++)] = ((byte) (type - 10000));

			postResult(new NetworkEvent(this, 0, 0xFF));

			return 0;
		}
		}

		return 0;
	}

	/**
	 * Widens each byte to a char and hands the range from start to end to handleCommand; any
	 * exception from a malformed or short line is caught and logged with the line text, so one bad
	 * line does not stop the rest of the packet.
	 */
	public final void processLine(byte[] contents, int start, int end) {
		int length = end - start;
		char[] chars = new char[length];

		for (int i = 0; i < chars.length; i++) {
			chars[i] = ((char) contents[(start + i)]);
		}

		try {
			handleCommand(chars);
		} catch (Exception e) {
			e.printStackTrace();

			LogHandler.logWarning("Arrowhead Applet", new String(chars));
		}
	}

	/**
	 * Parses one panel line by its first two to four characters and then always posts a refresh
	 * event. Z lines change zone bits with the zone number after the letter code, e.g. ZO12 sets
	 * bit 0x1 on zoneStates[11]; other letters change area states, trouble bits, code bits or
	 * ready. Numbers outside 1 to the array length are ignored, and lines too short for the
	 * characters read throw and are caught by processLine.
	 */
	public final void handleCommand(char[] line) {
		int lineLength = line.length;

		if (line[0] == 'Z') {
			/* Zones */

			switch (line[1]) {
			case 'I': {
				switch (line[2]) {
				case 'A': {
					// ZIA and ZIR set and clear trouble bit 24 along with zone bit 0x40.
					alarmFlags |= 0x1000000;

					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						// Zone numbers are 1-based, so 0 and anything above 64 are skipped.
						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] |= 0x40;
						}
					}

					break;
				}

				case 'R': {
					alarmFlags &= 0xFEFFFFFF;

					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] &= 0xFFFFFFBF;
						}
					}

					break;
				}
				}

				break;
			}

			// ZC and ZO clear and set zone bit 0x1, which handleEvent types 10020 and 10023 read.
			case 'C': {
				if (lineLength >= 3) {
					int id = parseNumber(line, 2, lineLength);

					if (id <= zoneStates.length && id > 0) {
						zoneStates[(id - 1)] &= 0xFFFFFFFE;
					}
				}

				break;
			}

			case 'O': {
				if (lineLength >= 3) {
					int id = parseNumber(line, 2, lineLength);

					if (id <= zoneStates.length && id > 0) {
						zoneStates[(id - 1)] |= 0x1;
					}
				}

				break;
			}

			case 'R': {
				if (lineLength >= 3) {
					int id = parseNumber(line, 2, lineLength);

					if (id <= zoneStates.length && id > 0) {
						zoneStates[(id - 1)] |= 0x2;
					}
				}

				break;
			}

			case 'S': {
				switch (line[2]) {
				case 'A': {
					// ZSA and ZSS clear and set trouble bit 23 along with zone bit 0x20.
					alarmFlags &= 0xFF7FFFFF;

					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] &= 0xFFFFFFDF;
						}
					}

					break;
				}

				case 'S': {
					alarmFlags |= 0x800000;

					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] |= 0x20;
						}
					}

					break;
				}
				}

				break;
			}

			case 'B': {
				switch (line[2]) {
				case 'L': {
					// ZBL and ZBR set and clear trouble bit 22 along with zone bit 0x10.
					alarmFlags |= 0x400000;

					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] |= 0x10;
						}
					}

					break;
				}

				case 'R': {
					alarmFlags &= 0xFFBFFFFF;

					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] &= 0xFFFFFFEF;
						}
					}

					break;
				}

				case 'Y': {
					// ZBYR clears and ZBY sets zone bit 0x8, which getType uses in mode 1 to
					// choose UNBYPASS over BYPASS.
					if (line[3] == 'R') {
						if (lineLength >= 5) {
							int id = parseNumber(line, 4, lineLength);

							if (id <= zoneStates.length && id > 0) {
								zoneStates[(id - 1)] &= 0xFFFFFFF7;
							}
						}
					} else {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] |= 0x8;
						}
					}

					break;
				}
				}

				break;
			}

			// ZA clears zone bit 0x2 that ZR sets.
			case 'A': {
				if (lineLength >= 3) {
					int id = parseNumber(line, 2, lineLength);

					if (id <= zoneStates.length && id > 0) {
						zoneStates[(id - 1)] &= 0xFFFFFFFD;
					}
				}

				break;
			}

			case 'T': {
				// ZTR clears zone bit 0x4 and any other ZT line sets it, reading the number from
				// index 2.
				if (line[2] == 'R') {
					if (lineLength >= 4) {
						int id = parseNumber(line, 3, lineLength);

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] &= 0xFFFFFFFB;
						}
					}
				} else {
					int id = parseNumber(line, 2, lineLength);

					if (id <= zoneStates.length && id > 0) {
						zoneStates[(id - 1)] |= 0x4;
					}
				}

				break;
			}
			}

			/* Zones */
		} else {
			// Area lines: a second letter A or B names area 0 or 1, otherwise up to three
			// characters from index 2 give the number. A sets state 2, S 4, D 0, EA 1 and ES 3,
			// matching the texts in describeAreaState.
			switch (line[0]) {
			case 'A': {
				switch (line[1]) {
				case 'A': {
					setAreaState(0, 2);

					break;
				}

				case 'B': {
					setAreaState(1, 2);

					break;
				}

				default: {
					int index = parseNumber(line, 2, lineLength);

					if (index <= areaStates.length && index > 0) {
						setAreaState(index - 1, 2);
					}

					break;
				}
				}

				break;
			}

			case 'S': {
				switch (line[1]) {
				case 'A': {
					setAreaState(0, 4);

					break;
				}

				case 'B': {
					setAreaState(1, 4);

					break;
				}

				default: {
					int index = parseNumber(line, 2, lineLength);

					if (index <= areaStates.length && index > 0) {
						setAreaState(index - 1, 4);
					}

					break;
				}
				}

				break;
			}

			case 'D': {
				switch (line[1]) {
				case 'A': {
					setAreaState(0, 0);

					break;
				}

				case 'B': {
					setAreaState(1, 0);

					break;
				}

				case 'F': {
					// DF and DR set and clear bit 14, reported as Dialer fail.
					alarmFlags |= 0x4000;

					break;
				}

				case 'R': {
					alarmFlags &= 0xFFFFBFFF;

					break;
				}

				default: {
					int index = parseNumber(line, 2, lineLength);

					if (index <= areaStates.length && index > 0) {
						setAreaState(index - 1, 0);
					}

					break;
				}
				}

				break;
			}

			case 'E': {
				switch (line[1]) {
				case 'A': {
					switch (line[2]) {
					case 'A': {
						setAreaState(0, 1);

						break;
					}

					case 'B': {
						setAreaState(1, 1);

						break;
					}

					default: {
						int index = parseNumber(line, 3, lineLength);

						if (index <= areaStates.length && index > 0) {
							setAreaState(index - 1, 1);
						}

						break;
					}
					}

					break;
				}

				case 'S': {
					switch (line[2]) {
					case 'A': {
						setAreaState(0, 3);

						break;
					}

					case 'B': {
						setAreaState(1, 3);

						break;
					}

					default: {
						int index = parseNumber(line, 3, lineLength);

						if (index <= areaStates.length && index > 0) {
							setAreaState(index - 1, 3);
						}

						break;
					}
					}

					break;
				}
				}

				break;
			}

			case 'R': {
				switch (line[1]) {
				case 'I': {
					switch (line[2]) {
					case 'F': {
						alarmFlags |= 0x200000;

						break;
					}

					case 'R': {
						alarmFlags &= 0xFFDFFFFF;

						break;
					}
					}

					break;
				}

				case 'S': {
					switch (line[2]) {
					}

					break;
				}

				case 'O': {
					this.ready = true;

					break;
				}
				}

				break;
			}

			case 'M': {
				switch (line[1]) {
				case 'F': {
					// MF followed by a space sets the three expander bits 2-4 together, while any
					// other MF sets bit 1 (Mains fail); TA/TF, BF and FF below follow the same
					// pattern with their own bits.
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags | 0x4 | 0x8 | 0x10;
					} else {
						alarmFlags |= 0x2;
					}

					break;
				}

				case 'R': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags & ~0x4 & ~0x8 & ~0x10;
					} else {
						alarmFlags &= ~0x2;
					}

					break;
				}
				}

				break;
			}

			case 'T': {
				switch (line[1]) {
				case 'A':
				case 'F': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags | 0x400 | 0x800 | 0x1000;
					} else {
						alarmFlags |= 0x200;
					}

					break;
				}

				case 'R': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags & ~0x400 & ~0x800 & ~0x1000;
					} else {
						alarmFlags &= ~0x200;
					}

					break;
				}
				}

				break;
			}

			case 'L': {
				switch (line[1]) {
				case 'F': {
					// LF and LR toggle bit 13, Telephone line fail.
					alarmFlags |= 0x2000;

					break;
				}

				case 'R': {
					alarmFlags &= ~0x2000;

					break;
				}
				}

				break;
			}

			case 'B': {
				switch (line[1]) {
				case 'F': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags | 0x40 | 0x80 | 0x100;
					} else {
						alarmFlags |= 0x20;
					}

					break;
				}

				case 'R': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags & ~0x40 & ~0x80 & ~0x100;
					} else {
						alarmFlags &= ~0x20;
					}

					break;
				}
				}

				break;
			}

			case 'C': {
				// Only CTF and CTR are handled; they toggle bit 20, Code tamper fail.
				if (line[1] != 'T') {
					break;
				}

				switch (line[2]) {
				case 'F': {
					alarmFlags |= 0x100000;

					break;
				}

				case 'R': {
					alarmFlags &= ~0x100000;

					break;
				}
				}

				break;
			}

			case 'P': {
				// PBF and PBR toggle bit 19, Pendant battery fail.
				switch (line[1]) {
				case 'B': {
					switch (line[2]) {
					case 'R': {
						alarmFlags &= 0xFFF7FFFF;

						break;
					}

					case 'F': {
						alarmFlags |= 0x80000;

						break;
					}
					}

					break;
				}
				}

				break;
			}

			case 'F': {
				switch (line[1]) {
				case 'F': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags | 0x10000 | 0x20000 | 0x40000;
					} else {
						alarmFlags |= 0x8000;
					}

					break;
				}

				case 'R': {
					if (lineLength >= 3 && line[2] == ' ') {
						alarmFlags = alarmFlags & ~0x10000 & ~0x20000 & ~0x40000;
					} else {
						alarmFlags &= ~0x8000;
					}

					break;
				}
				}

				break;
			}

			case 'O': {
				// Code lines need at least three characters; OO n marks code n active and clears
				// its queued send, OR n clears both bits.
				if (lineLength < 3) {
					break;
				}

				switch (line[1]) {
				case 'O': {
					int id = parseNumber(line, 2, lineLength);

					if (id <= codeStates.length && id > 0) {
						codeStates[(id - 1)] &= 0xFFFFFFFD;
						codeStates[(id - 1)] |= 0x1;
					}

					break;
				}

				case 'R': {
					int id = parseNumber(line, 2, lineLength);

					if (id <= codeStates.length && id > 0) {
						codeStates[(id - 1)] &= 0xFFFFFFFD;
						codeStates[(id - 1)] &= 0xFFFFFFFE;
					}

					break;
				}
				}

				break;
			}

			case 'N': {
				// Any line starting with N clears ready.
				if (line[1] == 'R') {
					this.ready = false;
				}

				this.ready = false;

				break;
			}
			}
		}

		// Posted after every line, handled or not.
		postResult(new NetworkEvent(this, 0, 0xFF));
	}

	/**
	 * Builds and sends the request for one pendingCommands bit and returns whether that bit may be
	 * cleared; sendBytes' result is passed back, so a failed send stays queued. Modes with no text
	 * for a bit return true so the bit is dropped. Command 128 also calls itself with the
	 * assembled PIN in builder.
	 */
	public final boolean sendCommand(int command, StringBuilder builder) {
		switch (command) {
		case 1: {
			switch (mode) {
			case 0: {
				byte[] output = "?\r\n".getBytes();
				int length = output.length;

				return sendBytes(output, length);
			}

			case 1: {
				byte[] output = "STATUS\r\n".getBytes();
				int length = output.length;

				return sendBytes(output, length);
			}
			}

			return true;
		}

		case 2: {
			StringBuilder request = new StringBuilder(24);

			switch (mode) {
			case 0: {
				request.append("KEYS_R");

				break;
			}

			case 1: {
				request.append("ARMAWAY");

				// Appends the area chosen in dispatch, e.g. ARMAWAY2, and consumes it.
				if (pendingZone > 0) {
					request.append(pendingZone);

					pendingZone = 0;
				}

				break;
			}
			}

			request.append("\r\n");

			byte[] output = request.toString().getBytes();
			int length = output.length;

			return sendBytes(output, length);
		}

		case 4: {
			StringBuilder request = new StringBuilder(24);

			switch (mode) {
			case 0: {
				request.append("KEYS_S");

				break;
			}

			case 1: {
				request.append("ARMSTAY");

				break;
			}
			}

			request.append("\r\n");

			byte[] output = request.toString().getBytes();
			int length = output.length;

			return sendBytes(output, length);
		}

		case 16: {
			switch (mode) {
			case 0: {
				byte[] output = "KEYS_H\r\n".getBytes();
				int length = output.length;

				return sendBytes(output, length);
			}
			}

			return true;
		}

		case 32: {
			switch (mode) {
			case 0: {
				byte[] output = "KEYS_A\r\n".getBytes();
				int length = output.length;

				return sendBytes(output, length);
			}
			}

			return true;
		}

		case 64: {
			switch (mode) {
			case 0: {
				byte[] output = "KEYS_B\r\n".getBytes();
				int length = output.length;

				return sendBytes(output, length);
			}
			}

			return true;
		}

		case 8: {
			// Only set from mode 1 in dispatch; with no zone the bit is dropped unsent.
			if (pendingZone > 0) {
				StringBuilder request = new StringBuilder(16);

				switch (mode) {
				case 1: {
					request.append("DISARM");

					break;
				}
				}

				request.append(pendingZone);
				request.append("\r\n");

				byte[] output = request.toString().getBytes();
				int length = output.length;

				pendingZone = 0;

				return sendBytes(output, length);
			}

			return true;
		}

		case 128: {
			switch (mode) {
			case 0: {
				// First pass: with builder null, the digits collected so far are read, zeroing
				// each slot, and the method calls itself with the result.
				if (builder == null) {
					switch (pendingAction) {
					case 0:
					case 1:
					case 2:
					case 3: {
						// For actions 0-3 the digits become the PIN text, e.g. 1,2,3,4 gives 1234;
						// with no digits it falls through to a bare KEYS_E.
						if (pinLength > 0) {
							StringBuilder digits = new StringBuilder(24);

							for (int j = 0; j < pinLength; j++) {
								digits.append(pinDigits[j]);
								pinDigits[j] = 0;
							}

							pinLength = 0;

							return sendCommand(command, digits);
						}

						break;
					}

					// Here the digits form a zone number instead, e.g. 1 then 2 gives 12, and zone
					// 12 is queued for getType; nothing is sent now.
					case 4: {
						int id = 0;

						for (int j = 0; j < pinLength; j++) {
							id = id * 10 + pinDigits[j];
							pinDigits[j] = 0;
						}

						pinLength = 0;

						if (id <= zoneStates.length && id > 0) {
							zoneStates[(id - 1)] |= 0x80;
						}

						pendingAction = 0;
						pendingZone = 0;

						return true;
					}

					// Same as above for a code number, queued as a KEYS_C send.
					case 5: {
						int id = 0;

						for (int j = 0; j < pinLength; j++) {
							id = id * 10 + pinDigits[j];
							pinDigits[j] = 0;
						}

						pinLength = 0;

						if (id <= codeStates.length && id > 0) {
							codeStates[(id - 1)] |= 0x2;
						}

						pendingAction = 0;
						pendingZone = 0;

						return true;
					}
					}
				} else if (builder.length() > 0) {
					// Second pass: prefix by pendingAction and append E, e.g. action 1 with 1234
					// sends KEYS_R1234E.
					switch (pendingAction) {
					case 0: {
						builder.insert(0, "KEYS_");

						break;
					}

					case 1: {
						builder.insert(0, "KEYS_R");
						pendingAction = 0;

						break;
					}

					case 2: {
						builder.insert(0, "KEYS_S");
						pendingAction = 0;

						break;
					}

					case 3: {
						builder.insert(0, "KEYS_X");

						// With no zone chosen, the next digit entry is read as a zone number
						// (action 4); otherwise the zone's count in bits 8-15 is set to 6 and its
						// send queued, so getType waits six passes before sending the bypass after
						// the PIN.
						if (pendingZone == 0) {
							pendingAction = 4;
						} else if (pendingZone <= zoneStates.length) {
							zoneStates[(pendingZone - 1)] &= 0xFFFF00FF;
							zoneStates[(pendingZone - 1)] |= 0x600;
							zoneStates[(pendingZone - 1)] |= 0x80;

							pendingAction = 0;
						}

						break;
					}

					default: {
						pendingAction = 0;
					}
					}

					builder.append("E");
					builder.append("\r\n");

					byte[] output = builder.toString().getBytes();
					int length = output.length;

					pendingZone = 0;

					return sendBytes(output, length);
				}

				// Reached with no digits or an empty builder, and sends a bare enter.
				pendingAction = 0;
				pendingZone = 0;

				byte[] output = "KEYS_E\r\n".getBytes();
				int length = output.length;

				return sendBytes(output, length);
			}

			// Mode 1 only handles a typed zone number, queuing its bypass toggle; afterwards the
			// pending action and zone are cleared.
			case 1: {
				if (builder != null) {
					break;
				}

				if (pendingAction != 4) {
					break;
				}

				int id = 0;

				for (int j = 0; j < pinLength; j++) {
					id = id * 10 + pinDigits[j];
					pinDigits[j] = 0;
				}

				pinLength = 0;

				if (id <= zoneStates.length && id > 0) {
					zoneStates[(id - 1)] |= 0x80;
				}
			}
			}

			pendingAction = 0;
			pendingZone = 0;

			return true;
		}
		}

		return true;
	}

	@Override
	public final void onIdle() {
		// Replaces all queued commands with a single status request.
		pendingCommands = 1;
	}

	@Override
	public final boolean startApplet() {
		this.enabled = true;

		LogHandler.logInfo("Arrowhead Applet", "init");

		// Queues a status request for the first pass; the base start runs only when startIfPresent
		// returns true.
		pendingCommands = 1;

		if (startIfPresent()) {
			super.startApplet();

			return true;
		}

		return false;
	}

	@Override
	public final boolean handleEvent(int type, ActionButton button) {
		// Answers boolean UI queries from current state; zone and code types use the element's
		// first value as a 1-based number and return false for 0. Types 10014 and 10015 test for
		// arming or armed (states 1-2) or stay (3-4); in mode 0 value 0 requires both A and B to
		// match, and in mode 1 an all-area check walks areas.length and returns false when areas
		// is null.
		switch (type) {
		case 10013: {
			return this.ready;
		}

		case 10020: {
			int value = getFirstValue(button);

			if (value < 1) {
				break;
			}

			// True only when bits 0x1, 0x2 and 0x4 are all clear.
			return (zoneStates[(value - 1)] & 0x7) == 0;
		}

		case 10023: {
			int value = getFirstValue(button);

			if (value < 1) {
				break;
			}

			return (zoneStates[(value - 1)] & 0x1) == 0;
		}

		case 10022: {
			int value = getFirstValue(button);

			if (value < 1) {
				break;
			}

			return (zoneStates[(value - 1)] & 0x4) != 0;
		}

		case 10021: {
			int value = getFirstValue(button);

			if (value < 1) {
				break;
			}

			return (zoneStates[(value - 1)] & 0x8) != 0;
		}

		case 10019: {
			int value = getFirstValue(button);

			if (value < 1) {
				break;
			}

			return (zoneStates[(value - 1)] & 0x8) != 0;
		}

		case 10018: {
			int value = getFirstValue(button);

			if (value < 1) {
				break;
			}

			return (codeStates[(value - 1)] & 0x1) != 0;
		}

		case 10014: {
			int value = getFirstValue(button);

			switch (mode) {
			case 0: {
				if (value == 0) {
					return (getAreaState(0) == 1 || getAreaState(0) == 2) && (getAreaState(1) == 1 || getAreaState(1) == 2);
				}

				return getAreaState(value - 1) == 1 || getAreaState(value - 1) == 2;
			}

			case 1: {
				int value2 = getSecondValue(button);

				// Bit 0 of the second value selects the single area named by the first value;
				// otherwise every area is checked.
				if ((value2 & 0x1) != 0) {
					return getAreaState(value - 1) == 1 || getAreaState(value - 1) == 2;
				}

				if (areas == null) {
					break;
				}

				for (int i = 0; i < areas.length; i++) {
					if (getAreaState(i) == 1 || getAreaState(i) == 2) {
						continue;
					}

					return false;
				}

				return true;
			}
			}

			break;
		}

		case 10015: {
			int value = getFirstValue(button);

			switch (mode) {
			case 0: {
				if (value == 0) {
					return (getAreaState(0) == 3 || getAreaState(0) == 4) && (getAreaState(1) == 3 || getAreaState(1) == 4);
				}

				return getAreaState(value - 1) == 3 || getAreaState(value - 1) == 4;
			}

			case 1: {
				if (value != 0) {
					return getAreaState(value - 1) == 3 || getAreaState(value - 1) == 4;
				}

				if (areas == null) {
					break;
				}

				for (int i = 0; i < areas.length; i++) {
					if (getAreaState(i) == 3 || getAreaState(i) == 4) {
						continue;
					}

					return false;
				}

				return true;
			}
			}

			break;
		}
		}

		return false;
	}

	@Override
	public final String getTextOverride(int type, ActionButton text) {
		// Supplies dynamic text: 10024 area status, 10026 the PIN masked as one asterisk per
		// digit, 10025 the trouble message; other types give null.
		switch (type) {
		case 10024: {
			int value = getFirstValue(text);

			switch (mode) {
			case 0: {
				if (value == 0) {
					// Enter Pin takes priority while the area, or in the combined view either of A
					// and B, is collecting a PIN.
					if ((areaStates[0] & 0x8) != 0 || (areaStates[1] & 0x8) != 0) {
						return "Enter Pin";
					}
				} else if ((areaStates[(value - 1)] & 0x8) != 0) {
					return "Enter Pin";
				}

				if (value != 0) {
					return describeAreaState(getAreaState(value - 1));
				}

				// Combined view, e.g. Area A Armed / Area B Disarmed.
				return new StringBuilder("Area A ").append(describeAreaState(getAreaState(0))).append(" / Area B ")
						.append(describeAreaState(getAreaState(1))).toString();
			}

			case 1: {
				if (value != 0) {
					return describeAreaState(getAreaState(value - 1));
				}

				if (areas == null) {
					break;
				}

				StringBuilder builder = null;

				// One entry per configured area, e.g. Area 1 Armed / Area 2 Disarmed.
				for (int i = 0; i < areas.length; i++) {
					if (builder == null) {
						builder = new StringBuilder(32);
					} else {
						builder.append(" / ");
					}

					builder.append("Area ");
					builder.append(i + 1);
					builder.append(' ');
					builder.append(describeAreaState(getAreaState(i)));
				}

				if (builder == null) {
					break;
				}

				return builder.toString();
			}
			}

			break;
		}

		case 10026: {
			if (pinLength <= 0) {
				return "";
			}

			StringBuilder builder = new StringBuilder(pinDigits.length);

			for (int i = 0; i < pinLength; i++) {
				builder.append('*');
			}

			return builder.toString();
		}

		case 10025: {
			if (alarmFlags == 0) {
				return "";
			}

			// Only the lowest set bit from 1 to 31 is described, so flags holding only bit 0 give
			// null. Zone-list messages name every matching zone, e.g. Zone battery low 3 7, and
			// return null instead of trying higher bits when no zone matches.
			for (int i = 1; i < 32; i++) {
				if ((alarmFlags & 1 << i) != 0) {
					switch (i) {
					case 1: {
						return "Mains fail";
					}

					case 2: {
						return "Mains fail on zone expander";
					}

					case 3: {
						return "Mains fail on output expander";
					}

					case 4: {
						return "Mains fail on prox expander";
					}

					case 5: {
						return "Battery fail";
					}

					case 6: {
						return "Battery fail on zone expander";
					}

					case 7: {
						return "Battery fail on output expander";
					}

					case 8: {
						return "Battery fail on prox expander";
					}

					case 9: {
						return "Panel tamper alarm";
					}

					case 10: {
						return "Panel tamper alarm on zone expander";
					}

					case 11: {
						return "Panel tamper alarm on output expander";
					}

					case 12: {
						return "Panel tamper alarm on prox expander";
					}

					case 13: {
						return "Telephone line fail";
					}

					case 14: {
						return "Dialer fail";
					}

					case 15: {
						return "Fuse or output fail";
					}

					case 16: {
						return "Fuse fail on zone expander";
					}

					case 17: {
						return "Fuse fail on output expander";
					}

					case 18: {
						return "Fuse fail on prox expander";
					}

					case 19: {
						return "Pendant battery fail";
					}

					case 20: {
						return "Code tamper fail";
					}

					case 21: {
						return "Receiver fail";
					}

					case 22: {
						StringBuilder builder = null;

						for (int j = 0; j < zoneStates.length; j++) {
							// The zone bit tested depends on mode: 0x4 in mode 0 and 0x10 in mode
							// 1.
							if ((mode == 0 && (zoneStates[j] & 1 << 2) != 0) || (mode == 1 && (zoneStates[j] & 1 << 4) != 0)) {
								if (builder == null) {
									builder = new StringBuilder("Zone battery low");
								}

								builder.append(" ");
								builder.append(j + 1);
							}
						}

						if (builder == null) {
							return null;
						}

						return builder.toString();
					}

					case 23: {
						StringBuilder builder = null;

						for (int j = 0; j < zoneStates.length; j++) {
							if ((zoneStates[j] & 1 << 5) != 0) {
								if (builder == null) {
									builder = new StringBuilder("Zone supervise fail for");
								}

								builder.append(" ");
								builder.append(j + 1);
							}
						}

						if (builder == null) {
							return null;
						}

						return builder.toString();
					}

					case 24: {
						StringBuilder builder = null;

						for (int j = 0; j < zoneStates.length; j++) {
							if ((mode == 0 && (zoneStates[j] & 1 << 2) != 0) || (mode == 1 && (zoneStates[j] & 1 << 6) != 0)) {
								if (builder == null) {
									builder = new StringBuilder("Zone sensor watch alarm");
								}

								builder.append(" ");
								builder.append(j + 1);
							}
						}

						if (builder == null) {
							return null;
						}

						return builder.toString();
					}
					}
				}
			}

			return null;
		}
		}

		return null;
	}

	@Override
	public final int getType() {
		// Each call does one pass of outgoing work and returns 1000 right after a pause (also
		// queuing a status request), 800 while disconnected, otherwise 100. A pass advances the
		// PIN timeout, sends pending command bits, then zone bypass toggles and, in mode 0, code
		// commands; each flag is cleared only if its send succeeded, so failures retry on the next
		// pass.
		if (this.paused) {
			this.paused = false;

			pendingCommands = 1;

			return 1000;
		}

		if (!thread.connected) {
			return 800;
		}

		// The counter grows by 100 per pass, so the entry is dropped on the 50th pass after the
		// last digit, clearing the digits and every area's Enter Pin bit.
		if (pinTimeout != -1) {
			pinTimeout += 100;

			if (pinTimeout >= 5000) {
				pinTimeout = -1;
				pinLength = 0;

				for (int i = 0; i < areaStates.length; i++) {
					areaStates[i] &= 0xFFFFFFF7;
				}

				postResult(new NetworkEvent(this, 0, 0xFF));
			}
		}

		// i walks 1, 2, 4 up to 128, since the bound is 2 times 64 zones, covering every bit
		// dispatch sets.
		for (short i = 1; i <= zoneStates.length * 2; i = (short) (i << 1)) {
			if ((pendingCommands & i) > 0) {
				boolean sent = sendCommand(i, null);

				if (!sent) {
					continue;
				}

				// Clears only bit i, as i ^ 0xFFFFFFFF is its complement.
				pendingCommands &= (i ^ 0xFFFFFFFF);
			}
		}

		for (int i = 0; i < zoneStates.length; i++) {
			if ((zoneStates[i] & 0x80) == 0) {
				continue;
			}

			// A nonzero count in bits 8-15 postpones the send by one pass each time, e.g. 6
			// becomes 5, and the zone is sent once it reaches 0; '\b' is the char value 8, so the
			// shift is by 8.
			int count = (zoneStates[i] & 0xFF00) >> 8;

			if (count > 0) {
				zoneStates[i] &= 0xFFFF00FF;
				zoneStates[i] |= count - 1 << '\b';

				continue;
			}

			StringBuilder b = new StringBuilder(16);

			switch (this.mode) {
			case 0: {
				b.append("KEYS_");
				if (!expandedKeys) {
					b.append('X');
				}
				// Zone numbers are padded to two digits: index 4 gives KEYS_X05E, or KEYS_05E with
				// expanded keys.
				if (i < 9) {
					b.append('0');
				}
				b.append(i + 1);
				b.append("E");
				b.append("\r\n");

				break;
			}

			case 1: {
				// Mode 1 reverses the current bypass: for index 4 it sends UNBYPASS5 when bit 0x8
				// is set and BYPASS5 otherwise.
				if ((zoneStates[i] & 0x8) != 0) {
					b.append("UNBYPASS");
				} else {
					b.append("BYPASS");
				}

				b.append(i + 1);
				b.append("\r\n");

				break;
			}
			}

			byte[] output = b.toString().getBytes();
			int length = output.length;
			boolean sent = sendBytes(output, length);

			if (sent) {
				zoneStates[i] &= 0xFFFFFF7F;
			}
		}

		if (mode == 0) {
			for (int i = 0; i < codeStates.length; i++) {
				if ((codeStates[i] & 0x2) == 0) {
					continue;
				}

				StringBuilder b = new StringBuilder(16);

				b.append("KEYS_");
				b.append("C");
				// Code index 2 sends KEYS_C3E.
				b.append(i + 1);
				b.append("E");
				b.append("\r\n");

				byte[] output = b.toString().getBytes();
				int length = output.length;
				boolean sent = sendBytes(output, length);

				if (sent) {
					codeStates[i] &= 0xFFFFFFFD;
				}
			}
		}

		return 100;
	}

	@Override
	public final void onMaxChanged(SliderView slider) {
		// Gives the slider a listener that ignores every change.
		slider.setOnSliderChangeListener(new NoOpSliderListener());
	}

	@Override
	public final int getMaxValue(Object slider) {
		return 100;
	}

	@Override
	public final int getValue(Object slider) {
		return 0;
	}

	@Override
	public final int parseResponse(byte[] contents, int start, int length) {
		// Splits received bytes into lines across packets and always returns 0. A partial line
		// from the previous packet is completed first, then each run of text plus its trailing
		// CR/LF bytes goes to processLine, and an unterminated tail is kept in lineBuffer. Chunks
		// of two bytes or fewer are ignored entirely.
		if (length <= 2) {
			return 0;
		}

		int end = start + length;
		int last = start;

		if (lineLength > 0) {
			// Appends to the buffered line until a CR or LF, the end of data, or a full buffer.
			while (last < end && lineLength < lineBuffer.length && contents[last] != 13 && contents[last] != 10) {
				lineBuffer[(lineLength++)] = contents[last];

				last++;
			}

			// A full buffer with data still left means the line is over 256 bytes; the partial
			// line is discarded and the remaining bytes are parsed as new data.
			if (last < end && lineLength == lineBuffer.length) {
				LogHandler.logWarning("Arrowhead Applet", "dropping incomplete data - overflow");

				lineBuffer[0] = 0;
				lineLength = 0;
			}
		}

		// Leading terminators end the buffered line, which is processed on the first of them;
		// further CR/LF bytes are skipped.
		while (last < end) {
			if (contents[last] != 13 && contents[last] != 10) {
				break;
			}

			if (lineBuffer[0] != 0) {
				processLine(lineBuffer, 0, lineLength);

				lineBuffer[0] = 0;
				lineLength = 0;
			}

			last++;
		}

		lines: while (true) {
			int scan = last;
			boolean inLine = false;

			while (scan < end) {
				scan++;

				if (contents[(scan - 1)] != 13 && contents[(scan - 1)] != 10) {
					inLine = true;

					continue;
				}

				// The range given to processLine runs through the whole CR/LF run, so the line
				// handed to handleCommand keeps its terminators, e.g. ZO5\r\n has length 5.
				while (scan < end && (contents[scan] == 13 || contents[scan] == 10)) {
					scan++;
				}

				processLine(contents, last, scan);

				last = scan;

				continue lines;
			}

			/* Keep an unterminated tail for the next packet */
			if (inLine && last < end) {
				// If the tail would not fit after what is already buffered, everything is dropped
				// rather than keeping a cut line.
				if (end - last + lineLength > lineBuffer.length) {
					LogHandler.logWarning("Arrowhead Applet", "dropping incomplete data - overflow");

					lineBuffer[0] = 0;
					lineLength = 0;

					return 0;
				}

				System.arraycopy(contents, last, lineBuffer, lineLength, end - last);

				lineLength += (end - last);
			}

			return 0;
		}
	}

	@Override
	public final void setStatus(String data) {
		int start = 0;
		// Reads a |-separated configuration of at most four fields, the first being mode. Mode 1
		// has a hex area mask whose set-bit count sizes areas, e.g. 1|5 gives mask 101 and two
		// areas; mode 0 has three numeric flags, e.g. 0|1|0|1 enables stay PIN entry and expanded
		// keys but not away PIN entry. Non-numeric fields throw NumberFormatException.
		String[] parts = JalrarenHelper.splitChar(data, '|', 4);

		mode = Integer.parseInt(parts[start++]);

		switch (mode) {
		case 1: {
			long mask = Long.parseLong(parts[start++], 16);
			int count = 0;

			// Clearing the lowest set bit each turn counts the bits: 5 (binary 101) takes two
			// turns.
			for (long value = mask; value != 0L; value &= value - 1L) {
				count++;
			}

			if (count > 0) {
				areas = new byte[count];
			}

			break;
		}

		case 0: {
			stayEnabled = Integer.parseInt(parts[start++]) > 0;
			keypadEnabled = Integer.parseInt(parts[start++]) > 0;
			expandedKeys = Integer.parseInt(parts[start++]) > 0;

			break;
		}
		}
	}

	@Override
	public final byte[] getInitialData() {
		// The first four bytes carry the baud rate chosen by mode, low byte first: 9600 is 0x2580,
		// giving 0x80, 0x25, 0, 0. A mode other than 0 or 1 leaves it 0.
		int baud = 0;

		switch (mode) {
		case 1: {
			baud = 115200;

			break;
		}

		case 0: {
			baud = 9600;

			break;
		}
		}

		return new byte[] {
				(byte) (baud & 0xFF),
				(byte) (baud >> 8 & 0xFF),
				(byte) (baud >> 16 & 0xFF),
				(byte) (baud >> 24 & 0xFF),
				0, 8, 1,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				100, 0, 1, 0, 0, 0
		};
	}

	@Override
	public final boolean isSupportedType(int type) {
		// Covers the types used by dispatch, handleEvent and getTextOverride, 10000 through 10026.
		return type >= 10000 && type <= 10026;
	}

	/**
	 * Returns the first number of an element's two-part |-separated setting (ActionButton.dataKey,
	 * SliderView.variableLabel or TextElement.formatPattern), e.g. 3|1 gives 3. The text is parsed
	 * on first use: a marker field at -1 means unparsed, and setting it to 1 caches both numbers
	 * in the element, so getSecondValue reuses them. Other objects, or a negative marker with no
	 * text, give 0.
	 */
	public final int getFirstValue(Object object) {
		if ((object instanceof ActionButton)) {
			ActionButton actionButton = (ActionButton) object;

			if (actionButton.dataKey != null && actionButton.minWidth == -1) {
				String[] dataKey = JalrarenHelper.splitChar(actionButton.dataKey, '|', 4);

				actionButton.focusedIndex = Integer.parseInt(dataKey[0]);
				actionButton.hoverIndex = Integer.parseInt(dataKey[1]);

				actionButton.minWidth = 1;

				return actionButton.focusedIndex;
			}

			if (actionButton.minWidth >= 0) {
				return actionButton.focusedIndex;
			}
		} else if ((object instanceof SliderView)) {
			SliderView sliderWidget = (SliderView) object;

			if (sliderWidget.variableLabel != null && sliderWidget.preset == -1) {
				String[] variableLabel = JalrarenHelper.splitChar(sliderWidget.variableLabel, '|', 4);

				sliderWidget.source = Integer.parseInt(variableLabel[0]);
				sliderWidget.passive = Integer.parseInt(variableLabel[1]);

				sliderWidget.preset = 1;

				return sliderWidget.source;
			}

			if (sliderWidget.preset >= 0) {
				return sliderWidget.source;
			}
		} else if ((object instanceof TextElement)) {
			TextElement textElement = (TextElement) object;

			if (textElement.formatPattern != null && textElement.stateX == -1) {
				String[] styleStr = JalrarenHelper.splitChar(textElement.formatPattern, '|', 4);

				textElement.stateY = Integer.parseInt(styleStr[0]);
				textElement.stateZ = Integer.parseInt(styleStr[1]);

				textElement.stateX = 1;

				return textElement.stateY;
			}

			if (textElement.stateX >= 0) {
				return textElement.stateY;
			}
		}

		return 0;
	}

	/**
	 * Returns the second number, e.g. 1 for 3|1; whichever of the two methods runs first parses
	 * and caches both.
	 */
	public final int getSecondValue(Object object) {
		if ((object instanceof ActionButton)) {
			ActionButton actionButton = (ActionButton) object;

			if (actionButton.dataKey != null && actionButton.minWidth == -1) {
				String[] dataKey = JalrarenHelper.splitChar(actionButton.dataKey, '|', 4);

				actionButton.focusedIndex = Integer.parseInt(dataKey[0]);
				actionButton.hoverIndex = Integer.parseInt(dataKey[1]);

				actionButton.minWidth = 1;

				return actionButton.hoverIndex;
			}

			if (actionButton.minWidth >= 0) {
				return actionButton.hoverIndex;
			}
		} else if ((object instanceof SliderView)) {
			SliderView sliderWidget = (SliderView) object;

			if (sliderWidget.variableLabel != null && sliderWidget.preset == -1) {
				String[] variableLabel = JalrarenHelper.splitChar(sliderWidget.variableLabel, '|', 4);

				sliderWidget.source = Integer.parseInt(variableLabel[0]);
				sliderWidget.passive = Integer.parseInt(variableLabel[1]);

				sliderWidget.preset = 1;

				return sliderWidget.passive;
			}

			if (sliderWidget.preset >= 0) {
				return sliderWidget.passive;
			}
		} else if ((object instanceof TextElement)) {
			TextElement textElement = (TextElement) object;

			if (textElement.formatPattern != null && textElement.stateX == -1) {
				String[] styleStr = JalrarenHelper.splitChar(textElement.formatPattern, '|', 4);

				textElement.stateY = Integer.parseInt(styleStr[0]);
				textElement.stateZ = Integer.parseInt(styleStr[1]);

				textElement.stateX = 1;

				return textElement.stateZ;
			}

			if (textElement.stateX >= 0) {
				return textElement.stateZ;
			}
		}

		return 0;
	}

	/**
	 * Reads at most three characters from start, base 10; e.g. ZO12 with start 2 and total 4 reads
	 * the two characters 12.
	 */
	public final int parseNumber(char[] line, int start, int total) {
		return JalrarenHelper.parseDigits(line, start, Math.min(total - start, 3), 10);
	}

	/**
	 * Replaces only the low three state bits, keeping the 0x8 PIN marker: 0x0A (marker, state 2)
	 * set to 4 becomes 0x0C.
	 */
	public final void setAreaState(int index, int state) {
		areaStates[index] &= 0xFFFFFFF8;
		areaStates[index] = ((byte) (areaStates[index] | state));
	}

	public final byte getAreaState(int index) {
		return (byte) (areaStates[index] & 0x7);
	}

	/**
	 * Returns null for 5-7, which handleCommand never stores.
	 */
	public final String describeAreaState(byte state) {
		switch (state) {
		case 4: {
			return "Armed Stay";
		}

		case 3: {
			return "Arming Stay";
		}

		case 2: {
			return "Armed";
		}

		case 1: {
			return "Arming";
		}

		case 0: {
			return "Disarmed";
		}
		}

		return null;
	}
}
