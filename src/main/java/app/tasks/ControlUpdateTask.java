/*
 * Runs one deferred update against a single ActionButton, choosing the work by the action code
 * given at construction. Action 0 blocks and releases the button, 1 and 2 cancel its press, and
 * any other value resyncs its toggle state and label. The resync applies the button's
 * pendingRequest attribute first, then reads the ZoneManager singleton, the button's page or its
 * containers according to the button's sourceCode. Last, it lets the resulting toggled value drive
 * visibility when the button's attributes ask for that. Each run reads current state afresh, so
 * the same task can be posted again to refresh the same button.
 */
package app.tasks;

import android.content.Context;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

import app.layout.ActionButton;
import app.layout.Container;
import app.layout.LayoutUtils;
import app.logging.ZoneManager;

/**
 * Holds the target button and the action code. Both are fixed at construction, so one instance
 * always performs the same kind of update.
 */
public final class ControlUpdateTask implements Runnable {
	public final ActionButton control;
	/**
	 * 0 selects the release path, 1 and 2 the cancel path, and every other value the full state
	 * refresh.
	 */
	public final int action;

	/**
	 * The second argument is stored as the action code, not as a zone or item index.
	 */
	public ControlUpdateTask(ActionButton control, int index) {
		action = index;
		this.control = control;
	}

	@Override
	public final void run() {
		switch (action) {
			// Sets blocked before clearing the pressed state and calling handleRelease, so both of
			// those calls already see the button as blocked.
			case 0: {
				ActionButton actionButton;
				actionButton = control;
				byte[] axrMarker = Sonos.axrMarker;
				actionButton.blocked = true;
				actionButton.setPressed(false);
				actionButton.handleRelease();
				break;
			}
			// Codes 1 and 2 share the same cancel behaviour.
			case 1:
			case 2: {
				control.onPressCancel();
				break;
			}
			// Full refresh: first the pending attribute value, then the sourceCode-specific state,
			// then visibility.
			default: {
				ActionButton btn = control;
				int[] emptySet = ActionButton.STATE_UNPRESSED_ACTIVE;
				// The source code chooses both how an integer pending value is read and which
				// branch of the main switch runs.
				int policy = btn.sourceCode;
				ZoneManager zoneMgr = ZoneManager.getInstance();
				ZoneManager.Attribute zoneAttr = btn.pendingRequest;

				// A pending attribute is applied before the main switch, so a later case for the
				// same source code can overwrite what it set. The casts assume type 0 holds a
				// Boolean, 1 an Integer and 2 a String; any other value type throws
				// ClassCastException.
				if (zoneAttr != null) {
					byte type = zoneAttr.getType();
					// Attribute types other than 0, 1 and 2 leave the button untouched at this
					// step.
					switch (type) {
						case 0:
							btn.toggled = ((Boolean)zoneAttr.getValue()).booleanValue();
							btn.refreshDrawableState();
							break;
						case 2:
							btn.displayText = (String)btn.pendingRequest.getValue();
							btn.refreshText();
							break;
						case 1:
							switch (policy) {
								case 49:
									// Source code 49 shows as toggled only when the integer value
									// is 0.
									btn.toggled = ((Integer)zoneAttr.getValue()).intValue() == 0;
									btn.refreshDrawableState();
									break;
								case 51:
								case 52:
								case 53:
								case 54:
								case 55:
								case 56:
								case 57:
								case 58:
								case 59:
									// Codes 51 to 59 each match one integer: 51 is toggled for 1,
									// 55 for 5 and 59 for 9.
									btn.toggled = ((Integer)zoneAttr.getValue()).intValue() == 1 + (policy - 51);
									btn.refreshDrawableState();
									break;
								case 26:
								case 27:
									// Codes 26 and 27 only change the label and do not refresh the
									// drawable state.
									btn.displayText = zoneAttr.getValue().toString();
									btn.refreshText();
									break;
								default:
									btn.displayText = zoneAttr.getValue().toString();
									// When flag bit 2 is set, a positive value turns the button
									// on. For example, 3 gives the label "3" and toggled true.
									// Without the bit, toggled keeps its earlier value and only
									// the text follows the attribute.
									if ((zoneAttr.flags & 2) != 0) {
										btn.toggled = ((Integer) zoneAttr.getValue()).intValue() > 0;
									}
									btn.refreshDrawableState();
									btn.refreshText();
							}
					}
				}

				// Both are assigned inside the case conditions below, so each case reads them only
				// after its own assignment.
				int zid;
				Container cont;

				// Refresh the toggle state and label for the control's source code
				switch (policy) {
					case 1:
						// Like the other cases that read zoneMgr.zones by btn.index, this one
						// first checks the index against [0, MAX_ZONES). An out-of-range index
						// leaves the button unchanged.
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = zoneMgr.zones[zid].powered;
							btn.refreshDrawableState();
						}

						break;
					case 2:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = zoneMgr.zones[zid].muted;
							btn.refreshDrawableState();
						}

						break;
					case 25:
					case 196:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Toggled when the page's selected zone is this button's zone. The
							// label is rebuilt in the same pass.
							btn.toggled = btn.page.selectedIndex == zid;
							btn.refreshDrawableState();
							btn.updateDisplayText();
							btn.refreshText();
						}

						break;
					case 38:
					case 39:
					case 48:
					case 197: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Uses whatever source the zone currently has. Only code 197 also sets
							// toggled, through isInputIndex. The other three codes update only the
							// label.
							int sourceIdx = zoneMgr.zones[zid].getSource().index;
							if (btn.sourceCode == 197) {
								btn.toggled = ZoneManager.Source.isInputIndex(sourceIdx);
								btn.refreshDrawableState();
							}

							btn.displayText = zoneMgr.sources[sourceIdx].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 5 to 12 map to sources 0 to 7; for example, 7 maps to source
							// 2. The label comes from the same source entry, using the zone's
							// boundInput.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], policy - 5);
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[policy - 5].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18: {
						// Codes 13 to 18 map to presets 1 to 6. Presets are indexed by the code
						// alone, not by btn.index, so no zone bounds check applies.
						btn.toggled = zoneMgr.presets[btn.sourceCode - 13 + 1].selected;
						btn.refreshDrawableState();
						btn.displayText = zoneMgr.presets[btn.sourceCode - 13 + 1].getLabel(btn.getContext());
						btn.refreshText();
						break;
					}
					case 23:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.updateDisplayText();
							btn.refreshText();
							// False when page sync is enabled or the manager is not paused.
							// Otherwise it is true only when a pending object exists and its zone
							// set contains this zone.
							boolean isVis = btn.pageSyncEnabled || !zoneMgr.paused ? false : zoneMgr.pending == null ? false : zoneMgr.pending.zones.contains(zoneMgr.zones[btn.index]);
							btn.toggled = isVis;
							btn.refreshDrawableState();
						}

						break;
					case 24:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Normally mirrors the zone's power state. While paused without page
							// sync, it shows membership in the pending zone set instead.
							if (btn.pageSyncEnabled || !zoneMgr.paused) {
								btn.toggled = zoneMgr.zones[zid].powered;
							} else {
								btn.toggled = zoneMgr.pending == null ? false : zoneMgr.pending.zones.contains(zoneMgr.zones[zid]);
							}

							btn.refreshDrawableState();
							btn.updateDisplayText();
							btn.refreshText();
						}

						break;
					case 34:
					case 35:
						// Codes 34 and 35 both mirror the paused state.
						btn.toggled = zoneMgr.paused;
						btn.refreshDrawableState();
						break;
					case 36:
						// True only while paused with a pending object whose active flag is set.
						// Code 37 applies the same rule to locked.
						btn.toggled = zoneMgr.paused ? zoneMgr.pending == null ? false : zoneMgr.pending.active : false;
						btn.refreshDrawableState();
						break;
					case 37:
						btn.toggled = zoneMgr.paused ? zoneMgr.pending == null ? false : zoneMgr.pending.locked : false;
						btn.refreshDrawableState();
						break;
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 40 to 47 map to sources 8 to 15; for example, 40 maps to
							// source 8 and 47 to source 15.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 8 + (policy - 40));
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[8 + (policy - 40)].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 50:
					case 124: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 50 and 124 both address source 18.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 18);
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[18].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 294: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// The source's state map is keyed by the zone's boundInput. A missing
							// entry makes the label null.
							ZoneManager.Source.SourceState input = (ZoneManager.Source.SourceState) zoneMgr.zones[zid].getSource().states.get(zoneMgr.zones[btn.index].boundInput);
							btn.displayText = input != null ? input.feedback : null;
							btn.refreshText();
						}

						break;
					}
					case 296: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Gives the same label as codes 38, 39 and 48 but never touches
							// toggled.
							int sourceIdx = zoneMgr.zones[zid].getSource().index;
							btn.displayText = zoneMgr.sources[sourceIdx].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 297:
						// Nothing changes unless parameters exist, the zone is in range and the
						// zone has a command state.
						if (btn.buttonParams != null && (zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES && zoneMgr.zones[zid].commandState != null) {
							if (btn.attributes != null) {
								// Visibility bit 536870912 follows the attached flag. While
								// attached, toggle and text keep their old values.
								Container.updateVisibility(btn, 536870912, btn.buttonParams.attached, false);
							}

							if (!btn.buttonParams.attached) {
								btn.toggled = zoneMgr.zones[zid].commandState.matches(btn.buttonParams);
								btn.refreshDrawableState();
								btn.displayText = zoneMgr.zones[zid].commandState.valueText(btn.buttonParams);
								btn.refreshText();
							}
						}

						break;
					case 131:
					case 132:
					case 133:
					case 134:
					case 135:
					case 136:
					case 137:
					case 138:
					case 139:
					case 140:
					case 141:
					case 142:
					case 143:
					case 144:
					case 145:
					case 146:
					case 147:
					case 148:
					case 149:
					case 150:
					case 151:
					case 152:
					case 153:
					case 154:
					case 155:
					case 156:
					case 157:
					case 158:
					case 159:
					case 160:
					case 161:
					case 162: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 131 to 162 map to sources 26 to 57; for example, 131 maps to
							// source 26 and 162 to source 57.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 26 + (policy - 131));
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[26 + (policy - 131)].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 163:
					case 164:
					case 165:
					case 166:
					case 167:
					case 168:
					case 169:
					case 170:
					case 171:
					case 172:
					case 173:
					case 174:
					case 175:
					case 176:
					case 177:
					case 178:
					case 179:
					case 180:
					case 181:
					case 182:
					case 183:
					case 184:
					case 185:
					case 186:
					case 187:
					case 188:
					case 189:
					case 190:
					case 191:
					case 192:
					case 193:
					case 194: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 163 to 194 map to the same sources 26 to 57, so 131 and 163
							// both address source 26.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 26 + (policy - 163));
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[26 + (policy - 163)].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 60:
					case 61:
					case 62:
					case 63:
					case 64:
					case 65:
					case 66:
					case 67: {
						// Codes 60 to 67 map to presets 7 to 14. Together with 127 (preset 0) and
						// 13 to 18 (presets 1 to 6), this covers preset indices 0 to 14.
						btn.toggled = zoneMgr.presets[btn.sourceCode - 60 + 7].selected;
						btn.refreshDrawableState();
						btn.displayText = zoneMgr.presets[btn.sourceCode - 60 + 7].getLabel(btn.getContext());
						btn.refreshText();
						break;
					}
					case 100: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Code 100 mirrors the zone's optionEnabled value. Codes 101, 102 and
							// 103 test optionFlags bits 1, 4 and 16.
							btn.toggled = zoneMgr.zones[zid].optionEnabled;
							btn.refreshDrawableState();
						}

						break;
					}
					case 101: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = (zoneMgr.zones[zid].optionFlags & 1) != 0;
							btn.refreshDrawableState();
						}

						break;
					}
					case 102: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = (zoneMgr.zones[zid].optionFlags & 4) != 0;
							btn.refreshDrawableState();
						}

						break;
					}
					case 103: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = (zoneMgr.zones[zid].optionFlags & 16) != 0;
							btn.refreshDrawableState();
						}

						break;
					}
					case 104:
					case 105:
					case 106:
					case 107: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// The mask shifts the code offset into the top two bits; for example,
							// 105 gives 64. The byte cast turns 106 and 107 into -128 and -64,
							// which are sign-extended before the AND.
							byte mask = (byte)((policy - 104) << 6);
							btn.toggled = (zoneMgr.zones[zid].optionFlags & mask) == mask;
							btn.refreshDrawableState();
						}

						break;
					}
					case 108:
					case 109:
					case 110:
					case 111:
					case 112:
					case 113:
					case 114:
					case 115:
					case 116:
					case 117:
					case 118:
					case 119:
					case 120:
					case 121:
					case 122:
					case 123: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 108 to 123 map to sources 0 to 15, so they overlap the ranges
							// 5 to 12 and 40 to 47.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], policy - 108);
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[policy - 108].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 125:
					case 128: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 125 and 128 address source 19. Codes 126 and 129 below address
							// source 16.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 19);
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[19].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 126:
					case 129: {
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 16);
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[16].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 127: {
						// Code 127 addresses preset 0.
						btn.toggled = zoneMgr.presets[0].selected;
						btn.refreshDrawableState();
						btn.displayText = zoneMgr.presets[0].getLabel(btn.getContext());
						btn.refreshText();
						break;
					}
					case 213:
					case 214:
					case 215:
					case 216:
					case 217:
					case 218:
					case 219:
					case 220:
					case 221:
					case 222:
					case 223:
					case 224: {
						// 213-218 and 219-224 address the same six sources
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// For example, 219 gives (219 - 213) % 6 = 0, so source 20, and 224
							// gives 11 % 6 = 5, so source 25.
							btn.toggled = LayoutUtils.matchesSource(zoneMgr.zones[zid], 20 + (policy - 213) % 6);
							btn.refreshDrawableState();
							btn.displayText = zoneMgr.sources[20 + (policy - 213) % 6].getSourceName(btn.getContext(), zoneMgr.zones[btn.index].boundInput);
							btn.refreshText();
						}

						break;
					}
					case 277: {
						Context context = btn.getContext();
						// Toggled when the preferences file has any entries. Its name is built
						// from layoutSubdir with '/' replaced by ':', plus a fixed suffix, and
						// mode 0 is the private mode.
						btn.toggled = !context.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":UserInterfaceOverride", 0).getAll().isEmpty();
						break;
					}
					case 278:
						// When no container holds the button, toggled keeps its previous value.
						if ((cont = Container.findContainerForItem(btn)) != null) {
							btn.toggled = cont.attributes.toggleState != 0;
							btn.refreshDrawableState();
						}

						break;
					case 279: {
						// Codes 279, 280 and 283 look up a group container of kind 3, 9 or 1
						// respectively. They then compare the parent layout's selectMode with 3, 4
						// or 3.
						if ((cont = Container.findGroupContainer(btn, 3, false)) != null) {
							btn.toggled = cont.getParentLayout().attributes.selectMode == 3;
							btn.refreshDrawableState();
						}

						break;
					}
					case 280: {
						if ((cont = Container.findGroupContainer(btn, 9, false)) != null) {
							btn.toggled = cont.getParentLayout().attributes.selectMode == 4;
							btn.refreshDrawableState();
						}

						break;
					}
					case 281:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Codes 281 and 282 perform the same group test, but 281 applies it
							// only when the zone index is in range.
							btn.toggled = Container.findGroupContainer(btn, 1, false) != null;
							btn.refreshDrawableState();
						}

						break;
					case 282: {
						btn.toggled = Container.findGroupContainer(btn, 1, false) != null;
						btn.refreshDrawableState();
						break;
					}
					case 283: {
						if ((cont = Container.findGroupContainer(btn, 1, false)) != null) {
							btn.toggled = cont.getParentLayout().attributes.selectMode == 3;
							btn.refreshDrawableState();
						}

						break;
					}
					case 284:
					case 285: {
						// With no container found, the button is off. Otherwise select modes 1 to
						// 4 turn it on. Code 286 below accepts only modes 3 and 4.
						if ((cont = Container.findFirstContainer(btn.page.getRootPage().detach)) != null) {
							switch (cont.attributes.selectMode) {
								case 1:
								case 2:
								case 3:
								case 4:
									btn.toggled = true;
									break;
								default:
									btn.toggled = false;
							}
						} else {
							btn.toggled = false;
						}

						btn.refreshDrawableState();
						break;
					}
					case 286: {
						if ((cont = Container.findFirstContainer(btn.page.getRootPage().detach)) != null) {
							switch (cont.attributes.selectMode) {
								case 3:
								case 4:
									btn.toggled = true;
									break;
								default:
									btn.toggled = false;
							}
						} else {
							btn.toggled = false;
						}

						btn.refreshDrawableState();
						break;
					}
					case 287:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// Code 287 refreshes only the label, never the toggle.
							btn.updateDisplayText();
							btn.refreshText();
						}

						break;
					case 288: {
						// The root is reached through parentLayout here, whereas cases 284 to 286
						// go through page.
						Container root = control.parentLayout.getRootPage().detach;
						Container.ContainerVisitor visitor = Container.findContainerByFlags;
						// The visitor is shared static state, so it is reset before each use.
						// Children are visited only when the root hides nothing itself. The
						// button is toggled when some container hides an item (result -1).
						visitor.runForEach();
						visitor.container = root;
						visitor.run();
						if (visitor.result != -1) {
							root.visitContainers(visitor);
						}

						btn.toggled = visitor.result == -1;
						break;
					}
					case 289:
						if ((zid = btn.index) >= 0 && zid < ZoneManager.MAX_ZONES) {
							// For example, with zone 2 in group G and selected zone 5 also in G
							// with grouped set, the button turns on. Selecting zone 2 itself gives
							// false. An out-of-range selection changes nothing, not even the text.
							int zobe = btn.page.selectedIndex;
							if (zobe >= 0 && zobe < ZoneManager.MAX_ZONES) {
								btn.updateDisplayText();
								btn.refreshText();
								btn.toggled = false;
								ZoneManager.ZoneGroup grp = zoneMgr.zones[zid].group;

								if (zobe != zid && grp != null ? zoneMgr.zones[zobe].group == grp && zoneMgr.zones[zobe].grouped : false) {
									btn.toggled = true;
								}

								btn.refreshDrawableState();
							}
						}

						break;
					case 290:
						// Codes 290 and 291 use the page's selected zone, not btn.index. Each is
						// true only when that zone is grouped and it receives volume or PFL
						// respectively.
						if ((zid = btn.page.selectedIndex) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = zoneMgr.zones[zid].grouped ? zoneMgr.zones[zid].receivesVolume : false;
							btn.refreshDrawableState();
						}

						break;
					case 291:
						if ((zid = btn.page.selectedIndex) >= 0 && zid < ZoneManager.MAX_ZONES) {
							btn.toggled = zoneMgr.zones[zid].grouped ? zoneMgr.zones[zid].receivesPfl : false;
							btn.refreshDrawableState();
						}

						break;
					default: {
						// Codes 68 to 99 map to flags 0 to 31; for example, 68 maps to flags[0]
						// and 99 to flags[31]. Codes of 300 and above only redraw, and any other
						// code changes nothing.
						if (policy >= 68 && policy <= 99) {
							btn.toggled = zoneMgr.flags[policy - 68];
							btn.refreshDrawableState();
						} else if (policy >= 300) {
							btn.refreshDrawableState();
						}

						break;
					}
				}

				// Runs after every case, so any toggled value set above, including one from the
				// pending attribute, decides visibility whenever bit 64 is set in the button's
				// visibility flags.
				if (btn.attributes != null && (btn.attributes.visibilityFlags & 64) != 0) {
					Container.updateVisibility(btn, 64, btn.toggled, false);
				}
			}
		}
	}
}
