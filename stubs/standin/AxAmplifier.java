package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an AX amplifier on 127.0.0.1 (the primary amp the app's AppRuntime connects to at
 * the layout device's address and port). It speaks the AX line protocol: ASCII hex lines ending
 * in CRLF, command byte, zone code, payload. It announces itself on connect (0x94), keeps the
 * state of its 96 zones (power, mute, volume, maximum volume, bass, treble, balance, source, name),
 * the selected preset and its zone groups, and answers each command with the status lines the
 * app reads. The devices on its link (itself first, then e.g. an AV receiver serving some zones)
 * are announced on connect and again when the app asks for the list (14FF06); the app learns each
 * one's GUID by the identity query (3A, kind 0x85) and the state of the zones it serves by the
 * status request (39FF and its address: 01 to 07, 0D and the name, 1C), a receiver's preset names
 * by 43..0984, and a receiver's preset, bass, treble, balance and listening mode are set and
 * reported by 57 zz 02. Zones are grouped by 18FF02 (zone/flag pairs) or 18FF1f (the zones, the
 * last leading, flags f), taken out by 18FF20/21; 18FF82 asks for every group as a 18FF02 line.
 * Every line received is kept in {@link #received}. The controller stand-ins speak the same
 * protocol on this one, each adding its own commands.
 */
public class AxAmplifier extends LineDevice {
	/** The lines handled, for {@link #next}. */
	private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();
	public final boolean[] powered = new boolean[96];
	public final boolean[] muted = new boolean[96];
	public final int[] volume = new int[96];
	public final int[] maxVolume = new int[96];
	public final int[] bass = new int[96];
	public final int[] treble = new int[96];
	public final int[] balance = new int[96];
	public final int[] source = new int[96];
	public final String[] names = new String[96];
	/** The zone group of each zone (0 = none), and its flags there (1 grouped, 2 no volume, 4 no PFL). */
	public final int[] group = new int[96];
	public final int[] groupFlags = new int[96];
	private int nextGroup = 1;
	public int preset = -1;
	public final java.util.List<Unit> units = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** A device on the amp's link: AX address, model, GUID, the zones it serves, its state. */
	public static final class Unit {
		public final int address, model;
		public final String guid;
		public final int[] zones;
		public final String[] presetNames;
		/** Receiver sections 1 to 5: preset, bass, treble, balance, listening mode. */
		public final int[] sections = new int[6];

		public Unit(int address, int model, String guid, int[] zones, String... presetNames) {
			this.address = address;
			this.model = model;
			this.guid = guid;
			this.zones = zones;
			this.presetNames = presetNames;
		}

		String announcement() {
			StringBuilder sb = new StringBuilder("94FF").append(hex(model >> 8)).append("01").append(hex(model))
					.append(String.format("%04X", address));
			// receivers (family 0x05) carry four more bytes before their zones
			if ((model & 0xFF00) == 0x0500)
				sb.append("00000000");
			for (int z : zones)
				sb.append(hex(codeOf(z)));
			return sb.toString();
		}
	}

	public AxAmplifier(String guid) throws IOException {
		super("\n");
		// an AX800 at address 1 serving zone 0
		units.add(new Unit(1, 0x0084, guid, new int[] {0}));
		java.util.Arrays.fill(maxVolume, 160);
	}

	/** The next line received that starts with the command given, or null after ten seconds. */
	public String next(String command) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (String l; (l = handled.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; )
			if (l.startsWith(command))
				return l;
		return null;
	}

	/** Zone code of the wire (bit 0x20 is a flag) to zone index; 0xFF and up stay as they are. */
	public static int zoneOf(int code) {
		if (code >= 0xE0)
			return code;
		code &= ~0x20;
		switch (code & 0xC0) {
			case 0x80: return 32 + (code & 0x1F);
			case 0xC0: return 64 + (code & 0x1F);
			case 0x40: return -1;
			default: return code;
		}
	}

	public static int codeOf(int zone) {
		return zone < 32 || zone >= 0xE0 ? zone : zone < 64 ? 0x80 + zone - 32 : 0xC0 + zone - 64;
	}

	/** The zones are grouped at the amp (its keypad), which reports the new group. */
	public synchronized void group(int... zones) throws IOException {
		int id = nextGroup++;
		StringBuilder line = new StringBuilder("18FF02");
		for (int z : zones) {
			group[z] = id;
			groupFlags[z] = 1;
			line.append(hex(z)).append("01");
		}
		send(line.append("00").toString());
	}

	/** A device joins the amp's link and announces itself. */
	public void add(Unit unit) throws IOException {
		units.add(unit);
		send(unit.announcement());
	}

	/** Writes a status line as the amp does when its state changes. */
	public synchronized void send(String line) throws IOException {
		push(line + "\r\n");
	}

	/** Writes a line to one connection. */
	static void send(OutputStream out, String line) throws IOException {
		write(out, line + "\r\n");
	}

	/** Announces the devices on the link to a new connection, and when it asks (14FF06). */
	@Override
	protected synchronized void onConnect(OutputStream out) throws IOException {
		for (Unit u : units)
			send(out, u.announcement());
	}

	private Unit unit(int address) {
		for (Unit u : units)
			if (u.address == address)
				return u;
		return null;
	}

	private Unit unitOfZone(int zone) {
		for (Unit u : units)
			for (int z : u.zones)
				if (z == zone && u != units.get(0))
					return u;
		return null;
	}

	static String hex(int v) {
		return String.format("%02X", v & 0xFF);
	}

	/** Runs under the device's lock: the line's bytes are handled before {@link #next} sees it. */
	@Override
	protected void onCommand(String l, OutputStream out) throws IOException {
		int[] b = new int[l.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = Integer.parseInt(l.substring(2 * i, 2 * i + 2), 16);
		if (b.length >= 3)
			handle(b, out);
		handled.add(l);
	}

	protected void handle(int[] b, OutputStream out) throws IOException {
		if (b.length == 3 && b[0] == 0x14 && b[2] == 0x06) {
			onConnect(out);
			return;
		}
		if (b.length == 4 && b[0] == 0x39) {
			Unit u = unit((b[2] << 8) | b[3]);
			for (int z : u == null ? new int[0] : u.zones) {
				String zz = hex(codeOf(z));
				send("01" + zz + hex(powered[z] ? 1 : 0));
				send("02" + zz + hex(muted[z] ? 0 : 1));
				send("03" + zz + hex(source[z]));
				send("04" + zz + hex(volume[z]));
				send("05" + zz + hex(bass[z]));
				send("06" + zz + hex(treble[z]));
				send("07" + zz + hex(balance[z]));
				send("0D" + zz + hex(maxVolume[z]));
				if (names[z] != null) {
					StringBuilder name = new StringBuilder("1C" + zz);
					for (char c : names[z].toCharArray())
						name.append(hex(c));
					send(name.toString());
				}
			}
			return;
		}
		if (b.length >= 5 && (b[0] == 0x3A || b[0] == 0x43)) {
			Unit u = unit((b[2] << 8) | b[3]);
			if (u == null)
				return;
			String a = String.format("%04X", u.address);
			if (b[0] == 0x3A && b[4] == 0x85)
				send("3AFF" + a + "05" + Guid.hex(u.guid));
			else if (b[0] == 0x43 && b.length >= 6 && b[4] == 0x09 && b[5] == 0x84)
				for (int i = 0; i < u.presetNames.length; i++) {
					StringBuilder name = new StringBuilder();
					for (char c : u.presetNames[i].toCharArray())
						name.append(hex(c));
					send("43FF" + a + "0904" + hex(i + 1) + name);
				}
			return;
		}
		int cmd = b[0], zc = b[1], z = zoneOf(zc), v = b[2];
		int first = z == 0xFF ? 0 : z, last = z == 0xFF ? 95 : z;
		if (z < 0 || (z >= 96 && z != 0xFF))
			return;
		String zz = hex(zc);
		switch (cmd) {
			case 0x01: // power
				for (int i = first; i <= last; i++) {
					powered[i] = v == 1;
					if (powered[i])
						muted[i] = false;
				}
				send("01" + zz + hex(v == 1 ? 1 : 0));
				break;
			case 0x02: // mute: 0 mutes
				for (int i = first; i <= last; i++)
					muted[i] = v == 0;
				send("02" + zz + hex(v));
				break;
			case 0x03: // source; bit 0x80 also switches the zone on
				for (int i = first; i <= last; i++) {
					source[i] = v & 0x3F;
					if ((v & 0x80) != 0)
						powered[i] = true;
				}
				if ((v & 0x80) != 0)
					send("01" + zz + "01");
				send("03" + zz + hex(v & 0x3F));
				break;
			case 0x04: // volume
				for (int i = first; i <= last; i++)
					volume[i] = Math.min(v, maxVolume[i]);
				send("04" + zz + hex(volume[first]));
				break;
			case 0x11: // volume up
			case 0x12: // volume down
				for (int i = first; i <= last; i++) {
					volume[i] = Math.max(0, Math.min(maxVolume[i], volume[i] + (cmd == 0x11 ? 4 : -4)));
					muted[i] = false;
				}
				send("04" + zz + hex(volume[first]));
				break;
			case 0x05: // bass
				for (int i = first; i <= last; i++)
					bass[i] = (byte) v;
				send("05" + zz + hex(v));
				break;
			case 0x06: // treble
				for (int i = first; i <= last; i++)
					treble[i] = (byte) v;
				send("06" + zz + hex(v));
				break;
			case 0x07: // balance
				for (int i = first; i <= last; i++)
					balance[i] = (byte) v;
				send("07" + zz + hex(v));
				break;
			case 0x0D: // maximum volume
				for (int i = first; i <= last; i++)
					maxVolume[i] = v;
				send("0D" + zz + hex(v));
				break;
			case 0x1E: // preset recall: 0x81 + preset; answered with the preset counted from 1
				preset = v - 0x81;
				send("1EFF00" + hex(preset + 1));
				break;
			case 0x18: // zone groups; status lines end in a spare byte
				if (z != 0xFF)
					break;
				if (v == 0x02) { // group the zone/flag pairs that follow
					int id = nextGroup++;
					StringBuilder answer = new StringBuilder("18FF02");
					for (int i = 3; i + 1 < b.length; i += 2)
						if (b[i] < 96) {
							group[b[i]] = id;
							groupFlags[b[i]] = b[i + 1];
							answer.append(hex(b[i])).append(hex(b[i + 1]));
						}
					send(answer.append("00").toString());
				} else if ((v & 0xF8) == 0x10) { // join the zones that follow, the last leading
					int id = nextGroup++;
					StringBuilder answer = new StringBuilder("18FF").append(hex(v));
					for (int i = 3; i < b.length; i++)
						if (b[i] < 96) {
							group[b[i]] = id;
							groupFlags[b[i]] = v & 0x07;
							answer.append(hex(b[i]));
						}
					send(answer.toString());
				} else if (v == 0x82) { // every group as its zone/flag pairs
					for (int id = 1; id < nextGroup; id++) {
						StringBuilder answer = new StringBuilder("18FF02");
						for (int j = 0; j < 96; j++)
							if (group[j] == id)
								answer.append(hex(j)).append(hex(groupFlags[j]));
						if (answer.length() > 6)
							send(answer.append("00").toString());
					}
				} else if (v == 0x20 || v == 0x21) { // ungroup the zones, or dissolve their groups
					StringBuilder answer = new StringBuilder("18FF").append(hex(v));
					for (int i = 3; i < b.length; i++)
						if (b[i] < 96) {
							int id = group[b[i]];
							for (int j = 0; j < 96; j++)
								if (j == b[i] || (v == 0x21 && id != 0 && group[j] == id))
									group[j] = 0;
							answer.append(hex(b[i]));
						}
					send(answer.append("00").toString());
				}
				break;
			case 0x57: // receiver section: 1 sets the value, 2 steps up, 3 down
				Unit u = unitOfZone(z);
				if (u != null && v == 0x02 && b.length >= 6 && b[3] >= 1 && b[3] <= 5) {
					int section = b[3];
					u.sections[section] = b[4] == 1 ? b[5] : u.sections[section] + (b[4] == 2 ? 1 : b[4] == 3 ? -1 : 0);
					send("57" + zz + "02" + hex(section) + "00" + hex(u.sections[section]));
				}
				break;
			default:
				break;
		}
	}
}
