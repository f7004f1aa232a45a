// Stand-in for the designer software on a PC pushing a layout to the phone over the LAN: it
// listens on TCP 127.0.0.1:<port> (0: an ephemeral one), announces itself with the UDP scan
// "#ADP-DeviceScan=<port>" to the phone's scan port until the phone connects, and reads the device
// lines the phone sends. A phone that takes uploads into slots sends "<maker> <model>" and
// "<slots>|<name>|..." and gets the layout (LayoutPackage) on the same connection; an older phone
// sends only the first line, closes and listens on the same port number itself, and the designer
// connects to it there (at the address the phone came from, or, for a phone on this machine, at
// this machine's own addresses) and streams the files without the package's header.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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
            byte[] hello = ("#ADP-DeviceScan=" + server.getLocalPort()).getBytes(StandardCharsets.US_ASCII);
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
                // a phone that takes uploads into slots also lists them; an older one closes
                line = in.readLine();
                if (line != null) {
                    deviceLines.add(line);
                    OutputStream out = s.getOutputStream();
                    out.write(layout);
                    out.flush();
                    return;
                }
            }
            push(phone.getInetAddress(), server.getLocalPort());
        } catch (IOException e) {
            failure = e;
        }
    }

    /** Connects to the older phone listening at the port and sends the files, without the 9-byte header. */
    private void push(InetAddress from, int port) throws IOException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        if (!from.isLoopbackAddress()) {
            addresses.add(from);
        } else {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (iface.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        addresses.add(address);
                    }
                }
            }
        }
        // the phone opens its port once it has closed the connection
        for (int i = 0; i < 40; i++) {
            for (InetAddress address : addresses) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(address, port), 500);
                    OutputStream out = s.getOutputStream();
                    out.write(layout, 9, layout.length - 9);
                    out.flush();
                    return;
                } catch (IOException e) {
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new IOException("the phone did not listen");
    }
}
