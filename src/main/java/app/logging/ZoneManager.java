/*
 * Keeps the shared model of an audio zone system: fixed tables of 96 zones, 15 presets and 58
 * source entries, plus zone sets, routes, registered network listeners and a buffer of undelivered
 * media packets. Zones pick sources through setSourceIndex and selectSourceIndex, which resolve a
 * distributed source (indices 26 to 57) to the local source it is linked to and then run the
 * stored link actions through JalrarenHelper. Incoming media packets go to matching
 * JalrarenMediaPlayer listeners or, when none takes them, into a buffer that replayBuffered later
 * offers to a player. Zone group colours and names are saved to and loaded from SharedPreferences
 * as JSON, keyed by the member zone indices.
 */
package app.logging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Applets.Impl.JalrarenAlarm;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.core.CommandUtils;
import app.layout.Container;
import app.layout.HostView;
import app.layout.LayoutHostView;
import app.layout.Page2;
import app.layout.WidgetElement;
import obmelio.command.ArbitraryCommandState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ZoneManager implements NetworkEvent.ChangeListener {
	/**
	 * Process-wide instance; getInstance builds it on first call and reset drops it, so the next
	 * getInstance starts with fresh tables.
	 */
	public static ZoneManager instance;
	public static final int MAX_MEDIA_SOURCES = 8;
	public static final int MEDIA_BASE_INDEX = 18;
	public static final int MAX_ZONES = 96;
	public static final int MAX_PRESETS = 15;
	/**
	 * Media sources use indices 18 to 25 and distributed sources 26 to 57, giving 26 + 32 = 58
	 * entries; lower indices are the other plain sources.
	 */
	public static final int FIRST_DISTRIBUTED_SOURCE = MEDIA_BASE_INDEX + MAX_MEDIA_SOURCES;
	public static final int MAX_DISTRIBUTED_SOURCES = 32;
	public static final int MAX_SOURCE_ENTRIES = FIRST_DISTRIBUTED_SOURCE + MAX_DISTRIBUTED_SOURCES;

	/**
	 * Empties the listener set under its own lock before dropping the instance, so anything still
	 * holding the old manager delivers no events to those listeners.
	 */
	public static void reset() {
		if (instance != null) {
			synchronized (instance.listeners) {
				instance.listeners.clear();
			}
		}
		instance = null;
	}

	public static ZoneManager getInstance() {
		if (instance == null)
			instance = new ZoneManager();
		return instance;
	}

	/**
	 * Base of typed values that carry raw bytes plus range and state fields; getType returns one
	 * of the three type codes and each subclass stores a boxed value of the matching type.
	 */
	public static abstract class Attribute {
		static final byte BOOLEAN = 0x0;
		public static final byte INT = 0x1;
		static final byte STRING = 0x2;

		public int flags;
		public UUID uuid = null;
		public int index, count;
		public short shortA, shortB;
		public byte[] bytes = null;
		public boolean hidden = false;
		public boolean dirty = false;
		public boolean valid = false;
		public boolean optional = false;
		public boolean enabled, wasEnabled, pending;
		public int min, max;
		public short minIndex, maxIndex;

		@Override
		public final boolean equals(Object o) {
			// Two attributes compare equal exactly when their byte arrays hold the same contents,
			// whatever their type or value; two attributes whose bytes are both null are equal
			// too.
			return o instanceof Attribute ? (Arrays.equals(((Attribute)o).bytes, bytes)) : super.equals(o);
		}

		/**
		 * True when bit 0 of flags is set: flags 3 gives true, flags 2 false.
		 */
		public final boolean isFlagged() {
			return (flags & 0x1) == 0x1;
		}

		public abstract byte getType();

		public abstract Object getValue();

		public abstract void setValue(Object newValue);
	}

	public static final class BooleanValue extends Attribute {
		public Boolean value;

		@Override
		public final byte getType() {
			return BOOLEAN;
		}

		@Override
		public final Object getValue() {
			return value;
		}

		@Override
		public final void setValue(Object newValue) {
			// The cast throws ClassCastException for a value of another type, while null is
			// accepted; the other two subclasses behave the same way.
			value = (Boolean)newValue;
		}
	}

	public static final class IntValue extends Attribute {
		public Integer value;

		@Override
		public final byte getType() {
			return INT;
		}

		@Override
		public final Object getValue() {
			return value;
		}

		@Override
		public final void setValue(Object newValue) {
			value = (Integer)newValue;
		}
	}

	public static final class StringValue extends Attribute {
		public String value;

		@Override
		public final byte getType() {
			return STRING;
		}

		@Override
		public final Object getValue() {
			return value;
		}

		@Override
		public final void setValue(Object newValue) {
			value = (String)newValue;
		}
	}

	/**
	 * Fills every table slot up front so lookups never meet null: indices below 26 get plain
	 * Source objects and 26 upwards DistributedSource objects, which is what lets code cast
	 * sources[i] to DistributedSource whenever Source.isInputIndex(i) holds.
	 */
	public ZoneManager() {
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		for (int i = 0; i < zones.length; i++)
			zones[i] = new Zone(i);
		for (int i = 0; i < presets.length; i++)
			presets[i] = new Preset(i);
		for (int i = 0; i < FIRST_DISTRIBUTED_SOURCE; i++)
			sources[i] = new Source(i);
		for (int i = FIRST_DISTRIBUTED_SOURCE; i < sources.length; i++)
			sources[i] = new DistributedSource(i);
	}

	public final void addZoneSet(ZoneSet zoneSet) {
		synchronized (zoneSets) {
			zoneSets.add(zoneSet);
		}
	}

	/**
	 * Scans under the zoneSets lock and returns the first registered set whose members include the
	 * zone, or null.
	 */
	public final ZoneSet findZoneSet(Zone zone) {
		synchronized (zoneSets) {
			for (ZoneSet group : zoneSets)
				if (group.zones.contains(zone))
					return group;
		}
		return null;
	}

	public final boolean flags[] = new boolean[32];
	public final Zone zones[] = new Zone[MAX_ZONES];
	public final Preset presets[] = new Preset[MAX_PRESETS];
	public final Source sources[] = new Source[MAX_SOURCE_ENTRIES];
	public final ArrayList<ZoneSet> zoneSets = new ArrayList<ZoneSet>();
	/**
	 * Index of the zone chosen through setActiveZone, -1 until one is.
	 */
	public int lastZone = -1;
	/**
	 * Index of the zone selected on a page through selectZone, -1 when none.
	 */
	public int currentZone = -1;
	public boolean ready = false;
	public boolean changed = false;
	public boolean paused = false;
	public ZoneSet pending = null;
	public boolean locked = false;
	/**
	 * Routes compare by device and value only, so the set holds one route per such pair; lookups
	 * read it under its own lock.
	 */
	public final HashSet<Route> routes = new HashSet<Route>();
	public final HashSet<NetworkEvent.NetworkListener> listeners = new HashSet<NetworkEvent.NetworkListener>();
	/**
	 * Packets no player accepted, each prefixed with the sender and zone bytes; routeMediaPacket
	 * caps it at 32.
	 */
	public final ArrayDeque<byte[]> pendingMessages = new ArrayDeque<byte[]>();
	/**
	 * Time in milliseconds of the latest buffering, or -1 when nothing was buffered since the last
	 * clear.
	 */
	public long lastBufferedTime = -1;

	/**
	 * One output zone. Its selection is held as sourceIndex plus alternateIndex: when a
	 * distributed source linked to this zone's bound input is chosen, sourceIndex holds the local
	 * source it links to and alternateIndex the distributed index; otherwise alternateIndex is -1
	 * or the distributed source that links to the chosen local one.
	 */
	public final class Zone {
		public final int index;
		public int volume = 160;
		public boolean muted = false;
		public byte mode;
		public boolean locked = false;
		public boolean visible = false;
		public boolean pinned;
		public boolean selected;
		public boolean linked;
		public boolean enabled = true;
		public boolean powered;
		public boolean dirty;
		public int maxVolume = 160, balance, maxBass, minVolume;
		public boolean optionEnabled;
		public byte optionFlags;
		public boolean grouped, receivesVolume = true, receivesPfl = true;
		/**
		 * Device the zone is bound to; link matching in routes, source names and distributed
		 * sources compares against this reference.
		 */
		public CommandHolder boundInput;
		public int sourceIndex = 0;
		public int alternateIndex = -1;
		public ZoneGroup group;

		public byte groupState;
		public String name;
		public int effectType;
		public int treble;
		public int bass;
		public int channel;
		public final int[] levels = new int[16];
		public int mediaClass;
		public int mediaId;
		public ArbitraryCommandState commandState;

		public Zone(int i) {
			index = i;
		}

		/**
		 * Returns the distributed source behind the selection: sourceIndex first if it lies in 26
		 * to 57, then alternateIndex, else null.
		 */
		public final DistributedSource getMediaSource() {
			return Source.isInputIndex(sourceIndex) ? (DistributedSource) sources[sourceIndex] : Source.isInputIndex(alternateIndex) ? (DistributedSource) sources[alternateIndex] : null;
		}

		/**
		 * Picks the source that currently plays: a media local source when no distributed source
		 * applies, a distributed source that counts as media, or the local source when a route for
		 * this zone exists; null otherwise.
		 */
		public final Source getActiveSource() {
			Source source = getSource();
			DistributedSource dsource = getMediaSource();

			if (dsource == null && source.isMediaSource())
				return source;
			if (dsource != null && dsource.isMediaSource())
				return dsource;
			if (source.findRouteValue(index) >= 0)
				return source;
			return null;
		}

		/**
		 * When sourceIndex itself is a distributed index and alternateIndex is set, the alternate
		 * entry is used; in every other case sourceIndex is.
		 */
		public final Source getSource() {
			return sources[Source.isInputIndex(sourceIndex) && alternateIndex != -1 ? alternateIndex : sourceIndex];
		}

		public final String getDisplayName(Context context) {
			// Falls back to the zone string plus a number, with zone 0 shown as 96: zone 0 gives
			// the string followed by 96, zone 5 the string followed by 5.
			return (name != null && !name.equals("")) ? name : context.getString(R.string.zone) + (index == 0 ? 96 : index);
		}

		/**
		 * Returns the value of the first route keyed by the current source that contains this
		 * zone, or contains another zone sharing its bound input, or one where both inputs are
		 * unlinked for that source, or one whose input is the distributed source's link; -1 when
		 * none matches.
		 */
		public final int getRouteValue() {
			Source source = getSource();
			DistributedSource dsource = getMediaSource();
			synchronized (instance.routes) {
				for (Route route : routes) {
					if (route.key == source.index)
						if (route.members[index])
							return route.value;
						else if (boundInput != null)
							for (Zone zone : zones)
								if (route.members[zone.index] && (boundInput == zone.boundInput || (!source.isLinked(boundInput) && !source.isLinked(zone.boundInput)) || dsource != null && dsource.zoneLink == zone.boundInput))
									return route.value;
				}
			}
			return -1;
		}

		/**
		 * Fires session actions for a key, choosing a table by the class of the given device:
		 * null, type 5, type 20 or virtual devices are class 0, type 9 class 2, every other type
		 * class 1. Returns whether the key was consumed.
		 */
		public final boolean announceKey(CommandHolder zone, int key) {
			int zoneClass = zone == null ? 0 : zone.type == 9 ? 2 : zone.type == 5 || zone.type == 20 || zone.isVirtual() ? 0 : 1;
			if (zoneClass != 0) {
				switch (zoneClass) {
					default:
						break;
					case 1:
						switch (key) {
							// Key 16 fires its action but still falls through to return false,
							// unlike keys 18 to 25.
							case 16:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[17], null);
								break;
							case 18:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[13], null);
								return true;
							case 19:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[14], null);
								return true;
							case 20:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[19], null);
								return true;
							case 21:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[20], null);
								return true;
							case 22:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[21], null);
								return true;
							case 23:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[22], null);
								return true;
							case 24:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[23], null);
								return true;
							case 25:
								JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[24], null);
								return true;
						}
						break;
					case 2:
						if (key == 36 || key == 37) {
							JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[15], null);
							return true;
						} else if (key == 43) {
							JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[16], null);
							return true;
						}
						break;
				}
				return false;
			} else if (key >= 0 && key <= 11) {
				// Class 0 fires action 12 first, then an action by key: keys 0 to 11 use the key
				// itself, keys 18 to 26 use key minus 18, so key 20 fires actions 12 and 2. Class
				// 0 returns true even for keys outside both ranges.
				JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[12], null);
				JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[key - 12 + 12], null);
			} else if (key >= 18 && key <= 26) {
				JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[12], null);
				JalrarenHelper.handleLink(JalrarenHelper.session.sessionHandle.rmsActions[key - 18 + 0], null);
			}
			return true;
		}

		/**
		 * Returns the position, not the key, of the stored name for this zone, scanning from the
		 * last entry; an entry for another zone also matches when that zone shares this zone's
		 * bound input or neither input is linked for the source. Gives -1 when none matches; the
		 * position feeds names.valueAt in selectSourceIndex.
		 */
		public final int findSourceKey(Source source) {
			for (int k = source.names.size() - 1; k >= 0; k--) {
				int key = source.names.keyAt(k);
				if (key == index)
					return k;
				if (key < ZoneManager.MAX_ZONES) {
					CommandHolder input = zones[key].boundInput;
					if (input != null && (input == boundInput || (!source.isLinked(input) && !source.isLinked(boundInput))))
						return k;
				}
			}

			return -1;
		}

		/**
		 * Works the source link out again after the distributed sources or the device of the zone
		 * changed.
		 */
		public final void refresh() {
			// Passing the distributed index when one is set makes setSourceIndex resolve the link
			// afresh; players are notified even when nothing changed, since setSourceIndex only
			// notifies on a change.
			if (!setSourceIndex(alternateIndex != -1 ? alternateIndex : sourceIndex, -1))
				notifyPlayers();
		}

		public final void notifyPlayers() {
			synchronized (listeners) {
				for (Object object : listeners)
					if (object instanceof JalrarenMediaPlayer)
						((JalrarenMediaPlayer) object).onItemStateChanged(index);
			}
		}

		/**
		 * Applies a source chosen by the user, then runs the matching link action and announces a
		 * key. In a shared zone set every member zone takes the source.
		 */
		public final void selectSourceIndex(int source) {
			DistributedSource msource = Source.isInputIndex(source) ? (DistributedSource) sources[source] : null;
			int key;

			// a source is applied unless it is already selected and its link is unchanged
			boolean update = source != sourceIndex && source != alternateIndex;
			// Reselecting the same local source still counts as a change when the distributed
			// source in alternateIndex is now linked to a different device than this zone's.
			if (!update && msource == null && alternateIndex != -1) {
				DistributedSource linked = (DistributedSource) instance.sources[alternateIndex];
				update = linked != null && linked.zoneLink != boundInput;
			}

			// When nothing changes, the distributed source already behind the zone is used for the
			// link action below.
			if (update) {
				ZoneSet set = instance.zoneSetAt(index);
				if (set != null && set.shared)
					for (Zone zone : set.zones)
						zone.setSourceIndex(source, -1);
				else
					setSourceIndex(source, -1);
			} else
				msource = getMediaSource();

			// With no session nothing is sent. The stored name action of the distributed source is
			// preferred when a distributed index was requested, otherwise that of the resolved
			// source; then a key is announced: the media source index, the distributed source's
			// link index, a type 9 device's own mode, or the route value as the fallback.
			if (JalrarenHelper.session != null) {
				Source stypes = getSource();

				if (msource != null && Source.isInputIndex(source) && (key = findSourceKey(msource)) != -1)
					JalrarenHelper.handleLink(msource.names.valueAt(key), null);
				else if ((key = findSourceKey(stypes)) != -1)
					JalrarenHelper.handleLink(stypes.names.valueAt(key), null);

				if (msource == null && stypes.isMediaSource())
					announceKey(boundInput, stypes.index);
				else if (msource != null && msource.isMediaSource())
					announceKey(msource.zoneLink, msource.linkedIndex);
				else if (boundInput != null && boundInput.type == 9) {
					 // getState here may be the base lookup, which returns null when no state is
					 // bound, hence the check.
					 Source.SourceState mstate = stypes.getState(boundInput);
					 if (mstate == null || !announceKey(boundInput, mstate.mode))
						 announceKey(null, getRouteValue());
				} else
					announceKey(null, getRouteValue());
			}
		}

		/**
		 * Stores a source choice and returns true when anything changed, notifying players; linked
		 * -1 lets the method derive alternateIndex itself, any other value is stored as is.
		 */
		public final boolean setSourceIndex(int source, int linked) {
			// A change is also forced when the current distributed source is now linked to another
			// device than this zone's.
			if (source != sourceIndex || (linked != -1 && linked != alternateIndex) || (getMediaSource() != null && getMediaSource().zoneLink != boundInput)) {
				sourceIndex = source;
				if (linked == -1) {
					// Choosing 30 whose linkedIndex is 19 and whose link is this zone's device
					// gives sourceIndex 19 and alternateIndex 30; with another link, sourceIndex
					// stays 30 and alternateIndex becomes -1.
					if (Source.isInputIndex(source)) {
						DistributedSource msource = (DistributedSource) sources[source];
						if (msource.zoneLink == boundInput && msource.linkedIndex != -1) {
							sourceIndex = msource.linkedIndex;
							alternateIndex = source;
						} else
							alternateIndex = -1;
					} else {
						alternateIndex = -1;
						// For a local source the first distributed source linked to this device
						// and pointing at that source becomes the alternate, so choosing 19 in the
						// case above again yields alternateIndex 30.
						for (int k = FIRST_DISTRIBUTED_SOURCE; k < sources.length; k++) {
							DistributedSource msource = (DistributedSource) sources[k];
							if (msource.zoneLink == boundInput && msource.linkedIndex == source) {
								alternateIndex = k;
								break;
							}
						}
					}
				} else
					alternateIndex = linked;
				notifyPlayers();
				return true;
			}
			return false;
		}
	}

	public static final class Preset {
		public final int slot;
		public boolean selected = false;
		public String label;

		public Preset(int s) {
			slot = s;
		}

		public final String getLabel(Context context) {
			// Falls back to the preset string plus a letter from the slot: slot 0 gives A, slot 14
			// gives O.
			return label != null && !label.equals("") ? label : (context.getString(R.string.preset) + (char) (slot + 65));
		}
	}

	/**
	 * A selectable input. Per-device state lives in states keyed by the CommandHolder, and names
	 * maps a zone index to the action link sent when that zone selects this source.
	 */
	public static class Source {
		public static final class SourceState {
			public boolean enabled = true;
			public byte shortValue;
			public boolean linked;
			public byte mode;
			public int priority;
			public String label, name;
			public boolean receive, asciify;
			public String feedback;
		}

		public final HashMap states = new HashMap();
		public final SparseArray<String> names = new SparseArray<String>();
		public final int index;

		public Source(int i) {
			index = i;
		}

		/**
		 * Rewrites the whole per-layout preferences file, one entry per stored name keyed as
		 * source index, colon, zone index, such as 3:5; bindState reads the same keys back.
		 */
		public static void saveSources() { // save action source link names
			SharedPreferences.Editor se = JalrarenApplication.appContext.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":SourceSelectActions", Context.MODE_PRIVATE).edit().clear();

			for (int s = 0; s < getInstance().sources.length; s++) {
				Source source = getInstance().sources[s];
				for (int z = source.names.size() - 1; z >= 0; z--) {
					int zone = source.names.keyAt(z);
					se.putString(source.index + ":" + zone, source.names.valueAt(z));
				}
			}

			se.apply();
		}

		/**
		 * Fills an empty or missing name by index: 0 to 15 give the source string plus index + 1,
		 * 16 the AirPlay string, 18 the media string alone, 19 to 25 the media string plus index -
		 * 17 (19 gives 2); 17 and higher indices keep the stored name, which may be null.
		 */
		public String getSourceName(Context context, CommandHolder input) {
			SourceState state = (SourceState) states.get(input);
			String label = state == null ? null : state.name;
			switch (index) {
				default:
					if (index > MEDIA_BASE_INDEX && index < MEDIA_BASE_INDEX + MAX_MEDIA_SOURCES)
						if (label == null || label.equals(""))
							label = context.getString(R.string.media) + " " + (index - MEDIA_BASE_INDEX + 1);
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if (label == null || label.equals(""))
						label = context.getString(R.string.source) + (index + 1);
					break;
				case 16:
					if (label == null || label.equals(""))
						label = context.getString(R.string.airplay);
					break;
				case 17:
					break;
				case 18:
					if (label == null || label.equals(""))
						label = context.getString(R.string.media);
					break;
			}
			return label;
		}

		public SourceState getState(CommandHolder input) {
			return (SourceState) states.get(input);
		}

		/**
		 * Missing state reads as priority 0, and likewise as shortValue 0 below; isEnabled treats
		 * missing state as enabled and isLinked as not linked.
		 */
		public final int getPriority(CommandHolder input) {
			SourceState state = (SourceState) states.get(input);
			return state == null ? 0 : state.priority;
		}

		/**
		 * Same matching as Zone.getRouteValue, but keyed by this source's index instead of the
		 * zone's current source.
		 */
		public int findRouteValue(int zone) { // check routes
			Zone z = instance.zones[zone];
			DistributedSource dsource = z.getMediaSource();
			synchronized (instance.routes) {
				for (ZoneManager.Route route : instance.routes)
					if (route.key == index)
						if (route.members[z.index])
							return route.value;
						else if (z.boundInput != null)
							for (ZoneManager.Zone zindex : instance.zones)
								if (route.members[zindex.index] && (z.boundInput == zindex.boundInput || (!isLinked(z.boundInput) && !isLinked(zindex.boundInput)) || dsource != null && dsource.zoneLink == zindex.boundInput))
									return route.value;
			}
			return -1;
		}

		public final short getShortValue(CommandHolder input) {
			SourceState state = (SourceState) states.get(input);
			return state == null ? 0 : ((short) state.shortValue);
		}

		public final boolean isEnabled(CommandHolder input) {
			SourceState state = (SourceState) states.get(input);
			return state == null || state.enabled;
		}

		public final boolean isLinked(CommandHolder input) {
			SourceState link = (SourceState) states.get(input);
			return link != null && link.linked;
		}

		/**
		 * For a plain source these setters do nothing until bindState has stored a state; a
		 * distributed source creates one on demand.
		 */
		public final void setPriority(int priority, CommandHolder input) {
			SourceState state = getState(input);
			if (state != null)
				state.priority = priority;
		}

		public final void setShortValue(byte value, CommandHolder input) {
			SourceState state = getState(input);
			if (state != null)
				state.shortValue = value;
		}

		/**
		 * Binds a device's state, then loads saved name actions for this source, keeping only
		 * zones whose bound input is already this exact device; zones bound later get no names
		 * from this call.
		 */
		public final void bindState(CommandHolder input, SourceState state) {
			states.put(input, state);
			// read source input actions
			for (Map.Entry<String, ?> entry : JalrarenApplication.appContext.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":SourceSelectActions", Context.MODE_PRIVATE).getAll().entrySet()) {
				String[] param = JalrarenHelper.splitChar(entry.getKey(), ':', 2);
				if (Integer.parseInt(param[0]) != index)
					continue;
				int zi = Integer.parseInt(param[1]);
				// Keys naming a zone index of 96 or more are ignored.
				if (zi < MAX_ZONES) {
					CommandHolder link = instance.zones[zi].boundInput;
					if (link != null && link == input)
						names.put(zi, (String) entry.getValue());
				}
			}
		}

		/**
		 * The analogue inputs 0 to 15.
		 */
		public final boolean isLocal() {
			return index < 16;
		}

		/**
		 * Media sources are indices 18 to 25; DistributedSource overrides this test.
		 */
		public boolean isMediaSource() {
			return index >= MEDIA_BASE_INDEX && index < MEDIA_BASE_INDEX + MAX_MEDIA_SOURCES;
		}

		/**
		 * True for the distributed indices 26 to 57.
		 */
		public static boolean isInputIndex(int sourceIndex) {
			return sourceIndex >= FIRST_DISTRIBUTED_SOURCE && sourceIndex < MAX_SOURCE_ENTRIES;
		}

		public static boolean isMediaIndex(int sourceIndex) {
			return sourceIndex >= 32 && sourceIndex <= 63;
		}
	}

	/**
	 * A source shared over the network; zoneLink is the device it is linked to and linkedIndex the
	 * local source index it stands for, -1 when unlinked.
	 */
	public final class DistributedSource extends Source {
		public CommandHolder zoneLink = null;
		public int linkedIndex = -1;
		public boolean flagged = false;

		public DistributedSource(int i) {
			super(i);
		}

		/**
		 * Unlike the base, never returns null: a missing state is created and stored, so
		 * setPriority and setShortValue always take effect here.
		 */
		@Override
		public final SourceState getState(CommandHolder input) { // force return a state object
			SourceState state = super.getState(input);

			if (state == null) {
				state = new SourceState();
				states.put(input, state);
			}
			return state;
		}

		@Override
		public final String getSourceName(Context context, CommandHolder input) {
			SourceState state = (SourceState) states.get(input);
			String label = state == null ? null : state.name;

			return (label == null || label.equals("")) ? context.getString(R.string.distributed_source) + (index - FIRST_DISTRIBUTED_SOURCE + 1) : label;
		}

		/**
		 * Routes belong to the linked local source; an unlinked distributed source reports -1.
		 */
		@Override
		public final int findRouteValue(int zone) {
			return linkedIndex != -1 ? sources[linkedIndex].findRouteValue(zone) : -1;
		}

		/**
		 * Media when linked to a type 5 or type 20 device, or when the linked index is one of the
		 * media sources 18 to 25.
		 */
		@Override
		public final boolean isMediaSource() {
			return zoneLink != null && (zoneLink.type == 5 || zoneLink.type == 20) ||
					linkedIndex >= MEDIA_BASE_INDEX && linkedIndex < MEDIA_BASE_INDEX + MAX_MEDIA_SOURCES;
		}

		/**
		 * True when unlinked or without a device; for devices other than types 5 and 20 it reports
		 * whether the linked source is enabled for the first zone input with the same id, and type
		 * 5, type 20 or no such zone gives false.
		 */
		public final boolean isSourceActive() { // find if the zone link is enabled
			if (linkedIndex == -1 || zoneLink == null)
				return true;
			if (zoneLink.type != 5 && zoneLink.type != 20)
				for (Zone zone : zones) {
					CommandHolder link = zone.boundInput;
					if (link != null && link.id == zoneLink.id)
						return sources[linkedIndex].isEnabled(link);
				}
			return false;
		}
	}

	/**
	 * A set of zones acting together; clones serve as undo snapshots.
	 */
	public final class ZoneSet implements Cloneable {
		/**
		 * Copy-on-write lets loops over the members run while members change.
		 */
		public Set<Zone> zones = new CopyOnWriteArraySet<Zone>();
		/**
		 * When shared, selectSourceIndex applies a source to every member.
		 */
		public boolean shared = true;
		public boolean locked = false;
		public boolean dirty = false;
		public boolean active = false;

		public final Zone findZone(int index) {
			for (Zone zone : zones)
				if (zone.index == index)
					return zone;
			return null;
		}

		public final void addZone(int index) {
			zones.add(ZoneManager.this.zones[index]);
		}

		/**
		 * A set left with fewer than two zones removes itself from the manager's list.
		 */
		public final void removeZone(Zone zone) {
			zones.remove(zone);
			if (zones.size() < 2)
				synchronized (ZoneManager.this.zoneSets) {
					ZoneManager.this.zoneSets.remove(this);
				}
		}

		public final void removeZoneAt(int index) {
			removeZone(ZoneManager.this.zones[index]);
		}

		/**
		 * Shallow copy with its own member set, so later membership changes don't reach the
		 * snapshot; since the class implements Cloneable, the catch is not reached.
		 */
		@Override
		public final ZoneSet clone() { // get a clone for undo
			try {
				ZoneSet set = (ZoneSet)super.clone();
				set.zones = new CopyOnWriteArraySet<Zone>(set.zones);
				return set;
			} catch (CloneNotSupportedException exc) {
				exc.printStackTrace();
				return null;
			}
		}
	}

	public static final class ZoneUpdate { // token of the delayed zone tasks
	}

	/**
	 * Zones receiving a source: key is the source index, members flags each zone, and value is
	 * what route lookups return.
	 */
	public static final class Route {
		public CommandHolder zone;
		public final boolean members[] = new boolean[MAX_ZONES];
		public int value;
		public int key;

		public Route(CommandHolder zindex, int index) {
			zone = zindex;
			value = index;
		}

		/**
		 * Equality uses the device reference and value only, ignoring key and members; takeRoute
		 * relies on it to find the stored instance.
		 */
		@Override
		public final boolean equals(Object object) {
			if (object instanceof Route) {
				Route test = (Route)object;
				return test.zone == zone && test.value == value;
			}
			return false;
		}

		/**
		 * Matches equals: with a null device and value 2 the hash is 2 * 993 + 3589 = 5575.
		 */
		@Override
		public final int hashCode() {
			int hash = 3589 + (zone != null ? zone.hashCode() : 0);
			return value * 993 + hash;
		}
	}

	/**
	 * Registers or removes a listener under the listener lock.
	 */
	@Override
	public final void onStateChanged(NetworkEvent.NetworkListener listener, boolean add) {
		synchronized (listeners) {
			if (add)
				listeners.add(listener);
			else
				listeners.remove(listener);
		}
	}

	/**
	 * Sends the event to every listener, then drops each one whose isActive returns true, which is
	 * how one-shot listeners such as the one in handleLayoutLink finish.
	 */
	public final void notifyAll(NetworkEvent event) {
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext(); ) {
				NetworkEvent.NetworkListener listener = (NetworkEvent.NetworkListener)i.next();
				listener.onEvent(event);
				if (listener.isActive()) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Like notifyAll but delivers only to listeners whose onStatus accepts the event kind;
	 * finished listeners are still dropped.
	 */
	public final void notifyMatching(NetworkEvent event) {
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext(); ) {
				NetworkEvent.NetworkListener listener =  (NetworkEvent.NetworkListener)i.next();
				if (listener.onStatus(event.kind))
					listener.onEvent(event);
				if (listener.isActive()) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Hands raw response bytes to every JalrarenAlarm listener.
	 */
	public final void forwardToAlarms(byte[] data, int start, int datalen) {
		synchronized (listeners) {
			for (Object object : listeners)
				if (object instanceof JalrarenAlarm)
					((JalrarenAlarm)object).parseResponse(data, start, datalen);
		}
	}

	/**
	 * Delivers a media packet to the first matching display of each media player; zone is the
	 * source index the packet concerns and from the sender's zone, 255 or -1 meaning a group
	 * packet.
	 */
	public final void routeMediaPacket(int zone, int from, byte[] data, int start, int datalen) {
		boolean group = from == 255 || from == -1;
		boolean cec;
		// Packets starting with 0x51 are dropped unless bit 7 of their fourth byte is set; those
		// and packets starting with 0x55 take the cec path.
		if (data[start] == 0x51) {
			if ((data[start + 3] & 0x80) == 0)
				return;
			cec = true;
		} else
			cec = data[start] == 0x55;
		boolean routed = false;
		NetworkEvent.NetworkListener snapshot[];

		// Copying the listeners lets parsing run outside the lock.
		synchronized (listeners) {
			snapshot = listeners.toArray(new NetworkEvent.NetworkListener[listeners.size()]);
		}

		for (NetworkEvent.NetworkListener listener : snapshot)
			if (listener instanceof JalrarenMediaPlayer) {
				JalrarenMediaPlayer player = (JalrarenMediaPlayer) listener;
				// A cec packet goes straight to a player with no displays; non-cec packets reach
				// only players with a matching display, so a player without displays gets none.
				if (!cec || !player.applets.isEmpty()) {
					boolean matched = false;
					for (WidgetElement element : (CopyOnWriteArraySet<WidgetElement>) player.applets) {
						if (element.zoneHolder == null)
							continue;
						JalrarenMediaPlayer.TextStyle widget = (JalrarenMediaPlayer.TextStyle) element.zoneHolder;
						// A non-group packet must come from the display's zone. Displays with flag
						// bit 0 need mode equal to zone (skipped for cec); media-index modes need
						// mediaSourceFor(mode) equal to zone; for a group packet zone must be
						// distributed, else this player's remaining displays are skipped, and mode
						// must equal linkedIndex - 18, the link must be the player's connection
						// and differ from the display zone's input; otherwise mode must equal zone
						// - 18, so zone 20 matches mode 2.
						if (!group && from != widget.zoneState.index)
							continue;
						JalrarenMediaPlayer.PlayerState state = widget.zoneState;
						if ((state.flags & 1) != 0) {
							if (state.mode != zone && !cec)
								continue;
						} else if (Source.isMediaIndex(state.mode)) {
							if (SourceRouting.mediaSourceFor(state.mode) != zone)
								continue;
						} else if (group) {
							if (!Source.isInputIndex(zone))
								break;
							DistributedSource dsource = (DistributedSource) sources[zone];
							if (state.mode != dsource.linkedIndex - MEDIA_BASE_INDEX)
								continue;
							int zoneIndex = state.index;
							if (zoneIndex <= -1)
								continue;
							CommandHolder link = dsource.zoneLink;
							if (link != player.connection || link == zones[zoneIndex].boundInput)
								continue;
						} else if (state.mode != zone - MEDIA_BASE_INDEX)
							continue;
						player.parseResponse(data, start, datalen);
						matched = true;
						break;
					}
					if (!matched)
						continue;
				} else
					player.parseResponse(data, start, datalen);
				routed = true;
			}

		// A packet no player took is kept unless on the cec path: two header bytes hold the low 8
		// bits of from and zone, so -1 and 255 both store as 255. At most 32 are kept, the oldest
		// dropped first.
		if (!routed && !cec) {
			byte[] cache = new byte[datalen + 2];

			cache[0] = (byte) (from & 0xff);
			cache[1] = (byte) (zone & 0xff);

			System.arraycopy(data, start, cache, 2, datalen);

			synchronized (pendingMessages) {
				if (pendingMessages.size() >= 32)
					pendingMessages.removeFirst();
				pendingMessages.add(cache);
				lastBufferedTime = System.currentTimeMillis();
			}
		} else if (lastBufferedTime != -1 && lastBufferedTime + 10000 < System.currentTimeMillis()) {
			// Once delivery works again, a buffer last filled more than 10 seconds ago is
			// discarded.
			lastBufferedTime = -1;
			synchronized (pendingMessages) {
				pendingMessages.clear();
			}
		}
	}

	/**
	 * The page may adjust the index, so its selectedIndex, not z, becomes currentZone. Moving to a
	 * zone with a different bound input, or to none, schedules an immediate refresh on the main
	 * activity, and the host's action link runs unless it is the same string object as
	 * zoneChangeAction.
	 */
	public final void selectZone(Activity activity, Page2 page, int z) {
		if (page == null)
			return;
		else
			page.selectIndex(z);
		if (currentZone != page.selectedIndex) {
			if (currentZone != -1 && zones[currentZone].boundInput != null && (page.selectedIndex == -1 || zones[page.selectedIndex].boundInput != zones[currentZone].boundInput) && activity instanceof MainActivity)
				((MainActivity)activity).scheduleRefresh(0);
			currentZone = page.selectedIndex;
			if (page.host.filePath != null && page.host.filePath != page.host.zoneChangeAction)
				handleLayoutLink(page.host.filePath, true);
		}
	}

	/**
	 * Same pattern for the active zone, running the session's zone change action without marking
	 * the model changed.
	 */
	public final void setActiveZone(Activity activity, AppState host, int z) {
		if (lastZone != z) {
			if (lastZone != -1 && zones[lastZone].boundInput != null && zones[z].boundInput != zones[lastZone].boundInput && activity instanceof MainActivity)
				((MainActivity)activity).scheduleRefresh(0);
			lastZone = z;

			if (host.sessionHandle.zoneChangeAction != null)
				handleLayoutLink(host.sessionHandle.zoneChangeAction, false);
		}
	}

	/**
	 * Splits the link into up to five pieces from group 1 of each match; with fewer than two
	 * pieces nothing happens.
	 */
	private void handleLayoutLink(String label, boolean markChanged) {
		Matcher matcher;
		String[] pieces = new String[5];

		matcher = JalrarenHelper.pattern.matcher(label);
		int count = 0;

		while (matcher.find()) {
			pieces[count] = matcher.group(1);
			count++;
		}

		if (count > 1) {
			int action = CommandUtils.parseCommandType(pieces[0]);
			// For command types 1 and 7 a one-shot listener waits for event kind 268435458; if
			// that event comes from this manager it sets JalrarenHelper.readyFlag and, when
			// markChanged is set, changed. It is registered before the dispatch, so the event
			// cannot arrive before the listener exists.
			if (action == 1 || action == 7) {
				NetworkEvent.NetworkListener mListener = new NetworkEvent.NetworkListener() {
					private boolean done = false;

					@Override
					public final void onEvent(NetworkEvent event) {
						if (event.kind == 268435458) {
							done = true;
							if (event.getSource() == ZoneManager.this) {
								JalrarenHelper.readyFlag = true;
								if (markChanged)
									changed = true;
							}
						}
					}

					@Override
					public final boolean isActive() {
						return done;
					}

					@Override
					public final boolean onStatus(int status) {
						return status == 268435458;
					}
				};

				onStateChanged(mListener, true); // listen for ready flag
			}
			JalrarenHelper.dispatchOnUi(count, pieces, action, this);
		}
	}

	/**
	 * Removes and returns the stored route equal to item, same device and value, so the caller
	 * gets its key and members; null when none.
	 */
	public final Route takeRoute(Route item) {
		for (Iterator it = routes.iterator(); it.hasNext(); ) {
			Route route = (Route)it.next();
			if (item.equals(route)) {
				it.remove();
				return route;
			}
		}
		return null;
	}

	/**
	 * Offers each buffered packet to the player with the same rules as routeMediaPacket, passing
	 * the bytes after the two-byte header; the buffer is left intact, so later players can receive
	 * the same packets.
	 */
	public final void replayBuffered(JalrarenMediaPlayer player) {
		synchronized (pendingMessages) {
			for (byte[] data : pendingMessages) {
				int from = data[0] & 0xff;
				// zone is read as a signed byte, which covers all source indices, since they stay
				// below 128.
				int zone = data[1];
				boolean group = from == 255;
				for (WidgetElement element : (CopyOnWriteArraySet<WidgetElement>) player.applets) {
					if (element.zoneHolder == null)
						continue;
					JalrarenMediaPlayer.TextStyle widget = (JalrarenMediaPlayer.TextStyle) element.zoneHolder;
					if (!group && from != widget.zoneState.index)
						continue;
					JalrarenMediaPlayer.PlayerState state = widget.zoneState;
					if ((state.flags & 1) != 0) {
						if (state.mode != zone)
							continue;
					} else if (Source.isMediaIndex(state.mode)) {
						if (SourceRouting.mediaSourceFor(state.mode) != zone)
							continue;
					} else if (group) {
						if (!Source.isInputIndex(zone))
							break;
						DistributedSource dsource = (DistributedSource) sources[zone];
						if (state.mode != dsource.linkedIndex - MEDIA_BASE_INDEX)
							continue;
						int zoneIndex = state.index;
						if (zoneIndex <= -1)
							continue;
						CommandHolder link = dsource.zoneLink;
						if (link != player.connection || link == zones[zoneIndex].boundInput)
							continue;
					} else if (state.mode != zone - MEDIA_BASE_INDEX)
						continue;
					player.parseResponse(data, 2, data.length - 2);
					break;
				}
			}
		}
	}

	/**
	 * Null for negative indices or 96 and above.
	 */
	public final ZoneSet zoneSetAt(int index) {
		return index < 0 ? null : (index < MAX_ZONES ? findZoneSet(zones[index]) : null);
	}

	/**
	 * A named, coloured group of zones. matchCount and each zone's groupState are scratch counters
	 * that the static passes reset and reuse while holding the lock on the zones array.
	 */
	public static final class ZoneGroup { // zone group data
		public int activeColour, inactiveColour;
		public String name;
		public int index;
		public byte matchCount;
		public byte loadState = 0;
		public int value;

		/**
		 * A group left with fewer than two zones is dissolved.
		 */
		public static void removeUnused(ZoneManager zoneManager) {
			// Three passes: zero each group's count, count the zones per group, then clear the
			// reference of every zone whose group counted under two.
			synchronized (zoneManager.zones) {
				for (Zone zone : zoneManager.zones)
					if (zone.group != null)
						zone.group.matchCount = 0;
				for (Zone zone : zoneManager.zones)
					if (zone.group != null)
						zone.group.matchCount++;
				for (Zone zone : zoneManager.zones)
					if (zone.group != null && zone.group.matchCount < 2)
						zone.group = null;
			}
		}

		/**
		 * Numbers the groups in the order of their first zones.
		 */
		public final void assignOrder(ZoneManager zoneManager) {
			// Indices start at 0 in zone order; the instance it is called on plays no part.
			ArrayList<ZoneGroup> seen = new ArrayList<ZoneGroup>();
			for (Zone zone : zoneManager.zones)
				if (zone.group != null && !seen.contains(zone.group)) {
					zone.group.index = seen.size();
					seen.add(zone.group);
				}
		}

		/**
		 * Finds the group that a saved list of zone indices refers to; null for a null list or
		 * when no group qualifies.
		 */
		public static ZoneGroup findActiveGroup(ZoneManager zoneManager, Integer zones[]) {
			ZoneGroup activeGroup = null;
			if (zones != null)
				synchronized (zoneManager.zones) {
					for (Integer zone : zones) // clear zone test flag
						if (zoneManager.zones[zone].group != null) {
							zoneManager.zones[zone].group.matchCount = 0;
							zoneManager.zones[zone].groupState = 0;
						}
					// Each group is counted once: its first listed zone counts every listed zone
					// of that group, itself included, and marks them so they aren't counted again.
					for (Integer zone : zones) // count the zones of each group
						if (zoneManager.zones[zone].group != null && zoneManager.zones[zone].groupState == 0)
							for (Integer test : zones)
								if (zoneManager.zones[zone].group == zoneManager.zones[test].group) {
									zoneManager.zones[test].group.matchCount++;
									zoneManager.zones[test].groupState = 1;
								}
					// The first group holding at least half the list, rounded by Math.round, wins:
					// 4 zones need 2, 5 zones need 3. Its count is then redone over listed
					// unpinned zones, and a member of an active zone set zeroes the groupState of
					// the whole set so the set counts once; fewer than 2 then gives null.
					for (Integer zone : zones) // find a group holding at least half of the zones
						if (zoneManager.zones[zone].group != null && zoneManager.zones[zone].group.matchCount >= Math.round(zones.length * 0.5f)) {
							activeGroup = zoneManager.zones[zone].group;
							activeGroup.matchCount = 0;
							for (Integer test : zones)
								if (activeGroup == zoneManager.zones[test].group && !zoneManager.zones[test].pinned && zoneManager.zones[test].groupState == 1) {
									activeGroup.matchCount++;
									ZoneSet set = zoneManager.findZoneSet(zoneManager.zones[test]);
									if (set != null && set.active)
										for (Zone zone1 : set.zones)
											zone1.groupState = 0;
								}
							break;
						}
					if (activeGroup != null && activeGroup.matchCount < 2)
						activeGroup = null;
				}
			return activeGroup;
		}

		/**
		 * Drops the group of any zone with no later zone in the same group outside its active zone
		 * set. Later partners are marked 0 and skipped, so for zones 3 and 7 in one group without
		 * sets, zone 3 keeps the group through zone 7, and zone 7 keeps it untested.
		 */
		public static void regroupZones(ZoneManager zoneManager) {
			synchronized (zoneManager.zones) { // clear regroup flags
				for (int z1 = 0; z1 < zoneManager.zones.length; z1++)
					zoneManager.zones[z1].groupState = 1;
				for (int z1 = 0; z1 < zoneManager.zones.length; z1++)
					if (zoneManager.zones[z1].groupState == 1 && zoneManager.zones[z1].group != null) {
						ZoneSet set = zoneManager.findZoneSet(zoneManager.zones[z1]);
						if (set != null && !set.active)
							set = null;
						boolean included = false;
						for (int z2 = z1 + 1; z2 < zoneManager.zones.length; z2++)
							if (zoneManager.zones[z2].groupState == 1 && zoneManager.zones[z1].group == zoneManager.zones[z2].group) {
								zoneManager.zones[z2].groupState = 0;
								if (set == null || !set.zones.contains(zoneManager.zones[z2]))
									included = true;
							}
						if (!included)
							zoneManager.zones[z1].group = null;
					}
			}
		}

		/**
		 * Rewrites the group preferences: a group is saved only if at least two unpinned zones
		 * count for it, an active zone set counting once; those counted zones get groupState 2,
		 * which writeGroup uses to build the key.
		 */
		public static void saveGroups(ZoneManager zoneManager) { // persist zone group data
			SharedPreferences.Editor se = JalrarenApplication.appContext.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":ZoneGroupSettings", Context.MODE_PRIVATE).edit().clear();

			synchronized (zoneManager.zones) {
				for (int z1 = 0; z1 < zoneManager.zones.length; z1++)
					if (zoneManager.zones[z1].group != null) {
						zoneManager.zones[z1].groupState = 1;
						zoneManager.zones[z1].group.matchCount = 0;
					}
				for (int z1 = 0; z1 < zoneManager.zones.length; z1++)
					if (zoneManager.zones[z1].groupState == 1 && zoneManager.zones[z1].group != null && !zoneManager.zones[z1].pinned) {
						zoneManager.zones[z1].group.matchCount++;
						ZoneSet set = zoneManager.findZoneSet(zoneManager.zones[z1]);
						if (set != null && set.active)
							for (Zone zone : set.zones)
								zone.groupState = 0;
						zoneManager.zones[z1].groupState = 2;
					}
				for (int z1 = 0; z1 < zoneManager.zones.length; z1++)
					if (zoneManager.zones[z1].group != null && zoneManager.zones[z1].group.matchCount >= 2) {
						// Zeroing the count after the first write keeps later zones of the same
						// group from writing it again.
						zoneManager.zones[z1].group.matchCount = 0;
						zoneManager.zones[z1].group.writeGroup(zoneManager, se);
					}
			}

			se.apply();

			// Each stored container override is then reloaded and saved again; keys are a host
			// order and a container id separated by a colon, and the order value picks host views,
			// layout host views or pages, pages also updating their parent page. The loop runs
			// over a copy of the stored set.
			AppState session = JalrarenHelper.session;
			if (session != null) { // update active hosted containers
				Context context = JalrarenApplication.appContext;
				Container.ContainerVisitor visitor = Container.clearSelectionAction;
				SharedPreferences sp = context.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":UserInterfaceOverride", Context.MODE_PRIVATE);
				Set<String> sessionOverrides = sp.getStringSet("ContainersHostingOverrides", null);

				if (sessionOverrides != null) {
					for (String key : new HashSet<String>(sessionOverrides)) {
						String keys[] = JalrarenHelper.splitChar(key, ':', 2);
						int q = Integer.parseInt(keys[0]);
						int id = Integer.parseInt(keys[1]);

						if (q > 458745) {
							for (HostView host : session.hostViews)
								if (host.zOrder == q) {
									Container container = host.detach.findById(id);
									if (container != null && container.loadZoneGroupOverrides(sp, key))
										container.saveZoneGroupOverrides(sp, key);
									break;
								}
						} else if (q > 393210) {
							for (LayoutHostView host : session.layoutHostViews)
								if (host.zOrder == q) {
									Container container = host.detach.findById(id);
									if (container != null && container.loadZoneGroupOverrides(sp, key))
										container.saveZoneGroupOverrides(sp, key);
									break;
								}
						} else
							for (Page2 host : session.pages)
								if (host.zOrder == q) {
									Container container = host.detach.findById(id);
									if (container != null && container.loadZoneGroupOverrides(sp, key))
										container.saveZoneGroupOverrides(sp, key);
									if (host.parentPage != null) {
										container = host.parentPage.detach.findById(id);
										if (container != null && container.loadZoneGroupOverrides(sp, key))
											container.saveZoneGroupOverrides(sp, key);
									}
									break;
								}
					}
				}
			}
		}

		/**
		 * Loads name and colours once, from the first saved entry whose zone list findActiveGroup
		 * resolves to this group; absent colours read as 0 and an absent name as null. A key that
		 * is not a JSON array leaves indexes null, so that entry is skipped, and an unreadable
		 * value stops the search with loadState already 1.
		 */
		public final void loadGroup(ZoneManager zoneManager) { // read zone group data
			if (loadState == 0) {
				loadState = 1;
				SharedPreferences sp = JalrarenApplication.appContext.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":ZoneGroupSettings", Context.MODE_PRIVATE);
				Set<? extends Map.Entry<String, ?>> entrySet = sp.getAll().entrySet();
				Iterator i = entrySet.iterator();
				while (i.hasNext()) {
					Map.Entry<String, ?> entry = (Map.Entry<String, ?>)i.next();
					String key = (String)entry.getKey();
					Integer[] indexes = null;
					try {
						JSONArray a = new JSONArray(key);
						indexes = new Integer[a.length()];
						for (int k = a.length() - 1; k >= 0; k--)
							indexes[k] = a.getInt(k);
					} catch (JSONException exc) { }
					if (ZoneGroup.findActiveGroup(zoneManager, indexes) == this) {
						String data = (String)entry.getValue();
						if (data != null)
							try {
								JSONObject d = new JSONObject(new JSONTokener(data));
								activeColour = d.optInt("active_colour");
								inactiveColour = d.optInt("inactive_colour");
								name = d.optString("name", null);
							} catch (JSONException exc) {
								return;
							}
						break;
					}
				}
			} else if (loadState == 2) {
				// From state 2 a regroupZones pass is scheduled 3000 ms later.
				loadState = 1;
				JalrarenHelper.postDelayedTask(new Runnable() {
					@Override
					public void run() {
						regroupZones(zoneManager);
					}
				}, 3000);
			}
		}

		/**
		 * Writes one entry keyed by the JSON array of this group's zones marked 2, such as [2,5];
		 * the value holds non-zero colours and a non-empty name, such as {"name":"Lounge"}, and
		 * when none of these is set the entry is removed instead.
		 */
		public final void writeGroup(ZoneManager zoneManager, SharedPreferences.Editor editor) { // persist zone group data
			JSONArray a = new JSONArray();
			String key;
			for (Zone zone : zoneManager.zones)
				if (zone.group == this && zone.groupState == 2)
					a.put(zone.index);
			key = a.toString();
			String data = null;

			try {
				JSONObject j = new JSONObject();
				if (activeColour != 0)
					j.put("active_colour", activeColour);
				if (inactiveColour != 0)
					j.put("inactive_colour", inactiveColour);
				if (name != null && !name.isEmpty())
					j.put("name", name);
				if (j.length() > 0)
					data = j.toString();
			} catch (JSONException exc) { }

			if (!key.isEmpty()) {
				if (data != null)
					editor.putString(key, data);
				else
					editor.remove(key);
			}
		}
	}
}
