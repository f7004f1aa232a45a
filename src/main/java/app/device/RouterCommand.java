/*
 * Sends one encrypted command to a device over TCP port 17054 on its own thread and reports any
 * error status the device returns. run waits for the device address and builds a 36-byte body from
 * two UUIDs, the flags and the opcode. It then reuses a live connection to that address from a
 * five-slot static pool shared by every instance, or opens a new one and derives its AES key from
 * a seed the device sends. The framed body is encrypted and written, and a 48-byte reply is
 * decrypted, checked frame by frame, and its status byte turned into a user message.
 */
package app.device;

import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.device2.Device;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import app.logging.MdnsResolver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class RouterCommand extends Thread {
	/**
	 * The five arrays are parallel: slot idx in each describes the same pooled connection, and run
	 * reads and changes them only while holding writeLock.
	 */
	public static final Socket[] sockets;
	public static final Date[] lastUsed;
	public static final AesCipher[] ciphers;
	public static final DataOutputStream[] outputs;
	public static final DataInputStream[] inputs;
	public static final ReentrantReadWriteLock lock;
	public static final Lock writeLock, readLock;
	/**
	 * magic goes into key derivation, while expectedHeader supplies the first four bytes of every
	 * frame sent and is compared against every reply frame.
	 */
	public static final byte[] magic;
	public static final byte[] expectedHeader;

	static {
		sockets = new Socket[5];
		lastUsed = new Date[5];
		ciphers = new AesCipher[5];
		outputs = new DataOutputStream[5];
		inputs = new DataInputStream[5];
		lock = new ReentrantReadWriteLock();
		writeLock = lock.writeLock();
		readLock = lock.readLock();
		magic = "AXR$".getBytes();
		expectedHeader = new byte[] {0x41, 0x58, 0x52, 0x34};
	}

	public final Device endpoint;
	public final String secret;
	public final int opcode;
	public final int flags;
	public Socket socket = null;
	public DataOutputStream out;
	public DataInputStream in;
	public AesCipher cipher;

	/**
	 * Only records the parameters and, when the device has no address yet, submits a resolution
	 * request so that run can find the address later.
	 */
	public RouterCommand(Device devicer, String key, int flgs, int cmd) {
		endpoint = devicer;
		secret = key;
		flags = flgs;
		opcode = cmd;

		if(devicer.address != null)
			return;

		MdnsResolver.getInstance().submitRequest(devicer, null, null);
	}

	@Override
	public final void run() {
		byte[] bytes;
		byte[] results;
		int idx;

		InetAddress ipaddress = this.endpoint.address;
		// With no address, the acquire and release of stats waits for any current holder before
		// the address is read again; if it is still null the command is dropped without a message.
		if(ipaddress == null) {
			this.endpoint.stats.acquire();
			this.endpoint.stats.release();
			if((ipaddress = this.endpoint.address) == null) {
				return;
			}
		}

		// Body layout: bytes 0-15 hold the secret UUID, 16-31 the device guid, 32 the flags, 33
		// the opcode and 34-35 zero; the casts keep only the low 8 bits, so a flags value of 0x1FF
		// is sent as 0xFF.
		bytes = new byte[0x24];
		results = JalrarenHelper.uuidFromString(secret);
		System.arraycopy(results, 0, bytes, 0x0, 16);
		results = JalrarenHelper.uuidFromString(this.endpoint.guid);
		System.arraycopy(results, 0, bytes, 16, 16);

		bytes[32] = (byte)flags; bytes[33] = (byte)opcode; bytes[34] = 0; bytes[35] = 0;

		// Acquired here and released only in the finally block, so every path out of the try,
		// including exceptions, releases it.
		this.endpoint.stats.acquire();

		try
		{
			Date now = new Date();
			boolean newSocket = true;
			writeLock.lock();
			try {
				// Pool scan: unconnected slots are cleared, closed slots or slots idle for more
				// than 10000 ms are closed and cleared, and the first live slot for the same
				// address and port is reused with its lastUsed refreshed.
				for(idx = 0; idx < sockets.length; ++idx)  {
					if(sockets[idx] == null || sockets[idx].isConnected() == false) {
						sockets[idx] = null;
						continue;
					}

					if(sockets[idx].isClosed() || now.getTime() - lastUsed[idx].getTime() > 10000) {
						sockets[idx].close();
						sockets[idx] = null;
						ciphers[idx] = null;
						lastUsed[idx] = null;
						outputs[idx] = null;
						inputs[idx] = null;
						continue;
					}

					if(sockets[idx].getPort() != 17054 || !ipaddress.equals(sockets[idx].getInetAddress())) {
						continue;
					}

					this.socket = sockets[idx];
					lastUsed[idx] = now;
					newSocket = false;
					cipher = ciphers[idx];
					out = outputs[idx];
					in = inputs[idx];
					break;
				}
			} finally {
				writeLock.unlock();
			}

			// A new connection gets a 10 s read timeout and has Nagle's algorithm turned off, so
			// the small frame is sent at once.
			if(socket == null) {
				socket = new Socket(ipaddress, 17054);
				socket.setSoTimeout(10000);
				socket.setTcpNoDelay(true);
			}

			if(in == null)
				in = new DataInputStream(socket.getInputStream());

			// A fresh connection first receives a 4-byte seed, and the key comes from the project
			// GUID, that seed and magic; pooled connections keep their cipher, so the seed is read
			// once per connection. If AesCipher throws, cipher stays null, nothing is sent and the
			// socket is closed below.
			if(cipher == null) {
				byte[] seed = new byte[4];
				in.readFully(seed, 0, 4);
				byte[] key = ByteSearch.deriveKey(JalrarenHelper.session.sessionHandle.projectGuid, seed, magic);
				try {
					cipher = new AesCipher(key);
				} catch (Exception e) {
					LogHandler.logWarning("RouterCommand", "Error while generating encryption key. - " + e.getMessage());
				}
			}

			// sockets that are neither reused nor stored in the pool get closed at the end
			boolean keepSocket = !newSocket;
			if(cipher != null) {
				if(out == null)
					out = new DataOutputStream(socket.getOutputStream());

				// The new connection takes the first slot that is empty or idle for more than 10
				// s, closing the old one; if all five are busy, keepSocket stays false and the
				// connection is closed after this command.
				if(newSocket) {
					writeLock.lock();
					try {
						Date nowx = new Date();
						for (idx = 0; idx < sockets.length; ++idx) {
							if(sockets[idx] == null) {
								sockets[idx] = this.socket;
								inputs[idx] = in;
								outputs[idx] = out;
								ciphers[idx] = cipher;
								lastUsed[idx] = new Date();
								keepSocket = true;
								break;
							}

							if(nowx.getTime() - lastUsed[idx].getTime() > 10000) {
								if(sockets[idx] != null) {
									sockets[idx].close();
								}

								sockets[idx] = null;
								ciphers[idx] = null;
								lastUsed[idx] = null;
								outputs[idx] = null;
								inputs[idx] = null;

								sockets[idx] = socket;
								inputs[idx] = in;
								outputs[idx] = out;
								ciphers[idx] = cipher;
								lastUsed[idx] = new Date();
								keepSocket = true;
								break;
							}
						}
					} finally {
						writeLock.unlock();
					}
				}

				results = new byte[48];
				out.flush();
				try {
					// Header bytes 0-3 are the marker, bytes 8-9 the body length 36 in big-endian
					// order, bytes 10-11 the checksum, and the rest zero.
					byte[] header = new byte[16];
					header[0] = expectedHeader[0];
					header[1] = expectedHeader[1];
					header[2] = expectedHeader[2];
					header[3] = expectedHeader[3];
					header[4] = 0; header[5] = 0; header[6] = 0; header[7] = 0; header[8] = 0; header[9] = 36;

					// The checksum is the negated sum of the body bytes, so the checksum plus the
					// body sum is 0 modulo 65536; for example a sum of 1000 gives 0xFC18, and
					// 0xFC18 + 1000 = 0x10000.
					idx = 0;
					for (int i = 0; i < 36; ++i)
						idx -= JalrarenHelper.toUnsigned(bytes[i]);
					header[10] = (byte)(idx >> 8 & 255);
					header[11] = (byte)(idx & 255);
					header[12] = 0; header[13] = 0; header[14] = 0; header[15] = 0;

					// The 16-byte header and the 36-byte body are joined into 52 bytes and
					// encrypted together.
					byte[] tempExport = new byte[52];
					for(idx = 0; idx < 16; ++idx)
						tempExport[idx] = header[idx];
					for(idx = 16; idx < 52; ++idx)
						tempExport[idx] = bytes[idx - 16];

					tempExport = cipher.encryptBlock(tempExport, 52);
					out.write(tempExport, 0, tempExport.length);
				} catch (Exception e) {
					if(e instanceof IOException)
						throw (IOException)e;
					if(e instanceof NullPointerException)
						throw (NullPointerException)e;
					LogHandler.logWarning("RouterCommand", "Error while encrypting message. - " + e.getMessage());
				}

				int length = 0;
				out.flush();
				// A reply is always 48 bytes; length is the decrypted size and stays 0 if
				// decryption fails, so the checking loop is skipped.
				in.readFully(results, 0, 48);
				try	{
					length = cipher.decryptBlock(results, 0, 48);
				} catch (Exception e) {
					// an undecryptable reply leaves nothing to check
					results = null;
				}

				// Each reply frame needs the marker, a data length in bytes 8-9 that fits in the
				// decrypted data, and a checksum in bytes 10-11 that, added to every data byte,
				// gives 0 modulo 65536; any failure sets results to null.
				idx = 0;
				while(idx < length) {
					byte[] read = results;
					if (idx + 16 > length || idx + 16 > read.length || read[idx] != expectedHeader[0] || read[idx + 1] != expectedHeader[1] || read[idx + 2] != expectedHeader[2] || read[idx + 3] != expectedHeader[3])
					{
						LogHandler.logInfo("Decryption", "RouterCommand decrypt.. Header Incorrect.");
						results = null;
						break;
					}

					int dataLength = (JalrarenHelper.toUnsigned(read[idx + 8]) << 8) | JalrarenHelper.toUnsigned(read[idx + 9]);

					int contSum = (JalrarenHelper.toUnsigned(read[idx + 10]) << 8) | JalrarenHelper.toUnsigned(read[idx + 11]);
					idx = idx + 16;

					if (idx + dataLength > length || idx + dataLength > read.length)
					{
						results = null;
						LogHandler.logInfo("Decryption", "RouterCommand decrypt.. Length Incorrect.");
						break;
					}

					int count = 0;
					while(count < dataLength) {
						contSum += JalrarenHelper.toUnsigned(read[idx + count]);
						++count;
					}

					if ((0xFFFF & contSum) != 0) {
						results = null;
						LogHandler.logInfo("Decryption", "RouterCommand decrypt.. Checksum Incorrect.");
						break;
					}

					// Data is padded to whole 16-byte blocks, so a dataLength of 20 moves the next
					// header 32 bytes on.
					int index = dataLength / 16;
					if (dataLength % 16 > 0) index++;
					index *= 16;
					idx = idx + index;
				}

				if(results != null) {
					// Byte 32 holds the status: 0 is success, 1-12 are logged and shown to the
					// user with the endpoint name, and a reply of 32 bytes or fewer gives -1,
					// which lands in default.
					switch(32 < results.length ? results[32] : (byte)-1) {
						case 0: break;
						case 1: LogHandler.logWarning("RouterCommand", "Insufficient Memory"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_insufficient_memory, this.endpoint.name));break;
						case 2: LogHandler.logWarning("RouterCommand", "Insufficient Ports"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_insufficient_ports, this.endpoint.name)); break;
						case 3: LogHandler.logWarning("RouterCommand", "Unknown Object"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_unknown_object, this.endpoint.name)); break;
						case 4: LogHandler.logWarning("RouterCommand", "Unknown Device"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_unknown_device, this.endpoint.name)); break;
						case 5: LogHandler.logWarning("RouterCommand", "Mutex Timeout"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_mutex_timeout, this.endpoint.name)); break;
						case 6: LogHandler.logWarning("RouterCommand", "Read Error"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_read_error, this.endpoint.name)); break;
						case 7: LogHandler.logWarning("RouterCommand", "Trigger List Full"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_trigger_list_full, this.endpoint.name)); break;
						case 8: LogHandler.logWarning("RouterCommand", "Object Class Unknown"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_object_class_unknown, this.endpoint.name)); break;
						case 9: LogHandler.logWarning("RouterCommand", "Timeout"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_timeout, this.endpoint.name)); break;
						case 10: LogHandler.logWarning("RouterCommand", "Unexpected Data"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_unexpected_data, this.endpoint.name)); break;
						case 11: LogHandler.logWarning("RouterCommand", "Unsupported Operation"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_unsupported_operation, this.endpoint.name)); break;
						case 12: LogHandler.logWarning("RouterCommand", "Unimplemented"); JalrarenHelper.sendMessage(3, JalrarenApplication.getAppContext().getString(R.string.router_unimplemented, this.endpoint.name)); break;
						default: LogHandler.logWarning("RouterCommand", "Unknown error code!!"); break;
					}
				}
			}

			// Connections that are neither reused nor stored in the pool, including those whose
			// cipher could not be built, are closed here.
			if(!keepSocket) {
				if(out != null)
					out.close();
				if(in != null)
					in.close();
				out = null;
				in = null;
				socket.close();
				socket = null;
			}
		} catch (UnknownHostException e) {
			LogHandler.logWarning("RouterCommand", "UnknownHostException");
		} catch (NumberFormatException e) {
			LogHandler.logWarning("RouterCommand", "NumberFormatException");
		} catch (IOException e) {
			// A pooled socket closed here stays in its slot until a later scan finds it closed and
			// clears it.
			LogHandler.logWarning("RouterCommand", "IOException: " + e.getMessage());
			try	{
				if(this.out != null)
					out.close();
				if(in != null)
					in.close();
				if(socket != null)
					socket.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}

			out = null;
			in = null;
			socket = null;
		} finally {
			endpoint.stats.release();
		}
	}
}
