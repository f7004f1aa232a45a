// Stand-in for the designer software on a PC pushing a layout to the phone over the LAN: it
// listens on TCP 127.0.0.1:<port>, announces itself with the UDP scan "#ADP-DeviceScan=<port>" to
// the phone's scan port until the phone connects, reads the device lines the phone sends
// ("<maker> <model>" and "<slots>|<name>|..."), then streams the layout (LayoutPackage) and closes.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DesignerPc extends Thread {
    private final int port;
    private final int scanPort;
    private final byte[] layout;
    public final List<String> deviceLines = new ArrayList<String>();
    public volatile IOException failure;

    public DesignerPc(int port, int scanPort, byte[] layout) {
        this.port = port;
        this.scanPort = scanPort;
        this.layout = layout;
    }

    @Override
    public void run() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(port, 1, loopback); DatagramSocket scan = new DatagramSocket()) {
            byte[] hello = ("#ADP-DeviceScan=" + port).getBytes(StandardCharsets.US_ASCII);
            server.setSoTimeout(500);
            Socket phone = null;
            for (int i = 0; i < 40 && phone == null; i++) {
                scan.send(new DatagramPacket(hello, hello.length, loopback, scanPort));
                try {
                    phone = server.accept();
                } catch (SocketTimeoutException e) {
                }
            }
            if (phone == null) {
                throw new IOException("the phone did not connect");
            }
            try (Socket s = phone) {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                deviceLines.add(line);
                // a phone that takes uploads into slots also lists them
                line = in.readLine();
                deviceLines.add(line);
                OutputStream out = s.getOutputStream();
                out.write(layout);
                out.flush();
            }
        } catch (IOException e) {
            failure = e;
        }
    }
}
