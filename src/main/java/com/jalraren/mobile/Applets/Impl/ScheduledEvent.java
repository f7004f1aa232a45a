/*
 * Edits one scheduled event held on a remote device over a small byte protocol and keeps the
 * on-screen editor in step with it. setStatus picks the trigger key and device connection and
 * registers as a stream listener. After startApplet, repeated getType calls send the request for
 * the current state, and parseResponse advances the state when the matching reply arrives. A read
 * looks up the trigger handle, opens a read session, copies both slots in and closes; a write
 * opens a write session, sends both slots and closes. dispatch turns button presses into slot
 * edits and writes.
 */
package com.jalraren.mobile.Applets.Impl;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.device.ObjectHandler;
import app.device2.Device;
import app.layout.ActionButton;
import app.logging.LogHandler;
import app.logging.NetworkEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;

public final class ScheduledEvent extends AppletBase implements NetworkEvent.StreamListener {
	static final String LOG_TAG = "ScheduledEvent";

	/**
	 * States are used one at a time, compared with == and switch, not combined as flags. Each send
	 * state moves to its WAIT partner only once sendBytes succeeds; the WAIT states send nothing
	 * and wait for parseResponse.
	 */
	private static final int STATE_NONE = 0x00;
	private static final int STATE_START = 0x01;
	private static final int STATE_TRIGGER_WAIT = 0x02;
	private static final int STATE_OPEN_READ = 0x04;
	private static final int STATE_OPEN_READ_WAIT = 0x08;
	private static final int STATE_READ = 0x10;
	private static final int STATE_READ_WAIT = 0x20;
	private static final int STATE_READ_DONE = 0x40;
	private static final int STATE_OPEN_WRITE = 0x80;
	private static final int STATE_OPEN_WRITE_WAIT = 0x100;
	private static final int STATE_WRITE = 0x200;
	private static final int STATE_WRITE_WAIT = 0x400;
	private static final int STATE_WRITE_DONE = 0x800;

	/**
	 * Delays returned by getType: short while an exchange is running, longer when idle. The
	 * negative values are starting points for the countdowns in getType, which climb towards zero
	 * by each returned delay.
	 */
	private static final int DELAY_WORKER = 10;
	private static final int DELAY_IDLE = 100;
	private static final int DELAY_INIT = -10000;
	private static final int DELAY_RETRY = -5000;

	/**
	 * Bytes per slot on the wire: flags, modes, start, end and duration (1+1+4+4+2) plus two
	 * trailing bytes that readSlot skips and writeSlot zeroes.
	 */
	private static final int SLOT_SIZE = 14;

	/**
	 * Values of startMode and endMode. In clock mode a time is seconds since midnight, edited with
	 * hour and minute buttons; any other mode is edited as an offset, with wider limits for the
	 * extended mode.
	 */
	private static final byte TIME_MODE_CLOCK = 0;
	private static final byte TIME_MODE_EXTENDED = 3;

	private static final byte CMD_TYPE_SESSION_REQ = 17;
	private static final byte CMD_TYPE_SESSION_WRITE_REQ = 18;
	private static final byte CMD_TYPE_SESSION_CLOSE = 19;
	private static final byte CMD_TYPE_SESSION_READ = 20;
	private static final byte CMD_TYPE_SESSION_WRITE = 21;
	private static final byte CMD_TYPE_TRIGGER_REQ = 22;

	private static final byte SESSION_TYPE_SCHEDULEDEVENT = 27;
	private static final byte DATA_TYPE_SCHEDULEDEVENT = 5;
	/**
	 * Size of the event payload: one data type byte, two slots (28) and two handles (4). It is
	 * also the minimum size a read session must offer.
	 */
	private static final byte EVENT_DATA_SIZE = 33;

	/**
	 * Layout item ids; isSupportedType accepts exactly this inclusive range, and the seven day
	 * buttons are consecutive, so id minus ITEM_SUN_BUTTON is the day's bit number.
	 */
	private static final int ITEM_START_SEL = 10000;
	private static final int ITEM_END_SEL = 10028;
	private static final int ITEM_SUN_BUTTON = 10000;
	private static final int ITEM_MONDAY_BUTTON = 10001;
	private static final int ITEM_TUESDAY_BUTTON = 10002;
	private static final int ITEM_WEDNESDAY_BUTTON = 10003;
	private static final int ITEM_THURSDAY_BUTTON = 10004;
	private static final int ITEM_FRIDAY_BUTTON = 10005;
	private static final int ITEM_SATURDAY_BUTTON = 10006;
	private static final int ITEM_START_HOUR_UP = 10007;
	private static final int ITEM_START_HOUR_DOWN = 10008;
	private static final int ITEM_START_MIN_UP = 10009;
	private static final int ITEM_START_MIN_DOWN = 10010;
	private static final int ITEM_SET_BUTTON = 10011;
	private static final int ITEM_TRIGGER_BTN = 10012;
	private static final int ITEM_BACKUP_TRIGGER_BTN = 10013;
	private static final int ITEM_DURATION_UP = 10014;
	private static final int ITEM_DURATION_DOWN = 10015;
	private static final int ITEM_START_OFFSET_UP = 10016;
	private static final int ITEM_START_OFFSET_DOWN = 10017;
	private static final int ITEM_END_OFFSET_UP = 10018;
	private static final int ITEM_END_OFFSET_DOWN = 10019;
	private static final int ITEM_END_HOUR_UP = 10020;
	private static final int ITEM_END_HOUR_DOWN = 10021;
	private static final int ITEM_END_MIN_UP = 10022;
	private static final int ITEM_END_MIN_DOWN = 10023;
	private static final int ITEM_START_TIME_VALUE = 10024;
	private static final int ITEM_START_OFFSET_VALUE = 10025;
	private static final int ITEM_END_TIME_VALUE = 10026;
	private static final int ITEM_END_OFFSET_VALUE = 10027;
	private static final int ITEM_DURATION_VALUE = 10028;

	public int state;
	public boolean loaded = false;

	/**
	 * Sixteen-byte key parsed in setStatus; it must be set before the START state runs, as it is
	 * copied into the trigger request.
	 */
	public byte[] triggerKey = null;
	/**
	 * Handle returned for the key; it addresses both read and write sessions, and -1 means not yet
	 * known or not found.
	 */
	public short triggerHandle = -1;
	/**
	 * Id of the open session, taken from the session replies and sent with every session command;
	 * -1 when none is open.
	 */
	public byte sessionId = -1;

	/**
	 * Handles read with the slots and written back unchanged; writeSlot's range check also depends
	 * on workingHandle.
	 */
	public short backupHandle = -1;
	public short workingHandle = -1;
	/**
	 * The two slots read from and written to the device; the edit buttons change only workingSlot,
	 * while SET copies it into backupSlot.
	 */
	public TimeSlot backupSlot = new TimeSlot();
	public TimeSlot workingSlot = new TimeSlot();

	/**
	 * True after local edits not yet written; cleared by a completed read or a successful write,
	 * and shown as the SET button's state.
	 */
	public boolean dirty = false;

	public Device connection = null;
	/**
	 * sendTimer climbs from DELAY_INIT and is reset by every dispatch call; once it reaches zero,
	 * retryTimer climbs from DELAY_RETRY, and reaching zero while idle starts a fresh read.
	 */
	public int sendTimer = DELAY_INIT;
	public int retryTimer = DELAY_RETRY;

	/**
	 * Repeats of the current long press, used by getRepeatDelay to speed up; a short press resets
	 * it.
	 */
	public int repeatCount = 0;

	/**
	 * Registers this applet as the thread's device.
	 */
	public ScheduledEvent(AppletSocketThread thread) {
		super(thread);
		thread.device = this;
	}

	/**
	 * One schedule entry as decoded by readSlot. All fields are primitive, so clone gives an
	 * independent copy; since the class implements Cloneable, the catch branch cannot run.
	 */
	public static final class TimeSlot implements Cloneable {
		@Override
		public TimeSlot clone() {
			try {
				return (TimeSlot)super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}

		public boolean enabled;
		/**
		 * Bit n is set for day n, from Sunday (bit 0) to Saturday (bit 6).
		 */
		public byte days;
		public byte startMode;
		public byte endMode;
		/**
		 * In clock mode, seconds since midnight; otherwise an offset in seconds whose limits
		 * depend on the mode.
		 */
		public int start;
		public int end;
		public int duration;
	}

	// little-endian 32-bit value
	public static int readInt(byte[] p, int o) {
		// Each byte is masked to 0..255 before shifting, so sign extension cannot leak into higher
		// bytes; bytes 0x10 0x0E 0x00 0x00 give 3600.
		return (short)p[o++] & 0xFF | ((short)p[o++] & 0xFF) << 8 | ((short)p[o++] & 0xFF) << 16 | ((short)p[o++] & 0xFF) << 24;
	}

	// big-endian 16-bit value
	public static short readShort(byte[] p, int o) {
		// Bytes 0x01 0x2C give 300; 0xFF 0xFF give -1, the value used for an unknown handle.
		return (short)((p[o] & 0xFF) << 8 | (p[o + 1] & 0xFF));
	}

	/**
	 * Appends i with at least two digits: 7 becomes "07", 12 stays "12"; a negative one-digit
	 * value such as -5 is already two characters and gets no zero.
	 */
	public void appendPadded(StringBuilder b, int i) {
		StringBuilder temp = new StringBuilder(2);
		temp.append(i);
		while (temp.length() < 2) {
			temp.insert(0, '0');
		}
		b.append(temp.toString());
	}

	/**
	 * Renders seconds in the unit selected by a: 1 for seconds, 2 for whole minutes, 4 for whole
	 * hours, truncating. 5400 gives "5400", "90" and "1"; any other a gives null.
	 */
	public String formatValue(int v, int a) {
		switch (a) {
			case 1:
				return Integer.toString(v);
			case 2:
				return Integer.toString(v / 60);
			case 4:
				return Integer.toString(v / 60 / 60);
			default:
				return null;
		}
	}

	@Override
	public boolean onStatus(int a) {
		return false;
	}

	@Override
	public void onEvent(NetworkEvent event) {}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Claims every id from ITEM_START_SEL to ITEM_END_SEL inclusive.
	 */
	@Override
	public boolean isSupportedType(int a) {
		return a >= ITEM_START_SEL && a <= ITEM_END_SEL;
	}

	/**
	 * Reports the on/off state of toggle items. The shift binds looser than the subtraction, so
	 * Tuesday (10002) tests bit 1 << 2 = 4 of days.
	 */
	@Override
	public boolean handleEvent(int a, ActionButton b) {
		switch (a) {
			case ITEM_SUN_BUTTON:
			case ITEM_MONDAY_BUTTON:
			case ITEM_TUESDAY_BUTTON:
			case ITEM_WEDNESDAY_BUTTON:
			case ITEM_THURSDAY_BUTTON:
			case ITEM_FRIDAY_BUTTON:
			case ITEM_SATURDAY_BUTTON: {
				final int n = 1 << a - ITEM_SUN_BUTTON;
				return (n & workingSlot.days) != 0;
			}
			case ITEM_SET_BUTTON:
				return dirty;
			case ITEM_TRIGGER_BTN:
				return workingSlot.enabled;
			case ITEM_BACKUP_TRIGGER_BTN:
				return backupSlot.enabled;
			default:
				return false;
		}
	}

	/**
	 * STATE_START makes the next getType call send the trigger lookup; the socket thread's
	 * automatic reconnect is turned off.
	 */
	@Override
	public boolean startApplet() {
		enabled = true;
		thread.autoReconnect = false;
		state = STATE_START;
		super.startApplet();
		return true;
	}

	/**
	 * Supplies the text of value items from workingSlot. Clock times come from formatTime; offsets
	 * and duration come from formatValue, using the button's dataKey as the unit, which must parse
	 * as a decimal number. Returns null when no override applies.
	 */
	@Override
	public String getTextOverride(int currentMenu, ActionButton source) {
		if (workingSlot != null) {
			switch (currentMenu) {
				case ITEM_START_TIME_VALUE: {
					return formatTime(true);
				}
				case ITEM_START_OFFSET_VALUE: {
					final String key = source.dataKey;
					if (key != null) {
						return formatValue(workingSlot.start, Integer.parseInt(key));
					}
					break;
				}
				case ITEM_END_TIME_VALUE: {
					return formatTime(false);
				}
				case ITEM_END_OFFSET_VALUE: {
					final String key = source.dataKey;
					if (key != null) {
						return formatValue(workingSlot.end, Integer.parseInt(key));
					}
					break;
				}
				case ITEM_DURATION_VALUE: {
					final String key = source.dataKey;
					if (key != null) {
						return formatValue(workingSlot.duration, Integer.parseInt(key));
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Builds "HH:MM" from the start or end seconds; 30600 seconds is 8 hours and 30 minutes, shown
	 * as "08:30".
	 */
	public String formatTime(boolean start) {
		StringBuilder temp = new StringBuilder(5);
		appendPadded(temp, (byte)((start) ? (workingSlot.start / 60 / 60) : (workingSlot.end / 60 / 60)));
		temp.append(':');
		appendPadded(temp, (byte)((start) ? (workingSlot.start / 60 % 60) : (workingSlot.end / 60 % 60)));
		return temp.toString();
	}

	/**
	 * Clearing the state stops getType from sending requests until a new read or write is started.
	 */
	public void reportError(String status) {
		state = STATE_NONE;
		JalrarenHelper.sendStatus(status);
	}

	/**
	 * Polled repeatedly: sends the request for the current state and returns the delay until the
	 * next call. If sendBytes fails the state is kept, so the same request goes out again on the
	 * next call.
	 */
	@Override
	public int getType() {
		switch (state) {
			case STATE_START: {
				// Trigger lookup: command byte followed by the 16 key bytes.
				byte[] session = new byte[17];
				session[0] = CMD_TYPE_TRIGGER_REQ;
				System.arraycopy(triggerKey, 0, session, 1, 16);
				if (sendBytes(session, session.length)) {
					state = STATE_TRIGGER_WAIT;
				}
				break;
			}
			case STATE_OPEN_READ: {
				// Handles are sent big-endian, high byte first, as readShort decodes them.
				byte[] sessionData = new byte[] {CMD_TYPE_SESSION_REQ, 0x00, (byte)(triggerHandle >> 8), (byte)(triggerHandle & 0xFF)};
				if (sendBytes(sessionData, sessionData.length)) {
					state = STATE_OPEN_READ_WAIT;
				}
				break;
			}
			case STATE_READ: {
				// Asks for EVENT_DATA_SIZE bytes after four zero bytes.
				byte[] sessionData = new byte[] {CMD_TYPE_SESSION_READ, sessionId, 0x00, 0x00, 0x00, 0x00, EVENT_DATA_SIZE};
				if (sendBytes(sessionData, sessionData.length)) {
					state = STATE_READ_WAIT;
				}
				break;
			}
			// The done states close the session; cancelTrigger resets the state only if the close
			// was sent, so a failed send is retried.
			case STATE_READ_DONE: {
				cancelTrigger();
				break;
			}
			case STATE_OPEN_WRITE: {
				byte[] session = new byte[] {CMD_TYPE_SESSION_WRITE_REQ, 0x00, SESSION_TYPE_SCHEDULEDEVENT, (byte)(triggerHandle >> 8), (byte)(triggerHandle & 0xFF)};
				if (sendBytes(session, session.length)) {
					state = STATE_OPEN_WRITE_WAIT;
				}
				break;
			}
			case STATE_WRITE: {
				// 35 bytes: command, session id, data type, backup slot at 3, working slot at 17,
				// then the backup and working handles at 31 and 33, big-endian.
				byte[] session = new byte[35];
				session[0] = CMD_TYPE_SESSION_WRITE;
				session[1] = sessionId;
				session[2] = DATA_TYPE_SCHEDULEDEVENT;
				// A slot that writeSlot rejects aborts the write: the session is closed and the
				// error reported, which also sets the state to idle.
				if (!writeSlot(session, 3, backupSlot)) {
					cancelTrigger();
					reportError(thread.context.getString(R.string.schedule_trigger_invalid));
					break;
				}
				if (!writeSlot(session, 3 + SLOT_SIZE, workingSlot)) {
					cancelTrigger();
					reportError(thread.context.getString(R.string.schedule_trigger_invalid));
					break;
				}
				session[31] = (byte)(backupHandle >> 8);
				session[32] = (byte)(backupHandle & 0xFF);
				session[33] = (byte)(workingHandle >> 8);
				session[34] = (byte)(workingHandle & 0xFF);
				if (sendBytes(session, session.length)) {
					state = STATE_WRITE_WAIT;
				}
				break;
			}
			case STATE_WRITE_DONE: {
				cancelTrigger();
				break;
			}
		}
		int delay;
		if (state == STATE_NONE) {
			delay = DELAY_IDLE;
		} else {
			delay = DELAY_WORKER;
		}
		// periodically re-read the event once no user input happened for a while
		if (connection.isWorkerAlive()) {
			// With no input while idle, sendTimer needs 100 calls of 100 to climb from -10000 to
			// 0, then retryTimer needs 50 more to climb from -5000. A read then starts and
			// retryTimer restarts, so reads repeat each further 5000 of delay until the next
			// dispatch, and only while the worker is alive. A read starts only from idle, so a
			// running exchange is not interrupted.
			sendTimer += delay;
			if (sendTimer >= 0) {
				retryTimer += delay;
				if (retryTimer >= 0 && state == STATE_NONE) {
					state = STATE_OPEN_READ;
					retryTimer = DELAY_RETRY;
				}
			} else {
				retryTimer = DELAY_RETRY;
			}
		}
		return delay;
	}

	/**
	 * The first '|'-separated field is scanned with JalrarenHelper.pattern. With at least two
	 * matches and an active session, the second match is read as the trigger key and the third as
	 * the device index. The device with that index becomes the connection, and the applet adds
	 * itself to its worker's listener set while holding the set's lock.
	 */
	@Override
	public void setStatus(String state) {
		String[] splits = JalrarenHelper.splitChar(state, '|', 4);
		final int c = 4;
		String[] arrayS = new String[c];
		int i = 0;
		Matcher m = JalrarenHelper.pattern.matcher(splits[0]);
		while (m.find()) {
			arrayS[i++] = m.group(1);
		}
		if (i > 1 && JalrarenHelper.session != null) {
			triggerKey = JalrarenHelper.uuidFromString(arrayS[1]);
			textStyle.deviceIndex = Integer.parseInt(arrayS[2]);
			for (Device device: JalrarenHelper.session.devices) {
				if (device.index == textStyle.deviceIndex) {
					connection = device;
					break;
				}
			}
			ObjectHandler worker = connection.ensureWorker();
			HashSet<NetworkEvent.StreamListener> l = worker.listeners;
			if (l != null) {
				synchronized(l) {
					worker.listeners.add(this);
				}
			}
		}
	}

	/**
	 * Decodes one reply starting at r[i], with l bytes available, and returns the bytes consumed.
	 * A known command arriving in another state, or a reply too short or for another handle or
	 * session, consumes 0; an unknown command consumes all l. Offsets below are relative to o, the
	 * byte after the command.
	 */
	@Override
	public int parseResponse(byte[] r, int i, int l) {
		final byte cmd = r[i];
		int used = -1;
		switch (cmd) {
			case CMD_TYPE_SESSION_REQ: {
				if (state == STATE_OPEN_READ_WAIT) {
					final int o = i + 1;
					if (l - 1 >= 7) {
						// Layout: handle at o+1, session id at o+3, session type at o+4, a byte
						// that must be zero at o+5 and the offered size at o+6; 8 bytes are
						// consumed.
						final short h = readShort(r, o + 1);
						// A matching reply with bad data still consumes its bytes but ends in
						// reportError.
						if (triggerHandle == h) {
							sessionId = r[o + 3];
							if (sessionId != -1 && r[o + 4] == SESSION_TYPE_SCHEDULEDEVENT && r[o + 5] == 0) {
								if (r[o + 6] >= EVENT_DATA_SIZE) {
									state = STATE_READ;
								} else {
									final String e = thread.context.getString(R.string.schedule_trigger_data);
									LogHandler.logWarning(LOG_TAG, e);
									reportError(e);
								}
							} else {
								final String e = thread.context.getString(R.string.schedule_trigger_data);
								LogHandler.logWarning(LOG_TAG, e);
								reportError(e);
							}
							used = 7;
						}
					}
					return used + 1;
				}
				break;
			}
			case CMD_TYPE_SESSION_WRITE_REQ: {
				if (state == STATE_OPEN_WRITE_WAIT) {
					final int o = i + 1;
					if (l - 1 >= 5) {
						// Handle at o+2, session id at o+4; 6 bytes consumed, and a session id of
						// -1 means the write session was refused.
						final short h = readShort(r, o + 2);
						if (triggerHandle == h) {
							sessionId = r[o + 4];
							if (sessionId != -1) {
								state = STATE_WRITE;
							} else {
								reportError(thread.context.getString(R.string.schedule_trigger_write_err));
							}
							used = 5;
						}
					}
					return used + 1;
				}
				break;
			}
			case CMD_TYPE_SESSION_CLOSE: {
				// Command byte plus session id.
				return 2;
			}
			case CMD_TYPE_SESSION_READ: {
				if (state == STATE_READ_WAIT) {
					final int o = i + 1;
					// 40 bytes consumed: session id at o, data type at o+6, the two slots from
					// o+7, and the two handles after them at o+35 and o+37.
					if (l - 1 >= 39 && r[o] == sessionId) {
						dirty = false;
						if (r[o + 6] == DATA_TYPE_SCHEDULEDEVENT) {
							readSlot(r, o + 7, backupSlot);
							readSlot(r, o + 7 + SLOT_SIZE, workingSlot);
							backupHandle = readShort(r, o + 7 + 2 * SLOT_SIZE);
							workingHandle = readShort(r, o + 7 + 2 * SLOT_SIZE + 2);
							// A disabled working slot is replaced by a copy of the backup slot,
							// still disabled, so editing starts from the backup values.
							if (!workingSlot.enabled) {
								workingSlot = backupSlot.clone();
								workingSlot.enabled = false;
							}
							loaded = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
						}
						// Set even when the data type does not match, so the session is still
						// closed on the next getType call.
						state = STATE_READ_DONE;
						used = 39;
					}
					return used + 1;
				}
				break;
			}
			case CMD_TYPE_SESSION_WRITE: {
				if (state == STATE_WRITE_WAIT) {
					final int o = i + 1;
					if (l - 1 >= 35 && r[o] == sessionId) {
						// The byte after the echoed payload, at o+34, is the result: nonzero means
						// success. 36 bytes consumed.
						if (r[o + 1 + EVENT_DATA_SIZE] != 0) {
							state = STATE_WRITE_DONE;
							dirty = false;
						} else {
							reportError(thread.context.getString(R.string.schedule_trigger_write_err));
						}
						used = 35;
					}
					return used + 1;
				}
				break;
			}
			case CMD_TYPE_TRIGGER_REQ: {
				if (state == STATE_TRIGGER_WAIT) {
					final int o = i + 1;
					if (l - 1 >= 18) {
						// The reply echoes the 16-byte key at o and carries the handle at o+16; a
						// reply for another key is not consumed, and handle -1 means the key is
						// unknown.
						byte[] key = new byte[16];
						System.arraycopy(r, o, key, 0, key.length);
						if (Arrays.equals(key, triggerKey)) {
							triggerHandle = readShort(r, o + 16);
							if (triggerHandle == -1) {
								reportError(thread.context.getString(R.string.schedule_trigger_not_found));
							} else {
								state = STATE_OPEN_READ;
							}
							used = 18;
						}
					}
					return used + 1;
				}
				break;
			}
			default: {
				return l;
			}
		}
		return 0;
	}

	/**
	 * Removes itself from the worker's listener set, under its lock, before dropping the
	 * connection.
	 */
	@Override
	public void close2() {
		if (connection != null) {
			final ObjectHandler worker = connection.ensureWorker();
			HashSet<NetworkEvent.StreamListener> l = worker.listeners;
			if (l != null) {
				synchronized(l) {
					worker.listeners.remove(this);
				}
			}
			connection = null;
		}
		super.close2();
	}

	/**
	 * False when there is no connection or the worker's send fails; callers then keep their state
	 * and retry on the next poll.
	 */
	@Override
	public boolean sendBytes(byte[] bytes, int length) {
		return (connection != null && connection.ensureWorker().send(bytes, length));
	}

	/**
	 * Returning to idle abandons any running exchange; a late reply meant for a wait state then
	 * consumes nothing, as the state no longer matches.
	 */
	@Override
	public void pause() {
		paused = true;
		state = STATE_NONE;
	}

	/**
	 * Byte 0 holds the day bits in its low 7 bits and enabled in bit 7; byte 1 holds startMode in
	 * bits 0-1 and endMode in bits 2-3. Start, end and duration follow little-endian, and the last
	 * two bytes are not read. Example: 0x85, 0x06 give days 0x05 (Sunday and Tuesday), enabled,
	 * startMode 2 and endMode 1.
	 */
	public void readSlot(byte[] r, int i, TimeSlot slot) {
		slot.days = (byte)(r[i++] & 0x7F);
		slot.enabled = (r[i - 1] & 0x80) != 0;
		slot.startMode = (byte)(r[i] & 0x03);
		slot.endMode = (byte)((r[i] & 0x0C) >> 2);
		i++;
		slot.start = readInt(r, i);
		slot.end = readInt(r, i + 4);
		// the duration is stored little-endian
		slot.duration = (short)((r[i + 9] & 0xFF) << 8 | (r[i + 8] & 0xFF));
	}

	/**
	 * Inverse of readSlot. When workingHandle is set or the slot has a duration, a slot whose
	 * start and end lie under 120 seconds apart is rejected without writing anything: 3600 and
	 * 3700 fail, 3600 and 3720 pass.
	 */
	public boolean writeSlot(byte[] w, int i, TimeSlot slot) {
		if ((workingHandle != -1 || slot.duration > 0) &&
				((slot.start <= slot.end && slot.end - slot.start < 120) || (slot.end <= slot.start && slot.start - slot.end < 120))) {
			return false;
		}
		w[i++] = (byte)(slot.days | ((slot.enabled) ? (0x80) : (0x00)));
		w[i++] = (byte)(slot.startMode | (slot.endMode << 2));
		w[i++] = (byte)(slot.start & 0xFF);
		w[i++] = (byte)((slot.start >> 8) & 0xFF);
		w[i++] = (byte)((slot.start >> 16) & 0xFF);
		w[i++] = (byte)((slot.start >> 24) & 0xFF);
		w[i++] = (byte)(slot.end & 0xFF);
		w[i++] = (byte)((slot.end >> 8) & 0xFF);
		w[i++] = (byte)((slot.end >> 16) & 0xFF);
		w[i++] = (byte)((slot.end >> 24) & 0xFF);
		w[i++] = (byte)(slot.duration & 0xFF);
		w[i++] = (byte)((slot.duration >> 8) & 0xFF);
		w[i++] = 0x00;
		w[i] = 0x00;
		return true;
	}

	/**
	 * The close goes to the current sessionId; only a sent close resets state and session,
	 * otherwise the done state stays and getType sends the close again.
	 */
	public void cancelTrigger() {
		byte[] session = new byte[] {CMD_TYPE_SESSION_CLOSE, sessionId};
		if (sendBytes(session, session.length)) {
			state = STATE_NONE;
			sessionId = -1;
		}
	}

	/**
	 * Every call restarts the idle countdown, postponing the periodic re-read while the user
	 * edits. A long press with lastState set counts as a repeat; handled long presses return the
	 * next repeat delay, every other path returns 0.
	 */
	@Override
	public int dispatch(int iKey, boolean longPress, boolean lastState, ActionButton actionButton) {
		sendTimer = DELAY_INIT;
		if (longPress) {
			if (lastState) {
				repeatCount++;
			}
			switch (iKey) {
				// Past midnight only the minutes are kept: 23:30 (84600) plus an hour is 88200,
				// and 88200 % 3600 = 1800 gives 00:30.
				case ITEM_START_HOUR_UP: {
					if (workingSlot.startMode == TIME_MODE_CLOCK) {
						workingSlot.start += 60 * 60;
						if (workingSlot.start >= 24 * 60 * 60) {
							workingSlot.start %= 60 * 60;
						}
						formatTime(true);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				// Below zero the time wraps to the previous day: 00:20 (1200) becomes -2400, v =
				// 2400 and 86400 - 2400 = 84000 gives 23:20; from 00:00, v is 0 and the result is
				// 23:00.
				case ITEM_START_HOUR_DOWN: {
					if (workingSlot.startMode == TIME_MODE_CLOCK) {
						workingSlot.start -= 60 * 60;
						if (workingSlot.start < 0) {
							int v = (Math.abs(workingSlot.start) % (60 * 60));
							workingSlot.start = (24 * 60 * 60) - ((v != 0) ? (v) : (60 * 60));
						}
						formatTime(true);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				case ITEM_START_MIN_UP: {
					// Minutes wrap inside the hour instead of carrying: 08:59 (32340) plus 60 is
					// 32400 with minute 0, so it is reset to 08:00 (28800).
					if (workingSlot.startMode == TIME_MODE_CLOCK) {
						final int h = workingSlot.start / 60 / 60;
						workingSlot.start += 60;
						if ((workingSlot.start / 60 % 60) == 0) {
							workingSlot.start = h * 60 * 60;
						}
						formatTime(true);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				// 08:00 (28800) minus 60 has minute 59 and becomes 08:59 (32340). From 00:00 the
				// result is -60, whose minute is -1 rather than 59 under Java division, hence the
				// explicit check giving 00:59.
				case ITEM_START_MIN_DOWN: {
					if (workingSlot.startMode == TIME_MODE_CLOCK) {
						final int h = workingSlot.start / 60 / 60;
						workingSlot.start -= 60;
						if (workingSlot.start == (-1) * 60 || (workingSlot.start / 60 % 60) == 60 - 1) {
							workingSlot.start = h * 60 * 60 + (60 - 1) * 60;
						}
						formatTime(true);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				case ITEM_DURATION_UP: {
					// Duration changes only while above zero, so zero stays zero. The unit picks a
					// step of 1, 60 or 3600 seconds, capped at 12 hours; other units change
					// nothing but still mark the slot dirty.
					final String key = actionButton.dataKey;
					if (key != null) {
						if (workingSlot.duration > 0) {
							switch (Integer.parseInt(key)) {
								case 1: {
									workingSlot.duration = Math.min(12 * 60 * 60, workingSlot.duration + 1);
									Integer.toString(workingSlot.duration);
									break;
								}
								case 2: {
									workingSlot.duration = Math.min(12 * 60 * 60, workingSlot.duration + 60);
									Integer.toString(workingSlot.duration / 60);
									break;
								}
								case 4: {
									workingSlot.duration = Math.min(12 * 60 * 60, workingSlot.duration + 60 * 60);
									Integer.toString(workingSlot.duration / 60 / 60);
									break;
								}
							}
							dirty = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							return getRepeatDelay();
						}
					}
					break;
				}
				case ITEM_DURATION_DOWN: {
					// Lower limit depends on the unit: 10 seconds, 1 minute or 1 hour.
					final String key = actionButton.dataKey;
					if (key != null) {
						if (workingSlot.duration > 0) {
							switch (Integer.parseInt(key)) {
								case 1: {
									workingSlot.duration = Math.max(10, workingSlot.duration - 1);
									Integer.toString(workingSlot.duration);
									break;
								}
								case 2: {
									workingSlot.duration = Math.max(60, workingSlot.duration - 60);
									Integer.toString(workingSlot.duration / 60);
									break;
								}
								case 4: {
									workingSlot.duration = Math.max(60 * 60, workingSlot.duration - 60 * 60);
									Integer.toString(workingSlot.duration / 60 / 60);
									break;
								}
							}
							dirty = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							return getRepeatDelay();
						}
					}
					break;
				}
				case ITEM_START_OFFSET_UP: {
					// The extended mode allows up to 14 days, the other offset modes up to 12
					// hours, in steps of 1, 60 or 3600 seconds by unit.
					if (workingSlot.startMode != TIME_MODE_CLOCK) {
						final String key = actionButton.dataKey;
						if (key != null) {
							switch (Integer.parseInt(key)) {
								case 1: {
									workingSlot.start = Math.min((workingSlot.startMode == TIME_MODE_EXTENDED) ? (14 * 24 * 60 * 60) : (12 * 60 * 60), workingSlot.start + 1);
									Integer.toString(workingSlot.start);
									break;
								}
								case 2: {
									workingSlot.start = Math.min(((workingSlot.startMode == TIME_MODE_EXTENDED) ? (14 * 24 * 60) : (12 * 60)) * 60, workingSlot.start + 60);
									Integer.toString(workingSlot.start / 60);
									break;
								}
								case 4: {
									workingSlot.start = Math.min(((workingSlot.startMode == TIME_MODE_EXTENDED) ? (14 * 24) : (12)) * 60 * 60, workingSlot.start + 60 * 60);
									Integer.toString(workingSlot.start / 60 / 60);
									break;
								}
							}
							dirty = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							return getRepeatDelay();
						}
					}
					break;
				}
				case ITEM_START_OFFSET_DOWN: {
					// Lower limit is 10 seconds, 1 minute or 1 hour by unit in the extended mode,
					// and minus 12 hours in the other offset modes.
					if (workingSlot.startMode != TIME_MODE_CLOCK) {
						final String key = actionButton.dataKey;
						if (key != null) {
							switch (Integer.parseInt(key)) {
								case 1: {
									workingSlot.start = Math.max((workingSlot.startMode == TIME_MODE_EXTENDED) ? (10) : (-12 * 60 * 60), workingSlot.start - 1);
									Integer.toString(workingSlot.start);
									break;
								}
								case 2: {
									workingSlot.start = Math.max(((workingSlot.startMode == TIME_MODE_EXTENDED) ? (1) : (-12 * 60)) * 60, workingSlot.start - 60);
									Integer.toString(workingSlot.start / 60);
									break;
								}
								case 4: {
									workingSlot.start = Math.max(((workingSlot.startMode == TIME_MODE_EXTENDED) ? (1) : (-12)) * 60 * 60, workingSlot.start - 60 * 60);
									Integer.toString(workingSlot.start / 60 / 60);
									break;
								}
							}
							dirty = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							return getRepeatDelay();
						}
					}
					break;
				}
				case ITEM_END_OFFSET_UP: {
					// In the extended mode, end offsets stop at 1438 minutes with the second or
					// minute step and at 23 hours with the hour step; otherwise at 12 hours.
					if (workingSlot.endMode != TIME_MODE_CLOCK) {
						final String key = actionButton.dataKey;
						if (key != null) {
							switch (Integer.parseInt(key)) {
								case 1: {
									workingSlot.end = Math.min((workingSlot.endMode == TIME_MODE_EXTENDED) ? (1438 * 60) : (12 * 60 * 60), workingSlot.end + 1);
									Integer.toString(workingSlot.end);
									break;
								}
								case 2: {
									workingSlot.end = Math.min(((workingSlot.endMode == TIME_MODE_EXTENDED) ? (1438) : (12 * 60)) * 60, workingSlot.end + 60);
									Integer.toString(workingSlot.end / 60);
									break;
								}
								case 4: {
									workingSlot.end = Math.min(((workingSlot.endMode == TIME_MODE_EXTENDED) ? (23) : (12)) * 60 * 60, workingSlot.end + 60 * 60);
									Integer.toString(workingSlot.end / 60 / 60);
									break;
								}
							}
							dirty = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							return getRepeatDelay();
						}
					}
					break;
				}
				case ITEM_END_OFFSET_DOWN: {
					// Lower limit in the extended mode is 2 minutes, or 1 hour with the hour step;
					// other offset modes stop at minus 12 hours.
					if (workingSlot.endMode != TIME_MODE_CLOCK) {
						final String key = actionButton.dataKey;
						if (key != null) {
							switch (Integer.parseInt(key)) {
								case 1: {
									workingSlot.end = Math.max((workingSlot.endMode == TIME_MODE_EXTENDED) ? (2 * 60) : (-12 * 60 * 60), workingSlot.end - 1);
									Integer.toString(workingSlot.end);
									break;
								}
								case 2: {
									workingSlot.end = Math.max(((workingSlot.endMode == TIME_MODE_EXTENDED) ? (2) : (-12 * 60)) * 60, workingSlot.end - 60);
									Integer.toString(workingSlot.end / 60);
									break;
								}
								case 4: {
									workingSlot.end = Math.max(((workingSlot.endMode == TIME_MODE_EXTENDED) ? (1) : (-12)) * 60 * 60, workingSlot.end - 60 * 60);
									Integer.toString(workingSlot.end / 60 / 60);
									break;
								}
							}
							dirty = true;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							return getRepeatDelay();
						}
					}
					break;
				}
				case ITEM_END_HOUR_UP: {
					// End time in clock mode follows the same wrap rules as the start hour and
					// minute buttons.
					if (workingSlot.endMode == TIME_MODE_CLOCK) {
						workingSlot.end += 60 * 60;
						if (workingSlot.end >= 24 * 60 * 60) {
							workingSlot.end %= 60 * 60;
						}
						formatTime(false);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				case ITEM_END_HOUR_DOWN: {
					if (workingSlot.endMode == TIME_MODE_CLOCK) {
						workingSlot.end -= 60 * 60;
						if (workingSlot.end < 0) {
							int v = (Math.abs(workingSlot.end) % (60 * 60));
							workingSlot.end = (24 * 60 * 60) - ((v != 0) ? (v) : (60 * 60));
						}
						formatTime(false);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				case ITEM_END_MIN_UP: {
					if (workingSlot.endMode == TIME_MODE_CLOCK) {
						final int h = workingSlot.end / 60 / 60;
						workingSlot.end += 60;
						if ((workingSlot.end / 60 % 60) == 0) {
							workingSlot.end = h * 60 * 60;
						}
						formatTime(false);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				case ITEM_END_MIN_DOWN: {
					if (workingSlot.endMode == TIME_MODE_CLOCK) {
						final int h = workingSlot.end / 60 / 60;
						workingSlot.end -= 60;
						if (workingSlot.end == (-1) * 60 || (workingSlot.end / 60 % 60) == 60 - 1) {
							workingSlot.end = h * 60 * 60 + (60 - 1) * 60;
						}
						formatTime(false);
						dirty = true;
						postResult(new NetworkEvent(this, 0x00, 0xFF));
						return getRepeatDelay();
					}
					break;
				}
				default: {
					break;
				}
			}
		} else {
			switch (iKey) {
				// Toggles the day's bit; the slot is marked dirty and the view refreshed even when
				// the toggle is refused.
				case ITEM_SUN_BUTTON:
				case ITEM_MONDAY_BUTTON:
				case ITEM_TUESDAY_BUTTON:
				case ITEM_WEDNESDAY_BUTTON:
				case ITEM_THURSDAY_BUTTON:
				case ITEM_FRIDAY_BUTTON:
				case ITEM_SATURDAY_BUTTON: {
					dirty = true;
					final int n = 1 << iKey - ITEM_SUN_BUTTON;
					byte t = (byte)(workingSlot.days ^ (n));
					// at least one day has to stay selected
					if (t != 0) {
						workingSlot.days = t;
					}
					postResult(new NetworkEvent(this, 0x00, 0xFF));
					break;
				}
				case ITEM_SET_BUTTON: {
					// Only after a read has loaded the slots. The edited slot becomes the new
					// backup but keeps the old backup's enabled flag, and the working slot is
					// switched off. When idle the write starts at once; otherwise OPEN_WRITE is
					// set after DELAY_WORKER / 2, replacing whatever state is current then.
					if (loaded) {
						final boolean a = backupSlot.enabled;
						backupSlot = workingSlot.clone();
						workingSlot.enabled = false;
						backupSlot.enabled = a;
						if (state == STATE_NONE) {
							state = STATE_OPEN_WRITE;
						} else {
							postDelayed(new Runnable() {
								@Override
								public void run() {
									state = STATE_OPEN_WRITE;
								}
							}, DELAY_WORKER / 2);
						}
					}
					break;
				}
				case ITEM_TRIGGER_BTN: {
					// Toggles the working slot and writes it at once; when both slots are disabled
					// nothing happens.
					if (loaded) {
						if (workingSlot.enabled || backupSlot.enabled) {
							workingSlot.enabled = !workingSlot.enabled;
							postResult(new NetworkEvent(this, 0x00, 0xFF));
							if (state == STATE_NONE) {
								state = STATE_OPEN_WRITE;
							} else {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										state = STATE_OPEN_WRITE;
									}
								}, DELAY_WORKER / 2);
							}
						}
					}
					break;
				}
				case ITEM_BACKUP_TRIGGER_BTN: {
					// Changed only locally; it reaches the device with the next write.
					dirty = true;
					backupSlot.enabled = !backupSlot.enabled;
					postResult(new NetworkEvent(this, 0x00, 0xFF));
					break;
				}
				default: {
					break;
				}
			}
			repeatCount = 0;
		}
		return 0;
	}

	/**
	 * Shrinks as the press is held: 500 for the first step, 200 for repeats 1 to 4, then 150, 125,
	 * 80 and 40, and 20 from repeat 60 on.
	 */
	public int getRepeatDelay() {
		if (repeatCount == 0) {
			return 500;
		}
		if (repeatCount < 5) {
			return 200;
		}
		if (repeatCount < 10) {
			return 150;
		}
		if (repeatCount < 20) {
			return 125;
		}
		if (repeatCount < 40) {
			return 80;
		}
		if (repeatCount < 60) {
			return 40;
		}
		return 20;
	}
}
