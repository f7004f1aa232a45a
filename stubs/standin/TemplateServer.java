// Stand-in for the template server: HTTP on 127.0.0.1 (an ephemeral port; the app finds it through
// its "default.server" setting). GET /auto-discover/<W>x<H>_<name>.zip answers a zip that it builds
// from the files of the folder <root>/<name>/, placed under <name>/<W>x<H>/ as the app unpacks them
// into its templates folder; an unknown name or a malformed path is 404.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TemplateServer {
    private static final Pattern PATH = Pattern.compile("/auto-discover/(\\d+x\\d+)_(\\w+)\\.zip");
    private final HttpServer server;

    public TemplateServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auto-discover/", exchange -> {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            File[] files = m.matches() ? new File(root, m.group(2)).listFiles() : null;
            if (files == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String dir = m.group(2) + "/" + m.group(1) + "/";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(m.group(2) + "/"));
                zip.putNextEntry(new ZipEntry(dir));
                for (File f : files) {
                    zip.putNextEntry(new ZipEntry(dir + f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
    }

    /** The base the app's "default.server" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
