package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the music server of the app's Request applet as far as its surviving messages go
 * (most of its command payloads are lost): the client opens with the two bytes 5F A1; every other
 * message, both ways, is a payload followed by the page marker F0|page and FF FB. A jump to a
 * letter ('0', letter) is answered with up to eight list rows ('2', 18, 6 + row, title) from the
 * first library title at or after that letter.
 */
public final class RequestServer implements AutoCloseable {
    public final ServerSocket server;
    public final List<String> library;
    public volatile boolean opened;
    public final List<String> received = new CopyOnWriteArrayList<>();

    public RequestServer(List<String> library) throws IOException {
        this.library = library;
        server = LineDevice.listen(0, this::serve);
    }

    public int port() {
        return server.getLocalPort();
    }

    void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                message.write(b);
                byte[] m = message.toByteArray();
                int n = m.length;
                if (n == 2 && (m[0] & 0xFF) == 0x5F && (m[1] & 0xFF) == 0xA1) {
                    opened = true;
                    message.reset();
                } else if (n >= 3 && (m[n - 3] & 0xF0) == 0xF0 && (m[n - 2] & 0xFF) == 0xFF && (m[n - 1] & 0xFF) == 0xFB) {
                    int page = m[n - 3] & 0x0F;
                    received.add(new String(m, 0, n - 3, "ISO-8859-1"));
                    if (n - 3 == 2 && m[0] == '0') {
                        rows(out, (char) m[1], page);
                    }
                    message.reset();
                }
            }
        } catch (IOException closed) {
        }
    }

    void rows(OutputStream out, char letter, int page) throws IOException {
        int first = 0;
        while (first < library.size() && library.get(first).charAt(0) < letter) first++;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int row = 0; row < 8 && first + row < library.size(); row++) {
            reply.write('2');
            reply.write(18);
            reply.write(6 + row);
            reply.write(library.get(first + row).getBytes("ISO-8859-1"));
            reply.write(0xF0 | page);
            reply.write(0xFF);
            reply.write(0xFB);
        }
        out.write(reply.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
