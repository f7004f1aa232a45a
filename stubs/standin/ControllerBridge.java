package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Stands in for a Jalraren controller's serial bridge port: it opens each connection with the
 * controller's seed, key and "AXR4" frames (Controller.Link, keyed with the project's key data).
 * The first payload sets up the serial port (baud rate little-endian first); every later one is
 * written to the serial device, whose output comes back the same way.
 */
public final class ControllerBridge implements AutoCloseable {
    public final ServerSocket server;
    public final byte[] projectKey;
    public final LineDevice device;
    public volatile byte[] setup;

    public ControllerBridge(byte[] projectKey, LineDevice device) throws IOException {
        this.projectKey = projectKey;
        this.device = device;
        server = LineDevice.listen(0, this::serve);
    }

    public int port() {
        return server.getLocalPort();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            Controller.Link link = new Controller.Link(s, projectKey);
            PipedOutputStream toDevice = new PipedOutputStream();
            PipedInputStream serialIn = new PipedInputStream(toDevice, 4096);
            OutputStream serialOut = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    link.send(Arrays.copyOfRange(b, off, off + len));
                }
            };
            Thread serial = new Thread(() -> device.serve(serialIn, serialOut));
            serial.setDaemon(true);
            serial.start();
            while (true) {
                byte[] body = link.read();
                if (setup == null) {
                    setup = body;
                } else {
                    toDevice.write(body);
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
