package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.stream.LimitedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The local HTTP server answering requests sent by HttpRequester, all on 127.0.0.1. */
public class HttpServerTest {
    HttpServer server;
    HttpRequester requester;
    String base;
    /**
     * ArrayBlockingQueue.add throws once full, so the capacity of 4 must stay above the number of
     * responses a test leaves unpolled; each test makes at most two requests.
     */
    final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(4);

    /**
     * Each row is [status, body text or null, SID header, TIMEOUT header, request state]; an
     * IOException becomes status -1 with the exception text as body.
     */
    final ResponseHandler collect = new ResponseHandler() {
        @Override
        public void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            try {
                results.add(new Object[] { conn.getResponseCode(), in != null ? read(in) : null,
                        conn.getHeaderField("SID"), conn.getHeaderField("TIMEOUT"), state });
            } catch (IOException e) {
                results.add(new Object[] { -1, e.toString(), null, null, state });
            }
        }
    };

    @Before
    public void start() {
        server = new HttpServer();
        // Port 0 lets the server take a free port, and the port returned builds every request URL.
        int port = server.start(0);
        base = "http://127.0.0.1:" + port;
        requester = new HttpRequester();
    }

    @After
    public void stop() {
        // shutdownNow interrupts the worker threads so that none outlives the test or answers into
        // the next test's queue.
        requester.executorService.shutdownNow();
        server.executorService.shutdownNow();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        // Reads until read returns 0 or -1, then decodes the bytes as UTF-8.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    Object[] next() throws InterruptedException {
        // A five-second wait; null means the handler was never called, which becomes a plain
        // assertion failure.
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        if (r == null) {
            throw new AssertionError("no response");
        }
        return r;
    }

    @Test
    public void soapPostReachesTheLongestRegisteredPathAndItsAnswerParses() throws Exception {
        // This handler answers 500, so a 200 proves that /dev/svc/control reached /dev/svc even
        // though /dev is also a prefix.
        server.register("/dev", new HttpHandler() {
            @Override
            public void handle(HttpExchange request, HttpExchange response) {
                response.status = 500;
            }
        });
        server.register("/dev/svc", new HttpHandler() {
            @Override
            public void handle(HttpExchange request, HttpExchange response) {
                // The posted body "<a>12</a>" is 9 characters long, so Result ends in "9".
                String body = new String(request.body, StandardCharsets.UTF_8);
                response.setHeader("Content-Type", "text/xml");
                // The header is read once as "soapaction" and once as "SOAPACTION", and both yield
                // Browse, which shows that header lookup ignores case.
                response.writeResponse("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"x\"><s:Body><u:"
                        + request.getHeader("soapaction") + "Response><Result>&lt;DIDL&gt;" + body.length()
                        + "</Result><Count>2</Count></u:" + request.getHeader("SOAPACTION") + "Response></s:Body></s:Envelope>");
            }
        });
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("SOAPACTION", "Browse");
        requester.request(base + "/dev/svc/control", "POST", headers, "<a>12</a>", "tag", collect);

        Object[] r = next();
        assertEquals(200, r[0]);
        assertEquals("tag", r[4]);
        String xml = (String) r[1];
        XmlNode node = XmlParser.parse(xml.toCharArray(), xml.length());
        assertEquals(0, XmlParser.validate(node));
        // parse returns the root element, so this steps from Envelope to Body to BrowseResponse.
        XmlNode response = node.firstChild.firstChild;
        assertEquals("BrowseResponse", response.name);
        String[] text = new String[1];
        XmlParser.extractText(response.firstChild, text);
        // the Result keeps its entities; its reader unescapes it
        assertEquals("&lt;DIDL&gt;9", text[0]);
        assertEquals("Count", response.lastChild.name);
    }

    @Test
    public void subscribeGoesOutAsItsOwnMethodAndItsHeadersComeBack() throws Exception {
        server.register("/dev/svc", new HttpHandler() {
            @Override
            public void handle(HttpExchange request, HttpExchange response) {
                // Only SUBSCRIBE with NT upnp:event is accepted; any other request gets 412.
                if (request.method.equals("SUBSCRIBE") && request.getHeader("NT").equals("upnp:event")) {
                    response.setHeader("SID", "uuid:1");
                    // Echoes the client's TIMEOUT back, which the row's fourth slot checks.
                    response.setHeader("TIMEOUT", request.getHeader("TIMEOUT"));
                } else {
                    response.status = 412;
                    response.reason = "Precondition Failed";
                }
            }
        });
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("NT", "upnp:event");
        headers.put("TIMEOUT", "Second-600");
        requester.request(base + "/dev/svc/event", "SUBSCRIBE", headers, null, null, collect);
        Object[] r = next();
        assertEquals(200, r[0]);
        assertEquals("uuid:1", r[2]);
        assertEquals("Second-600", r[3]);

        // UNSUBSCRIBE with no headers takes the 412 branch.
        requester.request(base + "/dev/svc/event", "UNSUBSCRIBE", new Hashtable(), null, null, collect);
        r = next();
        assertEquals(412, r[0]);
        // The handler gets no body stream for the 412 answer, so the row's body is null.
        assertNull(r[1]);
    }

    @Test
    public void unknownPathIs404AndAStreamBodyStopsAtItsLimit() throws Exception {
        server.register("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange request, HttpExchange response) {
                InputStream in = new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8));
                try {
                    // Skipping 2 and then limiting to 5 bytes leaves "23456" of "0123456789".
                    in.skip(2);
                } catch (IOException e) {
                }
                response.status = 206;
                response.bodyStream = new LimitedInputStream(in, 5);
            }
        });
        // "/file.mp3" reaches the "/file" handler, so matching is by string prefix and not by path
        // segment.
        requester.request(base + "/file.mp3", "GET", null, null, null, collect);
        Object[] r = next();
        assertEquals(206, r[0]);
        assertEquals("23456", r[1]);

        // No registered path is a prefix of "/other", so the server answers 404.
        requester.request(base + "/other", "GET", null, null, null, collect);
        assertEquals(404, next()[0]);
    }
}
