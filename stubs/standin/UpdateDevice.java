// Stand-in for an AX device's update service on port 17056, the app's: it takes the app's
// "GET_UPDATE" / "GET_PROJECTUPDATE" broadcast (to 255.255.255.255:17056) on the wildcard address,
// sharing the port with other stand-ins of concurrent runs (each gets a copy of a broadcast), and
// answers from a loopback address of its own (127.x.y.z, x > 0) with its UPDATE (firmware) and
// PROJECTUPDATE (project bundle) blocks; the app then connects to that address on TCP 17056, where
// "INSTALL_UPDATE", "INSTALL_BUNDLE <url>" and "INSTALL_PROJECTBUNDLE" install what it offers,
// reporting PROGRESS='n' lines then OK, or ERROR='...'.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class UpdateDevice implements AutoCloseable {
    public final String guid;
    public final String type;
    public final String name;
    public String installed;
    public String firmware;
    public String firmwareUrl;
    public String project;
    public String projectInstalled;
    public String projectOffered;
    public final List<String> commands = new ArrayList<String>();
    public final InetAddress address;
    private final DatagramSocket udp;
    private final DatagramSocket sender;
    private final ServerSocket tcp;

    public UpdateDevice(String guid, String type, String name, String installed) throws IOException {
        this.guid = guid;
        this.type = type;
        this.name = name;
        this.installed = installed;
        Random r = new Random();
        address = InetAddress.getByAddress(new byte[] {127, (byte) (1 + r.nextInt(254)), (byte) r.nextInt(256), (byte) (1 + r.nextInt(254))});
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(17056));
        sender = new DatagramSocket(0, address);
        tcp = LineDevice.listen(address, 17056, this::install);
        Thread t = new Thread(this::answerQueries);
        t.setDaemon(true);
        t.start();
    }

    private static String version(String v) {
        String[] p = v.split("\\.");
        return "MAJOR='" + p[0] + "' MINOR='" + p[1] + "' MICRO='" + p[2] + "' BETA='" + p[3] + "'";
    }

    private void answerQueries() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                udp.receive(request);
                String text = new String(buf, 0, request.getLength(), StandardCharsets.US_ASCII);
                StringBuilder reply = new StringBuilder();
                synchronized (this) {
                    if (text.contains("GET_UPDATE\r\n") && firmware != null) {
                        reply.append("UPDATE\r\nDEVICE='").append(type).append("'\r\nGUID='").append(guid).append("'\r\nNAME='").append(name)
                                .append("'\r\nURL='").append(firmwareUrl).append("'\r\nVERSION ").append(version(firmware))
                                .append("\r\nINSTALLED ").append(version(installed)).append("\r\n");
                    }
                    if (text.contains("GET_PROJECTUPDATE\r\n") && projectOffered != null) {
                        reply.append(reply.length() > 0 ? "\r\n" : "").append("PROJECTUPDATE\r\nDEVICE='").append(guid).append("'\r\nNAME='").append(project)
                                .append("'\r\nVERSION ").append(version(projectOffered)).append("\r\nINSTALLED ").append(version(projectInstalled)).append("\r\n");
                    }
                }
                if (reply.length() > 0) {
                    byte[] b = reply.toString().getBytes(StandardCharsets.US_ASCII);
                    sender.send(new DatagramPacket(b, b.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void install(Socket s) {
        try (Socket socket = s) {
            String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            if (command == null) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            String error = null;
            synchronized (this) {
                commands.add(command);
                if (command.equals("INSTALL_UPDATE") || command.equals("INSTALL_BUNDLE " + firmwareUrl)) {
                    if (firmware == null) {
                        error = "No update";
                    }
                } else if (command.equals("INSTALL_PROJECTBUNDLE")) {
                    if (projectOffered == null) {
                        error = "No project update";
                    }
                } else {
                    error = "Unknown bundle";
                }
            }
            if (error != null) {
                out.write(("ERROR='" + error + "'\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            for (int progress = 25; progress <= 100; progress += 25) {
                out.write(("PROGRESS='" + progress + "'\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            synchronized (this) {
                if (command.equals("INSTALL_PROJECTBUNDLE")) {
                    projectInstalled = projectOffered;
                    projectOffered = null;
                } else {
                    installed = firmware;
                    firmware = null;
                }
            }
            out.write("OK\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
        }
    }

    @Override
    public void close() throws IOException {
        udp.close();
        sender.close();
        tcp.close();
    }
}
