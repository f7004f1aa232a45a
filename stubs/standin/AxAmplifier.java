package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an AX amplifier on 127.0.0.1 (the primary amp the app's AppRuntime connects to at
 * the layout device's address and port). It speaks the AX line protocol: ASCII hex lines ending
 * in CRLF, command byte, zone code, payload. It announces itself on connect (0x94), keeps the
 * state of its 96 zones (power, mute, volume, maximum volume, bass, treble, balance, source),
 * the selected preset and its zone groups, and answers each command with the status lines the
 * app reads. Every line received is kept in {@link #received}.
 */
public final class AxAmplifier implements Closeable {
	public final ServerSocket server;
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	public final boolean[] powered = new boolean[96];
	public final boolean[] muted = new boolean[96];
	public final int[] volume = new int[96];
	public final int[] maxVolume = new int[96];
	public final int[] bass = new int[96];
	public final int[] treble = new int[96];
	public final int[] balance = new int[96];
	public final int[] source = new int[96];
	/** The zone group mask of each zone (0 = none), as the last 0x18 command set it. */
	public final int[] group = new int[96];
	public int preset = -1;
	/** The extra lines sent after the announcement (a receiver behind the amp, say). */
	public volatile String greeting = "";
	private volatile OutputStream out;

	public AxAmplifier() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		java.util.Arrays.fill(maxVolume, 160);
		Thread t = new Thread(this::serve, "AxAmplifier");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The next line received that starts with the command given, or null after ten seconds. */
	public String next(String command) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (String l; (l = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; )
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

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				out = s.getOutputStream();
				// an AX800 (model 0x0084, revision 1) at address 1 serving zone 0
				send("94FF0001840001" + "00");
				if (!greeting.isEmpty())
					send(greeting);
				InputStream in = s.getInputStream();
				StringBuilder line = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) {
					if (c == '\n') {
						String l = line.toString().trim();
						line.setLength(0);
						if (!l.isEmpty()) {
							handle(l);
							received.add(l);
						}
					} else {
						line.append((char) c);
					}
				}
			} catch (IOException e) {
				// the app went away; wait for it to connect again
			} finally {
				out = null;
			}
		}
	}

	/** Writes a status line as the amp does when its state changes. */
	public synchronized void send(String line) throws IOException {
		OutputStream o = out;
		if (o != null) {
			o.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
			o.flush();
		}
	}

	private static String hex(int v) {
		return String.format("%02X", v & 0xFF);
	}

	private synchronized void handle(String l) throws IOException {
		int[] b = new int[l.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = Integer.parseInt(l.substring(2 * i, 2 * i + 2), 16);
		if (b.length < 3)
			return;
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
			case 0x18: // zone group: mode, then zone/flag pairs
				if (v == 0x02) {
					StringBuilder answer = new StringBuilder("18FF02");
					for (int i = 3; i + 1 < b.length; i += 2) {
						int member = zoneOf(b[i]);
						if (member >= 0 && member < 96) {
							group[member] = b[i + 1];
							answer.append(hex(b[i])).append(hex(b[i + 1]));
						}
					}
					send(answer.toString());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
