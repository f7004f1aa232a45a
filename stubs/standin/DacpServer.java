// Stand-in for an Apple TV (or an iTunes library) as a DACP remote sees it: HTTP on 127.0.0.1
// (port 3689, which the AppleTV applet always uses), DMAP replies (4-byte tag, big-endian length,
// payload). It keeps a small library (tracks and playlists), the session of one paired remote,
// Up Next, the play state, the volume and the keyboard prompt, and answers from that state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class DacpServer {
    public static final long DATABASE = 41;

    public static final class Track {
        public final int id;
        public final String title, artist, album, genre;

        Track(int id, String title, String artist, String album, String genre) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
        }

        long albumId() {
            return album.hashCode() & 0xFFFFFFFFL;
        }
    }

    private final String pairingGuid;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> keys = new CopyOnWriteArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    private final Map<Integer, String> playlistNames = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> playlists = new LinkedHashMap<>();
    private int session = 0;
    private final List<Track> queue = new ArrayList<>();
    private int playing = -1;
    private int state = 2;
    private int volume = 40;
    private int revision = 1;
    private int positionMs = 0;
    private int promptRevision = 1;
    private String promptType = null, promptText = null;
    private boolean stopped = false;

    public DacpServer(String pairingGuid) throws IOException {
        this.pairingGuid = pairingGuid;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3689), 16);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized Track addTrack(String title, String artist, String album, String genre) {
        Track t = new Track(tracks.size() + 100, title, artist, album, genre);
        tracks.add(t);
        return t;
    }

    public synchronized void addPlaylist(String name, Track... items) {
        int id = 1000 + playlists.size();
        List<Integer> ids = new ArrayList<>();
        for (Track t : items) ids.add(t.id);
        playlistNames.put(id, name);
        playlists.put(id, ids);
    }

    /** The device asks for text: the remote's keyboard opens (type 5) or closes (type 2). */
    public synchronized void prompt(String type, String text) {
        promptType = type;
        promptText = text;
        promptRevision++;
        notifyAll();
    }

    public synchronized int state() {
        return state;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized String nowPlaying() {
        return playing >= 0 && playing < queue.size() ? queue.get(playing).title : null;
    }

    public synchronized List<String> upNext() {
        List<String> names = new ArrayList<>();
        for (Track t : queue) names.add(t.title);
        return names;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String raw = ex.getRequestURI().getRawQuery();
        requests.add(raw == null ? path : path + "?" + raw);
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                // '+' joins query terms, so the value is kept raw here and decoded term by term
                if (eq > 0) q.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] reply;
        int code = 200;
        try {
            synchronized (this) {
                reply = answer(path, q, body);
            }
            if (reply == WAIT) reply = waitForPrompt(parseInt(q.get("prompt-id"), 0));
        } catch (IllegalStateException e) {
            reply = null;
            code = 403;
        }
        if (reply == null) {
            ex.sendResponseHeaders(code == 200 ? 204 : code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", path.contains("artwork") ? "image/png" : "application/x-dmap-tagged");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
        }
        ex.close();
    }

    private static final byte[] WAIT = new byte[0];

    private byte[] answer(String path, Map<String, String> q, byte[] body) {
        if (path.equals("/server-info")) {
            return tag("msrv", status(), tag("minm", "Living Room"), tag("mpro", 0x20000, 4));
        }
        if (path.equals("/login")) {
            if (!pairingGuid.equals(q.get("pairing-guid"))) throw new IllegalStateException();
            session = 0x100 + (int) (System.nanoTime() & 0xFFFF);
            return tag("mlog", status(), tag("mlid", session, 4));
        }
        if (parseInt(q.get("session-id"), -1) != session || session == 0) {
            if (path.equals("/ctrl-int")) return tag("caci", status());
            throw new IllegalStateException();
        }
        if (path.equals("/databases")) {
            return tag("avdb", status(), tag("mlcl", tag("mlit", tag("miid", DATABASE, 4), tag("minm", "Library"))));
        }
        String db = "/databases/" + DATABASE;
        if (path.equals(db + "/containers")) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            write(list, tag("mlit", tag("miid", 1, 4), tag("minm", "Library"), tag("abpl", 1, 1)));
            for (Map.Entry<Integer, String> p : playlistNames.entrySet()) {
                write(list, tag("mlit", tag("miid", p.getKey(), 4), tag("minm", p.getValue())));
            }
            return tag("aply", status(), tag("mlcl", list.toByteArray()));
        }
        if (path.startsWith(db + "/containers/") && path.endsWith("/items")) {
            int container = parseInt(path.substring((db + "/containers/").length(), path.length() - 6), -1);
            List<Track> found = container == 1 ? select(q.get("query")) : inPlaylist(container);
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (Track t : found) {
                write(list, tag("mlit", tag("miid", t.id, 4), tag("minm", t.title), tag("asar", t.artist), tag("asal", t.album)));
            }
            return tag("apso", status(), tag("mlcl", list.toByteArray()));
        }
        if (path.equals(db + "/groups")) {
            boolean albums = "albums".equals(q.get("group-type"));
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (Track t : select(q.get("query"))) names.add(albums ? t.album : t.artist);
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            int i = 1;
            for (String name : names) {
                write(list, albums ? tag("mlit", tag("miid", i++, 4), tag("mper", name.hashCode() & 0xFFFFFFFFL, 8), tag("minm", name))
                        : tag("mlit", tag("miid", i++, 4), tag("minm", name)));
            }
            return tag(albums ? "agal" : "agar", status(), tag("mlcl", list.toByteArray()));
        }
        if (path.equals(db + "/browse/genres")) {
            LinkedHashSet<String> genres = new LinkedHashSet<>();
            for (Track t : tracks) genres.add(t.genre);
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (String g : genres) write(list, tag("mlit", g));
            return tag("abro", status(), tag("abgn", list.toByteArray()));
        }
        if (path.startsWith(db + "/items/") && path.endsWith("/extra_data/artwork")) {
            return png(parseInt(path.substring((db + "/items/").length(), path.indexOf("/extra_data")), 0));
        }
        switch (path) {
            case "/ctrl-int":
                return tag("caci", status());
            case "/controlpromptupdate":
                return WAIT;
            case "/ctrl-int/1/nowplayingartwork":
                return playing >= 0 ? png(queue.get(playing).id) : null;
            case "/ctrl-int/1/playstatusupdate":
                // Answers at once whatever revision-number the remote sends, unlike a real DACP
                // server, which holds this request open until the play state moves past that
                // revision; a remote polling in a loop gets replies back to back here.
                return playStatus();
            case "/ctrl-int/1/getproperty":
                if ("dmap.volume".equals(q.get("properties"))) return tag("cmgt", status(), tag("cmvo", volume, 4));
                // The remaining time is 180000 minus positionMs, and positionMs changes only
                // through setproperty or a track change, never with time. So unlike a real player,
                // a track here never counts down while it plays: with positionMs 0 it stays at
                // 180000 ms left.
                return tag("cmgt", status(), tag("cant", playing >= 0 ? 180000 - positionMs : 0, 4), tag("cast", playing >= 0 ? 180000 : 0, 4));
            case "/ctrl-int/1/setproperty":
                if (q.containsKey("dmap.volume")) volume = Math.max(0, Math.min(100, parseInt(q.get("dmap.volume"), volume)));
                if (q.containsKey("dacp.playingtime")) positionMs = parseInt(q.get("dacp.playingtime"), positionMs);
                revision++;
                return null;
            case "/ctrl-int/1/playpause":
                if (playing >= 0) state = state == 4 ? 3 : 4;
                revision++;
                return null;
            case "/ctrl-int/1/nextitem":
            case "/ctrl-int/1/previtem":
                if (playing >= 0) {
                    playing = Math.max(0, Math.min(queue.size() - 1, playing + (path.endsWith("next" + "item") ? 1 : -1)));
                    positionMs = 0;
                }
                revision++;
                return null;
            case "/ctrl-int/1/cue":
                if ("clear".equals(q.get("command"))) {
                    queue.clear();
                    playing = -1;
                    state = 2;
                }
                revision++;
                return null;
            case "/ctrl-int/1/playqueue-edit":
                editQueue(q);
                revision++;
                return null;
            case "/ctrl-int/1/playqueue-contents":
                return queueContents();
            case "/ctrl-int/1/controlpromptentry":
                readKey(body);
                return null;
        }
        throw new IllegalStateException();
    }

    private void editQueue(Map<String, String> q) {
        String command = q.get("command");
        if ("add".equals(command)) {
            List<Track> add = "containers".equals(q.get("query-modifier"))
                    ? inPlaylist((int) termValue(q.get("query"), "dmap.itemid")) : select(q.get("query"));
            int mode = parseInt(q.get("mode"), 2);
            // mode 1 plays now, 3 plays next, 2 adds at the end
            if (mode == 1) {
                queue.clear();
                queue.addAll(add);
                playing = add.isEmpty() ? -1 : 0;
                state = add.isEmpty() ? 2 : 4;
                positionMs = 0;
            } else if (mode == 3 && playing >= 0) {
                queue.addAll(playing + 1, add);
            } else {
                queue.addAll(add);
            }
        } else if ("playnow".equals(command)) {
            int index = playing + 1 + parseInt(q.get("index"), 0);
            if (index >= 0 && index < queue.size()) {
                playing = index;
                state = 4;
                positionMs = 0;
            }
        } else if ("remove".equals(command)) {
            int index = playing + 1 + parseInt(q.get("items"), 0);
            if (index > playing && index < queue.size()) queue.remove(index);
        }
    }

    /**
     * Every track is reported as exactly 180000 ms (three minutes) long, unlike a real library,
     * which gives each track its own length.
     */
    private byte[] playStatus() {
        Track t = playing >= 0 ? queue.get(playing) : null;
        if (t == null) return tag("cmst", status(), tag("cmsr", revision, 4), tag("caps", state, 1));
        return tag("cmst", status(), tag("cmsr", revision, 4), tag("caps", state, 1), tag("cann", t.title), tag("cana", t.artist),
                tag("canl", t.album), tag("cang", t.genre), tag("cant", 180000 - positionMs, 4), tag("cast", 180000, 4));
    }

    // Up Next: the tracks after the playing one, numbered from the playing one's position on.
    private byte[] queueContents() {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        write(list, tag("ceQS", tag("mshl", tag("ceQh", "Up Next"))));
        for (int i = playing + 1; i < queue.size(); i++) {
            Track t = queue.get(i);
            write(list, tag("mlit", tag("ceQs", new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) DATABASE, 0, 0, 0, 0, 0, 0, (byte) (t.id >> 8), (byte) t.id}),
                    tag("ceQn", t.title), tag("ceQr", t.artist), tag("ceQI", i, 4)));
        }
        return tag("ceQR", status(), tag("mlcl", list.toByteArray()));
    }

    private void readKey(byte[] body) {
        for (int pos = 0; pos + 8 <= body.length; ) {
            String name = new String(body, pos, 4, StandardCharsets.US_ASCII);
            int length = (body[pos + 4] & 0xFF) << 24 | (body[pos + 5] & 0xFF) << 16 | (body[pos + 6] & 0xFF) << 8 | (body[pos + 7] & 0xFF);
            if (length < 0 || pos + 8 + length > body.length) return;
            if (name.equals("cmbe")) keys.add(new String(body, pos + 8, length, StandardCharsets.UTF_8));
            pos += 8 + length;
        }
    }

    // The keyboard prompt is a long poll: answered when the device's prompt changes.
    private synchronized byte[] waitForPrompt(int promptId) {
        int seen = promptRevision;
        while (!stopped && promptRevision == seen && promptType == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (stopped || promptType == null) return null;
        byte[] reply = tag("cmcp", status(), tag("cmce", "kKeybMsgKey_MessageType"), tag("cmcv", promptType),
                tag("cmce", "kKeybMsgKey_SessionID"), tag("cmcv", Integer.toString(session)),
                tag("cmce", "kKeybMsgKey_String"), tag("cmcv", promptText == null ? "" : promptText));
        promptType = null;
        return reply;
    }

    private List<Track> inPlaylist(int id) {
        List<Track> found = new ArrayList<>();
        List<Integer> ids = playlists.get(id);
        if (ids != null) for (int track : ids) found.add(tracks.get(track - 100));
        return found;
    }

    // A DAAP query: quoted 'field:value' terms joined by '+' (and); unknown fields match all.
    private List<Track> select(String query) {
        List<Track> found = new ArrayList<>();
        for (Track t : tracks) {
            boolean match = true;
            if (query != null) {
                for (String term : query.replace("(", "").replace(")", "").split("\\+")) {
                    String s = decode(term).replace("'", "");
                    int colon = s.indexOf(':');
                    if (colon < 0) continue;
                    String field = s.substring(0, colon), value = s.substring(colon + 1);
                    if (field.equals("dmap.itemid")) match &= Integer.toString(t.id).equals(value);
                    else if (field.equals("daap.songartist")) match &= t.artist.equals(value);
                    else if (field.equals("daap.songgenre")) match &= t.genre.equals(value);
                    else if (field.equals("daap.songalbumid")) match &= Long.toString(t.albumId()).equals(value);
                }
            }
            if (match) found.add(t);
        }
        return found;
    }

    private static long termValue(String query, String field) {
        String s = decode(query).replace("'", "").replace("(", "").replace(")", "");
        return s.startsWith(field + ":") ? Long.parseLong(s.substring(field.length() + 1)) : -1;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static byte[] status() {
        return tag("mstt", 200, 4);
    }

    private static byte[] tag(String name, long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (value >>> (8 * (size - 1 - i)));
        return tag(name, b);
    }

    private static byte[] tag(String name, String value) {
        return tag(name, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] tag(String name, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 0;
        for (byte[] p : parts) length += p.length;
        out.write(name.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length}, 0, 4);
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    // A 1 x 1 PNG whose colour follows the item id, as artwork.
    private static byte[] png(int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[]{0, (byte) (id * 40), (byte) (id * 90), (byte) (id * 150)});
        deflater.finish();
        byte[] data = new byte[64];
        int n = deflater.deflate(data);
        byte[] idat = new byte[n];
        System.arraycopy(data, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        write(out, new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        write(out, t);
        write(out, data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        write(out, new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
