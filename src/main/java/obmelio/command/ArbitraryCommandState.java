/*
 * Tracks five numbered settings from incoming byte records and builds outgoing hex commands for
 * them from button parameters. parse reads a record whose first byte picks the setting (1 to 5)
 * and stores a changed value, while a 0xFF second byte instead marks pending buttons through
 * markMatched. appendCommand, valueText and matches act only on parameters whose purpose is 2, and
 * treat command as the same setting number. The preset name table is shared with the parent
 * holder, and resetFlags clears the seen flags that parse sets.
 */
package obmelio.command;

import java.util.HashSet;

import app.logging.ByteSearch;
import app.logging.CommandHolder;
import app.core.ValueFormatter;
import app.layout.ActionButton;

public final class ArbitraryCommandState implements CommandSource {
	/**
	 * Last values stored by parse; each is an unsigned byte, so 0 to 255, and stays 0 until a
	 * record for it arrives.
	 */
	public int preset;
	public int bass;
	public int treble;
	public int balance;
	public int listeningMode;
	
	/**
	 * Set by parse as soon as the section byte is read, even if the record is too short or the
	 * value is unchanged; only resetFlags clears them.
	 */
	public boolean presetSeen;
	public boolean bassSeen;
	public boolean trebleSeen;
	public boolean balanceSeen;
	public boolean listeningModeSeen;
	
	/**
	 * Buttons waiting on a reply; markMatched flags each one whose command equals an acknowledged
	 * section.
	 */
	public final HashSet<ActionButton.ButtonParams> pendingCommands = new HashSet<ActionButton.ButtonParams>();
	/**
	 * Preset display names, looked up 1-based by valueText, so preset 3 reads slot 2.
	 */
	public final String[] commandNames;
	
	public ArbitraryCommandState(CommandHolder parent) {
		// Reuses the parent's name table when it already holds a String[]; otherwise a 40-slot
		// table of nulls is made and stored back on the parent, so later instances built from the
		// same parent share it.
		Object presets = parent.presetNames;
		if (presets instanceof String[]) {
			this.commandNames = (String[])presets;
			
		} else {
			this.commandNames = new String[40];
			parent.presetNames = this.commandNames;
			
		}
	}
	
	// Returns a change flag for the updated value, or 0 if nothing changed.
	public int parse(byte[] contents, int idx, int max) {
		// max counts the bytes available from idx: a value record needs 3 (section, 0, value) and
		// an acknowledgement needs 2 (section, 0xFF). For example, bytes 2, 0, 140 with max 3 set
		// bass to 140 and return 64 if bass was not already 140.
		byte section = contents[idx];
		
		switch (section) {
			case 1:
				this.presetSeen = true;
				// Preset has no 0xFF acknowledgement branch, so any second byte other than 0 is
				// ignored.
				if (max >= 3) {
					if (contents[idx + 1] == 0) {
						int value = (int)contents[idx + 2] & 0xFF;
						if (this.preset != value) {
							this.preset = value;
							return 2097152;
						}
					}
				}
				break;
				
			case 2:
				this.bassSeen = true;
				if (max >= 2) {
					// A 0xFF second byte returns the acknowledgement flag only when some pending
					// button with this command was marked; otherwise the result is 0.
					if (contents[idx + 1] == (byte)0xFF) {
						if (this.markMatched(section)) {
							return 67108864;
						}
						
					} else if (max >= 3) {
						if (contents[idx + 1] == 0) {
							int value = (int)contents[idx + 2] & 0xFF;
							if (this.bass != value) {
								this.bass = value;
								return 64;
							}
						}
					}
				}
				break;
				
			case 3:
				this.trebleSeen = true;
				if (max >= 2) {
					if (contents[idx + 1] == (byte)0xFF) {
						if (this.markMatched(section)) {
							return 67108864;
						}
						
					} else if (max >= 3) {
						if (contents[idx + 1] == 0) {
							int value = (int)contents[idx + 2] & 0xFF;
							if (this.treble != value) {
								this.treble = value;
								return 128;
							}
						}
					}
				}
				break;
				
			case 4:
				this.balanceSeen = true;
				if (max >= 2) {
					if (contents[idx + 1] == (byte)0xFF) {
						if (this.markMatched(section)) {
							return 67108864;
						}
						
					} else if (max >= 3) {
						if (contents[idx + 1] == 0) {
							int value = (int)contents[idx + 2] & 0xFF;
							if (this.balance != value) {
								this.balance = value;
								return 256;
							}
						}
					}
				}
				break;
				
			case 5:
				this.listeningModeSeen = true;
				if (max >= 2) {
					if (contents[idx + 1] == (byte)0xFF) {
						if (this.markMatched(section)) {
							return 67108864;
						}
						
					} else if (max >= 3) {
						if (contents[idx + 1] == 0) {
							int value = (int)contents[idx + 2] & 0xFF;
							if (this.listeningMode != value) {
								this.listeningMode = value;
								return 8192;
							}
						}
					}
				}
				break;
		}
		return 0;
	}
	
	public void resetFlags() {
		this.presetSeen = false;
		this.bassSeen = false;
		this.trebleSeen = false;
		this.balanceSeen = false;
		this.listeningModeSeen = false;
	}
	
	public boolean appendCommand(ActionButton.ButtonParams pms, StringBuilder sb) {
		// Output is 02, then the command as two digits, then either 01 with the hex parameter for
		// instruction 1, or the hex instruction followed by 00 for instructions 2 and 3. When
		// false is returned for command 1, the 0201 already appended stays in sb.
		if (pms.purpose == 2) {
			switch (pms.command) {
				case 1:
					sb.append("0201");
					switch (pms.instruction) {
						case 1:
							sb.append("01");
							sb.append(ByteSearch.toHex(pms.parameter));
							return true;
							
						case 2:
						case 3:
							sb.append(ByteSearch.toHex(pms.instruction));
							sb.append("00");
							return true;
					}
					break;
					
				// cases 2 to 4 have no break and fall through to the next command
				case 2:
					sb.append("0202");
					switch (pms.instruction) {
						case 1:
							sb.append("01");
							sb.append(ByteSearch.toHex(pms.parameter));
							return true;
							
						case 2:
						case 3:
							sb.append(ByteSearch.toHex(pms.instruction));
							sb.append("00");
							return true;
					}
					
				case 3:
					sb.append("0203");
					switch (pms.instruction) {
						case 1:
							sb.append("01");
							sb.append(ByteSearch.toHex(pms.parameter));
							return true;
							
						case 2:
						case 3:
							sb.append(ByteSearch.toHex(pms.instruction));
							sb.append("00");
							return true;
					}
				
				case 4:
					sb.append("0204");
					switch (pms.instruction) {
						case 1:
							sb.append("01");
							sb.append(ByteSearch.toHex(pms.parameter));
							return true;
							
						case 2:
						case 3:
							sb.append(ByteSearch.toHex(pms.instruction));
							sb.append("00");
							return true;
					}
				
				case 5:
					sb.append("0205");
					switch (pms.instruction) {
						case 1:
							sb.append("01");
							sb.append(ByteSearch.toHex(pms.parameter));
							return true;
							
						case 2:
						case 3:
							sb.append(ByteSearch.toHex(pms.instruction));
							sb.append("00");
							return true;
					}
			}
		}
		return false;
	}
	
	public String valueText(ActionButton.ButtonParams pms) {
		// Returns null when no text applies, and also when the looked-up name slot was never
		// filled.
		if (pms.purpose == 2) {
			switch (pms.command) {
				case 1:
					// Instruction 1 names the requested preset; any other instruction names the
					// currently stored preset.
					if (pms.instruction == 1) {
						if (pms.parameter >= 1 && pms.parameter <= this.commandNames.length) {
							return this.commandNames[pms.parameter - 1];
						}
					} else {
						if (this.preset >= 1 && this.preset <= this.commandNames.length) {
							return this.commandNames[this.preset - 1];
						}
					}
					break;
					
				case 2:
					if (pms.instruction == 0) {
						return String.valueOf(this.bass);
					}
					break;
					
				case 3:
					if (pms.instruction == 0) {
						return String.valueOf(this.treble);
					}
					break;
				
				case 4:
					if (pms.instruction == 0) {
						return String.valueOf(this.balance);
					}
					break;
				
				case 5:
					// Instruction 0 and instructions 2 and 3 format the stored mode, while
					// instruction 1 formats the requested one.
					switch (pms.instruction) {
						case 0:
							return ValueFormatter.format(this.listeningMode);
							
						case 1:
							return ValueFormatter.format(pms.parameter);
							
						case 2:
						case 3:
							return ValueFormatter.format(this.listeningMode);
					}
					break;
			}
		}
		return null;
	}
	
	public boolean matches(ActionButton.ButtonParams pms) {
		if (pms.purpose == 2) {
			switch (pms.command) {
				case 1:
					if (pms.instruction == 1) {
						if (this.preset == pms.parameter) {
							return true;
						}
					}
					break;
					
				case 2:
					if (pms.instruction == 1) {
						if (this.bass == pms.parameter) {
							return true;
						}
					}
					break;
					
				case 3:
					if (pms.instruction == 1) {
						if (this.treble == pms.parameter) {
							return true;
						}
					}
					break;
					
				case 4:
					if (pms.instruction == 1) {
						if (this.balance == pms.parameter) {
							return true;
						}
					}
					break;
				
				case 5:
					if (pms.instruction == 1) {
						if (this.listeningMode == pms.parameter) {
							return true;
						}
						// Modes 7, 15 and 19 count as one another, as do 0 and 12, so a stored
						// mode of 15 matches a requested 7; failing that, two modes that
						// ValueFormatter both reports as grouped also match.
						boolean klass7s = (this.listeningMode == 7 || this.listeningMode == 15 || this.listeningMode == 19);
						boolean klass0s = (this.listeningMode == 0 || this.listeningMode == 12);
						
						if (((pms.parameter == 7 || pms.parameter == 15 || pms.parameter == 19) && klass7s) || (klass0s && (pms.parameter == 0 || pms.parameter == 12))) {
							return true;
						} else if (ValueFormatter.isGroupedMode(this.listeningMode) && ValueFormatter.isGroupedMode(pms.parameter)) {
							return true;
						}
					}
					break;
			}
		}
		return false;
	}
	
	/**
	 * Locks this instance while scanning pendingCommands and attaches every matching button, not
	 * just the first. The byte section is compared with the int command, so sections 2 to 5 match
	 * commands 2 to 5.
	 */
	public synchronized boolean markMatched(byte x) {
		boolean match = false;
		for (ActionButton.ButtonParams pms : this.pendingCommands) {
			if (pms.purpose == 2 && pms.command == x) {
				pms.attached = true;
				match = true;
			}
		}
		return match;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ArbitraryObmelioCommands: ");
		sb.append("SelectedPreset: ").append(this.preset);
		sb.append(" Bass: ").append(this.bass);
		sb.append(" Treble: ").append(this.treble);
		sb.append(" Balance: ").append(this.balance);
		sb.append(" ListeningMode: ").append(this.listeningMode);
		return sb.toString();
	}
}
