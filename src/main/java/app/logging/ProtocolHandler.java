/*
 * Decodes hex-text protocol lines from a stream and applies each message to the ZoneManager
 * singleton and the session's Device set. readMessages splits the input at CR LF, packs hex digit
 * pairs into bytes, maps the zone code and hands command, zone and payload to handleMessage.
 * handleMessage switches on the command, updates zones, groups, zone sets, sources, presets,
 * routes and devices, sends events through notifyMatching and sometimes writes reply lines through
 * AppRuntime.send. Newly announced devices reach the AppRuntime or ListenerRegistry threads
 * through sendQuery or sendTransfer, which use deviceType 6 or 7 to let only one Device per set
 * hold each thread. Refresh flags go through applyPendingFlags, which gathers them in the static
 * pendingFlags while no MainActivity is given.
 */
package app.logging;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import app.action.AppState;
import app.action.LayoutInfo;

import app.device.Charsets;

import app.device2.Device;

import app.logging.ZoneManager.DistributedSource;
import app.logging.ZoneManager.Preset;
import app.logging.ZoneManager.Route;
import app.logging.ZoneManager.Source;
import app.logging.ZoneManager.ZoneGroup;
import app.logging.ZoneManager.ZoneSet;
import app.logging.ZoneManager.Zone;

import app.tasks.DispatchTask;
import app.tasks.DispatchTask2;
import app.tasks.SwitchRunnable;

import obmelio.command.ArbitraryCommandState;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;

/**
 * Contains the application specific packet analyzer
 */
public final class ProtocolHandler
{
	
	/**
	 * Refresh flags ORed together by applyPendingFlags while it is called with a null
	 * MainActivity; they are cleared only by a call with flags 0 and a non-null MainActivity. It
	 * is a plain static field with no synchronization.
	 */
	public static int pendingFlags;
	
	
	/**
	 * Puts the requesting Device into state 6 and hands it together with the
	 * Device list to the sender thread, unless a Device of the Set already is
	 * in that state
	 * 
	 * @param deviceList Set of Devices to check
	 * @param requester Device to define the requesting Device
	 */
	public static void sendQuery( Set<Device> deviceList, Device requester )
	{
		// Only one Device per set may hold state 6; if any does, the requester included, the
		// method leaves every state and the thread untouched.
		for ( Device cur : deviceList )
		{
			if ( cur.deviceType == 6 )
				return;
		}
		
		requester.deviceType = 6;
		
		// An IOException from any of these setters is ignored, and the method still goes on to the
		// start check below.
		try
		{
			AppRuntime.getInstance().setDevices( deviceList );
			AppRuntime.getInstance().setHandler( null );
			AppRuntime.getInstance().setDevice( requester );
		}
		catch ( IOException e )
		{
			;
		}
		
		// The thread is started only when mode is 0, and only from the NEW state, because a Thread
		// cannot be started twice; checking the state under the same lock keeps two callers from
		// both calling start.
		if ( JalrarenHelper.mode == 0 )
			synchronized( AppRuntime.getInstance() )
			{
				if ( AppRuntime.getInstance().getState() == Thread.State.NEW )
					AppRuntime.getInstance().start();
			}
	}
	
	
	/**
	 * 
	 * Puts the requesting Device into state 7 and hands it together with the
	 * Device list to the poll thread; if another Device already is in that
	 * state, it is either replaced (depending on the ports of both Devices)
	 * or the running poll thread is woken up
	 * 
	 * @param deviceList Set of Devices to check
	 * @param requester Device to define the requesting Device
	 * 
	 */
	public static void sendTransfer( Set<Device> deviceList, Device requester )
	{
		// The first Device found in state 7 decides the outcome: it is either replaced, which
		// leaves the loop and sets up the requester below, or it stays and the method returns.
		for ( Device cur : deviceList )
		{
			if ( cur.deviceType == 7 )
			{
				if ( JalrarenHelper.mode == 0 )
				{
					// Replacement is checked only when mode is 0. The requester takes over when
					// its slaveId is 0x00F0 and the holder's is not, or when the holder has 0x00F1
					// and the requester lies in 0x00F2..0x00F4. E.g. holder 0x00F3 and requester
					// 0x00F0 satisfy the first clause, so the holder drops to state 2.
					if ( ( cur.cache.slaveId != (short) 0x00F0 &&
							requester.cache.slaveId == (short) 0x00F0 ) ||
						( cur.cache.slaveId == (short) 0x00F1 &&
							( requester.cache.slaveId >= (short) 0x00F2 &&
								requester.cache.slaveId <= (short) 0x00F4 ) ) )
					{
						// the requester replaces the current Device
						cur.deviceType = 2;
						// The running thread is cancelled before the break; the break skips the
						// return below, so the requester becomes the new state 7 Device and is
						// handed to the thread.
						ListenerRegistry.getInstance().cancel();
						break;
					}
					else
					{
						// When the holder stays, a thread that is waiting is woken so that it runs
						// again for the current holder.
						synchronized( ListenerRegistry.getInstance() )
						{
							if ( ListenerRegistry.getInstance().getState() ==
								Thread.State.WAITING )
							{
								ListenerRegistry.getInstance().wake();
								ListenerRegistry.getInstance().notifyWork();
							}
						}
					}
				}
				
				// A requester that is not the holder is demoted to state 2. When mode is not 0
				// this is the only effect, since no replacement is checked.
				if ( cur != requester )
					requester.deviceType = 2;
				
				return;
			}
		}
		
		requester.deviceType = 7;
		
		try
		{
			ListenerRegistry.getInstance().setDevices( deviceList );
			ListenerRegistry.getInstance().setDevice( requester );
		}
		catch ( IOException e )
		{
			;
		}
		
		// The same single start as in sendQuery, under the ListenerRegistry lock.
		if ( JalrarenHelper.mode == 0 )
			synchronized( ListenerRegistry.getInstance() )
			{
				if ( ListenerRegistry.getInstance().getState() == Thread.State.NEW )
					ListenerRegistry.getInstance().start();
			}
	}
	
	
	/**
	 * Handles a message of the Jalraren protocol
	 * 
	 * @param act MainActivity where this message came from
	 * @param deviceList Set of all known Devices of the current session
	 * @param buffer The accumulation buffer of the current packet
	 * @param command The message command code
	 * @param zone The zone code of the message
	 * @param offset The offset where the current message payload begins
	 * @param length The length of the current message payload (exclusive of
	 * message command and zone codes)
	 */
	public static void handleMessage( MainActivity act,
		Set<Device> deviceList, byte[] buffer, int command, int zone,
		int offset, int length )
	{
		// used to indicate if this message applies to all zones
		boolean all;
		
		// shorthand for the object we will frequently need
		final ZoneManager z = ZoneManager.getInstance();
		// Without a ZoneManager instance nothing can be stored, so every message is dropped.
		if ( z == null )
			return;
		
		// Zone code 0xFF addresses every zone. Codes that are neither 0xFF nor below MAX_ZONES
		// change no Zone in the per-zone branches below, though most cases still send their event.
		all = ( zone == 0xFF ) ? true : false;
		
		switch ( command )
		{
			// power status
			case 0x01:
			{
				// Cases that read buffer[offset] return at once on an empty payload, which skips
				// their event as well.
				if ( length == 0 )
					return;
				
				// Payload values 1 and 7 mean on; any other value means off.
				boolean on = ( buffer[offset] == 1 || buffer[offset] == 7 );
				// A locked ZoneSet returned for this code takes precedence over both the all-zones
				// and the single-zone branch, so every member of the set gets the new power state.
				ZoneSet zs = z.zoneSetAt( zone );
				if ( zs != null && zs.locked )
					for ( Zone z2 : zs.zones )
					{
						z2.powered = on;
						if ( z2.muted && on ) // switching on clears the mute
							z2.muted = false;
					}
				else
				if ( all )
					for ( Zone z2 : z.zones )
					{
						z2.powered = on;
						if ( z2.muted && on ) // switching on clears the mute
							z2.muted = false;
					}
				else
				if ( zone < ZoneManager.MAX_ZONES )
				{
					z.zones[zone].powered = on;
					if ( z.zones[zone].muted && on ) // switching on clears the mute
						z.zones[zone].muted = false;
				}
				
				// The second argument is a per-case value: 1 for power, 32 for mute, 4 and 2 for
				// volume, 64, 128 and 256 for bass, treble and balance.
				z.notifyMatching( new NetworkEvent(
					command, 1, zone ) );
				break;
			}
			
			// mute status
			case 0x02:
			{
				if ( length == 0 )
					return;
				
				ZoneSet zs = z.zoneSetAt( zone );
				// Mute consults the set's active flag instead of locked. A payload of 0 means
				// muted and any other value unmutes.
				if ( zs != null && zs.active )
				{
					boolean b = ( buffer[offset] == 0 );
					for ( Zone z2 : zs.zones )
						z2.muted = b;
				}
				else
				if ( all )
					for ( Zone z2 : z.zones )
						z2.muted = ( buffer[offset] == 0 );
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].muted = ( buffer[offset] == 0 );
				z.notifyMatching( new NetworkEvent(
					command, 32, zone ) );
				break;
			}
			
			// two digit channel selection
			case 0x03:
			{
				if ( length == 0 )
					return;
				
				byte value = buffer[offset];
				// A set high bit splits the byte into two recursive calls: first a power-on
				// message, then a channel message holding only the low six bits. E.g. 0x83 becomes
				// power value 1 and then channel byte 0x03. The payload byte is overwritten in
				// place, and a second digit is dropped because both calls pass length 1.
				if ( ( value & 0x80 ) != 0 )
				{
					// the high bit also switches the zone on
					buffer[offset] = 1;
					handleMessage( act, deviceList, buffer,
						0x01, zone, offset, 1 );
					
					buffer[offset] = (byte) ( value & 0x3F );
					handleMessage( act, deviceList, buffer,
						0x03, zone, offset, 1 );
				}
				else
				{
					// ones is -1 when the payload has one byte. A negative tens result from
					// digitValue skips the update and the event entirely.
					int tens = ByteSearch.digitValue( value & 0x3F );
					int ones = ( length > 1 ) ?
						ByteSearch.digitValue( buffer[offset+1] ) : -1;
					boolean needsNotification = false;
					if ( tens >= 0 )
					{
						ZoneSet zs = z.zoneSetAt( zone );
						// needsNotification ORs every setSourceIndex result, so a change in any
						// one member is enough to send the event.
						if ( zs != null && zs.shared )
						{
							for ( Zone z2 : zs.zones )
								needsNotification |=
									z2.setSourceIndex( tens, ones );
						}
						else
						if ( all )
							for ( Zone z2 : z.zones )
								needsNotification |=
									z2.setSourceIndex( tens, ones );
						else
						if ( zone < ZoneManager.MAX_ZONES )
								needsNotification =
									z.zones[zone].setSourceIndex( tens, ones );
						
						// This event carries tens in the slot where the other cases pass the
						// command code.
						if ( needsNotification )
							z.notifyMatching( new NetworkEvent(
								tens, 2048, zone ) );
					}
				}
				break;
			}
			
			// volume value
			case 0x04:
			{
				if ( length == 0 )
					return;
				
				// The volume is read unsigned, so it ranges over 0..255.
				int source = (int) buffer[offset] & 0xFF;
				// modifiedGroup holds the group of the last Zone whose volume changed, so that the
				// group value is recomputed only once below.
				ZoneGroup modifiedGroup = null;
				ZoneSet zs = z.zoneSetAt( zone );
				if ( zs != null && zs.active )
				{
					for ( Zone z2 : zs.zones )
						if ( z2.volume != source )
						{
							z2.volume = source;
							modifiedGroup = z2.group;
						}
				}
				else
				if ( all )
				{
					// In the all-zones branch each changed Zone writes the raw volume straight
					// into its group, and a group event with value 4 is sent whether or not
					// anything changed. modifiedGroup stays null here, so no recomputation
					// follows.
					for ( Zone z2 : z.zones )
						if ( z2.volume != source )
						{
							z2.volume = source;
							ZoneGroup group = z2.group;
							if ( group != null )
								group.value = source;
						}
					z.notifyMatching( new NetworkEvent(
						command, 4, zone ) );
				}
				else
				if ( zone < ZoneManager.MAX_ZONES )
					if ( z.zones[zone].volume != source )
					{
						z.zones[zone].volume = source;
						modifiedGroup = z.zones[zone].group;
					}
				
				// Recomputes the group value as the highest volume among its members that have
				// receivesPfl, starting from 0. E.g. members at 40 and 70 with receivesPfl and one
				// at 90 without it give 70; with no qualifying member the value is 0. The group
				// event is sent only if the value differs from before.
				if ( modifiedGroup != null )
				{
					// the group volume is the highest volume of its members
					int oldSource = modifiedGroup.value;
					modifiedGroup.value = 0;
					for ( int i = 0; i < z.zones.length; i++ )
						if ( z.zones[i].group == modifiedGroup &&
							z.zones[i].receivesPfl && z.zones[i].volume >
							modifiedGroup.value )
							modifiedGroup.value =
								z.zones[i].volume;
					
					if ( oldSource != modifiedGroup.value )
						z.notifyMatching( new NetworkEvent(
							command, 4, zone,
							modifiedGroup ) );
				}
				// The zone volume event with value 2 is sent in every branch, even when no volume
				// changed.
				z.notifyMatching( new NetworkEvent(
					command, 2, zone ) );
				break;
			}
			
			// bass value
			case 0x05:
			{
				if ( length == 0 )
					return;
				
				// Bass, treble and balance store the raw signed byte without a range check and do
				// not consult any ZoneSet.
				if ( all )
					for ( Zone cur : z.zones )
						cur.bass = buffer[offset];
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].bass = buffer[offset];
				z.notifyMatching( new NetworkEvent(
					command, 64, zone ) );
				break;
			}
			
			// treble value
			case 0x06:
			{
				if ( length == 0 )
					return;
				
				if ( all )
					for ( Zone cur : z.zones )
						cur.treble = buffer[offset];
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].treble = buffer[offset];
				z.notifyMatching( new NetworkEvent(
					command, 128, zone ) );
				break;
			}
			
			// balance value
			case 0x07:
			{
				if ( length == 0 )
					return;
				
				if ( all )
					for ( Zone cur : z.zones )
						cur.balance = buffer[offset];
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].balance = buffer[offset];
				z.notifyMatching( new NetworkEvent(
					command, 256, zone ) );
				break;
			}
			
			// enable flag and option
			case 0x0C:
			{
				if ( length == 0 )
					return;
				
				// Only bit 0 of the first byte sets optionEnabled; the second byte, when present,
				// is stored whole as optionFlags.
				boolean on = ( buffer[offset] & 1 ) == 1;
				if ( all )
					for ( Zone z2 : z.zones )
					{
						z2.optionEnabled = on;
						if ( length > 1 )
							z2.optionFlags = buffer[offset+1];
					}
				else
				if ( zone < ZoneManager.MAX_ZONES )
				{
					z.zones[zone].optionEnabled = on;
					if ( length > 1 )
						z.zones[zone].optionFlags = buffer[offset+1];
				}
				
				z.notifyMatching( new NetworkEvent(
					command, 8192, zone ) );
				break;
			}
			
			// maximum volume value
			case 0x0D:
			{
				if ( length == 0 )
					return;
				
				int level = buffer[offset] & 0xFF;
				if ( all )
					for ( Zone cur : z.zones )
						cur.maxVolume = level;
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].maxVolume = level;
				z.notifyMatching( new NetworkEvent(
					command, 8, zone ) );
				break;
			}
			
			// distributed source assignment of a device
			case 0x13:
			{
				// At least six bytes are needed. Bytes 2..3 and 4..5 each form a big-endian 16-bit
				// value, e.g. 0x01 0x2C gives 300, and the pair selects the Device whose cache
				// matches both.
				if ( length < 6 )
					break;
				
				int first = ( JalrarenHelper.toUnsigned( buffer[offset+2] ) << 8 ) |
					JalrarenHelper.toUnsigned( buffer[offset+3] );
				int second = ( JalrarenHelper.toUnsigned( buffer[offset+4] ) << 8 ) |
					JalrarenHelper.toUnsigned( buffer[offset+5] );
				Device found = null;
				for ( Device cur : deviceList )
				{
					if ( cur.cache.matches( first, second ) )
					{
						found = cur;
						break;
					}
				}
				// A message for an unknown device changes nothing and raises no refresh.
				if ( found == null )
					break;
				
				// release the automatic assignments of this device, stop at a
				// manual one
				boolean keep = false;
				// Sources from index 26 on are cast to DistributedSource. Flagged links to this
				// device are cleared as the scan meets them; the first unflagged link ends the
				// scan and drops the rest of the message, while entries cleared before it stay
				// cleared.
				for ( int i = 26; i < z.sources.length; i++ )
				{
					DistributedSource ds = (DistributedSource) z.sources[i];
					if ( ds.zoneLink == found.cache )
					{
						if ( !ds.flagged )
						{
							keep = true;
							break;
						}
						ds.linkedIndex = -1;
						ds.zoneLink = null;
						ds.flagged = false;
					}
				}
				if ( keep )
					break;
				
				// New assignments follow as pairs from byte 6: a source index digit and a channel
				// digit. Pairs with an index below 26 are skipped, and a trailing odd byte is
				// ignored. E.g. with length 10 the pairs at bytes 6 and 8 are read.
				if ( length >= 8 )
				{
					for ( int i = 6; i < length - 1; i += 2 )
					{
						int index = ByteSearch.digitValue( buffer[offset+i] );
						if ( index >= 26 )
						{
							int channel = ByteSearch.digitValue( buffer[offset+i+1] );
							DistributedSource ds = (DistributedSource) z.sources[index];
							ds.zoneLink = found.cache;
							ds.flagged = true;
							ds.linkedIndex = channel;
						}
					}
				}
				
				// Zones bound to this device are refreshed after the links change, then refresh
				// flag 2 is forwarded.
				for ( Zone cur : z.zones )
					if ( cur.boundInput == found.cache )
						cur.refresh();
				
				applyPendingFlags( act, 2 );
				break;
			}
			
			// zone grouping
			case 0x18:
			{
				// skipped unless the session layout's home page or orientation is 0
				final AppState state = JalrarenHelper.session;
				boolean ignore;
				if ( state != null )
				{
					LayoutInfo layout = state.sessionHandle;
					ignore = !( layout.homePage == 0 || layout.orientation == 0 );
				}
				else
					ignore = true;
				// A first byte with its high bit set ends handling just like an empty payload,
				// with no event.
				if ( ignore || length == 0 || ( buffer[offset] &
						0x80 ) != 0x00 )
					return;
				
				byte mode = buffer[offset];
				// Modes 0 and 1 are accepted but change nothing.
				if ( mode == 0x00 || mode == 0x01 )
					break;
				
				// Mode 2 carries pairs of zone index and flags after the mode byte; end = length -
				// 1 keeps each pair's flags byte inside the payload.
				if ( mode == 0x02 )
				{
					if ( length < 5 )
						break;
					
					int end;
					ZoneGroup zgm;
					// The first pass zeroes matchCount of each listed zone's old group and the
					// second counts the listed zones in each, so the third pass keeps the group
					// with the highest count. E.g. zones 1 and 2 in group A and zone 3 in group B
					// give A 2 and B 1, so A is reused; on a tie the group met first wins. Each
					// listed zone is detached as it is visited.
					synchronized( z.zones )
					{
						end = length - 1;
						
						// count the members of each previous group
						for ( int i = 1; i < end; i += 2 )
							if ( isZoneIndex( z, buffer[offset+i] ) &&
								z.zones[buffer[offset+i]].group != null )
								z.zones[buffer[offset+i]].group.matchCount = 0;
						
						for ( int i = 1; i < end; i += 2 )
							if ( isZoneIndex( z, buffer[offset+i] ) &&
								z.zones[buffer[offset+i]].group != null )
								z.zones[buffer[offset+i]].group.matchCount++;
						
						// keep the previous group with the most members
						zgm = null;
						for ( int i = 1; i < end; i += 2 )
						{
							if ( !isZoneIndex( z, buffer[offset+i] ) )
								continue;
							
							if ( z.zones[buffer[offset+i]].group != null &&
								( zgm == null ||
								zgm.matchCount <
								z.zones[buffer[offset+i]].group.matchCount ) )
								zgm = z.zones[buffer[offset+i]].group;
							
							z.zones[buffer[offset+i]].group = null;
						}
					}
					
					ZoneGroup.removeUnused( z );
					
					if ( zgm == null )
						zgm = new ZoneGroup();
					
					// Flag bit 0 sets grouped, while bits 1 and 2 being clear set receivesVolume
					// and receivesPfl. E.g. flags 0x05 give grouped, receiving volume, not
					// receiving PFL.
					for ( int i = 1; i < end; i += 2 )
					{
						int idx = buffer[offset+i];
						if ( !isZoneIndex( z, idx ) )
							continue;
						int flags = buffer[offset+i+1];
						
						z.zones[idx].group = zgm;
						z.zones[idx].grouped = ( flags & 1 ) != 0;
						z.zones[idx].receivesVolume = ( flags & 2 ) == 0;
						z.zones[idx].receivesPfl = ( flags & 4 ) == 0;
					}
					
					// assignOrder and loadGroup are called only after every listed zone has been
					// attached to zgm.
					zgm.assignOrder( z );
					zgm.loadGroup( z );
					
					// Every grouping change forwards refresh flag 8 and sends one event with value
					// 33554432 for all zones (0xFF).
					applyPendingFlags( act, 8 );
					z.notifyMatching( new NetworkEvent(
						command, 33554432, 0xFF ) );
					break;
				}
				
				switch ( mode )
				{
					// ungroup the listed zones
					case 0x20:
					{
						if ( buffer[offset] == 0x20 && length >= 2 )
							for ( int i = 1; i < length - 1; i++ )
								if ( isZoneIndex( z, buffer[offset+i] ) )
									z.zones[buffer[offset+i]].group = null;
						
						ZoneGroup.removeUnused( z );
						// The follow-up task runs 3000 ms later, after the groups have been
						// updated by this message.
						JalrarenHelper.postDelayedTask(
							new DispatchTask( z, 5 ), 3000 );
						
						applyPendingFlags( act, 8 );
						z.notifyMatching( new NetworkEvent(
							command, 33554432, 0xFF ) );
						break;
					}
					
					// dissolve the groups of the listed zones
					case 0x21:
					{
						if ( buffer[offset] == 0x21 && length >= 2 )
							for ( int i = 1; i < length - 1; i++ )
							{
								int idx = buffer[offset+i];
								if ( !isZoneIndex( z, idx ) )
									continue;
								// Every other zone that shares the listed zone's group object
								// loses it too, so the whole group is dissolved. The listed zone
								// is cleared last, so the comparison still sees its group.
								for ( int j = 0; j < z.zones.length; j++ )
								{
									if ( j != idx && z.zones[idx].group ==
										z.zones[j].group )
										z.zones[j].group = null;
								}
								z.zones[idx].group = null;
							}
						
						JalrarenHelper.postDelayedTask(
							new SwitchRunnable( z, 8 ), 3000 );
						applyPendingFlags( act, 8 );
						z.notifyMatching( new NetworkEvent(
							command, 33554432, 0xFF ) );
						break;
					}
					
					// dissolve all groups
					case 0x22:
					{
						// All groups are dropped only when the byte after the mode is 0xC7; the
						// delayed task, the refresh flag and the event follow either way.
						if ( length >= 2 && buffer[offset+1] == (byte) 0xC7 )
							for ( Zone z2 : z.zones )
								z2.group = null;
						
						JalrarenHelper.postDelayedTask(
							new DispatchTask2( z, 7 ), 3000 );
						applyPendingFlags( act, 8 );
						z.notifyMatching( new NetworkEvent(
							command, 33554432, 0xFF ) );
						break;
					}
					
					default:
					{
						// the last listed zone leads the new group
						if ( ( buffer[offset] & 0x10 ) != 0x00 && length >= 2 &&
							isZoneIndex( z, buffer[offset+length-1] ) )
						{
							ZoneGroup zgm = null;
							boolean areGrouped = false;
							boolean receivesVolume = false;
							boolean receivesPfl = false;
							
							int virtualZone =
									(int) buffer[offset+length-1];
							
							// Walking back from the last byte to byte 1, each hit overwrites zgm,
							// so the group of the listed zone nearest the front that still has one
							// is reused. Every listed zone is detached on the way.
							for ( int i = length - 1; i >= 1; i-- )
							{
								if ( !isZoneIndex( z, buffer[offset+i] ) )
									continue;
								
								if ( z.zones[buffer[offset+i]]
									.group != null )
									zgm =
										z.zones[
											(int) buffer[offset+i]
												].group;

								z.zones[buffer[offset+i]].group =  null;
							}
							
							ZoneGroup.removeUnused( z );
							
							if ( zgm == null )
								zgm = new ZoneGroup();
							
							// The membership bits come from the mode byte itself. E.g. mode 0x13
							// gives grouped, not receiving volume, receiving PFL.
							areGrouped = ( buffer[offset] & 0x01 ) != 0x00;
							receivesVolume = ( buffer[offset] & 0x02 ) == 0x00;
							receivesPfl = ( buffer[offset] & 0x04 ) == 0x00;

							// The leading zone always joins zgm. Its flags are set only when
							// areGrouped is false, and then for all members of its shared ZoneSet;
							// when areGrouped is true the leading zone keeps its earlier grouped,
							// receivesVolume and receivesPfl values.
							z.zones[virtualZone].group = zgm;
							if ( !areGrouped )
							{
								ZoneSet actualGroup =
									z.zoneSetAt( virtualZone );
								if ( actualGroup != null && actualGroup.shared )
									for ( Zone cur : actualGroup.zones )
									{
										cur.group = zgm;
										cur.grouped = false;
										cur.receivesVolume = receivesVolume;
										cur.receivesPfl = receivesPfl;
									}
								else
								{
									z.zones[virtualZone].grouped = false;
									z.zones[virtualZone].receivesVolume = receivesVolume;
									z.zones[virtualZone].receivesPfl = receivesPfl;
								}
							}
							
							// The remaining zones, from the second last byte back to byte 1, join
							// zgm with the mode's flags, each one expanded to its shared ZoneSet
							// when it has one.
							for ( int i = length - 2; i >= 1; i-- )
							{
								ZoneSet suffix;
								int idx = buffer[offset+i];
								if ( !isZoneIndex( z, idx ) )
									continue;
								
								suffix = z.zoneSetAt( idx );
								if ( suffix != null && suffix.shared )
									for ( Zone cur : suffix.zones )
									{
										cur.group = zgm;
										cur.grouped = areGrouped;
										cur.receivesVolume = receivesVolume;
										cur.receivesPfl = receivesPfl;
									}
								else
								{
									z.zones[idx].group = zgm;
									z.zones[idx].grouped = areGrouped;
									z.zones[idx].receivesVolume = receivesVolume;
									z.zones[idx].receivesPfl = receivesPfl;
								}
							}
							
							zgm.assignOrder( z );
							zgm.loadGroup( z );
							applyPendingFlags( act, 8 );
							z.notifyMatching( new NetworkEvent(
								command, 33554432, 0xFF ) );
						}
						break;
					}
				}
				break;
			}
			
			// group source
			case 0x19:
			{
				if ( length == 0 )
					return;
				
				int source = buffer[offset] & 0xFF;
				// A group value is set directly only for a zone below MAX_ZONES that has a group
				// and receivesPfl; code 0xFF is not expanded to all zones.
				if ( zone < ZoneManager.MAX_ZONES )
				{
					if ( z.zones[zone].group != null && z.zones[zone].receivesPfl )
					{
						z.zones[zone].group.value = source;
						z.notifyMatching( new NetworkEvent(
							command, 4, zone, z.zones[zone].group ) );
					}
				}
				break;
			}
			
			case 0x1B:
				// offset - 2 and length + 2 widen the slice to include the command and zone bytes
				// that precede the payload in the buffer.
				z.forwardToAlarms( buffer, offset - 2, length + 2 );
				break;
			
			// zone name
			case 0x1C:
			{
				if ( length == 0 )
					return;
				
				if ( zone < ZoneManager.MAX_ZONES )
				{
					z.zones[zone].name = ByteSearch.asciiString( buffer, offset, length );
					z.notifyMatching( new NetworkEvent(
						command, 4096, zone ) );
				}
				break;
			}
			
			// preset select
			case 0x1E:
			{
				// Byte 1 holds a 1-based slot number and byte 0 is not read. Each Preset is
				// selected exactly when its slot equals that number minus 1, so all others are
				// deselected; e.g. byte 3 selects slot 2.
				if ( length > 1 )
				{
					for ( Preset p : z.presets )
						p.selected =
							( p.slot == ( (int) buffer[offset+1] - 1 ) ) ?
								true : false;
					z.notifyMatching( new NetworkEvent(
						command, 2097152, 0xFF ) );
				}
				break;
			}
			
			// source text
			case 0x29:
			{
				// Byte 0 is the channel digit, byte 1 a selector, byte 2 flags, byte 3 option bits
				// and the text starts at byte 4. Four bytes are required, and the text may then be
				// empty.
				if ( length <= 3 )
					break;
				
				int channel = ByteSearch.digitValue( buffer[offset] );
				if ( channel < 0 )
					break;
				
				String text = ByteSearch.asciiString(
					buffer, 4 + offset, length - 4);
				
				boolean affectedZones[] = new boolean[z.zones.length];
				boolean changes = false;
				
				if ( all )
				{
					// For code 0xFF only the asciify bit is applied: bit 0x04 of byte 3 when byte
					// 1 is 0.
					boolean asciify = (
						buffer[1+offset] == (byte) 0x00 &&
						( buffer[3+offset] &
							0x04 ) == 0x04 ) ?
							true : false;
					
					// For each Device only the first zone bound to its cache is used, since the
					// inner break ends the scan there; that state is updated once and only that
					// zone is marked affected. States that have receive set are left alone.
					for ( Device cur : deviceList )
						for ( int i = 0; i < ZoneManager.MAX_ZONES; i++ )
							if ( cur.cache == z.zones[i].boundInput )
							{
								Source.SourceState ss =
									z.sources[channel].getState( cur.cache );
								if ( ss != null && !ss.receive )
								{
									if ( ss.asciify != asciify )
									{
										changes = true;
										affectedZones[i] = true;
										ss.asciify = asciify;
									}
									ss.name = text;
								}
								break;
							}
					
					z.notifyMatching( new NetworkEvent(
						command, 32768, 0xFF ) );
				}
				else // single Source sync
				{
					byte flags = buffer[2+offset];
					CommandHolder target = null;
					boolean receive = false;
					boolean asciify = false;
					boolean longScroll = false;
					// The option bits are read only when byte 1 is 0; otherwise receive, asciify
					// and longScroll all stay false.
					if ( buffer[1+offset] == 0x00 )
					{
						receive = ( buffer[3+offset] & 0x01 ) == 0x01;
						asciify = ( buffer[3+offset] & 0x04 ) == 0x04;
						longScroll = ( buffer[3+offset] & 0x40 ) == 0x40;
					}
					// The state's owner is the zone's bound input or, for codes 0xF0..0xF4, the
					// cache of the Device whose slaveId equals the code. When no owner is found,
					// target stays null and is passed to getState as is.
					if ( zone < ZoneManager.MAX_ZONES )
						target = z.zones[zone].boundInput;
					else
					if ( zone >= 0xF0 && zone <= 0xF4 )
					{
						for ( Device cur : deviceList )
						{
							if ( cur.cache.slaveId == zone )
							{
								target = cur.cache;
								break;
							}
						}
					}
					
					Source.SourceState ss = z.sources[channel].getState( target );
					// An owner with no state for this channel ends the message with no event and
					// no refresh.
					if ( ss == null )
					{
						return;
					}
					else
					{
						// A change in any of the three settings marks every zone bound to the
						// owner as affected and stores all three new values.
						if ( ss.asciify != asciify ||
							ss.receive != receive ||
							ss.shortValue != flags )
						{
							changes = true;
							
							for ( Zone cur : z.zones )
								if ( target == cur.boundInput )
									affectedZones[cur.index] = true;
							
							ss.receive = receive;
							ss.asciify = asciify;
							ss.shortValue = flags;
							
							// With the longScroll bit a reply line is sent: 47, then two hex bytes
							// from portCode and indexCode, then 00 and CR LF.
							if ( longScroll )
							{
								String response = String.format(
									"47%02X%02X00\r\n",
									ByteSearch.portCode( zone ),
									ByteSearch.indexCode( channel ) );
								final byte[] outPacket = response.getBytes();
								AppRuntime.getInstance().send(
									outPacket, outPacket.length );
							}
						}
					}
					
					// When the new setting is not receive, the text is copied to each Device's
					// state, reached through its first bound zone, whose receive is also off;
					// otherwise only the owner's state gets the text.
					if ( !receive )
					{
						for ( Device cur : deviceList )
						{
							for ( int i = 0; i < ZoneManager.MAX_ZONES; i++ )
								if ( cur.cache == z.zones[i].boundInput )
								{
									Source.SourceState ss2 = z.sources[channel].getState( cur.cache );
									if ( ss2 != null && !ss2.receive )
									{
										ss2.name = text;
									}
									break;
								}
						}
					}
					else
						ss.name = text;
					
					z.notifyMatching( new NetworkEvent(
						command, 32768, zone ) );
				}
				
				// Zones are refreshed and flag 2 forwarded only on a settings change; a text-only
				// update is reported through the event alone.
				if ( changes )
				{
					for ( int i = 0; i < ZoneManager.MAX_ZONES; i++ )
						if ( affectedZones[i] )
							z.zones[i].refresh();
					
					applyPendingFlags( act, 2 );
				}
				
				break;
			}
			
			// preset name
			case 0x2A:
			{
				if ( length == 0 )
					return;
				
				// The low five bits hold a 1-based preset number, and 0 or a number past the array
				// is ignored. E.g. 0x23 gives index 2.
				int index = ( buffer[offset] & 0x1F ) - 1;
				if ( index >= 0 && index < z.presets.length )
				{
					z.presets[index].label = ByteSearch.asciiString(
						buffer, offset + 1, length - 1 );
					z.notifyMatching( new NetworkEvent(
						command, 4194304, 0xFF ) );
				}
				break;
			}
			
			// zone sets
			case 0x30:
			{
				if ( length == 0 )
					return;
				
				// With the high bit set the zone list starts at byte 5 instead of byte 1. Every
				// listed zone is first removed from the ZoneSet it currently belongs to.
				int offset2 = ( buffer[offset] & 0x80 ) != 0x00 ? 5 : 1;
				int len = length - offset2;
				for ( int i = 0; i < len; i++ )
				{
					int pos = offset + i + offset2;
					ZoneSet zs = z.zoneSetAt( buffer[pos] );
					if ( zs != null )
						zs.removeZoneAt( buffer[pos] );
				}
				
				// A new set is built only from two or more zones, so a message listing one zone
				// just takes it out of its set. The set's flags come from the low four bits of
				// byte 0.
				if ( len >= 2 )
				{
					ZoneSet zs = z.new ZoneSet();
					
					zs.shared = ( buffer[offset] & 0x01 ) != 0x00;
					zs.active = ( buffer[offset] & 0x02 ) != 0x00;
					zs.locked = ( buffer[offset] & 0x04 ) != 0x00;
					zs.dirty = ( buffer[offset] & 0x08 ) != 0x00;
					
					for ( int i = 0; i < len; i++ )
						zs.addZone( buffer[offset + i + offset2] );
					
					z.addZoneSet( zs );
				}
				
				// Zone set changes forward refresh flag 8 but send no event.
				applyPendingFlags( act, 8 );
				break;
			}
			
			// setting2 levels
			case 0x31:
			{
				if ( length == 0 )
					return;
				
				if ( all )
					for ( Zone cur : z.zones )
					{
						// positions beyond the payload repeat its last value
						int src = 0;
						for ( int i = 0; i < cur.levels.length; i++ )
						{
							if ( i < length )
								src = i;
							cur.levels[i] = buffer[offset + src];
						}
					}
				else
				if ( zone < ZoneManager.MAX_ZONES )
				{
					// Filled the same way as in the all-zones branch: with a 2-byte payload and 4
					// levels the levels become b0, b1, b1, b1.
					Zone cur = z.zones[zone];
					int src = 0;
					for ( int i = 0; i < cur.levels.length; i++ )
					{
						if ( i < length )
							src = i;
						cur.levels[i] = buffer[offset + src];
					}
				}
				z.notifyMatching( new NetworkEvent(
					command, 1024, zone ) );
				break;
			}
			
			// source status
			case 0x32:
			{
				// A first byte of -1 or a payload under two bytes returns without an event; an
				// unknown index or a zone at or above MAX_ZONES breaks, also without an event.
				if ( length > 1 && buffer[offset] != -1 )
				{
					int index = ByteSearch.digitValue( buffer[offset] );
					if ( index >= 0 && zone < ZoneManager.MAX_ZONES )
					{
						byte status = buffer[offset+1];
						z.sources[index].setPriority( status, z.zones[zone].boundInput );
						z.notifyMatching( new NetworkEvent(
							command, 16384, 0xFF ) );
					}
					break;
				}
				return;
			}
			
			// device address and network information
			case 0x3A:
			{
				if ( length == 0 )
					return;
				
				// Bytes 0..1 form a big-endian address and byte 2 the kind: kind 3 carries a local
				// bit and four IPv4 address bytes, kind 5 a UUID at bytes 3..18.
				int address = ( JalrarenHelper.toUnsigned( buffer[offset] ) << 8 ) +
					JalrarenHelper.toUnsigned( buffer[offset+1] );
				byte kind = buffer[offset+2];
				if ( kind == 3 )
				{
					for ( Device cur : deviceList )
					{
						if ( cur.cache.id != address )
							continue;
						
						// Every Device with this id is updated, not only the first, since this
						// loop has no break.
						cur.local = ( buffer[offset+3] & 1 ) != 0;
						try
						{
							// InetAddress.getByAddress takes the four raw bytes without any
							// lookup; it throws UnknownHostException only when the array length is
							// illegal.
							cur.address = InetAddress.getByAddress( new byte[] {
								buffer[offset+4], buffer[offset+5],
								buffer[offset+6], buffer[offset+7] } );
							if ( JalrarenHelper.mode == 0 )
							{
								// With a new address, a Device in state 7 or 6 gets its thread
								// started if that thread is still NEW, or else the running thread
								// is woken, under the same locks that sendTransfer and sendQuery
								// use.
								int state = cur.deviceType;
								if ( state == 7 )
								{
									synchronized( ListenerRegistry.getInstance() )
									{
										if ( ListenerRegistry.getInstance().getState() == Thread.State.NEW )
										{
											try
											{
												ListenerRegistry.getInstance().setDevices( deviceList );
												ListenerRegistry.getInstance().setDevice( cur );
											}
											catch ( IOException e )
											{
												;
											}
											ListenerRegistry.getInstance().start();
										}
										else
										{
											ListenerRegistry.getInstance().wake();
											ListenerRegistry.getInstance().notifyWork();
										}
									}
								}
								else
								if ( state == 6 )
								{
									synchronized( AppRuntime.getInstance() )
									{
										if ( AppRuntime.getInstance().getState() == Thread.State.NEW )
										{
											try
											{
												AppRuntime.getInstance().setDevices( deviceList );
												AppRuntime.getInstance().setHandler( null );
												AppRuntime.getInstance().setDevice( cur );
											}
											catch ( IOException e )
											{
												;
											}
											AppRuntime.getInstance().start();
										}
										else
										{
											AppRuntime.getInstance().wake();
											AppRuntime.getInstance().notifyWork();
										}
									}
								}
							}
						}
						catch ( UnknownHostException e )
						{
							;
						}
						// scheduleExpiry is called for every matching Device, including one whose
						// address bytes were rejected.
						cur.scheduleExpiry( 86400 );
					}
					break;
				}
				
				// Kind 5 needs more than 16 payload bytes; any other kind ends here.
				if ( kind != 5 || length <= 16 )
					break;
				
				// look the device up by its UUID or its address
				boolean known = false;
				// A Device with id 0 and a parsable guid whose 16 bytes equal bytes 3..18 takes
				// the address, and a byte mismatch moves on to the next Device. A Device already
				// holding the address counts as known.
				deviceLoop:
				for ( Device cur : deviceList )
				{
					int current = cur.cache.id;
					if ( current == 0 )
					{
						String uuid = cur.guid;
						if ( uuid != null )
						{
							try
							{
								byte[] id = JalrarenHelper.uuidFromString( uuid );
								for ( int i = 0; i < 16; i++ )
								{
									if ( id[i] != buffer[offset+i+3] )
										continue deviceLoop;
								}
								
								cur.cache.id = address;
								// After the address is assigned a batch of query lines for it is
								// sent; %04X writes the address as four hex digits, e.g. 300
								// becomes 012C.
								byte[] outPacket = String.format(
									"3AFF%04X83\r\n14FF06\r\n3CFF\r\n3CFF98\r\n3CFFA3\r\n",
									0xFFFF & address ).getBytes();
								AppRuntime.getInstance().send(
									outPacket, outPacket.length );
								known = true;
								break;
							}
							catch ( IllegalArgumentException | NullPointerException e )
							{
								;
							}
						}
					}
					if ( current == address )
					{
						known = true;
						break;
					}
				}
				if ( known )
					break;
				
				// An unknown sender is added as a new Device in state 2 with no address, and the
				// same query lines are then sent for its address.
				Device added = new Device();
				added.guid = JalrarenHelper.readUuid( buffer, offset + 3 )
					.toString().toUpperCase();
				added.deviceType = 2;
				added.address = null;
				added.cache.id = address;
				deviceList.add( added );
				LogHandler.getInstance().attachThreads();
				byte[] outPacket = String.format(
					"3AFF%04X83\r\n14FF06\r\n3CFF\r\n3CFF98\r\n3CFFA3\r\n",
					address & 0xFFFF ).getBytes();
				AppRuntime.getInstance().send( outPacket, outPacket.length );
				break;
			}
			
			// source routing
			case 0x3C:
			{
				byte type;
				int start;
				// A first byte with its high bit set is the sub-type and the list starts after it;
				// otherwise the sub-type defaults to 0x87 and the list starts at byte 0. A payload
				// holding only a sub-type byte is ignored.
				if ( length >= 1 && ( buffer[offset] & 0x80 ) != 0 )
				{
					type = buffer[offset];
					start = 1;
				}
				else
				{
					type = (byte) 0x87;
					start = 0;
				}
				
				if ( length == 0 || ( length == 1 && start == 1 ) )
					break;
				
				// Sub-type 0x98 carries pairs of source index and channel digits; only indexes
				// from 26 up to the end of the sources array are handled.
				if ( type == (byte) 0x98 )
				{
					// distributed source assignments
					for ( int i = start; i < length - 1; i += 2 )
					{
						int index = ByteSearch.digitValue( buffer[offset+i] );
						if ( index < 26 || index >= z.sources.length )
							continue;
						
						int channel = ByteSearch.digitValue( buffer[offset+i+1] );
						DistributedSource ds = (DistributedSource) z.sources[index];
						boolean changed = false;
						if ( ds.linkedIndex != channel )
						{
							ds.linkedIndex = channel;
							changed = true;
						}
						
						if ( zone < ZoneManager.MAX_ZONES )
						{
							if ( ds.zoneLink != z.zones[zone].boundInput )
							{
								boolean replace = true;
								// For a media channel on a host input, the link is left alone when
								// it already points at the Device whose hostAddress equals the
								// host's id.
								if ( channel >= ZoneManager.MEDIA_BASE_INDEX && channel < ZoneManager.MEDIA_BASE_INDEX + ZoneManager.MAX_MEDIA_SOURCES &&
									z.zones[zone].boundInput.isHost() )
								{
									for ( Device cur : deviceList )
									{
										if ( cur.cache.hostAddress ==
											z.zones[zone].boundInput.id )
										{
											if ( ds.zoneLink == cur.cache )
												replace = false;
											break;
										}
									}
								}
								
								if ( replace )
								{
									ds.zoneLink = z.zones[zone].boundInput;
									changed = true;
								}
							}
							
							// Zones bound to the linked input get alternateIndex set to the source
							// index when their sourceIndex equals the linked channel, and are
							// refreshed when anything changed.
							for ( Zone cur : z.zones )
							{
								CommandHolder dev = cur.boundInput;
								if ( dev != null && dev == ds.zoneLink )
								{
									if ( cur.sourceIndex == ds.linkedIndex )
										cur.alternateIndex = index;
									if ( changed )
										cur.refresh();
								}
							}
						}
						else
						{
							// Codes 0xF0..0xF4 relink the source to the Device with that slaveId;
							// any other code keeps only the channel change.
							if ( zone >= 0xF0 && zone <= 0xF4 )
							{
								for ( Device cur : deviceList )
								{
									if ( cur.cache.slaveId == zone )
									{
										if ( ds.zoneLink != cur.cache )
										{
											ds.zoneLink = cur.cache;
											changed = true;
										}
										break;
									}
								}
							}
							
							if ( changed )
								for ( Zone cur : z.zones )
								{
									CommandHolder dev = cur.boundInput;
									if ( dev != null && dev == ds.zoneLink )
										cur.refresh();
								}
						}
					}
					
					applyPendingFlags( act, 2 );
				}
				else
				if ( type == (byte) 0xA3 || type == (byte) 0x87 )
				{
					// Sub-types 0xA3 and 0x87 list the channel codes that the owner offers.
					CommandHolder targetZone = null;
					if ( zone < ZoneManager.MAX_ZONES )
						targetZone = z.zones[zone].boundInput;
					else
					if ( zone >= 0xF0 && zone <= 0xF4 )
					{
						for ( Device d : deviceList )
						{
							if ( d.cache.slaveId == zone )
							{
								targetZone = d.cache;
								break;
							}
						}
					}
					
					// iterate over all channels of the device
					if ( targetZone != null )
					{
						// For each of the first 26 channels the owner has, a listed indexCode
						// creates a state when none exists, and an unlisted one removes its state.
						// A new state gets receive for code 0x00F0, and asciify false for sub-type
						// 0x87 on a local source.
						for ( int ch = 0; ch < 26; ch++ )
							if ( targetZone.hasChannel( ch ) )
							{
								byte chcode =
									ByteSearch.indexCode( ch );
								int ch2;
								
								for ( ch2 = offset+start; ch2 < offset + length; ch2++ )
								{
									if ( chcode == buffer[ch2] )
									{
										// channel listed, create its state
										if ( z.sources[ch].getState( targetZone ) ==
											null )
										{
											Source.SourceState ss = new Source.SourceState();
											z.sources[ch]
												.bindState( targetZone, ss );
											if ( zone == 0x00F0 )
												ss.receive =
													true;
											if ( type == (byte) 0x87 &&
												z.sources[ch].isLocal() )
												ss.asciify =
													false;
										}
										break;
									}
								}
								
								// ch2 reaching the end of the payload means the inner scan found
								// no matching code.
								if ( ch2 >= offset + length )
								{
									// channel not listed, delete its state
									z.sources[ch].states.remove(
										targetZone );
								}
							}
					}
					
					applyPendingFlags( act, 2 );
				}
				break;
			}
			
			case 0x3E:
			case 0x51:
			case 0x53:
			case 0x55:
				// The source digit comes from byte 0, and the slice again starts at the command
				// byte, two bytes before the payload.
				z.routeMediaPacket( ByteSearch.digitValue(
						buffer[offset] ), zone, buffer, offset - 2,
					length + 2 );
				break;
			
			// device report message
			case 0x40:
			{
				if ( length == 0 )
					return;
				
				String msg;
				
				// Byte 0 is the report level and the rest is text decoded with Charsets.TEXT.
				// Every level, unknown ones included, is still passed on to sendMessage.
				msg = new String( buffer, offset+1, length - 1,
					Charsets.TEXT );

				switch ( buffer[offset] )
				{
					// Information
					case 0:
					{
						LogHandler.logInfo( "AX Report Message (info)", msg );
						break;
					}
					
					// Error
					case 1:
					{
						LogHandler.logWarning( "AX Report Message (err)", msg );
						break;
					}
					
					// Success
					case 2:
					{
						LogHandler.logInfo( "AX Report Message (success)", msg );
						break;
					}
				}

				JalrarenHelper.sendMessage( 3, msg );
				break;
			}
			
			// receiver input names
			case 0x43:
			{
				// Accepted only when byte 2 is 9, byte 3 is 4 and at least five bytes are present;
				// bytes 0..1 give the address of a Device whose cache type is 9.
				if ( length >= 4 && buffer[offset+3] == 4 &&
					buffer[offset+2] == 9 && length >= 5 )
				{
					int address = ( JalrarenHelper.toUnsigned( buffer[offset] ) << 8 ) |
						JalrarenHelper.toUnsigned( buffer[offset+1] );
					Device found = null;
					for ( Device cur : deviceList )
					{
						if ( cur.cache.id == address && cur.cache.type == 9 )
						{
							found = cur;
							break;
						}
					}
					if ( found == null )
						return;
					
					// On first use a 40-entry name array is created, and each zone bound to this
					// device gets a fresh ArbitraryCommandState.
					if ( !( found.cache.presetNames instanceof String[] ) )
					{
						found.cache.presetNames = new String[40];
						for ( int i = 0; i < ZoneManager.MAX_ZONES; i++ )
						{
							if ( found.cache == z.zones[i].boundInput )
								z.zones[i].commandState =
									new ArbitraryCommandState( found.cache );
						}
					}
					
					String[] names = found.cache.presetNames;
					int pos = offset + 4;
					// Byte 4 is a 1-based slot up to the array size, and the name is stored at
					// slot - 1. Flag 0 then flushes the refresh flags gathered while no
					// MainActivity was given.
					if ( buffer[pos] >= 1 && buffer[pos] <= names.length )
					{
						names[buffer[pos] - 1] = ByteSearch.asciiString(
							buffer, offset + 5, length - 5 );
						z.notifyMatching( new NetworkEvent(
							command, 4194304, 0xFF ) );
						applyPendingFlags( act, 0 );
					}
				}
				break;
			}
			
			// maximum bass value
			case 0x44:
			{
				if ( length == 0 )
					return;
				
				if ( all )
					for ( Zone cur : z.zones )
						cur.maxBass = buffer[offset];
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].maxBass = buffer[offset];
				z.notifyMatching( new NetworkEvent(
					command, 512, zone ) );
				break;
			}
			
			// source feedback
			case 0x46:
			{
				if ( length < 2 )
					return;
				
				int index = ByteSearch.digitValue( buffer[offset] );
				// Feedback text is taken only when byte 1 is 0; the text starts at byte 2.
				if ( index >= 0 && buffer[offset+1] == (byte) 0x00 )
				{
					String feedback =
						ByteSearch.asciiString(
							buffer, 2+offset, length - 2 );
					boolean changes = false;
					
					if ( all )
					{
						// changes becomes true as soon as any state is written, even when the text
						// is the same as before.
						for ( Device cur : deviceList )
							for ( int i = 0; i < ZoneManager.MAX_ZONES; i++ )
								if ( cur.cache == z.zones[i].boundInput )
								{
									Source.SourceState ss = z.sources[index].getState( cur.cache );
									if ( ss != null && !ss.receive )
									{
										ss.feedback = feedback;
										changes = true;
									}
									break;
								}
					}
					else // single feedback sync
					{
						if ( zone < ZoneManager.MAX_ZONES )
						{
							Source.SourceState ss = z.sources[index]
								.getState( z.zones[zone].boundInput );
							if ( ss != null )
							{
								ss.feedback = feedback;
								changes = true;
							}
						}
					}
					
					if ( changes )
						z.notifyMatching( new NetworkEvent(
							command, 65536, zone ) );
				}
				break;
			}
			
			// minimum volume value
			case 0x48:
			{
				if ( length == 0 )
					return;
				
				int value = buffer[offset] & 0xFF;
				if ( all )
					for ( Zone cur : z.zones )
						cur.minVolume = value;
				else
				if ( zone < ZoneManager.MAX_ZONES )
					z.zones[zone].minVolume = value;
				z.notifyMatching( new NetworkEvent(
					command, 16, zone ) );
				break;
			}
			
			// distributed source assignment by UUID
			case 0x4F:
			{
				if ( length == 0 )
					return;
				
				// Byte 0 selects one of 32 distributed sources starting at index 0x1A. A payload
				// of 17 bytes or fewer, or a UUID equal to EMPTY_UUID, releases it.
				int newIndex = (int) buffer[offset] & 0xFF;
				if ( newIndex < 32 )
				{
					DistributedSource ds =
						(DistributedSource) z.sources[0x1A+newIndex];
					
					if ( length > 17 )
					{
						UUID id = JalrarenHelper.readUuid( buffer, 1+offset );
						if ( id.equals( JalrarenHelper.EMPTY_UUID ) )
						{
							ds.linkedIndex = -1;
							ds.zoneLink = null;
							ds.flagged = false;
						}
						else
						{
							for ( Device cur : deviceList )
							{
								String uuid = cur.guid;
								if ( uuid == null )
									continue;
								
								try
								{
									if ( id.equals( UUID.fromString( uuid ) ) )
									{
										// flagged is cleared on ds before the scan below, so the
										// scan does not release ds itself.
										ds.zoneLink =
											cur.cache;
										ds.flagged =
											false;

										// release automatic assignments of
										// the same device
										for ( int l = 0x1A;
											  l < z.sources.length; l++ )
										{
											DistributedSource other =
												(DistributedSource) z.sources[l];
											if ( other.zoneLink == ds.zoneLink &&
												other.flagged )
											{
												other.linkedIndex = -1;
												other.zoneLink = null;
												other.flagged = false;
											}
										}
										break;
									}
								}
								catch ( IllegalArgumentException e )
								{
									;
								}
							}
						}
						
					}
					else
					{
						ds.linkedIndex = -1;
						ds.zoneLink = null;
						ds.flagged = false;
					}
					
					// When no Device matches the UUID, ds keeps its earlier link, and zones bound
					// to that link are still refreshed.
					for ( Zone cur : z.zones )
						if ( cur.boundInput != null && cur.boundInput == ds.zoneLink )
							cur.refresh();
					
					applyPendingFlags( act, 2 );
				}
				break;
			}
			
			// output routing of a device
			case 0x56:
			{
				// Bytes 0..1 address a Device of type 5 or 20. Byte 2 is an output port below 4,
				// byte 3 the channel, and every later byte a zone index that becomes a member of
				// the route.
				if ( length >= 4 )
				{
					int address = ( JalrarenHelper.toUnsigned( buffer[offset] ) << 8 ) |
						JalrarenHelper.toUnsigned( buffer[offset+1] );
					
					for ( Device cur : deviceList )
					{
						CommandHolder c = cur.cache;
						if ( c.id != address )
							continue;
						if ( c.type != 5 && c.type != 20 )
							continue;
						
						short port = JalrarenHelper.toUnsigned( buffer[offset+2] );
						if ( port < 4 )
						{
							int channel = ByteSearch.digitValue( buffer[offset+3] );
							Route rt = new Route( cur.cache, port );
							rt.key = channel;
							
							for ( int i = 4; i < length; i++ )
							{
								short port2 = JalrarenHelper.toUnsigned( buffer[offset+i] );
								if ( port2 < ZoneManager.MAX_ZONES )
									rt.members[port2] = true;
							}
							
							Route rt2;
							synchronized( z.routes )
							{
								// The result of takeRoute is kept as the previous route for
								// comparison, and the new route is added, both while the routes
								// lock is held.
								rt2 = z.takeRoute( rt );
								z.routes.add( rt );
							}
							
							// With no previous route, member zones are refreshed when key is not
							// -1. Otherwise a zone is refreshed when its membership changed, or
							// when it stays a member while the key changed.
							for ( Zone cur2 : z.zones )
								if ( rt2 == null )
								{
									if ( rt.members[cur2.index] && rt.key != -1 )
										cur2.refresh();
								}
								else
									if ( rt2.members[cur2.index] !=
									rt.members[cur2.index]
									|| ( rt2.key !=
									rt.key &&
									rt.members[cur2.index] ) )
										cur2.refresh();
						}

						break;
					}
				}
				break;
			}
			
			// arbitrary response message
			case 0x57:
			{
				if ( length < 2 )
					break;
				
				// Needs a zone below MAX_ZONES with a bound input and a first byte of 0x02. The
				// rest goes to the zone's ArbitraryCommandState, created on demand, and a nonzero
				// parse result becomes the event value.
				if ( zone < 0 || zone >= ZoneManager.MAX_ZONES )
					break;
					
				if ( z.zones[zone].boundInput == null || buffer[offset] != 0x02 )
					break;
				
				if ( z.zones[zone].commandState == null )
					z.zones[zone].commandState =
						new ArbitraryCommandState( z.zones[zone].boundInput );
				
				int notif = z.zones[zone].commandState.parse(
					buffer, offset+1, length-1 );
				
				if ( notif != 0 )
					z.notifyMatching( new NetworkEvent(
						command, notif, zone ) );
				break;
			}
			
			// device announcement
			case 0x94:
			{
				if ( length < 5 )
					break;
				
				// The model takes byte 0 as its high byte and byte 2 as its low byte; byte 1 is
				// the revision and bytes 3..4 the address. E.g. bytes 0x04 and 0x01 give model
				// 1025 in family 0x0400.
				int model = ( JalrarenHelper.toUnsigned( buffer[offset] ) << 8 ) |
					JalrarenHelper.toUnsigned( buffer[offset+2] );
				int family = 0xFF00 & model;
				int firstPort;
				int hostOffset;
				// The family decides where port bytes start and where an optional host address
				// sits, and hostOffset = length means there is none. For family 0x0400 both need
				// the top two bits of byte 5: bit 0 places the host at bytes 6..7, bit 1 enables
				// ports from byte 8, or from byte 6 without a host. An unknown family returns.
				if ( family == 0 )
				{
					firstPort = 5;
					hostOffset = length;
				}
				else
				if ( family == 0x0400 )
				{
					byte flags;
					if ( length >= 6 && ( ( flags = buffer[offset+5] ) & 0xC0 ) == 0xC0 )
					{
						if ( ( flags & 1 ) != 0 )
							hostOffset = 6;
						else
							hostOffset = length;
						
						if ( ( flags & 2 ) != 0 )
							firstPort = ( hostOffset == 6 ) ? 8 : 6;
						else
							firstPort = length;
					}
					else
					{
						firstPort = length;
						hostOffset = length;
					}
				}
				else
				if ( family == 0x0500 )
				{
					firstPort = 9;
					hostOffset = length;
				}
				else
					return;
				
				// ready is set before any matching, so every known family marks the manager ready
				// even when no Device matches.
				z.ready = true;
				int address = ( JalrarenHelper.toUnsigned( buffer[offset+3] ) << 8 ) |
					JalrarenHelper.toUnsigned( buffer[offset+4] );
				String prefix = "";
				for ( Device cur : deviceList )
				{
					if ( !cur.cache.matches( address, model ) )
						continue;
					
					CommandHolder info = cur.cache;
					// model -1 marks a Device not announced before. Its model, revision, default
					// name and cache type are then set once, and it goes to sendQuery, or to
					// sendTransfer for models 1025..1030 and 1041..1044. An unlisted model returns
					// with no reply and no refresh.
					if ( info.model == -1 )
					{
						// first announcement, derive the device type
						info.model = model;
						info.revision = (byte) JalrarenHelper.toUnsigned( buffer[offset+1] );
						switch ( model )
						{
							case 132:
							case 144:
								if ( cur.name == null )
									cur.name = "AX800 (auto)";
								cur.cache.type = 1;
								sendQuery( deviceList, cur );
								break;
							
							case 134:
							case 137:
							case 145:
							case 146:
								if ( cur.name == null )
									cur.name = "AX400 (auto)";
								cur.cache.type = 0;
								sendQuery( deviceList, cur );
								break;
							
							case 143:
							case 151:
							case 156:
							case 165:
								if ( cur.name == null )
									cur.name = "AXSTR4 (auto)";
								cur.cache.type = 2;
								sendQuery( deviceList, cur );
								break;
							
							case 138:
							case 162:
							case 169:
								if ( cur.name == null )
									cur.name = "AX1250 (auto)";
								cur.cache.type = 4;
								sendQuery( deviceList, cur );
								break;
							
							case 153:
								if ( cur.name == null )
									cur.name = "AX2125 (auto)";
								cur.cache.type = 7;
								sendQuery( deviceList, cur );
								break;
							
							case 154:
							case 170:
								if ( cur.name == null )
									cur.name = "AX255 (auto)";
								cur.cache.type = 8;
								sendQuery( deviceList, cur );
								break;
							
							case 161:
								if ( cur.name == null )
									cur.name = "AX820 (auto)";
								cur.cache.type = 10;
								sendQuery( deviceList, cur );
								break;
							
							case 163:
								if ( cur.name == null )
									cur.name = "AX1255 (auto)";
								cur.cache.type = 6;
								sendQuery( deviceList, cur );
								break;
							
							case 171:
								if ( cur.name == null )
									cur.name = "AXMINI4+ (auto)";
								cur.cache.type = 3;
								sendQuery( deviceList, cur );
								break;
							
							case 1025:
							case 1026:
							case 1027:
							case 1028:
							case 1029:
							case 1030:
								if ( cur.name == null )
									cur.name = "AMM (auto)";
								// Device codes from 0xF0 up, except 0xFF, become the slaveId that
								// sendTransfer compares.
								if ( zone != 0xFF && zone >= 0xF0 )
									cur.cache.slaveId = (short) zone;
								cur.cache.type = 5;
								sendTransfer( deviceList, cur );
								break;
							
							case 1041:
							case 1042:
							case 1043:
							case 1044:
								if ( cur.name == null )
									cur.name = "AMM Internal (auto)";
								if ( zone != 0xFF && zone >= 0xF0 )
									cur.cache.slaveId = (short) zone;
								cur.cache.type = 20;
								sendTransfer( deviceList, cur );
								break;
							
							case 1281:
								if ( cur.name == null )
									cur.name = "Obmelio/Integra receiver (auto)";
								cur.cache.type = 9;
								sendQuery( deviceList, cur );
								break;
							
							case 1282:
								if ( cur.name == null )
									cur.name = "Pioneer receiver (auto)";
								cur.cache.type = 9;
								sendQuery( deviceList, cur );
								break;
							
							default:
								return;
						}
					}
					
					// A Device in state 7 prefixes the reply with a 56 query line. A type 9 Device
					// stores a 43 query as pendingCommand, and it is sent now and cleared only if
					// AppRuntime reports the Device connected.
					if ( cur.deviceType == 7 )
					{
						prefix = new StringBuilder( "" )
							.append( String.format( "56FF%04XFF\r\n",
								0xFFFF & address ) )
							.toString();
					}
					else
					{
						CommandHolder info2 = cur.cache;
						if ( info2.type == 9 )
						{
							info2.pendingCommand = String.format( "43FF%04X0984\r\n",
								0xFFFF & address );
							if ( AppRuntime.getInstance().isConnected( cur.cache ) )
							{
								prefix = new StringBuilder( "" )
									.append( cur.cache.pendingCommand ).toString();
								cur.cache.pendingCommand = null;
							}
						}
					}
					
					// The host address is read big-endian at hostOffset; families 0 and 0x0500
					// never set it.
					if ( length > hostOffset )
					{
						int pos = hostOffset + offset;
						cur.cache.hostAddress = ( JalrarenHelper.toUnsigned( buffer[pos] ) << 8 ) |
							JalrarenHelper.toUnsigned( buffer[pos+1] );
					}
					
					// Each port byte below MAX_ZONES binds that zone to the Device. Earlier
					// bindings are not cleared first, unlike in the 0xAF case.
					for ( int i = firstPort; i < length; i++ )
					{
						short port = JalrarenHelper.toUnsigned( buffer[offset+i] );
						if ( port < ZoneManager.MAX_ZONES )
							z.zones[port].boundInput = cur.cache;
					}
					
					applyPendingFlags( act, 4 );
					break;
				}
				
				// The reply is sent for the address even when no Device matched, and then with an
				// empty prefix.
				int masked = 0xFFFF & address;
				byte[] outPacket = new StringBuilder( prefix )
					.append( String.format( "3AFF%04X85\r\n39FF%04X\r\n",
						masked, masked ) ).toString().getBytes();
				AppRuntime.getInstance().send( outPacket, outPacket.length );
				break;
			}
			
			// zone assignment of a device
			case 0xAF:
			{
				// The first Device with this address and a type of 20 or 0..10 loses all its zone
				// bindings and gets the ports listed from byte 2. Flag 4 is forwarded even when no
				// Device matched.
				if ( length >= 3 )
				{
					int address = ( JalrarenHelper.toUnsigned( buffer[offset] ) << 8 ) |
						JalrarenHelper.toUnsigned( buffer[offset+1] );
					for ( Device cur : deviceList )
					{
						CommandHolder info = cur.cache;
						if ( info.id != address )
							continue;
						
						byte type = info.type;
						if ( type != 20 && ( type < 0 || type > 10 ) )
							continue;
						
						for ( Zone z2 : z.zones )
							if ( z2.boundInput == cur.cache )
								z2.boundInput = null;
						
						for ( int i = 2; i < length; i++ )
						{
							short port = JalrarenHelper.toUnsigned( buffer[offset+i] );
							if ( port < ZoneManager.MAX_ZONES )
								z.zones[port].boundInput = cur.cache;
						}
						break;
					}
					
					applyPendingFlags( act, 4 );
				}
				break;
			}
			
			// device firmware information
			case 0xB9:
			{
				// At least 23 bytes are needed. Bytes 2..3 address the Device, bytes 4..6 give
				// revision, major and minor, and byte 23 the patch when present, else 0.
				if ( length >= 23 )
				{
					int address = ( JalrarenHelper.toUnsigned( buffer[offset+2] ) << 8 ) |
						JalrarenHelper.toUnsigned( buffer[offset+3] );
					for ( Device cur : deviceList )
					{
						CommandHolder info = cur.cache;
						if ( info.id != address )
							continue;
						
						info.revision = (byte) JalrarenHelper.toUnsigned( buffer[offset+4] );
						cur.cache.major = (byte) JalrarenHelper.toUnsigned( buffer[offset+5] );
						cur.cache.patch = length >= 24
							? (byte) JalrarenHelper.toUnsigned( buffer[offset+23] )
							: (byte) 0;
						cur.cache.minor = (byte) JalrarenHelper.toUnsigned( buffer[offset+6] );
						break;
					}
				}
				break;
			}
			
			default:
				break;
		}
	}

	/**
	 * Checks whether a zone index taken from a message lies within the zones
	 * of the ZoneManager
	 */
	private static boolean isZoneIndex( ZoneManager z, int idx )
	{
		// Payload bytes are signed, so values 0x80..0xFF arrive negative and fail the lower bound.
		return idx >= 0 && idx < z.zones.length;
	}

	/**
	 * Forwards refresh flags to the MainActivity, or collects them while no
	 * MainActivity is available
	 * 
	 * @param act MainActivity to refresh, may be null
	 * @param flags Flags to apply, 0 applies the collected flags
	 */
	public static void applyPendingFlags( MainActivity act, int flags )
	{
		if ( act != null )
		{
			// A nonzero flags value with a MainActivity is passed straight through, and flags
			// gathered earlier stay pending until a call with 0. With a null MainActivity, flags 0
			// leaves pendingFlags unchanged.
			if ( flags == 0 )
			{
				act.scheduleRefresh( pendingFlags );
				pendingFlags = 0;
			}
			else
				act.scheduleRefresh( flags );
		}
		else
			pendingFlags |= flags;
	}
	
	/**
	 * Reads all available packets from the stream of the local input socket,
	 * analyzes them and stores every Zone describing message in the
	 * {@link ZoneManager} singleton
	 * @param mainActivity MainActivity where this message came from
	 * @param deviceList Set of all known Devices of the current session
	 * @param reader InputStream to read from, must not be null
	 * @param inBuffer byte array buffer used for temporary storage
	 * @throws IOException Thrown if reading from the stream fails
	 */
	public static void readMessages( MainActivity mainActivity,
		Set<Device> deviceList, InputStream reader, byte[] inBuffer )
		throws IOException
	{
		long count;
		
		// The mark lets reset return to the start of this read so that an incomplete last line can
		// be read again; the mark limit is the buffer size, and the stream must support mark.
		reader.mark( inBuffer.length );

		count = reader.read( inBuffer );

		if ( count > 0 )
		{
			int offset = 0;

			for ( ; ; )
			{
				// look for the CR LF terminator
				int i;
				// The terminator is searched only at even distances from the line start, since
				// each byte is sent as two hex characters; i becomes -1 when none is found.
				for ( i = offset; i < (int) count - 1; i += 2 )
					if (
						inBuffer[i] == (byte) 0x0D &&
							inBuffer[i + 1] == (byte) 0x0A )
						break;
				if ( i >= (int) count - 1 )
					i = -1;
				
				if ( i == -1 )
				{
					// When bytes are left over, reset goes back to the mark and skip passes over
					// the lines already handled, so the next call reads the partial line again.
					// When the read was used up entirely, nothing is rewound.
					if ( offset < (int) count )
					{
						reader.reset();
						reader.skip( offset );
					}
					
					return;
				}
				
				// convert the hex characters to their values
				int j;
				// Each ASCII character is converted in place: '0'..'9' become 0..9 and 'A'..'F'
				// become 10..15. E.g. 'C' (0x43) minus 0x30 is 0x13, minus 7 gives 12. Lowercase
				// letters end up above 15.
				for ( j = offset; j < i; j++ )
				{
					inBuffer[j] -= 0x30;
					if ( inBuffer[j] > 0x09 )
						inBuffer[j] -= 0x07;
				}
				
				// pack pairs of hex digits into bytes
				int k = 0;
				boolean enableBuffer = false;
				byte previousByte = 0;
				// Values above 15 are skipped. The remaining digits pair up as high and low nibble
				// and are written back from offset, so k counts the decoded bytes; e.g. digits 3
				// and A give 0x3A.
				for ( j = offset; j < i; j++ )
				{
					if ( inBuffer[j] > 0x0F )
						continue;
					
					if ( enableBuffer )
					{
						inBuffer[offset + k++] =
							(byte) ( inBuffer[j] | previousByte );
					}
					else
						previousByte =
							(byte) ( inBuffer[j] << 4 );
					
					enableBuffer = !enableBuffer;
				}
				// A zero byte follows the decoded bytes. It always lands before the CR, since the
				// decoded bytes take at most half the line.
				inBuffer[offset + k] = 0x00;
				
				// Byte 0 is the command and byte 1 the zone code, so the payload handed on starts
				// at offset + 2 and holds k - 2 bytes.
				int command = (int) inBuffer[offset] & 0xFF;
				int zone = (int) inBuffer[offset+1];
				// Codes below 0xE0 first lose bit 5: 0x00..0x3F become 0x00..0x1F, 0x40..0x7F are
				// dropped, 0x80..0xBF map to 0x20..0x3F and 0xC0..0xDF to 0x40..0x5F. E.g. 0xA3
				// becomes 0x83 and then 0x23. Codes from 0xE0 up, 0xF0..0xF4 and 0xFF included,
				// pass unchanged.
				if ( ( zone & 0xFF ) < 0xE0 )
				{
					zone &= ~0x20;
					
					// transform special zone chars to their own ranges
					if ( ( zone & 0xC0 ) == 0x80 )
						zone = 0x20 + ( zone & 0x1F );
					else
					if ( ( zone & 0xC0 ) == 0xC0 )
						zone = 0x40 + ( zone & 0x1F );
					else
					if ( ( zone & 0xC0 ) == 0x40 )
						zone = -1;
					else
						zone = zone & 0xFF;
				}
				else
					zone = zone & 0xFF;
				// A dropped zone code skips handleMessage, but the line is still consumed.
				if ( zone != -1 )
					handleMessage( mainActivity, deviceList,
						inBuffer, command, zone, offset+2, k-2 );
				
				// The next line starts after CR LF. The loop ends only through the return above,
				// once no terminator remains.
				offset = i + 2;
			}
		}
	}
	
}
