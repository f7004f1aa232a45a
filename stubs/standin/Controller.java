package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a controller on 127.0.0.1, on the fixed ports the app uses: its variables (TCP
 * 17053) and its router (TCP 17054). Each connection starts with a 4-byte seed from the
 * controller; both sides then derive an AES key from the project GUID, the seed and "AXR$", and
 * every message travels AES-ECB encrypted in a 16-byte "AXR4" frame (length, checksum). The
 * controller keeps its variables (integer or boolean, with range and flags): 0xAF subscribes a
 * connection to one and is answered with a 0xAE report, 0xAD applies an operator to one and
 * reports the new value to every subscriber. The router runs a command on one of its objects and
 * answers with a result code (0 done, 3 unknown object, 4 unknown device). Its log (TCP 17038)
 * is a text stream of what it did, from its start on.
 */
public final class Controller implements Closeable {
	public static final int VARIABLES = 17053, ROUTER = 17054, LOG = 17038;
	private static final byte[] HEADER = "AXR4".getBytes(StandardCharsets.US_ASCII);

	public final String guid;
	private final byte[] project;
	private final ServerSocket variableServer, routerServer, logServer;
	private final StringBuilder log = new StringBuilder();
	private final Set<Socket> logReaders = new CopyOnWriteArraySet<>();
	public final Map<String, Variable> variables = new ConcurrentHashMap<>();
	/** The router's objects, by GUID. */
	public final Set<String> objects = new CopyOnWriteArraySet<>();
	/** Each router command run: "object-guid opcode flags". */
	public final BlockingQueue<String> routed = new LinkedBlockingQueue<>();
	private final Set<Connection> connections = new CopyOnWriteArraySet<>();

	public static final class Variable {
		public final boolean bool;
		public volatile int value;
		public final int min, max, flags;
		final Set<Connection> subscribers = new CopyOnWriteArraySet<>();

		Variable(boolean bool, int value, int min, int max, int flags) {
			this.bool = bool;
			this.value = value;
			this.min = min;
			this.max = max;
			this.flags = flags;
		}
	}

	public Controller(String guid, String projectGuid) throws IOException {
		this.guid = guid;
		this.project = Guid.bytes(projectGuid);
		variableServer = LineDevice.listen(VARIABLES, s -> new Connection(s).serve(true));
		routerServer = LineDevice.listen(ROUTER, s -> new Connection(s).serve(false));
		logServer = LineDevice.listen(LOG, s -> {
			synchronized (log) {
				try {
					s.getOutputStream().write(log.toString().getBytes(StandardCharsets.US_ASCII));
					logReaders.add(s);
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private void log(String line) {
		synchronized (log) {
			log.append(line).append("\r\n");
			for (Socket o : logReaders)
				try {
					o.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					logReaders.remove(o);
				}
		}
	}

	public void define(String uuid, boolean bool, int value, int min, int max) {
		variables.put(uuid.toLowerCase(), new Variable(bool, value, min, max, 0));
	}

	/** The variable changes at the controller: every subscriber gets a report. */
	public void set(String uuid, int value) throws IOException {
		Variable v = variables.get(uuid.toLowerCase());
		synchronized (v) {
			v.value = value;
			for (Connection c : v.subscribers)
				c.report(uuid.toLowerCase(), v);
		}
	}

	private Map.Entry<String, Variable> find(byte[] data, int at) {
		byte[] id = Arrays.copyOfRange(data, at, at + 16);
		for (Map.Entry<String, Variable> e : variables.entrySet())
			if (Arrays.equals(Guid.bytes(e.getKey()), id))
				return e;
		return null;
	}

	/** The operators of 0xAD, by code: =, +, -, +, *, /, %, &, |, ^, <<, >>. */
	static int apply(int op, int a, int b) {
		switch (op) {
			case 0: return b;
			case 1: case 3: return a + b;
			case 2: return a - b;
			case 4: return a * b;
			case 5: return b == 0 ? a : a / b;
			case 6: return b == 0 ? a : a % b;
			case 7: return a & b;
			case 8: return a | b;
			case 9: return a ^ b;
			case 10: return a << b;
			case 11: return a >> b;
			default: return a;
		}
	}

	/**
	 * One connection's handshake and framing, shared with ControllerBridge: the controller sends a
	 * 4-byte seed, both sides key AES-ECB with the first 16 bytes of SHA-256 of the project's key
	 * data, the seed and "AXR$", and each message travels as a 16-byte header ("AXR4", 4 reserved,
	 * the body's length and negated byte sum, both big-endian 16 bits, 4 reserved) and the body
	 * padded to 16, all encrypted.
	 */
	static final class Link {
		private final DataInputStream in;
		private final OutputStream out;
		private final Cipher encrypt = Cipher.getInstance("AES/ECB/NoPadding");
		private final Cipher decrypt = Cipher.getInstance("AES/ECB/NoPadding");

		Link(Socket s, byte[] project) throws IOException, GeneralSecurityException {
			byte[] seed = new byte[4];
			new SecureRandom().nextBytes(seed);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(project);
			sha.update(seed);
			sha.update("AXR$".getBytes(StandardCharsets.US_ASCII));
			SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES");
			encrypt.init(Cipher.ENCRYPT_MODE, key);
			decrypt.init(Cipher.DECRYPT_MODE, key);
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			out.write(seed);
			out.flush();
		}

		/** The next body whose sum holds (others are skipped); an IOException ends the framing. */
		byte[] read() throws IOException, GeneralSecurityException {
			for (;;) {
				byte[] header = decrypt.doFinal(read(16));
				if (!Arrays.equals(Arrays.copyOf(header, 4), HEADER))
					throw new IOException("not a frame");
				int length = ((header[8] & 0xFF) << 8) | (header[9] & 0xFF);
				int sum = ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
				byte[] body = decrypt.doFinal(read((length + 15) / 16 * 16));
				for (int i = 0; i < length; i++)
					sum += body[i] & 0xFF;
				if ((sum & 0xFFFF) == 0)
					return Arrays.copyOf(body, length);
			}
		}

		private byte[] read(int n) throws IOException {
			byte[] b = new byte[n];
			in.readFully(b);
			return b;
		}

		synchronized void send(byte[] body) throws IOException {
			byte[] frame = new byte[16 + (body.length + 15) / 16 * 16];
			System.arraycopy(HEADER, 0, frame, 0, 4);
			frame[8] = (byte) (body.length >> 8);
			frame[9] = (byte) body.length;
			int sum = 0;
			for (byte b : body)
				sum -= b & 0xFF;
			frame[10] = (byte) (sum >> 8);
			frame[11] = (byte) sum;
			System.arraycopy(body, 0, frame, 16, body.length);
			try {
				out.write(encrypt.doFinal(frame));
				out.flush();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
	}

	final class Connection {
		final Socket socket;
		Link link;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve(boolean variableService) {
			connections.add(this);
			try (Socket s = socket) {
				link = new Link(s, project);
				for (;;) {
					if (variableService)
						variable(link.read());
					else
						route(link.read());
				}
			} catch (IOException | GeneralSecurityException e) {
				// the app closed the connection
			} finally {
				connections.remove(this);
				for (Variable v : variables.values())
					v.subscribers.remove(this);
			}
		}

		private void variable(byte[] m) throws IOException {
			int op = m[0] & 0xFF;
			if (op == 0xAF && m.length >= 20) {
				Map.Entry<String, Variable> e = find(m, 4);
				if (e == null)
					return;
				if ((m[3] & 1) != 0) {
					e.getValue().subscribers.remove(this);
				} else {
					e.getValue().subscribers.add(this);
					report(e.getKey(), e.getValue());
				}
			} else if (op == 0xAD && m.length >= 26) {
				Map.Entry<String, Variable> e = find(m, 10);
				if (e == null)
					return;
				Variable v = e.getValue();
				int operand = (m[6] & 0xFF) | (m[7] & 0xFF) << 8 | (m[8] & 0xFF) << 16 | (m[9] & 0xFF) << 24;
				// the change and its reports are one step: a change made at the controller meanwhile
				// reports after this one
				synchronized (v) {
					int value = apply(m[3] & 0xFF, v.value, operand);
					v.value = v.bool ? value & 1 : Math.max(v.min, Math.min(v.max, value));
					log("variable: " + e.getKey() + " = " + v.value);
					for (Connection c : v.subscribers)
						c.report(e.getKey(), v);
				}
			}
		}

		void report(String uuid, Variable v) throws IOException {
			byte[] m = new byte[57];
			m[0] = (byte) 0xAE;
			m[1] = (byte) m.length;
			m[3] = 4;
			put(m, 5, v.value);
			System.arraycopy(Guid.bytes(uuid), 0, m, 9, 16);
			m[41] = (byte) (v.bool ? 0 : 1);
			m[42] = (byte) v.flags;
			put(m, 45, v.max);
			put(m, 49, v.min);
			link.send(m);
		}

		private void route(byte[] m) throws IOException {
			byte[] object = Arrays.copyOfRange(m, 0, 16);
			byte[] device = Arrays.copyOfRange(m, 16, 32);
			int result = 3;
			if (!Arrays.equals(device, Guid.bytes(guid))) {
				result = 4;
			} else {
				for (String o : objects)
					if (Arrays.equals(Guid.bytes(o), object)) {
						routed.add(o + " " + (m[33] & 0xFF) + " " + (m[32] & 0xFF));
						log("router: " + o + " opcode " + (m[33] & 0xFF));
						result = 0;
					}
			}
			byte[] answer = new byte[32];
			System.arraycopy(object, 0, answer, 0, 16);
			answer[16] = (byte) result;
			link.send(answer);
		}
	}

	private static void put(byte[] m, int at, int v) {
		for (int i = 0; i < 4; i++)
			m[at + i] = (byte) (v >> (8 * i));
	}

	@Override
	public void close() throws IOException {
		variableServer.close();
		routerServer.close();
		logServer.close();
		for (Socket s : logReaders)
			s.close();
		for (Connection c : connections)
			c.socket.close();
	}
}
