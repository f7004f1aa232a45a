package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a Jalraren controller's serial bridge port: it sends 4 random bytes, keys AES
 * (ECB) with SHA-256 of the project's key data, those bytes and "AXR$" (the first 16 bytes), and
 * then carries frames both ways: a 16-byte header ("AXR4", 4 reserved, payload length and the
 * negated byte sum of the payload, both big-endian 16 bits, 4 reserved) and the payload padded to
 * 16, all encrypted. The first payload sets up the serial port (baud rate little-endian first);
 * every later one is written to the serial device, whose output comes back the same way.
 */
public final class ControllerBridge implements AutoCloseable {
    public final ServerSocket server;
    public final byte[] projectKey;
    public final LineDevice device;
    public volatile byte[] setup;

    public ControllerBridge(byte[] projectKey, LineDevice device) throws IOException {
        this.projectKey = projectKey;
        this.device = device;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            byte[] seed = new byte[4];
            new SecureRandom().nextBytes(seed);
            OutputStream out = s.getOutputStream();
            out.write(seed);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(projectKey);
            sha.update(seed);
            sha.update("AXR$".getBytes());
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES");
            Cipher decrypt = Cipher.getInstance("AES/ECB/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, key);
            Cipher encrypt = Cipher.getInstance("AES/ECB/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, key);
            PipedOutputStream toDevice = new PipedOutputStream();
            PipedInputStream serialIn = new PipedInputStream(toDevice, 4096);
            OutputStream serialOut = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public synchronized void write(byte[] b, int off, int len) throws IOException {
                    byte[] frame = new byte[16 + (len + 15) / 16 * 16];
                    System.arraycopy("AXR4".getBytes(), 0, frame, 0, 4);
                    int sum = 0;
                    for (int i = 0; i < len; i++) sum += b[off + i] & 0xFF;
                    frame[8] = (byte) (len >> 8);
                    frame[9] = (byte) len;
                    frame[10] = (byte) (-sum >> 8);
                    frame[11] = (byte) -sum;
                    System.arraycopy(b, off, frame, 16, len);
                    try {
                        out.write(encrypt.doFinal(frame));
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                }
            };
            Thread serial = new Thread(() -> device.serve(serialIn, serialOut));
            serial.setDaemon(true);
            serial.start();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                header = decrypt.doFinal(header);
                if (!new String(header, 0, 4).equals("AXR4")) return;
                int length = (header[8] & 0xFF) << 8 | header[9] & 0xFF;
                byte[] body = new byte[(length + 15) / 16 * 16];
                in.readFully(body);
                body = decrypt.doFinal(body);
                int sum = (header[10] & 0xFF) << 8 | header[11] & 0xFF;
                for (int i = 0; i < length; i++) sum += body[i] & 0xFF;
                if ((sum & 0xFFFF) != 0) continue;
                if (setup == null) {
                    setup = Arrays.copyOf(body, length);
                } else {
                    toDevice.write(body, 0, length);
                    toDevice.flush();
                }
            }
        } catch (IOException | GeneralSecurityException closed) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
