/*
 * Drives a security panel over the applet's socket thread, keeping zone, output, keypad, arming
 * and trouble state in arrays and fields that the UI reads back. Incoming bytes reach
 * parseResponse, which cuts them into CR/LF-terminated lines and hands each line to
 * processMessage; that method checks the checksum and updates state from the two-letter command.
 * Button presses reach dispatch, which only records intent: keypad digits, bits in pendingFlags,
 * or demand bits in zoneFlags, outputFlags and outputStates. Each getType call advances the timers
 * by 100 and turns that recorded intent into checksummed ASCII commands, clearing a request only
 * after its send succeeds. setStatus fills the connection options and must run before startApplet,
 * which queues the first zone and output status requests; replies to those then queue the later
 * startup requests.
 */
package com.jalraren.mobile.Applets.Impl;

import android.content.Context;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.device.AesCipher;
import app.device.Base91Codec;
import app.device.Charsets;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

final public class ELKM1 extends AppletBase {
	/**
	 * Passed to ByteSearch.deriveKey in setStatus together with the project GUID to build the key
	 * for the encrypted login payload; getBytes uses the platform default charset.
	 */
	public static final byte[] keyBytes = "AXR$".getBytes();
	/**
	 * Returned by getResponseData when the connection is encrypted.
	 */
	public static final byte[] crlfBytes = "\r\n".getBytes();

	/**
	 * Bits of pendingFlags. getType tries them from the lowest bit up to SEND_LOGIN, so their
	 * numeric order is the order in which they are sent in one tick. A bit is cleared only when
	 * its send succeeds, so a failed send is retried on the next tick.
	 */
	private static final int REQUEST_ZONE_STATUS = 1;
	private static final int REQUEST_OUTPUT_STATUS = 1 << 1;
	private static final int REQUEST_ZONE_PARTITIONS = 1 << 2;
	private static final int REQUEST_ARMING_STATUS = 1 << 3;
	private static final int REQUEST_KEYPAD_AREAS = 1 << 4;
	private static final int REQUEST_KEYPAD_KEYS = 1 << 5;
	private static final int SEND_ARM_DISARM = 1 << 6;
	private static final int SEND_ARM_LEVEL = 1 << 7;
	private static final int SEND_BYPASS_ALL = 1 << 8;
	private static final int SEND_UNBYPASS_ALL = 1 << 9;
	private static final int REQUEST_SYSTEM_TROUBLES = 1 << 10;
	private static final int SEND_LOGIN = 1 << 11;

	/**
	 * zoneStates packs each zone into a short: bits 0-3 hold the state digit from ZC/ZS replies,
	 * bits 2-3 of that also give the bypass state, bits 4-11 hold the temperature (0xff means no
	 * reading), and bits 12-15 hold a pending job (1 sends a bypass for the zone, 2 requests its
	 * temperature). A value of 0 marks a zone that is not shown.
	 */
	private static final short ZONE_STATE_MASK = 0xf;
	private static final short ZONE_BYPASS_MASK = 0xc;
	private static final int ZONE_TYPE_MASK = 0xf000;
	private static final short ZONE_TEMPERATURE_MASK = 0xff0;
	/**
	 * zoneFlags bits 1-3 hold a one-hot demand (1, 2 or 4) that getType turns into a cn, cf or ct
	 * command; bit 0 holds the on/off bit from CC and CS replies.
	 */
	private static final byte ZONE_FIELD_DEMAND_MASK = 0xe;
	/**
	 * Bit 15 of an outputStates entry, set by a KA reply when that keypad belongs to areaNumber.
	 */
	private static final int OUTPUT_AREA_MASK = 0x8000;

	/**
	 * Read by setStatus only in unencrypted mode; getInitialData writes it little-endian into the
	 * first four bytes.
	 */
	public int deviceId;
	public String header;
	public String payload;
	/**
	 * Area digit 1-8 matched against the per-area digits of AS, ZP and KA replies and appended to
	 * every arm and bypass command.
	 */
	public byte areaNumber;
	public boolean useFahrenheit;
	/**
	 * When false, commands prefix the four entered digits with "00" so the code field is always
	 * six characters long.
	 */
	public boolean sixDigitCodes;

	/**
	 * Bit n comes from character n+4 of an SS reply, and bit 31 is forced from alarmValues[4];
	 * getTextOverride shows the lowest set bit.
	 */
	public long alarmFlags; //up to 32 alarm types. 0-inactive, 1-active
	/**
	 * Each entry is the single digit from the SS reply that also sets the matching flag bit
	 * (characters 5, 9, 22 and 24 set bits 1, 5, 18 and 20), except the last, which comes from
	 * character 37.
	 */
	public final short[] alarmValues = new short[5]; // { box tampered, transmitter low battery, security alert, lost transmitter, fire }

	public byte armState; // 0-6 arm state
	public byte readyState; // 0-6 ready state
	public byte statusGroup; // 0-2 no alarm, 3-18 alarm type
	/**
	 * Bitmask of the REQUEST_ and SEND_ constants still waiting to be sent by getType.
	 */
	public int pendingFlags;
	/**
	 * Number of digits in keypadBuffer and also the index of its next free slot; a full code is 4
	 * or 6 digits, as isCodeLengthValid says.
	 */
	public int digitCount;
	public int savedDigitCount;
	/**
	 * -1 means no selection, 999 means bypass-all mode, 0 means unbypass-all mode, and any other
	 * value is a zone number picked with the 10011 button.
	 */
	public int pinCode;
	/**
	 * -1 until the first KA reply; after that getType adds 100 per tick and queues a keypad key
	 * request each time it reaches 10000.
	 */
	public int refreshTimer;
	/**
	 * -1 when idle; otherwise getType adds 100 per tick, and at 5000 the pin entry is cancelled.
	 * Each new digit resets it to 0.
	 */
	public int entryTimeout;
	/**
	 * 0 for none, 1 or 6 from button 10013, and 2-5 from button 10014. SEND_ARM_LEVEL sends level
	 * 7 for 1 or 6 and level 8 otherwise. It is reset to 0 when delayTimer runs out.
	 */
	public byte thermostatMode;
	public final short[] zoneStates = new short[208];
	public final byte[] zoneFlags = new byte[208];
	public final byte[] outputFlags = new byte[32];
	/**
	 * Milliseconds left of the exit delay taken from an AS reply; getType subtracts 100 per tick,
	 * and the 10013 and 10014 buttons work only while it is positive.
	 */
	public int delayTimer;
	/**
	 * One entry per keypad (16): bits 0-5 are key presses waiting to be sent, bits 8-13 are the
	 * key states from KC replies, and bit 15 marks a keypad in this area. A zero entry means an
	 * unknown keypad, which gets no key requests.
	 */
	public final short[] outputStates = new short[16];
	/**
	 * Digit values 0-9, not characters; StringBuilder.append(byte) writes each one as a decimal
	 * digit.
	 */
	public final byte[] keypadBuffer = new byte[6];
	/**
	 * Copy of the last arm or disarm code, which SEND_ARM_LEVEL reuses after keypadBuffer has been
	 * cleared.
	 */
	public final byte[] savedKeypad = new byte[6];
	public boolean encrypted;
	public boolean enteringPin;
	/**
	 * True until the arming status request goes out. While it is true, the ZS and ZP replies queue
	 * the next startup requests, chaining zone status, then partitions, then troubles, keypad
	 * areas and arming status.
	 */
	public boolean initialSync = true;


	public ELKM1(AppletSocketThread applet) {
		super(applet);
		deviceId = 0;
		header = null;
		payload = null;
		areaNumber = 0;
		useFahrenheit = false;
		sixDigitCodes = false;

		pendingFlags = 0;
		digitCount = 0;
		savedDigitCount = 0;
		pinCode = -1;
		refreshTimer = -1;
		entryTimeout = -1;
		enteringPin = false;
		thermostatMode = 0;
		encrypted = false;

		// Registers this object as the thread's device, so the thread's callbacks reach this
		// class.
		applet.device = this;
	}

	@Override
	public final int getTimeoutMs() {
		return 30000;
	}

	@Override
	public final boolean isSupportedType(int itemId) {
		// Accepts item ids 10000 through 10036 inclusive.
		return itemId >= 10000 && itemId <= 10036;
	}

	/**
	 * Reads the 1-based zone, output or keypad index from the string field that belongs to the
	 * widget type. It returns 0 for any other type or a null field, so callers subtract 1 and skip
	 * a negative index. A non-numeric string throws NumberFormatException.
	 */
	public final int parseIndex(Object item) {
		if (item instanceof ActionButton) {
			String indexStr = ((ActionButton) item).dataKey;
			if (indexStr != null) {
				return Integer.parseInt(indexStr);
			}
		} else if (item instanceof SliderView) {
			String indexStr = ((SliderView) item).variableLabel;
			if (indexStr != null) {
				return Integer.parseInt(indexStr);
			}
		} else if (item instanceof TextElement) {
			String indexStr = ((TextElement) item).formatPattern;
			if (indexStr != null) {
				return Integer.parseInt(indexStr);
			}
		}
		return 0;
	}

	@Override
	public final void onMaxChanged(SliderView slider) {
		// The attached SliderListener has empty callbacks, so slider moves cause no commands.
		slider.setOnSliderChangeListener(new SliderListener());
	}

	@Override
	public final String getTextOverride(int id, ActionButton item) {
		switch (id) {
			case 10017: { // zone temperature
				int index = parseIndex(item);
				if (index > 0) {
					short field = zoneStates[index - 1];
					if (field != 0) {
						// Bits 4-11 hold the raw ST reading, and 255 is the "no reading" marker
						// written by ZS and ST. Example: a stored 132 gives 132-60 = 72 °F, or
						// (72-32)*5/9 ≈ 22.2 °C in Celsius mode.
						int value = (field & ZONE_TEMPERATURE_MASK) >> 4;
						if (value != 255) {
							if (useFahrenheit) {
								Context context = thread.context;
								value -= 60;
								return context.getString(R.string.format_fahrenheit, value);
							}
							Context context = thread.context;
							value -= 60;
							return context.getString(R.string.format_celsius, (value - 32) * 5 / 9.0F);
						}
					}
				}
			} break;
			case 10033: // area state
				// While a zone number or a bypass-all/unbypass-all code is being entered, the
				// prompt replaces the arm state.
				if (enteringPin) {
					return "Enter Pin";
				}
				// statusGroup 0-2 means no alarm, so the arm state is shown; 3-18 names the alarm
				// type. Any other value falls through and returns null.
				if (statusGroup <= 2) {
					switch (armState) {
						case 0:
							return "Disarmed";
						case 1:
							return "Armed Away";
						case 2:
							return "Armed Stay";
						case 3:
							return "Armed Stay Instant";
						case 4:
							return "Armed to Night";
						case 5:
							return "Armed to Night Instant";
						case 6:
							return "Armed to Vacation";
					}
				} else {
					switch (statusGroup) {
						case 3:
							return "Fire Alarm";
						case 4:
							return "Medical Alarm";
						case 5:
							return "Police Alarm";
						case 6:
							return "Burglar Alarm";
						case 7:
							return "Aux1 Alarm";
						case 8:
							return "Aux2 Alarm";
						case 9:
							return "Aux3 Alarm";
						case 10:
							return "Aux4 Alarm";
						case 11:
							return "CO Alarm";
						case 12:
							return "Emergency";
						case 13:
							return "Freeze Alarm";
						case 14:
							return "Gas Alarm";
						case 15:
							return "Heat Alarm";
						case 16:
							return "Water Alarm";
						case 17:
							return "Fire Supervisory";
						case 18:
							return "Verify Fire";
					}
				}
				break;
			case 10034: // ready state
				if (statusGroup <= 2) {
					switch (readyState) {
						case 0:
							return "Not ready to arm";
						case 1:
							return "Ready to arm";
						case 2:
							return "Can be force armed";
						case 3:
							return "Armed";
						case 4:
							return "Fully armed";
						case 5:
							return "Forcefully armed";
						case 6:
							return "Armed with bypass";
					}
				} else {
					return "Check status";
				}
				break;
			case 10036: // entered keypad digits
				// Shows one asterisk per digit entered, never the digits themselves.
				if (digitCount > 0)
				{
					StringBuilder secretString = new StringBuilder(6);
					for (int a = 0; a < digitCount; a++) {
						secretString.append('*');
					}
					return secretString.toString();
				} else {
					return "";
				}
			case 10035: { // first active trouble
				// Bits are checked from 0 upward and the first set bit decides the text. A set bit
				// with no label (8, 13, 15 or 23-30) returns null at once, even when a later bit
				// has a label.
				if (alarmFlags == 0) {
					return "";
				}
				int temp;
				for (int b = 0; b < 32; b++) {
					temp = 1 << b;
					if ((alarmFlags & temp) != 0) {
						switch (b) {
							case 0:
								return "AC Fail";
							case 1:
								return "Box Tampered: " + alarmValues[0];
							case 2:
								return "Fail To Communicate";
							case 3:
								return "EEProm Memory Error";
							case 4:
								return "Low Battery";
							case 5:
								return "Transmitter Low Battery: " + alarmValues[1];
							case 6:
								return "Over Current";
							case 7:
								return "Telephone Fault";
							case 9:
								return "Output 2 Trouble";
							case 10:
								return "Missing Keypad";
							case 11:
								return "Zone Expander Trouble";
							case 12:
								return "Output Expander Trouble";
							case 14:
								return "ELKRP Remote Access";
							case 16:
								return "Common Area Not Armed";
							case 17:
								return "Flash Memory Error";
							case 18:
								return "Security Alert: " + alarmValues[2];
							case 19:
								return "Serial Port Expander Trouble";
							case 20:
								return "Lost Transmitter: " + alarmValues[3];
							case 21:
								return "GE Smoke CleanMe";
							case 22:
								return "Ethernet Trouble";
							case 31:
								return "Fire: " + alarmValues[4];
							default:
								return null;
						}
					}
				}
			} break;
		}
		return null;
	}

	@Override
	public final int dispatch(int stateId, boolean toggle, boolean hold, ActionButton action) {
		if (!toggle) {
			switch (stateId) {
				case 10000:
				case 10001:
				case 10002:
				case 10003:
				case 10004:
				case 10005:
				case 10006:
				case 10007:
				case 10008:
				case 10009: // keypad digit
					// Digits are ignored while an arm/disarm or bypass-all command is queued,
					// because getType reads and clears keypadBuffer when it sends those.
					if ((pendingFlags & (SEND_ARM_DISARM | SEND_BYPASS_ALL | SEND_UNBYPASS_ALL)) == 0) {
						// Each new digit restarts the 5000 ms entry timeout, if one is running.
						if (entryTimeout != -1) {
							entryTimeout = 0;
						}
						// The button id minus 10000 is the digit, 0-9.
						keypadBuffer[digitCount++] = (byte)(stateId - 10000);
						// With no selection, a complete code queues an arm/disarm; getType picks
						// the direction from armState.
						if (pinCode == -1) {
							if (isCodeLengthValid()) {
								pendingFlags |= SEND_ARM_DISARM;
							}
						} else if (pinCode == 999) {
							if (isCodeLengthValid()) {
								enteringPin = false;
								entryTimeout = -1;
								pinCode = -1;
								pendingFlags |= SEND_BYPASS_ALL;
							}
						} else if (pinCode == 0) {
							if (isCodeLengthValid()) {
								enteringPin = false;
								entryTimeout = -1;
								pinCode = -1;
								pendingFlags |= SEND_UNBYPASS_ALL;
							}
						} else if (isCodeLengthValid()) {
							enteringPin = false;
							entryTimeout = -1;
							if (pinCode <= 208) {
								if (zoneStates[pinCode - 1] != 0) {
									zoneStates[pinCode - 1] = (short)(zoneStates[pinCode - 1] & ~ZONE_TYPE_MASK);
									zoneStates[pinCode - 1] = (short)(zoneStates[pinCode - 1] | (0x1 << 12));
								}
							}
							pinCode = -1;
						}
						postResult(new NetworkEvent(this, 0, 0xff));
					}
					break;
				case 10010: // keypad erase
					if ((pendingFlags & (SEND_ARM_DISARM | SEND_BYPASS_ALL | SEND_UNBYPASS_ALL)) == 0) {
						for (int a = 0; a < 6; a++) {
							keypadBuffer[a] = 0;
						}
						digitCount = 0;
						postResult(new NetworkEvent(this, 0, 0xff));
					}
					break;
				case 10011: // select zone by entered number
					// Pressing again while a zone is selected cancels the selection instead of
					// starting a new one.
					if (pinCode > 0 && pinCode < 999) {
						pinCode = -1;
						enteringPin = false;
						entryTimeout = -1;
						break;
					}
					if ((pendingFlags & (SEND_ARM_DISARM | SEND_BYPASS_ALL | SEND_UNBYPASS_ALL)) == 0) {
						if (digitCount > 0) {
							// Builds the zone number from 1-3 digits, so digits 1, 2 give 12. With
							// four or more digits, nothing changes.
							if (digitCount == 3) {
								pinCode = (keypadBuffer[0] * 100) + (keypadBuffer[1] * 10) + keypadBuffer[2];
							} else if (digitCount == 2) {
								pinCode = (keypadBuffer[0] * 10) + keypadBuffer[1];
							} else if (digitCount == 1) {
								pinCode = keypadBuffer[0];
							} else {
								break;
							}
							enteringPin = true;
							entryTimeout = 0;
							for (int a = 0; a < 6; a++) {
								keypadBuffer[a] = 0;
							}
							digitCount = 0;
							postResult(new NetworkEvent(this, 0, 0xff));
						}
					}
					break;
				case 10013:
					// Works only during the exit delay, toggling thermostatMode between 1 and 6
					// and queueing a level change.
					if (delayTimer > 0) {
						if (thermostatMode != 1) {
							thermostatMode = 1;
						} else {
							thermostatMode = 6;
						}
						pendingFlags |= SEND_ARM_LEVEL;
					}
					break;
				case 10014:
					if (delayTimer > 0) {
						// Cycles 2 → 3 → 4 → 5 → 2; any value outside 2-4 starts the cycle at 2.
						switch (thermostatMode) {
							case 2:
								thermostatMode = 3;
								break;
							case 3:
								thermostatMode = 4;
								break;
							case 4:
								thermostatMode = 5;
								break;
							default:
								thermostatMode = 2;
								break;
						}
						pendingFlags |= SEND_ARM_LEVEL;
					}
					break;
				case 10018: {
					int index = parseIndex(action) - 1;
					if (index >= 0) {
						// getType sends a tn command for this output and then clears the flag.
						outputFlags[index] = 1;
					}
				} break;
				case 10019: {
					int index = parseIndex(action) - 1;
					if (index >= 0) {
						// Keeps bit 0 and the other bits, and replaces the demand bits 1-3 with
						// demand 1, which getType sends as cn.
						zoneFlags[index] = (byte)(zoneFlags[index] & ~ZONE_FIELD_DEMAND_MASK | (0x1 << 1));
					}
				} break;
				case 10020: {
					int index = parseIndex(action) - 1;
					if (index >= 0) {
						zoneFlags[index] = (byte)(zoneFlags[index] & ~ZONE_FIELD_DEMAND_MASK | (0x2 << 1));
					}
				} break;
				case 10021: {
					int index = parseIndex(action) - 1;
					if (index >= 0) {
						zoneFlags[index] = (byte)(zoneFlags[index] & ~ZONE_FIELD_DEMAND_MASK | (0x4 << 1));
					}
				} break;
				case 10022:
				case 10023:
				case 10024:
				case 10025:
				case 10026:
				// Queues key number stateId-10022 (bits 0-5) for the keypad, but only when the
				// keypad is known; for example, 10024 sets bit 2. getType sends the press and
				// clears the bit.
				case 10027: {
					int index = parseIndex(action) - 1;
					if (index >= 0) {
						if (outputStates[index] != 0) {
							outputStates[index] = (short)(1 << (byte)(stateId - 10022) | outputStates[index]);
						}
					}
				} break;
				case 10028:
					// The button toggles bypass-all mode: a second press cancels it, and otherwise
					// it clears any partial digits and waits for a full code.
					if (pinCode == 999) {
						pinCode = -1;
						enteringPin = false;
						entryTimeout = -1;
					} else if ((pendingFlags & (SEND_ARM_DISARM | SEND_BYPASS_ALL | SEND_UNBYPASS_ALL)) == 0) {
						for (int a = 0; a < 6; a++) {
							keypadBuffer[a] = 0;
						}
						digitCount = 0;
						enteringPin = true;
						entryTimeout = 0;
						pinCode = 999;
					}
					postResult(new NetworkEvent(this, 0, 0xff));
					break;
				case 10029:
					// Same toggle as 10028, but for unbypass-all mode, marked by pinCode 0.
					if (pinCode == 0) {
						pinCode = -1;
						enteringPin = false;
						entryTimeout = -1;
					} else if ((pendingFlags & (SEND_ARM_DISARM | SEND_BYPASS_ALL | SEND_UNBYPASS_ALL)) == 0) {
						for (int a = 0; a < 6; a++) {
							keypadBuffer[a] = 0;
						}
						digitCount = 0;
						enteringPin = true;
						entryTimeout = 0;
						pinCode = 0;
					}
					postResult(new NetworkEvent(this, 0, 0xff));
					break;
				default:
					break;
			}
		}
		return 0;
	}

	@Override
	public final boolean handleEvent(int stateId, ActionButton action) {
		int temp;
		int index;
		switch (stateId) {
			case 10012:
				return armState != 0;
			case 10013:
				return armState == 1 || armState == 6;
			case 10014:
				return armState == 2 || armState == 3 || armState == 4 || armState == 5;
			case 10015:
				return statusGroup <= 2 && (readyState == 1 || readyState == 2);
			case 10016:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					// True when the zone's state nibble is exactly 2, or when both bypass bits 2
					// and 3 are set.
					return (zoneStates[index] & ZONE_STATE_MASK) == 0x2 || (zoneStates[index] & ZONE_BYPASS_MASK) == 0xc;
				}
				break;
			case 10019:
			case 10021:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					return (zoneFlags[index] & 1) != 0;
				}
				break;
			case 10020:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					return (zoneFlags[index] & 0x1) == 0x0;
				}
				break;
			case 10037:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					return (zoneStates[index] & 3) == 2;
				}
				break;
			case 10030:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					return (zoneStates[index] & ZONE_BYPASS_MASK) == 0xc;
				}
				break;
			case 10031:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					return (zoneStates[index] & ZONE_BYPASS_MASK) == 0x4;
				}
				break;
			case 10032:
				index = parseIndex(action) - 1;
				if (index >= 0) {
					return (zoneStates[index] & ZONE_BYPASS_MASK) == 0x8;
				}
				break;
			case 10011:
			case 10029: {
				temp = 0;
				// Ends as true as soon as any known zone has both bypass bits set; zones with
				// state 0 are skipped.
				for (int a = 0; a < zoneStates.length; a++) {
					if (temp != 1) {
						if (zoneStates[a] != 0) {
							if ((zoneStates[a] & ZONE_BYPASS_MASK) == 0xc) {
								temp = 1;
							} else {
								temp = 0;
							}
						}
					} else {
						break;
					}
				}
				return temp == 1;
			}
			case 10028: {
				temp = 0;
				for (int a = 0; a < zoneStates.length; a++) {
					if (temp != 1) {
						if (zoneStates[a] != 0) {
							if ((zoneStates[a] & ZONE_BYPASS_MASK) == 8) {
								temp = 1;
							} else {
								temp = 0;
							}
						}
					} else {
						break;
					}
				}
				return temp == 1;
			}
			case 10022:
			case 10023:
			case 10024:
			case 10025:
			case 10026:
			case 10027: {
				index = parseIndex(action) - 1;
				if (index >= 0) {
					if (outputStates[index] != 0) {
						// Addition binds tighter than the shift, so this is 1 << (n + 8), the
						// key-state bit from KC replies; for example, 10022 tests bit 8.
						temp = 1 << (byte)(stateId - 10022) + 8;
						return (outputStates[index] & temp) == temp;
					}
				}
			} break;
		}
		return false;
	}

	/**
	 * Expects one line: two hex length digits L, a two-letter command, data, then two hex checksum
	 * digits at index L. Lines whose first two characters are 0xffff are ignored.
	 */
	public final void processMessage(char[] data) {
		if (data[0] == '\uffff' || data[1] == '\uffff') {
			return;
		}
		int size = data.length;

		// the first two hex digits give the length, the checksum follows the message
		int sourceI = parseHexPair(data, 0);
		// Adds the checksum byte to the sum of the first L characters; a valid line gives a low
		// byte of 0, which is the rule sendCommand uses to build its checksums.
		int checksum = parseHexPair(data, sourceI);
		while (sourceI > 0) {
			checksum += data[--sourceI];
		}
		byte checksumVerify = (byte)(checksum & 0xff);

		if (checksumVerify != 0) {
			LogHandler.logWarning("ELKM1 Applet process_chars:", "bad checksum: " + new String(data));
			return;
		}

		String commandString = new String(data, 2, 2);
		int commandCode = -1;
		// Maps the two command letters to a local code 0-9; any unknown command gives -1 and is
		// ignored.
		switch(commandString.hashCode()) {
			case 2098: if(commandString.equals("AS")) commandCode = 0; break; //arm status
			case 2144: if(commandString.equals("CC")) commandCode = 1; break; //output change
			case 2160: if(commandString.equals("CS")) commandCode = 2; break; //output status
			case 2390: if(commandString.equals("KA")) commandCode = 3; break; //keypad area
			case 2392: if(commandString.equals("KC")) commandCode = 4; break; //keypad key states
			case 2870: if(commandString.equals("ZP")) commandCode = 8; break; //zone partition
			case 2656: if(commandString.equals("SS")) commandCode = 5; break; //system (trouble) status
			case 2657: if(commandString.equals("ST")) commandCode = 6; break; //zone temperature
			case 2857: if(commandString.equals("ZC")) commandCode = 7; break; //zone change
			case 2873: if(commandString.equals("ZS")) commandCode = 9; break; //zone state
		}

		switch (commandCode) {
			case 0: {
				// The AS data holds eight area digits each for arm state (characters 4-11), ready
				// state (12-19) and alarm group (20-27). Only the digit for areaNumber is read;
				// for area 2 that is characters 5, 13 and 21. An area outside 1-8 leaves the
				// fields unchanged.
				if (size >= 32) {
					for (int t = 1; t <= 8; t++) {
						if (t == areaNumber) {
							armState = (byte)(data[t + 3] - '0');
							readyState = (byte)(data[t + 11] - '0');
							statusGroup = (byte)(data[t + 19] - '0');
							if (readyState == 3) {
								// The hex pair at 28-29 is a number of seconds turned into
								// milliseconds. While an arm-level choice is active, a zero
								// reading does not cut the running delay short.
								int tempExitDelay = parseHexPair(data, 28) * 1000;
								if (thermostatMode > 0) {
									if (tempExitDelay > 0) {
										delayTimer = tempExitDelay;
									}
								} else {
									delayTimer = tempExitDelay;
								}
							}
							break;
						}
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 1: {
				if (size >= 12) {
					// The three-digit number at 4-6 selects the entry, and character 7 sets or
					// clears bit 0; the demand bits stay as they are.
					int zone = JalrarenHelper.parseDigits(data, 4, 3, 10) - 1;
					zoneFlags[zone] = (byte)(zoneFlags[zone] & 0xfe);
					if (data[7] == '1') {
						zoneFlags[zone] = (byte)(zoneFlags[zone] | 0x1);
					} else {
						zoneFlags[zone] = (byte)(zoneFlags[zone] & 0xfe);
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 2: {
				if (size >= 216) {
					// Characters 4-211 give bit 0 for all 208 entries in order.
					for (int q = 0, t = 4; q < 208; t++, q++) {
						zoneFlags[q] = (byte)(zoneFlags[q] & 0xfe);
						if (data[t] == '1') {
							zoneFlags[q] = (byte)(zoneFlags[q] | 0x1);
						} else {
							zoneFlags[q] = (byte)(zoneFlags[q] & 0xfe);
						}
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 3: {
				if (size >= 24) {
					// Characters 4-19 hold the area digit of each of the 16 keypads. Setting
					// refreshTimer to 10000 makes the next tick queue the key request again and
					// start the 10-second cycle.
					for (int b = 0; b < 16; b++) {
						outputStates[b] = (short)(outputStates[b] & ~OUTPUT_AREA_MASK);
						if ((byte)(data[b + 4] - '0') == areaNumber) {
							outputStates[b] = (short)(outputStates[b] | OUTPUT_AREA_MASK);
						}
					}
					pendingFlags |= REQUEST_KEYPAD_KEYS;
					refreshTimer = 10000;
				}
			} break;
			case 4: {
				if (size >= 27) {
					// Characters 4-5 give the 1-based keypad number, and characters 8-13 give six
					// key states for bits 8-13; any digit of 1 or more counts as on.
					int outputIndex = JalrarenHelper.parseDigits(data, 4, 2, 10) - 1;
					int tempValue;
					for (int a = 0; a < 6; a++) {
						tempValue = data[a + 8] - '0';
						if (tempValue >= 1) {
							outputStates[outputIndex] = (short)(outputStates[outputIndex] | (1 << (a + 8)));
						} else {
							outputStates[outputIndex] = (short)(outputStates[outputIndex] & ~(1 << (a + 8)));
						}
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 5: {
				if (size >= 42) {
					// Characters 4-35 set or clear flag bits 0-31, one character each.
					for (int a = 4; a < 36; a++) {
						if (data[a] != '0') {
							alarmFlags |= (long)(1 << (a - 4));
						} else {
							alarmFlags &= (long)~(1 << (a - 4));
						}
					}
					alarmValues[0] = (short)(data[5] - '0');
					alarmValues[1] = (short)(data[9] - '0');
					alarmValues[2] = (short)(data[22] - '0');
					alarmValues[3] = (short)(data[24] - '0');
					alarmValues[4] = (short)(data[37] - '0');
					if (alarmValues[4] != 0) {
						alarmFlags |= 1L << 31;
					} else {
						alarmFlags &= ~(1L << 31);
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 6: {
				if (size >= 11) {
					// Only a reply whose group digit is '0' is used: the zone is at 5-6 and the
					// reading at 7-9. A reading of 0 is stored as 0xff, so it shows as no reading.
					if (data[4] == '0') {
						int zone = JalrarenHelper.parseDigits(data, 5, 2, 10) - 1;
						int newTemp = JalrarenHelper.parseDigits(data, 7, 3, 10);
						if (zoneStates[zone] != 0) {
							zoneStates[zone] = (short)(zoneStates[zone] & ~ZONE_TEMPERATURE_MASK);
							if (newTemp != 0) {
								zoneStates[zone] = (short)(zoneStates[zone] | (newTemp << 4));
							} else {
								zoneStates[zone] = (short)(zoneStates[zone] | ZONE_TEMPERATURE_MASK);
							}
						}
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 7: {
				if (size >= 12) {
					int zone = JalrarenHelper.parseDigits(data, 4, 3, 10) - 1;
					// The hex digit at character 7 replaces the zone's state nibble; an unknown
					// zone (0) stays hidden.
					if (zoneStates[zone] != 0) {
						zoneStates[zone] = (short)(zoneStates[zone] & ~ZONE_STATE_MASK);
						zoneStates[zone] = (short)(zoneStates[zone] | (byte)hexDigitValue(data[7]));
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 8: {
				if (size >= 216) {
					for (int q = 0, t = 4; q < 208; t++, q++) {
						if (zoneStates[q] != 0) {
							byte partValue = (byte)(data[t] - '0');
							// Zones in another partition are set to 0 and so hidden. Known zones
							// of this area among the first 16 get job type 2, so getType requests
							// their temperature.
							if (partValue != areaNumber) {
								zoneStates[q] = 0;
							} else if (q < 16) {
								zoneStates[q] = (short)(zoneStates[q] & ~ZONE_TYPE_MASK);
								zoneStates[q] = (short)(zoneStates[q] | (0x2 << 12));
							}
						}
					}
					if (initialSync) {
						pendingFlags |= REQUEST_SYSTEM_TROUBLES | REQUEST_KEYPAD_AREAS | REQUEST_ARMING_STATUS;
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			case 9: {
				if (size >= 216) {
					byte fieldValue;
					for (int q = 0, t = 4; q < 208; t++, q++) {
						fieldValue = (byte)(hexDigitValue(data[t]));
						zoneStates[q] = (short)(zoneStates[q] & ~ZONE_STATE_MASK);
						// A zone whose digit has either low bit set becomes known. On the first
						// sync its temperature is set to 0xff, which also makes the entry nonzero
						// until an ST reply arrives.
						if ((fieldValue & 0x3) != 0) {
							zoneStates[q] = (short)(zoneStates[q] | fieldValue);
							if (initialSync) {
								zoneStates[q] = (short)(zoneStates[q] & ~ZONE_TEMPERATURE_MASK);
								zoneStates[q] = (short)(zoneStates[q] | 0xff << 4);
							}
						}
					}
					if (initialSync) {
						pendingFlags |= REQUEST_ZONE_PARTITIONS;
					}
					postResult(new NetworkEvent(this, 0, 0xff));
				}
			} break;
			default:
				break;
		}
	}

	/**
	 * Reads two hex characters as one byte value, so "1E" gives 30.
	 */
	public static int parseHexPair(char[] stream, int index) {
		return (hexDigitValue(stream[index]) << 4)
				+ hexDigitValue(stream[index + 1]);
	}

	/**
	 * Only uppercase A-F count as letters; every other character has '0' subtracted, which is
	 * correct only for '0'-'9'.
	 */
	public static int hexDigitValue(char c) {
		switch (c) {
			case 'A':
				return 0xa;
			case 'B':
				return 0xb;
			case 'C':
				return 0xc;
			case 'D':
				return 0xd;
			case 'E':
				return 0xe;
			case 'F':
				return 0xf;
			default:
				return (byte)(c - '0');
		}
	}

	public final boolean isCodeLengthValid() {
		return sixDigitCodes ? digitCount == 6 : digitCount == 4;
	}

	/**
	 * Appends two uppercase hex digits holding the negated low byte of the character sum, then CR
	 * LF. Example: "06zs00" sums to 435, and -435 & 0xff = 0x4D, so "06zs004D\r\n" is sent.
	 */
	public final boolean sendCommand(String command) {
		StringBuilder send = new StringBuilder();
		int checksum = 0;
		int commandLength = command.length();
		for (int a = 0; a < commandLength; a++) {
			checksum += command.charAt(a);
		}
		send.append(Integer.toHexString(-checksum & 0xff).toUpperCase());

		if (send.length() < 2) {
			send.insert(0, '0');
		}
		send.insert(0, command);
		send.append("\r\n");
		byte[] sendBytes = send.toString().getBytes();
		return sendBytes(sendBytes, sendBytes.length);
	}

	@Override
	public final boolean startApplet() {
		enabled = true;
		LogHandler.logInfo("ELKM1 Applet", "init");
		pendingFlags |= REQUEST_ZONE_STATUS | REQUEST_OUTPUT_STATUS;
		if (encrypted) {
			if (startWith((byte)0x0)) {
				thread.terminatorMode = true;
				thread.endMarker = '\r';
				thread.altEndMarker = '\n';
				super.startApplet();
				return true;
			}
		} else if (startIfPresent()) {
			super.startApplet();
			return true;
		}
		return false;
	}

	@Override
	public final void onIdle() {
		// Resets the send queue and the startup chain; in encrypted mode the login goes first
		// again.
		pendingFlags = (encrypted ? SEND_LOGIN : 0) | REQUEST_ZONE_STATUS | REQUEST_OUTPUT_STATUS;
		initialSync = true;
	}

	@Override
	public final int parseResponse(byte[] data, int offset, int count) {
		if (count > 8) {
			char[] response;
			int end = offset + count;
			if (data[offset] == '\n') {
				offset++;
			}
			int commandStart = offset;
			int commandLength;
			for (int q = commandStart; q < end; ) {
				q++;
				if (data[q - 1] != '\r') {
					continue;
				}
				if (q < end && data[q] == '\n') {
					q++;
				}
				commandLength = q - commandStart;
				response = new char[commandLength];
				for (int a = 0, b = commandStart; a < commandLength; a++, b++) {
					response[a] = (char)data[b];
				}
				// An exception from one line is logged, so the remaining lines in the buffer are
				// still processed.
				try {
					processMessage(response);
				} catch (Exception e) {
					e.printStackTrace();
					LogHandler.logWarning("ELKM1 Applet", new String(response));
				}
				commandStart = q;
			}
		}
		return 0;
	}

	@Override
	public final void setStatus(String config) {
		// Options are separated by '|', at most 16 fields. From version 3.1, encrypted mode reads
		// header, payload, area, Fahrenheit and code length, and plain mode reads device id, area,
		// Fahrenheit and code length; older versions use the plain four-field form.
		String[] options = JalrarenHelper.splitChar(config, '|', 16);
		try {
			switch(getCurrentIndex()) {
				case 1:encrypted = false;break;
				case 2:encrypted = true;break;
			}
			if (JalrarenHelper.adpVersion >= 3.1f) {
				int i = 0;
				if (encrypted) {
					header = options[i++] + "\r\n";
					// "&pipe;" stands for a literal '|' inside the payload. A non-empty payload is
					// Base91-decoded, RC4-decrypted with the derived key, read as UTF-8 and ended
					// with CR LF.
					payload = options[i++].replace("&pipe;", "|");
					if (!"".equals(payload)) {
						byte[] key = ByteSearch.deriveKey(JalrarenHelper.session.sessionHandle.projectGuid, "ELK#".getBytes(), keyBytes);
						AesCipher.Rc4Cipher rc4 = new AesCipher.Rc4Cipher(key);
						payload = new String(rc4.crypt(Base91Codec.decode(payload.getBytes())), Charsets.UTF_8) + "\r\n";
					}
					// Replaces the whole queue, so the login is sent before any request.
					pendingFlags = SEND_LOGIN;
				} else {
					deviceId = Integer.parseInt(options[i++]);
				}
				areaNumber = (byte)Integer.parseInt(options[i++]);
				useFahrenheit = "YES".equalsIgnoreCase(options[i++]);
				sixDigitCodes = "YES".equalsIgnoreCase(options[i++]);
			} else {
				deviceId = Integer.parseInt(options[0]);
				areaNumber = (byte)Integer.parseInt(options[1]);
				useFahrenheit = "YES".equalsIgnoreCase(options[2]);
				sixDigitCodes = "YES".equalsIgnoreCase(options[3]);
			}
		} catch (Exception e) {
			LogHandler.logWarning("ELKM1 Applet", "parse options failed");
			super.close2();
		}
	}

	@Override
	public final int getType() {
		if (paused) {
			paused = false;
			onIdle();
			return 1000;
		}

		if (!thread.connected) {
			return 800;
		}

		if (refreshTimer != -1) {
			refreshTimer += 100;
			if (refreshTimer >= 10000) {
				pendingFlags |= REQUEST_KEYPAD_KEYS;
				refreshTimer = 0;
			}
		}
		if (entryTimeout != -1) {
			entryTimeout = entryTimeout + 100;
			if (entryTimeout >= 5000) {
				enteringPin = false;
				entryTimeout = -1;
				pinCode = -1;
			}
		}

		if (delayTimer > 0) {
			delayTimer -= 100;
			if (delayTimer <= 0) {
				thermostatMode = 0;
			}
		}

		StringBuilder updateCommand;
		int commandLength;
		// a pending login goes out alone, before any request
		for (short updateFlag = (short) ((pendingFlags & SEND_LOGIN) != 0 ? SEND_LOGIN : REQUEST_ZONE_STATUS); updateFlag <= SEND_LOGIN; updateFlag <<= 1) {
			if ((pendingFlags & updateFlag) > 0) {
				boolean succeeded = true;
				switch (updateFlag) {
					case REQUEST_ZONE_STATUS:
						succeeded = sendCommand("06zs00");
						break;
					case REQUEST_OUTPUT_STATUS:
						succeeded = sendCommand("06cs00");
						break;
					case REQUEST_ZONE_PARTITIONS:
						succeeded = sendCommand("06zp00");
						break;
					case REQUEST_ARMING_STATUS:
						// Clearing initialSync here ends the startup chain, so later ZS and ZP
						// replies no longer queue requests.
						initialSync = false;
						succeeded = sendCommand("06as00");
						break;
					case REQUEST_KEYPAD_AREAS:
						succeeded = sendCommand("06ka00");
						break;
					case REQUEST_KEYPAD_KEYS: {
						// one key state request per keypad, sent together
						StringBuilder allCommands = new StringBuilder(16);
						StringBuilder keypadCommand = new StringBuilder(12);
						StringBuilder checksumHex = new StringBuilder(2);
						// Builds one "08kc" command per known keypad, so keypad 3 gives "08kc0300"
						// plus a checksum. The two buffers are cleared after each use: 2 checksum
						// characters and 12 command characters.
						for (int a = 0; a < 16; a++) {
							if (outputStates[a] != 0) {
								keypadCommand.append("08kc");
								if (a < 9) {
									keypadCommand.append('0');
								}
								keypadCommand.append(a + 1);
								keypadCommand.append("00");
								int checksum = 0;
								commandLength = keypadCommand.length();
								for (int b = 0; b < commandLength; b++) {
									checksum = keypadCommand.charAt(b) + checksum;
								}
								checksumHex.append(Integer.toHexString(-checksum & 0xff).toUpperCase());
								if (checksumHex.length() < 2) {
									checksumHex.insert(0, '0');
								}
								keypadCommand.append(checksumHex);
								keypadCommand.append("\r\n");
								checksumHex.delete(0, 2);
								allCommands.append(keypadCommand);
								keypadCommand.delete(0, 12);
							}
						}
						byte[] commandBytes = allCommands.toString().getBytes();
						succeeded = sendBytes(commandBytes, commandBytes.length);
					} break;
					case SEND_ARM_DISARM:
						updateCommand = new StringBuilder(14);
						updateCommand.append("0Da");
						// armState 0 sends the arm command "a1", anything else sends the disarm
						// "a0". With area 1 and code 1234, arming sends "0Da1100123400", 13
						// characters as the 0D length says.
						if (armState == 0) {
							updateCommand.append("1");
							thermostatMode = 1;
						} else {
							updateCommand.append("0");
							thermostatMode = 0;
						}
						updateCommand.append(areaNumber);
						if (!sixDigitCodes) {
							updateCommand.append("00");
						}
						for (int a = 0; a < digitCount; a++) {
							updateCommand.append(keypadBuffer[a]);
							// Keeps the code for SEND_ARM_LEVEL and clears the buffer before the
							// send, so further digits start a fresh code.
							savedKeypad[a] = keypadBuffer[a];
							keypadBuffer[a] = 0;
						}
						savedDigitCount = digitCount;
						digitCount = 0;
						updateCommand.append("00");
						succeeded = sendCommand(updateCommand.toString());
						break;
					case SEND_ARM_LEVEL:
						// Sends level 7 or 8 with the saved code, only while armed; when disarmed,
						// the flag is simply cleared.
						if (armState != 0) {
							updateCommand = new StringBuilder(14);
							updateCommand.append("0Da");
							if (thermostatMode == 1 || thermostatMode == 6) {
								updateCommand.append("7");
							} else {
								updateCommand.append("8");
							}
							updateCommand.append(areaNumber);
							if (!sixDigitCodes) {
								updateCommand.append("00");
							}
							for (int a = 0; a < savedDigitCount; a++) {
								updateCommand.append(savedKeypad[a]);
							}
							updateCommand.append("00");
							succeeded = sendCommand(updateCommand.toString());
						}
						break;
					case SEND_BYPASS_ALL:
						updateCommand = new StringBuilder(16);
						// Same layout as the arm command but 16 characters long: 999 for all
						// zones, the area, the six-character code and "00".
						updateCommand.append("10zb999");
						updateCommand.append(areaNumber);
						if (!sixDigitCodes) {
							updateCommand.append("00");
						}
						for (int a = 0; a < digitCount; a++) {
							updateCommand.append(keypadBuffer[a]);
							keypadBuffer[a] = 0;
						}
						digitCount = 0;
						updateCommand.append("00");
						succeeded = sendCommand(updateCommand.toString());
						break;
					case SEND_UNBYPASS_ALL:
						updateCommand = new StringBuilder(16);
						updateCommand.append("10zb000");
						updateCommand.append(areaNumber);
						if (!sixDigitCodes) {
							updateCommand.append("00");
						}
						for (int a = 0; a < digitCount; a++) {
							updateCommand.append(keypadBuffer[a]);
							keypadBuffer[a] = 0;
						}
						digitCount = 0;
						updateCommand.append("00");
						succeeded = sendCommand(updateCommand.toString());
						break;
					case REQUEST_SYSTEM_TROUBLES:
						succeeded = sendCommand("06ss00");
						break;
					case SEND_LOGIN:
						// The payload is sent only after the header has been sent.
						if (sendBytes(header.getBytes(), header.length())) {
							succeeded = sendBytes(payload.getBytes(), payload.length());
						}
						break;
				}
				if (succeeded) {
					pendingFlags &= ~updateFlag;
				}
			}
		}

		// The flag loop above has already cleared keypadBuffer for arm and bypass-all codes, so a
		// full code still here belongs to a zone marked with job type 1.
		if (isCodeLengthValid()) {
			// bypass the selected zone with the entered code
			for (int a = 0; a < 208; a++) {
				if (zoneStates[a] != 0) {
					int state = (zoneStates[a] & ZONE_TYPE_MASK) >> 12;
					if (state == 1) {
						updateCommand = new StringBuilder(16);
						// Pads the zone number to three digits, so zone 7 gives "10zb007" followed
						// by area, code and "00".
						updateCommand.append(a + 1);
						commandLength = updateCommand.length();
						if (commandLength == 1) {
							updateCommand.insert(0, "0");
							updateCommand.insert(0, "0");
						} else if (commandLength == 2) {
							updateCommand.insert(0, "0");
						}
						updateCommand.insert(0, "10zb");
						updateCommand.append(areaNumber);
						if (!sixDigitCodes) {
							updateCommand.append("00");
						}
						for (int b = 0; b < digitCount; b++) {
							updateCommand.append(keypadBuffer[b]);
							keypadBuffer[b] = 0;
						}
						digitCount = 0;
						updateCommand.append("00");
						if (sendCommand(updateCommand.toString())) {
							// The job bits are cleared only on a successful send.
							zoneStates[a] = (short)(zoneStates[a] & ~ZONE_TYPE_MASK);
						}
						break;
					}
				}
			}
		} else {
			// request temperatures of the first 16 zones
			for (int a = 0; a < 16; a++) {
				if (zoneStates[a] != 0) {
					int state = (zoneStates[a] & ZONE_TYPE_MASK) >> 12;
					if (state == 2) {
						// Zone 3 gives "09st00300". The job bits are cleared once sent, so each
						// marked zone is asked once.
						updateCommand = new StringBuilder(16);
						updateCommand.append(a + 1);
						if (updateCommand.length() == 1) {
							updateCommand.insert(0, "0");
						}
						updateCommand.insert(0, "09st0");
						updateCommand.append("00");
						if (sendCommand(updateCommand.toString())) {
							zoneStates[a] = (short)(zoneStates[a] & ~ZONE_TYPE_MASK);
						}
					}
				}
			}
		}

		int tempDemand;
		for (int a = 0; a < 208; a++) {
			if (zoneFlags[a] != 0) {
				// Demand 1 sends cn with seven zero characters (14 characters in all), 2 sends cf
				// and 4 sends ct (9 characters each). The output number is padded to three digits,
				// and the demand is cleared after a successful send.
				tempDemand = (zoneFlags[a] & ZONE_FIELD_DEMAND_MASK) >> 1;
				switch (tempDemand) {
					case 0x1:
						updateCommand = new StringBuilder(14);
						updateCommand.append(a + 1);
						commandLength = updateCommand.length();
						if (commandLength == 1) {
							updateCommand.insert(0, "0");
							updateCommand.insert(0, "0");
						} else if (commandLength == 2) {
							updateCommand.insert(0, "0");
						}
						updateCommand.insert(0, "0Ecn");
						updateCommand.append("0000000");
						if (sendCommand(updateCommand.toString())) {
							zoneFlags[a] = (byte)(zoneFlags[a] & ~ZONE_FIELD_DEMAND_MASK);
						}
						break;
					case 0x2:
						updateCommand = new StringBuilder(9);
						updateCommand.append(a + 1);
						commandLength = updateCommand.length();
						if (commandLength == 1) {
							updateCommand.insert(0, "0");
							updateCommand.insert(0, "0");
						} else if (commandLength == 2) {
							updateCommand.insert(0, "0");
						}
						updateCommand.insert(0, "09cf");
						updateCommand.append("00");
						if (sendCommand(updateCommand.toString())) {
							zoneFlags[a] = (byte)(zoneFlags[a] & ~ZONE_FIELD_DEMAND_MASK);
						}
						break;
					case 0x4:
						updateCommand = new StringBuilder(9);
						updateCommand.append(a + 1);
						commandLength = updateCommand.length();
						if (commandLength == 1) {
							updateCommand.insert(0, "0");
							updateCommand.insert(0, "0");
						} else if (commandLength == 2) {
							updateCommand.insert(0, "0");
						}
						updateCommand.insert(0, "09ct");
						updateCommand.append("00");
						if (sendCommand(updateCommand.toString())) {
							zoneFlags[a] = (byte)(zoneFlags[a] & ~ZONE_FIELD_DEMAND_MASK);
						}
						break;
				}
			}
		}
		for (int a = 0; a < 32; a++) {
			if (outputFlags[a] != 0) {
				// Sends "09tn" with the three-digit output number and "00"; the flag is cleared
				// only after a successful send.
				updateCommand = new StringBuilder(9);
				updateCommand.append(a + 1);
				commandLength = updateCommand.length();
				if (commandLength == 1) {
					updateCommand.insert(0, "0");
					updateCommand.insert(0, "0");
				} else if (commandLength == 2) {
					updateCommand.insert(0, "0");
				}
				updateCommand.insert(0, "09tn");
				updateCommand.append("00");
				if (sendCommand(updateCommand.toString())) {
					outputFlags[a] = 0;
				}
			}
		}

		// one key press command per requested key of each keypad
		int output;
		for (int a = 0; a < 16; a++) {
			if (outputStates[a] != 0) {
				updateCommand = new StringBuilder(9);
				updateCommand.append("09kf00");
				// The low byte holds the key presses queued by dispatch; bits 8-15 are key states
				// and the area bit, so they are masked out here.
				output = (byte)(outputStates[a] & 0xff);
				int foundBit = 1;
				// b runs through 1, 2, 4, ... 32, and foundBit counts the key number 1-6. For
				// keypad 1, key 1, "09kf00" becomes "09kf01100"; delete(4, 7) then restores
				// "09kf00" for the next key.
				for (byte b = 1; b < 64; b <<= 1) {
					if ((output & b) != 0) {
						updateCommand.insert(4, a + 1);
						if (a < 9) {
							updateCommand.insert(4, "0");
						}
						updateCommand.insert(6, foundBit);
						if (sendCommand(updateCommand.toString())) {
							outputStates[a] = (short)(outputStates[a] & ~b);
						}
						updateCommand.delete(4, 7);
					}
					foundBit++;
				}
			}
		}
		return 100;
	}

	@Override
	public final byte[] getInitialData() {
		// The first four bytes are deviceId, low byte first; bytes 17-18 are CR and LF; the other
		// bytes are fixed values.
		byte[] data = new byte[31];

		data[0] = (byte) (deviceId & 0xff);
		data[1] = (byte) ((deviceId >> 0x8) & 0xff);
		data[2] = (byte) ((deviceId >> 0x10) & 0xff);
		data[3] = (byte) ((deviceId >> 0x18) & 0xff);
		data[4] = 0;
		data[5] = 8;
		data[6] = 1;
		data[7] = 0;
		data[8] = 2;
		data[9] = 0;
		data[10] = 0;
		data[11] = 0;
		data[12] = 0;
		data[13] = 0;
		data[14] = 0;
		data[15] = 0;
		data[16] = 0;

		data[17] = 0x0d;
		data[18] = 0x0a;
		data[19] = 0x00;
		data[20] = 0x00;
		data[21] = 0x00;
		data[22] = 0x00;
		data[23] = 0x00;
		data[24] = 0x00;
		data[25] = 100;
		data[26] = (byte) 0xfa;
		data[27] = 0;
		data[28] = 0;
		data[29] = 0;
		data[30] = 0;
		return data;
	}

	@Override
	public final byte[] getResponseData() {
		// Encrypted mode answers with CR LF, plain mode with a single zero byte.
		if (encrypted) {
			return crlfBytes;
		}
		return new byte[] { 0 };
	}

	@Override
	public final void close2() {
		super.close2();
	}

	@Override
	public final int getMaxValue(Object item) {
		return 100;
	}

	@Override
	public final int getValue(Object item) {
		return 0;
	}
}
