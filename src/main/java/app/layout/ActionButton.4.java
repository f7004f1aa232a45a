package app.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Preferences;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.HandlerHolder;
import app.device2.AddressUtil;
import app.device2.Device;
import app.logging.AppRuntime;
import app.logging.ByteSearch;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.device.NodeStyle;
import app.tasks.ControlUpdateTask;

import java.net.InetAddress;

/**
 * A layout button that turns sourceCode into zone state changes, UI actions and an optional
 * command line sent through AppRuntime.
 */
@RemoteViews.RemoteView
@SuppressLint("ViewConstructor")
public final class ActionButton extends AXTextView implements LayoutItem.AppletHost, NetworkEvent.SessionListener {
	public TextStyle actionListener;
	public boolean pageSyncEnabled;
	public boolean toggled;
	public NodeStyle attributes;
	public ZoneManager.Attribute pendingRequest;
	public String configAddress;
	public String action;
	public ButtonParams actionListener2;
	/**
	 * The default of −1 falls through to the default branch.
	 */
	public int sourceCode = -1;
	public int index = -1;
	public boolean canSend = true;
	/**
	 * Matched against Device.id when sending device controls; −1 disables them.
	 */
	public int iconGap;
	public final ControlUpdateTask binding;
	public boolean cancelled;
	public Page2 page;

	/**
	 * Overrides drawableStateChanged with an empty body, so state changes never reach its
	 * drawables.
	 */
	public static final class InertView extends View {
		public InertView(Context context) {
			super(context);
		}

		@Override
		@SuppressLint("MissingSuperCall")
		public final void drawableStateChanged() {}
	}

	/*
	 * Runs the action bound to this button and sends the resulting command,
	 * if any. Returns false only when a command was built but could not be sent.
	 */
	public boolean dispatchAction() {
		// Reset on every dispatch; only the volume cases clear it.
		canSend = true;
		final ZoneManager zm = ZoneManager.getInstance();
		// Zone-specific codes act only for indices 0–95. The default index of −1 makes them do
		// nothing.
		boolean validZone = index >= 0 && index < 96;

		// Stays null when the action is local only, and the method then returns true.
		byte[] packet2 = null;

		switch (sourceCode) {
		case 1:
			if (validZone) {
				// Both the command value and the local flip use the state before this press, so
				// building the packet must stay ahead of the state change.
				String val = zm.zones[index].powered ? "00" : "01";
				packet2 = android.support.v4.media.c_2.h("01")
						.append(ByteSearch.toHexIndex(index))
						.append(val).append("\r\n").toString().getBytes();
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				// With muteLinked, every member of the set takes the new power state of this zone.
				if (zoneSet != null && zoneSet.muteLinked) {
					boolean on = !zm.zones[index].powered;
					for (ZoneManager.Zone zone : zoneSet.zones) {
						if (on && !zone.powered && zone.muted) {
							zm.zones[index].muted = false;
						}
						zone.powered = on;
					}
				} else {
					zm.zones[index].powered = !zm.zones[index].powered;
					if (zm.zones[index].powered && zm.zones[index].muted) {
						zm.zones[index].muted = false;
					}
				}
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		case 2:
			if (validZone) {
				String val = zm.zones[index].muted ? "01" : "00";
				packet2 = android.support.v4.media.c_2.h("02")
						.append(ByteSearch.toHexIndex(index))
						.append(val).append("\r\n").toString().getBytes();
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				if (zoneSet != null && zoneSet.heldLinked) {
					boolean mute = !zm.zones[index].muted;
					for (ZoneManager.Zone zone : zoneSet.zones) {
						zone.muted = mute;
					}
				} else {
					zm.zones[index].muted = !zm.zones[index].muted;
				}
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 32, index));
			}
			break;
		case 3:
			if (validZone) {
				packet2 = android.support.v4.media.c_2.h("11")
						.append(ByteSearch.toHexIndex(index))
						.append("00\r\n").toString().getBytes();
				// At maximum volume canSend is cleared, but the packet is still built.
				if (zm.zones[index].volume == zm.zones[index].maxVolume) {
					canSend = false;
				}
				// The volume step of 4 is applied locally only while zm.ready is false. When it is
				// true, local volume is left unchanged here.
				if (!zm.ready && zm.zones[index].volume < 160) {
					if (zm.zones[index].muted) {
						zm.zones[index].muted = false;
						zm.notifyMatching(new NetworkEvent(this, 32, index));
					}
					zm.zones[index].volume += 4;
					zm.notifyMatching(new NetworkEvent(this, 2, index));
				}
			}
			break;
		case 4:
			if (validZone) {
				packet2 = android.support.v4.media.c_2.h("12")
						.append(ByteSearch.toHexIndex(index))
						.append("00\r\n").toString().getBytes();
				if (zm.zones[index].volume == 0) {
					canSend = false;
				}
				if (!zm.ready && zm.zones[index].volume > 0) {
					if (zm.zones[index].muted) {
						zm.zones[index].muted = false;
						zm.notifyMatching(new NetworkEvent(this, 32, index));
					}
					zm.zones[index].volume -= 4;
					zm.notifyMatching(new NetworkEvent(this, 2, index));
				}
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			if (validZone) {
				// Codes 5–12 select sources 0–7; for example, code 9 gives source 4.
				int pw = sourceCode - 5;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexSource(pw)).append("\r\n").toString()
						.getBytes();
				zm.zones[index].selectSourceIndex(pw);
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw), 2048, index));
			}
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			packet2 = android.support.v4.media.c_2.h("1EFF")
					.append(ByteSearch.toHexByte((byte) (sourceCode - 13 + 130)))
					.append("\r\n").toString().getBytes();
			break;
		case 19:
			packet2 = "23FFFF00\r\n".getBytes();
			break;
		case 20:
			packet2 = "23FFFF01\r\n".getBytes();
			break;
		case 21:
			packet2 = "23FFFF02\r\n".getBytes();
			break;
		case 22:
			// Event index 255 addresses all zones.
			packet2 = "01FF00\r\n".getBytes();
			for (ZoneManager.Zone zone : zm.zones) {
				zone.powered = false;
			}
			zm.notifyMatching(new NetworkEvent(this, 1, 255));
			break;
		case 23:
			// Runs only in edit mode without page sync. The pending set starts from the zone's
			// existing set via clone(), or from a new set holding only this zone.
			if (validZone && !pageSyncEnabled && zm.paused) {
				if (zm.pending != null) {
					if (zm.pending.zones.contains(zm.zones[index])) {
						zm.pending.addZone(index);
						toggled = true;
					} else {
						zm.pending.removeZoneAt(index);
						toggled = false;
					}
				} else {
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					zm.pending = zoneSet;
					if (zoneSet == null) {
						zm.pending = zm.new ZoneSet();
						zm.pending.addZone(index);
					} else {
						zm.pending = zoneSet.clone();
					}
					toggled = true;
				}
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 24:
			if (validZone) {
				// Outside edit mode (or with page sync), this behaves like case 1. The break exits
				// the switch, so the set editing below runs only while paused.
				if (pageSyncEnabled || !zm.paused) {
					String val = zm.zones[index].powered ? "00" : "01";
					packet2 = android.support.v4.media.c_2.h("01")
							.append(ByteSearch.toHexIndex(index))
							.append(val).append("\r\n").toString().getBytes();
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					if (zoneSet != null && zoneSet.muteLinked) {
						boolean on = !zm.zones[index].powered;
						for (ZoneManager.Zone zone : zoneSet.zones) {
							if (on && !zone.powered && zone.muted) {
								zm.zones[index].muted = false;
							}
							zone.powered = on;
						}
					} else {
						zm.zones[index].powered = !zm.zones[index].powered;
						if (zm.zones[index].powered && zm.zones[index].muted) {
							zm.zones[index].muted = false;
						}
					}
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 1, index));
					break;
				}
				if (zm.pending != null) {
					if (zm.pending.zones.contains(zm.zones[index])) {
						zm.pending.addZone(index);
						toggled = true;
					} else {
						zm.pending.removeZoneAt(index);
						toggled = false;
					}
				} else {
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					zm.pending = zoneSet;
					if (zoneSet == null) {
						zm.pending = zm.new ZoneSet();
						zm.pending.addZone(index);
					} else {
						zm.pending = zoneSet.clone();
					}
					toggled = true;
				}
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 25:
		case 296: {
			// Makes this button's zone the active one.
			boolean zoneChanged = !(zm.lastZone == index && zm.currentZone == index);
			if (JalrarenHelper.session != null) {
				Activity act = LayoutUtils.getActivity(getContext());
				zm.setActiveZone(act, JalrarenHelper.session, index);
				if (page != null) {
					page.selectIndex(index);
					zm.currentZone = page.selectedIndex;
				}
				if (act instanceof MainActivity) {
					Page2 current = ((MainActivity) act).currentPage;
					if (current != page) {
						current.selectIndex(index);
					}
				}
			}
			// Code 296 selects the zone without flipping this button's state.
			if (sourceCode == 25) {
				toggled = !toggled;
				refreshDrawableState();
			}
			if (zoneChanged) {
				zm.notifyAll(new NetworkEvent(this, 8388608, 255));
			}
			break;
		}
		case 26:
			// Applies only to a type-1 attribute that is not offline. iconGap is matched against
			// Device.id, and −1 means no device.
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isOffline()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.id == iconGap) {
						device.ensurePinger().sendControl(pendingRequest.deviceId, 1, Integer.valueOf(1));
						break;
					}
				}
			}
			break;
		case 27:
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isOffline()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.id == iconGap) {
						device.ensurePinger().sendControl(pendingRequest.deviceId, 2, Integer.valueOf(1));
						break;
					}
				}
			}
			break;
		case 30: {
			Activity activity = LayoutUtils.getActivity(getContext());
			if (activity instanceof MainActivity) {
				((MainActivity) activity).changePage(true, true);
			}
			break;
		}
		case 31: {
			Activity activity = LayoutUtils.getActivity(getContext());
			if (activity instanceof MainActivity) {
				((MainActivity) activity).changePage(false, true);
			}
			break;
		}
		case 32:
		case 33: {
			// Cycles forward (32) or backward (33) to the next zone with a controller, wrapping
			// around. For example, with controllers at zones 2, 5 and 9 and lastZone 9, forward
			// wraps to 2. If no zone has a controller, the index stays at lastZone and nothing
			// happens.
			int newSelectedIndex = zm.lastZone;
			int i;
			if (sourceCode == 32) {
				for (i = newSelectedIndex + 1; i < zm.zones.length; i++) {
					if (zm.zones[i].controller != null) {
						newSelectedIndex = i;
						break;
					}
				}
				if (newSelectedIndex == zm.lastZone) {
					for (i = 0; i < zm.zones.length; i++) {
						if (zm.zones[i].controller != null) {
							newSelectedIndex = i;
							break;
						}
					}
				}
			} else {
				for (i = newSelectedIndex - 1; i >= 0; i--) {
					if (zm.zones[i].controller != null) {
						newSelectedIndex = i;
						break;
					}
				}
				if (newSelectedIndex == zm.lastZone) {
					for (i = zm.zones.length - 1; i >= 0; i--) {
						if (zm.zones[i].controller != null) {
							newSelectedIndex = i;
							break;
						}
					}
				}
			}
			// Selection, page updates and the broadcast happen only when a different zone was
			// found.
			if (newSelectedIndex != zm.lastZone) {
				if (JalrarenHelper.session != null) {
					Activity act = LayoutUtils.getActivity(getContext());
					zm.setActiveZone(act, JalrarenHelper.session, newSelectedIndex);
					if (page != null) {
						page.selectIndex(newSelectedIndex);
						zm.currentZone = page.selectedIndex;
					}
					if (act instanceof MainActivity) {
						Page2 current = ((MainActivity) act).currentPage;
						if (current != page) {
							current.selectIndex(newSelectedIndex);
						}
					}
				}
				zm.notifyAll(new NetworkEvent(this, 8388608, 255));
			}
			break;
		}
		case 34:
			if (validZone) {
				// Pressing while paused commits the pending set and leaves edit mode. Pressing
				// otherwise enters edit mode with this zone's set as the pending one.
				if (zm.paused) {
					zm.paused = false;
					toggled = false;
					if (zm.pending != null) {
						// Bit 0 is always set, bit 1 follows heldLinked and bit 2 follows
						// muteLinked. For example, held and mute linked gives 7, and neither gives
						// 1. sourceLinked is not encoded in this byte.
						byte zoneFlags = (byte) ((!zm.pending.heldLinked ? 0 : 2) | 1
								| (!zm.pending.muteLinked ? 0 : 4));
						StringBuilder builder = android.support.v4.media.c_2.h("30FF");
						builder.append(ByteSearch.toHexByte(zoneFlags));
						// The lowest zone number becomes the default controller. The bound starts
						// at 255, so a zone numbered 255 or more is never picked by this scan.
						int controllerIndex = 255;
						ZoneManager.Zone controlZone = null;
						for (ZoneManager.Zone zone : zm.pending.zones) {
							int number = zone.number;
							if (number < controllerIndex) {
								controlZone = zone;
								controllerIndex = number;
							}
							// Each pending zone is taken out of every existing set before the
							// pending set is added back. Walking from the end keeps the remaining
							// indices valid if a removal drops entries from zoneSets.
							synchronized (zm.zoneSets) {
								for (int i2 = zm.zoneSets.size() - 1; i2 >= 0; i2--) {
									((ZoneManager.ZoneSet) zm.zoneSets.get(i2)).removeZone(zone);
								}
							}
						}
						ZoneManager.Zone preferred;
						// Since && binds tighter than ||, currentZone is preferred only when
						// pageSyncEnabled is set and that zone is in the set. Otherwise lastZone
						// is used if it is a member, and failing both, the lowest-numbered zone
						// chosen above stays the controller.
						if (pageSyncEnabled && (preferred = zm.pending.findZone(zm.currentZone)) != null
								|| (preferred = zm.pending.findZone(zm.lastZone)) != null) {
							controlZone = preferred;
						}
						// Members copy the controller's source, volume/mute and power before the
						// command lines are built, so local state matches what is sent.
						for (ZoneManager.Zone zone2 : zm.pending.zones) {
							builder.append(ByteSearch.toHexIndex(zone2.number));
							if (zone2 != controlZone) {
								if (zm.pending.sourceLinked) {
									zone2.setSourceIndex(controlZone.source, controlZone.sourceMode);
								}
								if (zm.pending.heldLinked) {
									zone2.volume = controlZone.volume;
									zone2.muted = controlZone.muted;
								}
								if (zm.pending.muteLinked) {
									zone2.powered = controlZone.powered;
								}
							}
						}
						builder.append("\r\n");
						// A one-zone set is not registered, and only the group line goes out.
						// Larger sets also get lines pushing the controller's source, mute plus
						// volume, and power, each only when that link is on.
						if (zm.pending.zones.size() > 1) {
							zm.addZoneSet(zm.pending);
							if (zm.pending.sourceLinked) {
								builder.append("03");
								builder.append(ByteSearch.toHexIndex(controlZone.number));
								builder.append(ByteSearch.toHexSource(controlZone.source));
								builder.append("\r\n");
							}
							if (zm.pending.heldLinked) {
								builder.append("02");
								builder.append(ByteSearch.toHexIndex(controlZone.number));
								android.support.v4.media.d_2.c(builder, controlZone.muted ? "00" : "01", "\r\n",
										"04");
								builder.append(ByteSearch.toHexIndex(controlZone.number));
								builder.append(ByteSearch.toHexVolume(controlZone.volume));
								builder.append("\r\n");
							}
							if (zm.pending.muteLinked) {
								builder.append("01");
								builder.append(ByteSearch.toHexIndex(controlZone.number));
								builder.append(controlZone.powered ? "01" : "00");
								builder.append("\r\n");
							}
						}
						packet2 = builder.toString().getBytes();
					}
					// Cleared whether or not a set was committed, so the next entry rebuilds it.
					zm.pending = null;
				} else {
					zm.paused = true;
					toggled = true;
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					zm.pending = zoneSet;
					if (zoneSet == null) {
						zm.pending = zm.new ZoneSet();
						zm.pending.addZone(index);
					} else {
						zm.pending = zoneSet.clone();
					}
				}
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 35:
			// Leaves edit mode and discards the pending set without sending anything.
			if (zm.paused) {
				zm.paused = false;
				zm.pending = null;
				toggled = false;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 36:
			if (zm.paused && zm.pending != null) {
				// toggled mirrors the new link flag value.
				toggled = zm.pending.heldLinked ^= true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 37:
			if (zm.paused && zm.pending != null) {
				toggled = zm.pending.muteLinked ^= true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 38:
		case 39:
			if (validZone) {
				String command = sourceCode == 38 ? "2C" : "2D";
				packet2 = android.support.v4.media.c_2.h(command)
						.append(ByteSearch.toHexIndex(index))
						.append("00\r\n").toString().getBytes();
			}
			break;
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			if (validZone) {
				// Codes 40–47 select sources 8–15; for example, code 43 gives 11. Together with
				// 5–12 this covers sources 0–15.
				int pw = sourceCode - 40 + 8;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexSource(pw)).append("\r\n").toString()
						.getBytes();
				zm.zones[index].selectSourceIndex(pw);
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw), 2048, index));
			}
			break;
		case 49:
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isOffline()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.id == iconGap) {
						device.ensurePinger().sendControl(pendingRequest.deviceId, 0, Integer.valueOf(0));
						break;
					}
				}
			}
			break;
		case 50:
		case 124:
			if (validZone) {
				// The higher code of each pair is the "on" variant. It passes 128 and powers off
				// members on, but only when the set is both source-linked and mute-linked.
				boolean on = sourceCode == 124;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(18, on ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target = zm.zones[index];
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				if (zoneSet != null && zoneSet.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet.zones) {
						if (member != target && on && zoneSet.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target.selectSourceIndex(18);
				if (on && !target.powered) {
					target.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(18), 2048, index));
			}
			break;
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59: {
			// Codes 51–59 send control 0 with values 1–9; for example, code 55 sends 5.
			int vol = sourceCode - 51 + 1;
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isOffline()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.id == iconGap) {
						device.ensurePinger().sendControl(pendingRequest.deviceId, 0, Integer.valueOf(vol));
						break;
					}
				}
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
		case 67:
			// Codes 60–67 send byte values 136–143.
			packet2 = android.support.v4.media.c_2.h("1EFF")
					.append(ByteSearch.toHexByte((byte) (sourceCode - 60 + 136)))
					.append("\r\n").toString().getBytes();
			break;
		case 100:
			if (validZone) {
				String state = !zm.zones[index].optionEnabled ? "01" : "00";
				packet2 = android.support.v4.media.c_2.h("0C")
						.append(ByteSearch.toHexIndex(index))
						.append(state).append("\r\n").toString().getBytes();
				zm.zones[index].optionEnabled = !zm.zones[index].optionEnabled;
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 8192, index));
			}
			break;
		case 101:
			if (validZone) {
				// Flips bit 0 and sends only when bit 1 is set. The flip never touches bit 1, so
				// this tests the previous state. Cases 102 and 103 do the same with bits 2/3 and
				// 4/5.
				byte flags = (byte) (zm.zones[index].optionFlags ^ 1);
				if ((flags & 2) != 0) {
					packet2 = android.support.v4.media.c_2.h("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		case 102:
			if (validZone) {
				byte flags = (byte) (zm.zones[index].optionFlags ^ 4);
				if ((flags & 8) != 0) {
					packet2 = android.support.v4.media.c_2.h("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		case 103:
			if (validZone) {
				byte flags = (byte) (zm.zones[index].optionFlags ^ 0x10);
				if ((flags & 0x20) != 0) {
					packet2 = android.support.v4.media.c_2.h("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		case 104:
		case 105:
		case 106:
		case 107:
			if (validZone) {
				int mode = sourceCode - 104;
				// The mode is kept in the two top bits of the option flags.
				byte flags = (byte) ((byte) (mode << 6) | zm.zones[index].optionFlags & ~0xc0);
				if ((flags & 0x20) != 0 && zm.zones[index].optionFlags != flags) {
					packet2 = android.support.v4.media.c_2.h("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = true;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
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
		case 123:
			if (validZone) {
				// Codes 108–123 select sources 0–15 with 128 as the mask argument. They always
				// power the zone on, so a power event follows the source event.
				int pw2 = sourceCode - 108;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(pw2, 128)).append("\r\n")
						.toString().getBytes();
				ZoneManager.Zone target = zm.zones[index];
				ZoneManager.ZoneSet zoneSet2 = zm.zoneSetAt(index);
				if (zoneSet2 != null && zoneSet2.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet2.zones) {
						if (member != target && zoneSet2.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target.selectSourceIndex(pw2);
				target.powered = true;
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw2), 2048, index));
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		case 125:
		case 128:
			if (validZone) {
				boolean on = sourceCode == 128;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(19, on ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target2 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet3 = zm.zoneSetAt(index);
				if (zoneSet3 != null && zoneSet3.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet3.zones) {
						if (member != target2 && on && zoneSet3.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target2.selectSourceIndex(19);
				if (on && !target2.powered) {
					target2.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(19), 2048, index));
			}
			break;
		case 126:
		case 129:
			if (validZone) {
				boolean on = sourceCode == 129;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(16, on ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target3 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet4 = zm.zoneSetAt(index);
				if (zoneSet4 != null && zoneSet4.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet4.zones) {
						if (member != target3 && on && zoneSet4.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target3.selectSourceIndex(16);
				if (on && !target3.powered) {
					target3.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(16), 2048, index));
			}
			break;
		case 127:
			packet2 = "1EFF81\r\n".getBytes();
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
		case 162:
			if (validZone) {
				// Codes 131–162 select sources 26–57 with mask argument 0; for example, 131 gives
				// 26 and 162 gives 57.
				int pw3 = sourceCode - 131 + 26;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(pw3, 0)).append("\r\n")
						.toString().getBytes();
				zm.zones[index].selectSourceIndex(pw3);
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw3), 2048, index));
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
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
		case 194:
			if (validZone) {
				// Codes 163–194 map to the same sources 26–57 as 131–162, but pass 128 and power
				// the zone on.
				int pw4 = sourceCode - 163 + 26;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(pw4, 128)).append("\r\n")
						.toString().getBytes();
				ZoneManager.Zone target = zm.zones[index];
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				if (zoneSet != null && zoneSet.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet.zones) {
						if (member != target && zoneSet.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target.selectSourceIndex(pw4);
				target.powered = true;
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw4), 2048, index));
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		case 195:
			// Prefers the address of the device whose controller drives this zone and falls back
			// to the runtime's host address. Nothing opens when neither is known.
			if (configAddress != null) {
				String host = null;
				if (validZone && zm.zones[index].controller != null) {
					for (Device device : JalrarenHelper.session.devices) {
						for (int i = 0; i < 96; i++) {
							if (device.controller == zm.zones[index].controller) {
								InetAddress address = device.address;
								if (address != null) {
									host = AddressUtil.format(address);
								}
								break;
							}
						}
					}
				}
				if (host == null) {
					host = AppRuntime.instance().getHostAddress();
				}
				if (host != null) {
					JalrarenHelper.sendMessage(14,
							new Intent("android.intent.action.VIEW",
									Uri.parse("http://" + host + "/config/")));
				}
			}
			break;
		case 196: {
			// Checked before selectZone so the broadcast fires only when the zone actually
			// changes.
			boolean doUpdate = zm.currentZone != index;
			zm.selectZone(LayoutUtils.getActivity(getContext()), page, index);
			toggled = !toggled;
			refreshDrawableState();
			if (doUpdate) {
				zm.notifyAll(new NetworkEvent(this, 8388608, 255));
			}
			break;
		}
		// Listed explicitly so the default branch neither toggles nor forwards this code.
		case 197:
			break;
		case 198:
			if (validZone) {
				// Tone steps are ±2 clamped to −12..12. Balance steps ±1 within −20..20, max
				// volume ±4 within 32..160, min and group volume ±4 within 0..160. When the
				// clamped value equals the current one, nothing is sent and no event fires. For
				// example, bass 11 goes to 12, and a further press does nothing.
				int n = Math.min(zm.zones[index].bass + 2, 12);
				if (n != zm.zones[index].bass) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("05");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].bass = n;
					zm.notifyMatching(new NetworkEvent(this, 64, index));
				}
			}
			break;
		case 199:
			if (validZone) {
				int n = Math.max(zm.zones[index].bass - 2, -12);
				if (n != zm.zones[index].bass) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("05");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].bass = n;
					zm.notifyMatching(new NetworkEvent(this, 64, index));
				}
			}
			break;
		case 200:
			if (validZone) {
				int n = Math.min(zm.zones[index].treble + 2, 12);
				if (n != zm.zones[index].treble) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("06");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].treble = n;
					zm.notifyMatching(new NetworkEvent(this, 128, index));
				}
			}
			break;
		case 201:
			if (validZone) {
				int n = Math.max(zm.zones[index].treble - 2, -12);
				if (n != zm.zones[index].treble) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("06");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].treble = n;
					zm.notifyMatching(new NetworkEvent(this, 128, index));
				}
			}
			break;
		case 202:
			if (validZone) {
				int n = Math.max(zm.zones[index].balance - 1, -20);
				if (n != zm.zones[index].balance) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("07");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].balance = n;
					zm.notifyMatching(new NetworkEvent(this, 256, index));
				}
			}
			break;
		case 203:
			if (validZone) {
				int n = Math.min(zm.zones[index].balance + 1, 20);
				if (n != zm.zones[index].balance) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("07");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].balance = n;
					zm.notifyMatching(new NetworkEvent(this, 256, index));
				}
			}
			break;
		case 204:
			if (validZone) {
				int n = Math.min(zm.zones[index].maxBass + 2, 12);
				if (n != zm.zones[index].maxBass) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("44");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].maxBass = n;
					zm.notifyMatching(new NetworkEvent(this, 512, index));
				}
			}
			break;
		case 205:
			if (validZone) {
				int n = Math.max(zm.zones[index].maxBass - 2, -12);
				if (n != zm.zones[index].maxBass) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("44");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].maxBass = n;
					zm.notifyMatching(new NetworkEvent(this, 512, index));
				}
			}
			break;
		case 206:
			if (validZone) {
				int n = Math.min(zm.zones[index].maxVolume + 4, 160);
				if (n != zm.zones[index].maxVolume) {
					// Lowering the maximum below the current volume also clamps the volume, and
					// the packet then carries a second line. For example, max 100 with volume 98
					// pressed on 207 gives 96 for both, firing event 2 and then event 8.
					if (zm.zones[index].volume > n) {
						zm.zones[index].volume = n;
						StringBuilder packetBuilder2 = android.support.v4.media.c_2.h("0D")
								.append(ByteSearch.toHexIndex(index))
								.append(ByteSearch.toHexVolume(n)).append("\r\n04");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder2, n, "\r\n");
						zm.notifyMatching(new NetworkEvent(this, 2, index));
					} else {
						StringBuilder packetBuilder = android.support.v4.media.c_2.h("0D");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					}
					zm.zones[index].maxVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 8, index));
				}
			}
			break;
		case 207:
			if (validZone) {
				int n = Math.max(zm.zones[index].maxVolume - 4, 32);
				if (n != zm.zones[index].maxVolume) {
					if (zm.zones[index].volume > n) {
						zm.zones[index].volume = n;
						StringBuilder packetBuilder2 = android.support.v4.media.c_2.h("0D")
								.append(ByteSearch.toHexIndex(index))
								.append(ByteSearch.toHexVolume(n)).append("\r\n04");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder2, n, "\r\n");
						zm.notifyMatching(new NetworkEvent(this, 2, index));
					} else {
						StringBuilder packetBuilder = android.support.v4.media.c_2.h("0D");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					}
					zm.zones[index].maxVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 8, index));
				}
			}
			break;
		case 208:
			if (validZone) {
				int n = Math.min(zm.zones[index].minVolume + 4, 160);
				if (n != zm.zones[index].minVolume) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("48");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].minVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 16, index));
				}
			}
			break;
		case 209:
			if (validZone) {
				int n = Math.max(zm.zones[index].minVolume - 4, 0);
				if (n != zm.zones[index].minVolume) {
					StringBuilder packetBuilder = android.support.v4.media.c_2.h("48");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].minVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 16, index));
				}
			}
			break;
		case 210: {
			Activity activity3 = LayoutUtils.getActivity(getContext());
			if (activity3 instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity3;
				mainActivity.checkForUpdates();
				mainActivity.sendRequest(null, 0, new String[0][]);
			}
			break;
		}
		case 211:
			if (validZone) {
				ZoneManager.ZoneGroup group = zm.zones[index].group;
				if (group != null && zm.zones[index].groupEnabled) {
					int gg = Math.min(group.groupVolume + 4, 160);
					if (gg != group.groupVolume) {
						StringBuilder packetBuilder = android.support.v4.media.c_2.h("19");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, gg, "\r\n");
						group.groupVolume = gg;
						zm.notifyMatching(new NetworkEvent(this, 4, index, group));
					}
				}
			}
			break;
		case 212:
			if (validZone) {
				ZoneManager.ZoneGroup group = zm.zones[index].group;
				if (group != null && zm.zones[index].groupEnabled) {
					int gg = Math.max(group.groupVolume - 4, 0);
					if (gg != group.groupVolume) {
						StringBuilder packetBuilder = android.support.v4.media.c_2.h("19");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, gg, "\r\n");
						group.groupVolume = gg;
						zm.notifyMatching(new NetworkEvent(this, 4, index, group));
					}
				}
			}
			break;
		case 213:
		case 219:
			if (validZone) {
				boolean on2 = sourceCode == 219;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(20, on2 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target7 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet5 = zm.zoneSetAt(index);
				if (zoneSet5 != null && zoneSet5.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet5.zones) {
						if (member != target7 && on2 && zoneSet5.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target7.selectSourceIndex(20);
				if (on2 && !target7.powered) {
					target7.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(20), 2048, index));
			}
			break;
		case 214:
		case 220:
			if (validZone) {
				boolean on3 = sourceCode == 220;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(21, on3 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target8 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet6 = zm.zoneSetAt(index);
				if (zoneSet6 != null && zoneSet6.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet6.zones) {
						if (member != target8 && on3 && zoneSet6.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target8.selectSourceIndex(21);
				if (on3 && !target8.powered) {
					target8.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(21), 2048, index));
			}
			break;
		case 215:
		case 221:
			if (validZone) {
				boolean on4 = sourceCode == 221;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(22, on4 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target9 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet7 = zm.zoneSetAt(index);
				if (zoneSet7 != null && zoneSet7.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet7.zones) {
						if (member != target9 && on4 && zoneSet7.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target9.selectSourceIndex(22);
				if (on4 && !target9.powered) {
					target9.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(22), 2048, index));
			}
			break;
		case 216:
		case 222:
			if (validZone) {
				boolean on5 = sourceCode == 222;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(23, on5 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target10 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet8 = zm.zoneSetAt(index);
				if (zoneSet8 != null && zoneSet8.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet8.zones) {
						if (member != target10 && on5 && zoneSet8.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target10.selectSourceIndex(23);
				if (on5 && !target10.powered) {
					target10.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(23), 2048, index));
			}
			break;
		case 217:
		case 223:
			if (validZone) {
				boolean on6 = sourceCode == 223;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(24, on6 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target11 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet9 = zm.zoneSetAt(index);
				if (zoneSet9 != null && zoneSet9.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet9.zones) {
						if (member != target11 && on6 && zoneSet9.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target11.selectSourceIndex(24);
				if (on6 && !target11.powered) {
					target11.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(24), 2048, index));
			}
			break;
		case 218:
		case 224:
			if (validZone) {
				boolean on7 = sourceCode == 224;
				packet2 = android.support.v4.media.c_2.h("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(25, on7 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target12 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet10 = zm.zoneSetAt(index);
				if (zoneSet10 != null && zoneSet10.sourceLinked) {
					for (ZoneManager.Zone member : zoneSet10.zones) {
						if (member != target12 && on7 && zoneSet10.muteLinked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target12.selectSourceIndex(25);
				if (on7 && !target12.powered) {
					target12.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(25), 2048, index));
			}
			break;
		case 277: {
			AlertDialog.Builder ab = new AlertDialog.Builder(LayoutUtils.getActivity(getContext()));
			ab.h();
			ab.c();
			ab.b();
			ab.f(android.R.string.ok, new DialogOkListener(this));
			ab.d();
			ab.a().show();
			break;
		}
		case 278: {
			Container container = Container.findContainerForItem(this);
			if (container != null) {
				container.setFlagFor(container.attributes.mode == 0, 2);
			}
			break;
		}
		case 279: {
			Container container = Container.findContainerByFlags(this, 3, false);
			if (container != null) {
				container.startGroupSelection();
			}
			break;
		}
		case 280: {
			Container container = Container.findContainerByFlags(this, 9, true);
			if (container != null) {
				container.startOverrideSelection();
			}
			break;
		}
		case 281:
			Container.findContainerByFlags(this, 1, false);
			break;
		case 282:
			Container.findContainerByFlags(this, 1, false);
			break;
		case 283: {
			Container container = Container.findContainerByPageId(page.getRootPage().detach);
			if (container != null) {
				container.showRemoveGroupDialog();
			}
			break;
		}
		case 284: {
			Container container = Container.findContainerByPageId(page.getRootPage().detach);
			// The break inside the if keeps the Page fallback below from also running when a
			// container matched.
			if (container != null) {
				container.setSelectModeState(11);
				break;
			}
			Page page2 = android.support.v4.media.e_2.c(page.getRootPage().detach);
			if (page2 != null) {
				page2.scrollToTop();
			}
			break;
		}
		case 285: {
			Container container = Container.findContainerByPageId(page.getRootPage().detach);
			if (container != null) {
				container.setSelectModeState(10);
			}
			break;
		}
		case 286: {
			Container container = Container.findContainerByPageId(page.getRootPage().detach);
			if (container != null) {
				container.refreshActivatedChildren();
			}
			break;
		}
		case 287:
			toggled = !toggled;
			refreshDrawableState();
			break;
		// Listed explicitly so the default branch neither toggles nor forwards this code.
		case 288:
			break;
		case 289:
			if (validZone) {
				int selected = page.selectedIndex;
				if (selected >= 0 && selected < 96 && selected != index) {
					byte ids = 17;
					if (!zm.zones[selected].groupSync) {
						ids = (byte) 19;
					}
					// The flags byte is 17 when synced and 19 when not, with bit 2 added when the
					// group is disabled. For example, unsynced and disabled gives 23. %02X writes
					// two uppercase hex digits, so zone 10 becomes "0A".
					packet2 = String.format("18FF%s%02X%02X\r\n",
							ByteSearch.toHexByte(!zm.zones[selected].groupEnabled ? (byte) (ids | 4) : ids),
							Integer.valueOf(page.selectedIndex),
							Integer.valueOf(index)).getBytes();
					zm.zones[page.selectedIndex].group = zm.zones[index].group;
					zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
				}
			}
			break;
		case 290: {
			int selected = page.selectedIndex;
			if (selected >= 0 && selected < 96 && zm.zones[selected].groupMaster) {
				// The setting is flipped before the flags are built, so the command carries the
				// new value. Only the first non-master member found is appended, and the loop
				// stops there.
				zm.zones[selected].groupSync = !zm.zones[selected].groupSync;
				if (zm.zones[selected].group != null) {
					byte ids2 = 17;
					if (!zm.zones[selected].groupSync) {
						ids2 = (byte) 19;
					}
					byte flags2 = !zm.zones[selected].groupEnabled ? (byte) (ids2 | 4) : ids2;
					StringBuilder pb = new StringBuilder("18FF")
							.append(ByteSearch.toHexByte(flags2))
							.append(String.format("%02X", Integer.valueOf(page.selectedIndex)));
					for (ZoneManager.Zone zone : zm.zones) {
						if (zone.group == zm.zones[page.selectedIndex].group && !zone.groupMaster) {
							packet2 = pb.append(String.format("%02X\r\n", Integer.valueOf(zone.number)))
									.toString().getBytes();
							zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
							break;
						}
					}
				}
			}
			break;
		}
		case 291: {
			int selected = page.selectedIndex;
			if (selected >= 0 && selected < 96 && zm.zones[selected].groupMaster) {
				zm.zones[selected].groupEnabled = !zm.zones[selected].groupEnabled;
				if (zm.zones[selected].group != null) {
					byte ids3 = 17;
					if (!zm.zones[selected].groupSync) {
						ids3 = (byte) 19;
					}
					byte flags3 = !zm.zones[selected].groupEnabled ? (byte) (ids3 | 4) : ids3;
					StringBuilder pb2 = new StringBuilder("18FF")
							.append(ByteSearch.toHexByte(flags3))
							.append(String.format("%02X", Integer.valueOf(page.selectedIndex)));
					for (ZoneManager.Zone zone : zm.zones) {
						if (zone.group == zm.zones[page.selectedIndex].group && !zone.groupMaster) {
							packet2 = pb2.append(String.format("%02X\r\n", Integer.valueOf(zone.number)))
									.toString().getBytes();
							zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
							break;
						}
					}
				}
			}
			break;
		}
		case 295: {
			Activity act2 = LayoutUtils.getActivity(getContext());
			if (act2 != null) {
				act2.startActivity(new Intent(act2.getBaseContext(), Preferences.class));
			}
			break;
		}
		case 297:
			// The extension decides whether a command is sent; the packet is built only when
			// appendCommand returns true.
			if (actionListener2 != null && validZone && zm.zones[index].extension != null) {
				StringBuilder builder = new StringBuilder("57");
				builder.append(ByteSearch.toHexIndex(index));
				if (zm.zones[index].extension.appendCommand(actionListener2, builder)) {
					packet2 = builder.append("\r\n").toString().getBytes();
				}
			}
			break;
		default:
			// Codes 68–99 skip this part. For other codes, a type-0 attribute sends control 9.
			// Otherwise, a button with neither action nor actionListener just flips its toggled
			// state.
			if (sourceCode < 68 || sourceCode > 99) {
				ZoneManager.Attribute request = pendingRequest;
				if (request != null && request.getType() == 0 && iconGap > -1) {
					if (!request.isOffline()) {
						for (Device device : JalrarenHelper.session.devices) {
							if (device.id == iconGap) {
								device.ensurePinger().sendControl(request.deviceId, 9, Boolean.TRUE);
								break;
							}
						}
					}
				} else if (action == null && actionListener == null) {
					toggled = !toggled;
					refreshDrawableState();
				}
			}
			// Codes from 300 up are handed to the applet that owns this button.
			if (actionListener != null && sourceCode >= 300) {
				Activity activity = LayoutUtils.getActivity(getContext());
				if (activity instanceof MainActivity) {
					for (Object item : ((MainActivity) activity).applets) {
						AppletBase applet = (AppletBase) item;
						if (applet.ownsView(this) && applet.handlesCode(sourceCode)) {
							Handler handler = HandlerHolder.getInstance().getHandler();
							if (handler != null) {
								handler.obtainMessage(11, new HandlerHolder.Request(applet, this)).sendToTarget();
							}
							break;
						}
					}
				}
			}
			break;
		}

		// After every case, the toggled state is mirrored onto the container when the style
		// carries flag 0x40, which is the same value as the 64 passed below.
		NodeStyle style = attributes;
		if (style != null && (style.flags & 0x40) != 0) {
			Container.applyStyleFlag(this, 64, toggled, false);
		}
		// Returns true when no command was built, so local-only actions count as success. Returns
		// false when the runtime is not connected or the send fails. canSend is not consulted
		// here: cases 3 and 4 still send at the volume limits.
		return (packet2 == null || (AppRuntime.instance().isConnected() && AppRuntime
				.instance().send(packet2, packet2.length)));
	}

}
