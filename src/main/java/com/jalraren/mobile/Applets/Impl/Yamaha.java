/*
 * Drives a networked audio receiver over a text protocol with one command per CR LF line. Button
 * presses in dispatch and user slider moves only set bits in dirtyFlags; each getType call sends
 * the command for the lowest set bit and clears that bit once the send succeeds. Replies go
 * through parseResponse, which splits them into lines, strips the token prefix with findToken,
 * updates the power, mute, volume, input and surround state and posts a NetworkEvent. The zone
 * from setStatus, 1 to 4, selects both the command strings and the reply tokens. startApplet,
 * getType after a pause, and onIdle reset dirtyFlags to 0x0d, which queues the status queries.
 */
package com.jalraren.mobile.Applets.Impl;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.device.Charsets;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout2.LayoutListener;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;

public final class Yamaha extends AppletBase {
	/**
	 * Pending commands, one per bit, sent lowest bit first. Bits 0 to 11 map to the zone command
	 * lists in getType, bits 16 to 21 to the menu keys, and bits 24 to 26 to setting the input,
	 * surround mode and volume.
	 */
	public int dirtyFlags = 0;
	/**
	 * Ids as last reported by the device, read by handleEvent; inputIndex and surroundIndex hold
	 * the ids the user asked for.
	 */
	public int inputSelected = 0;
	public int surroundSelected = 0;
	public int volume;
	public boolean powerOn, muteOn;
	public int inputIndex, surroundIndex;
	/**
	 * Is -1 while no key repeat is running; otherwise it grows by 200 for each repeated volume key
	 * call.
	 */
	public int delayCounter = -1;
	/**
	 * Set by startApplet in mode 2, where getResponseData returns modelQuery instead of a single
	 * zero byte.
	 */
	public boolean modelQueryEnabled;
	/**
	 * Must be 1 to 4, because commandTable and the command lists are indexed by zone - 1.
	 */
	public int zone = 1;
	/**
	 * Holds one token list per zone, indexed by zone - 1. A reply matches only at its start and
	 * the first matching token wins, except that zones 2 to 4 try their mute token first, so the
	 * order here picks the parseResponse case.
	 */
	public static final String[][] commandTable = {
		{"ZM", "MU", "MV", "SI", "MS"},
		{"Z2", "Z2MU", "MS"},
		{"Z3", "Z3MU", "MS"},
		{"Z4", "Z4MU", "MS"},
	};

	public Yamaha(AppletSocketThread socketThd) {
		super(socketThd);
		socketThd.device = this;
	}

	@Override
	public final int dispatch(int inputType, boolean isActivationKey, boolean isLabel, ActionButton btn) {
		if(isActivationKey) {
			if(this.delayCounter == -1) {
				this.delayCounter = 0;
			}

			switch(inputType) {
				case 10002:
				dirtyFlags |= 0x400;
				break;
				case 10003:
				dirtyFlags |= 0x800;
				break;
				case 10046:
				dirtyFlags |= 0x10000;
				return 250;
				case 10047:
				dirtyFlags |= 0x20000;
				return 250;
				case 10048:
				dirtyFlags |= 0x40000;
				return 250;
				case 10049:
				dirtyFlags |= 0x80000;
				return 250;
				default:
				return 0;
			}

			// repeat faster once the key has been held long enough
			if(this.delayCounter != -1) {
				this.delayCounter += 200;
			}

			return this.delayCounter > 2500 ? 50 : 200;
		}

		switch(inputType) {
			case 10000:
			// Queues the opposite of the last reported state, e.g. with powerOn false it sets
			// 0x40, which getType sends as ZMON in zone 1.
			dirtyFlags |= (powerOn ? 0x80 : 0x40);
			break;
			case 10001:
			dirtyFlags |= (muteOn ? 0x200 : 0x100);
			break;
			case 10050:
			dirtyFlags |= 0x100000;
			break;
			case 10051:
			dirtyFlags |= 0x200000;
			break;
			default:
			// Surround buttons give ids 0 to 9 and input buttons give ids 0 to 31, so input id 32
			// can only come from a reply.
			if(inputType >= 10036 && inputType <= 10045) {
				this.surroundIndex = inputType - 10036;
				dirtyFlags |= 0x2000000;
			} else if(inputType >= 10004 && inputType <= 10035) {
				this.inputIndex = inputType - 10004;
				dirtyFlags |= 0x1000000;
			}
		}

		// A normal press ends any running repeat.
		this.delayCounter = -1;
		return 0;
	}

	@Override
	public final boolean handleEvent(int inputType, ActionButton btn) {
		switch(inputType) {
			case 10000:
			return this.powerOn;
			case 10001:
			return this.muteOn;
			default:
			if(inputType >= 10036 && inputType <= 10045) {
				return this.surroundSelected == inputType - 10036;
			} else {
				return inputType >= 10004 && inputType <= 10035 ? this.inputSelected == inputType - 10004 : false;
			}
		}
	}

	/**
	 * Picks the first of ids 0 to 32 whose name equals the zero-terminated text in the buffer. Id
	 * 24 repeats the name of id 19, so it is never picked here. An event is posted only on a change.
	 */
	public final void matchInputName(byte[] nameBuffer) {
		for(int nameId = 0; nameId < 33; ++nameId) {
			byte[] nameBytes = this.inputName(nameId).getBytes();
			// The compare stops at the zero that parseResponse wrote over the CR, and the
			// equal-length test rules out prefix matches, e.g. CD does not match CDR.
			int length = Math.min(nameBytes.length, this.cStringLength(nameBuffer));
			boolean matched = nameBytes.length == this.cStringLength(nameBuffer);

			for(int i = 0; i < length; ++i) {
				if(nameBytes[i] != nameBuffer[i]) {
					matched = false;
					break;
				}
			}

			if(matched) {
				if(this.inputSelected != nameId) {
					this.inputSelected = nameId;
					this.postResult(new NetworkEvent(this, 2048, 255));
				}
				break;
			}
		}

	}

	/**
	 * Only the shorter length is compared, so a prefix match in either direction counts: a reply
	 * DOLBY picks id 5, the first name that starts with it, and an empty reply picks id 0. An
	 * event with code 0 is posted only on a change.
	 */
	public final void matchSurroundName(byte[] nameBuffer) {
		for(int nameId = 0; nameId < 10; ++nameId) {
			// the reply has already lost its "MS" prefix, so it is skipped in the name as well
			byte[] nameBytes = this.surroundName(nameId).substring(2).getBytes();
			int length = Math.min(nameBytes.length, this.cStringLength(nameBuffer));
			boolean matched = true;

			for(int i = 0; i < length; ++i) {
				if(nameBytes[i] != nameBuffer[i]) {
					matched = false;
					break;
				}
			}

			if(matched) {
				if(this.surroundSelected != nameId) {
					this.surroundSelected = nameId;
					this.postResult(new NetworkEvent(this, 0, 255));
				}
				break;
			}
		}

	}

	@Override
	public final byte[] getResponseData() {
		return this.modelQueryEnabled ? modelQuery : new byte[]{0};
	}

	@Override
	public final int getTimeoutMs() {
		return 30000;
	}

	public static final byte[] modelQuery = "@SYS:MODELNAME=?\r\n".getBytes();

	/**
	 * Writes s at the first zero byte of buf; buf needs zeros after the current text and room for
	 * s, or arraycopy throws. No terminator is written, so later appends rely on the zeros already
	 * in buf.
	 */
	public final void appendString(byte[] buf, String s) {
		byte[] str = s.getBytes();
		System.arraycopy(str, 0, buf, this.cStringLength(buf), str.length);
	}

	/**
	 * An id past the end leaves the buffer untouched and returns false, which getType then treats
	 * as an empty command. The byte count is the string length, which equals the byte length for
	 * these ASCII strings.
	 */
	public final boolean copyCommand(byte[] commandBuf, String[] input, int id) {
		if(id < input.length) {
			System.arraycopy(input[id].getBytes(), 0, commandBuf, 0, input[id].length());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the index of the first token that the zero-terminated text starts with, or -1. With
	 * mutateInput the token is cut off: the rest shifts to index 0 and the freed tail is zeroed,
	 * so MV55 with token MV becomes 55 followed by zeros. An empty token never matches, because a
	 * match is marked only at the token's last byte.
	 */
	public final int findToken(byte[] buf, String[] input, boolean mutateInput) {
		int bufLen = this.cStringLength(buf);
		// only tokens that fit into the buffer are counted
		int tokenId = 0;

			for(String tokenString : input) {
				byte[] token = tokenString.getBytes();
				if(token.length <= bufLen) {
					int patternPos = -1;

				for(int i = 0; i < token.length && buf[i] == token[i]; ++i) {
					if(i == token.length - 1) {
						patternPos = 0;
						break;
					}
				}

				if(patternPos > -1) {
					if(mutateInput) {
						int tokenEndIndex = patternPos + token.length;
						int newBufLen = bufLen - tokenEndIndex;
						System.arraycopy(buf, tokenEndIndex, buf, patternPos, newBufLen);
						int oldBufEnd = patternPos + newBufLen;

						for(int i = oldBufEnd; i < oldBufEnd + token.length; ++i) {
							buf[i] = 0;
						}
					}

					return tokenId;
				}

				++tokenId;
			}
		}

		return -1;
	}

	/**
	 * Returns the position of the first zero byte, or the array length when there is none.
	 */
	public final int cStringLength(byte[] buffer) {
		int endIndex;
		for(endIndex = 0; endIndex < buffer.length && buffer[endIndex] != 0; ++endIndex) {
		}

		return endIndex - 0;
	}

	@Override
	public final boolean startApplet() {
		this.enabled = true;
		LogHandler.logInfo("Yamaha", "init");
		this.dirtyFlags = 0x0d;
		switch(this.getCurrentIndex()) {
			case 1:
			this.modelQueryEnabled = false;
			if(this.startIfPresent()) {
				super.startApplet();
				return true;
			}
			break;
			case 2:
			this.modelQueryEnabled = true;
			if(this.startWith((byte)0)) {
				super.startApplet();
				return true;
			}
		}

		return false;
	}

	@Override
	public final int parseResponse(byte[] response, int startIndex, int len) {
		// Handles one CR-terminated line per pass. A leading LF left over from the previous CRLF
		// is dropped by shifting the buffer left.
		// the reply moves to index 0 first, where the scan and findToken start
		System.arraycopy(response, startIndex, response, 0, len);
		startIndex = 0;
		do {
			if(response[startIndex] == 10) {
				System.arraycopy(response, startIndex + 1, response, 0, len - 1);
			}

			int crlfEnd = -1;

			// Only the first len bytes are searched; if no CR is found, or the line starts with a
			// CR, parsing stops and returns 0.
			for(int i = 0; i < len; ++i) {
				if(response[i] == 13) {
					crlfEnd = i;
					break;
				}
			}

			if(crlfEnd <= 0) {
				return 0;
			}

			// The CR becomes the terminator that findToken and the name matchers stop at.
			response[crlfEnd] = 0;
			boolean isBoolean;
			switch(this.zone) {
				case 1:
				switch(this.findToken(response, commandTable[this.zone-1], true)) {
					case 0:
					// Power and mute count as on only when the two bytes after the prefix are 79
					// and 78; any other value means off.
					isBoolean = response[0] == 79 && response[1] == 78;
					if(this.powerOn != isBoolean) {
						this.powerOn = isBoolean;
						// A power change queues bit 1, which getType turns into the input query
						// (SI? in zone 1, Z2? in zone 2), so the source is read again.
						this.dirtyFlags |= 0x2;
						this.postResult(new NetworkEvent(this, 1, 255));
					}
					break;
					case 1:
					isBoolean = response[0] == 79 && response[1] == 78;
					if(this.muteOn != isBoolean) {
						this.muteOn = isBoolean;
						this.postResult(new NetworkEvent(this, 32, 255));
					}
					break;
					case 2:
					int level = JalrarenHelper.parseHexPair(response);
					if(this.volume != level) {
						this.volume = level;
					}

					// Posted on every volume reply, whether the value changed or not.
					this.postResult(new NetworkEvent(this, 2, 255));
					break;
					case 3:
					this.matchInputName(response);
					break;
					case 4:
					this.matchSurroundName(response);
				}
				break;

				case 2:
				case 3:
				case 4:
				// The mute token is tried alone first because the zone token, e.g. Z2, is also a
				// prefix of Z2MU and would win in table order; a mute match goes to case 1.
				switch(this.findToken(response, new String[]{commandTable[this.zone-1][1]}, true) == 0 ? 1 : this.findToken(response, commandTable[this.zone-1], true)) {
					case 0:
					String sv = null;
					try {
						sv = new String(response, 0, this.cStringLength(response), Charsets.DEFAULT);
						// Volume arrives in decimal in these zones; a remainder such as ON or CD
						// is not a number and goes to the catch.
						int ival = Integer.parseInt(sv);
						if(this.volume != ival) {
							this.volume = ival;
						}

						this.postResult(new NetworkEvent(this, 2, 255));
					} catch (NumberFormatException e) {
						// not a volume level: power state or input name
						if(sv != null) {
							// mutateInput is false so the text stays whole for matchInputName; ON
							// and OFF are not input names, so that call leaves the selection as it
							// was.
							int powerToken = this.findToken(response, new String[]{"ON", "OFF"}, false);
							if(powerToken == 0 || powerToken == 1) {
								isBoolean = powerToken == 0;
								if(this.powerOn != isBoolean) {
									this.powerOn = isBoolean;
									this.dirtyFlags |= 0x2;
									this.postResult(new NetworkEvent(this, 1, 255));
								}
							}

							this.matchInputName(response);
						}
					}
					break;
					case 1:
					isBoolean = response[0] == 79 && response[1] == 78;
					if(this.muteOn != isBoolean) {
						this.muteOn = isBoolean;
						this.postResult(new NetworkEvent(this, 32, 255));
					}
					break;
					case 2:
					this.matchSurroundName(response);
					break;
				}
			}

			// the rest after the CR moves to index 0 for the next pass
			len -= crlfEnd + 1;
			System.arraycopy(response, crlfEnd + 1, response, 0, len);
			startIndex = 0;
		} while(len > 0);

		return 0;
	}

	@Override
	public final void setStatus(String status) {
		String module = JalrarenHelper.splitChar(status, '|', 4)[0];
		// The first |-separated field of status is the zone number; a non-numeric field throws
		// NumberFormatException and leaves zone unchanged.
		this.zone = Integer.parseInt(module);
	}

	@Override
	public final int getType() {
			if(this.paused) {
				this.paused = false;
				this.dirtyFlags = 0x0d;
				return 1000;
			}

			if(!this.thread.connected) {
				return 800;
			}

			int i;
			// Bits are tried from bit 0 up to bit 26, so the queries in the low bits go out before
			// the set commands.
			for(i = 1; i <= 67108864; i <<= 1) {
				if((this.dirtyFlags & i) > 0) {
					byte[] commandBuf = new byte[135];
					int dirtyFlag;

					if((i & 16777215) != 0) {
					// Gives the bit number, e.g. 1 for i = 2.
					for(dirtyFlag = 0; i > 1 << dirtyFlag; ++dirtyFlag);

						if((i & 65535) != 0) {
							// Bits 0 to 3 use list entries 0 to 3, bits 4 and 5 reuse entries 2
							// and 3, and bits 6 to 11 use entries 4 to 9: 0x40 gives 4 (ZMON) and
							// 0x800 gives 9 (MVDOWN). Bits 12 to 15 give 10 to 13, past the end of
							// the lists, so nothing is written.
							int zoneIndex = dirtyFlag < 4 ? dirtyFlag : dirtyFlag - 2;
							switch(this.zone - 1) {
								case 0:
								this.copyCommand(commandBuf, new String[] {
									"ZM?",
									"SI?",
									"MU?",
									"MV?",
									"ZMON",
									"ZMOFF",
									"MUON",
									"MUOFF",
									"MVUP",
									"MVDOWN"
								}, zoneIndex);
								break;
								case 1:
								this.copyCommand(commandBuf, new String[] {
									"Z2?",
									"Z2?",
									"Z2MU?",
									"Z2?",
									"Z2ON",
									"Z2OFF",
									"Z2MUON",
									"Z2MUOFF",
									"Z2UP",
									"Z2DOWN"
								}, zoneIndex);
								break;
								case 2:
								this.copyCommand(commandBuf, new String[] {
									"Z3?",
									"Z3?",
									"Z3MU?",
									"Z3?",
									"Z3ON",
									"Z3OFF",
									"Z3MUON",
									"Z3MUOFF",
									"Z3UP",
									"Z3DOWN"
								}, zoneIndex);
								break;
								case 3:
								this.copyCommand(commandBuf, new String[] {
									"Z4?",
									"Z4?",
									"Z4MU?",
									"Z4?",
									"Z4ON",
									"Z4OFF",
									"Z4MUON",
									"Z4MUOFF",
									"Z4UP",
									"Z4DOWN"
								}, zoneIndex);
							}
						} else {
							// Bits 16 to 21 are the menu keys queued by dispatch; bits 22 and 23
							// match no case and leave the buffer empty.
							switch(i) {
								case 65536:
								System.arraycopy("MNCUP".getBytes(), 0, commandBuf, 0, 5);
								break;
								case 131072:
								System.arraycopy("MNCDN".getBytes(), 0, commandBuf, 0, 5);
								break;
								case 262144:
								System.arraycopy("MNCLT".getBytes(), 0, commandBuf, 0, 5);
								break;
								case 524288:
								System.arraycopy("MNCRT".getBytes(), 0, commandBuf, 0, 5);
								break;
								case 1048576:
								System.arraycopy("MNENT".getBytes(), 0, commandBuf, 0, 5);
								break;
								case 2097152:
								System.arraycopy("MNRTN".getBytes(), 0, commandBuf, 0, 5);
							}
						}
					} else {
						switch(i) {
							case 16777216:
							// Setting the input uses prefix SI in zone 1 and the zone token
							// otherwise, followed by the name, e.g. SICD or Z2TUNER.
							this.copyCommand(commandBuf, new String[]{
								"SI",
								"Z2",
								"Z3",
								"Z4"
							}, this.zone-1);

							this.appendString(commandBuf, this.inputName(this.inputIndex));
							break;
							case 33554432:
							// Surround names already carry the MS prefix, e.g. MSSTEREO, so no
							// zone prefix is added.
							this.appendString(commandBuf, this.surroundName(this.surroundIndex));
							break;
							case 67108864:
							this.copyCommand(commandBuf, new String[]{"MV", "Z2", "Z3", "Z4"}, this.zone-1);
							StringBuilder hex = new StringBuilder(2);
							// Produces two uppercase hex digits in zone 1, e.g. volume 10 gives
							// "0A", and two decimal digits in zones 2 to 4, as their replies are
							// read ("10"). Bits above the low byte are dropped.
							hex.append(Integer.toString(this.volume & 255, this.zone == 1 ? 16 : 10).toUpperCase());
							if(hex.length() < 2) {
								hex.insert(0, '0');
							}

							this.appendString(commandBuf, hex.toString());
						}
					}

					// an empty command counts as done
					boolean sent = true;
					// An empty command is not sent but still clears its bit below.
					if(commandBuf[0] != 0) {
						this.appendString(commandBuf, "\r\n");
						// When a send fails, the bit stays set and the loop moves on to the next
						// set bit in the same call.
						if(this.sendBytes(commandBuf, this.cStringLength(commandBuf))) {
							sent = true;
						} else {
							sent = false;
						}
					}

					if(sent) {
						this.dirtyFlags &= ~i;
						// After ZMON or ZMOFF, bit 0 is queued so that a later call sends the
						// power query.
						if(i == 64 || i == 128) {
							this.dirtyFlags |= 1;
						}

						return 200;
					}
				} else if(i == 0) {
					return 200;
				}
			}

		return 200;
	}

	/**
	 * Covers ids 0 to 32, used both to build commands and in matchInputName; any other id gives an
	 * empty string.
	 */
	public final String inputName(int in) {
		switch(in) {
			case 0:
			return "PHONO";
			case 1:
			return "CD";
			case 2:
			return "CDR";
			case 3:
			return "DVD";
			case 4:
			return "BD";
			case 5:
			return "TV";
			case 6:
			return "TUNER";
			case 7:
			return "SAT";
			case 8:
			return "SAT/CBL";
			case 9:
			return "VCR";
			case 10:
			return "SMPLAY";
			case 11:
			return "GAME";
			case 12:
			return "AUX";
			case 13:
			return "V.AUX";
			case 14:
			return "AUX1";
			case 15:
			return "AUX2";
			case 16:
			return "HDRADIO";
			case 17:
			return "SIRIUS";
			case 18:
			return "RHAPSODY";
			case 19:
			return "PANDORA";
			case 20:
			return "NAPSTER";
			case 21:
			return "LASTFM";
			case 22:
			return "FLICKR";
			case 23:
			return "IRADIO";
			case 24:
			return "PANDORA";
			case 25:
			return "SPOTIFY";
			case 26:
			return "SERVER";
			case 27:
			return "FAVORITES";
			case 28:
			return "NET/USB";
			case 29:
			return "MXPORT";
			case 30:
			return "USB/IPOD";
			case 31:
			return "USB";
			case 32:
			return "IPOD";
			default:
			return "";
		}
	}

	/**
	 * Covers ids 0 to 9 with the MS command prefix included, which matchSurroundName strips before
	 * comparing.
	 */
	public final String surroundName(int in) {
		switch(in) {
			case 0:
			return "MSAUTO";
			case 1:
			return "MSSTEREO";
			case 2:
			return "MSSTANDARD";
			case 3:
			return "MSDIRECT";
			case 4:
			return "MSPURE DIRECT";
			case 5:
			return "MSDOLBY DIGITAL";
			case 6:
			return "MSDOLBY PRO LOGIC";
			case 7:
			return "MSDOLBY HD";
			case 8:
			return "MSDOLBY ATMOS";
			case 9:
			return "MSDTS SURROUND";
			default:
			return "";
		}
	}

	@Override
	public final void onMaxChanged(final SliderView slider) {
		// Only user moves set volume and queue bit 26, which getType sends as the volume command;
		// values set by code change nothing here.
		slider.setOnSliderChangeListener(new LayoutListener() {
			@Override
			public void onShown() {}
			@Override
			public void onHidden() {}
			@Override
			public void onItemChanged(SliderView slider, int value, boolean alsoFromUser) {
				if(alsoFromUser) {
					Yamaha.this.volume = value;
					Yamaha.this.dirtyFlags |= 0x4000000;
				}
			}
		});
	}

	/**
	 * getInitialData returns this array itself, so any write to it changes what every later call
	 * returns.
	 */
	public static final byte[] initialData = {
			-128,
			37,
			0,
			0,
			0,
			8,
			1,
			1,
			2,
			64,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			13,
			10,
			0,
			0,
			0,
			0,
			0,
			0,
			20,
			-121,
			0,
			0,
			0,
			1
	};

	@Override
	public final byte[] getInitialData() {
		return initialData;
	}

	@Override
	public final int getMaxValue(Object id) {
		return 100;
	}

	@Override
	public final int getValue(Object id) {
		return this.volume;
	}

	@Override
	public final void close2() {
		super.close2();
	}

	@Override
	public final void onIdle() {
		// Replaces rather than ORs, so pending commands are dropped and only the status queries
		// stay queued.
		this.dirtyFlags = 0x0d;
	}

	@Override
	public final boolean isSupportedType(int type) {
		// Covers every code that dispatch and handleEvent act on.
		return type >= 10000 && type <= 10051;
	}
}
