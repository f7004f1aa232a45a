// Stand-in for a Jalraren controller on 127.0.0.1 (the layout's AMM master device, type 7) with an
// amplifier serving zone 0 and the controller's media player (media source 18, channel 0): the AX
// amplifier stand-in, answering only media commands. It announces the amplifier (94) and the source
// of zone 0 (03) to each connection and when it changes; a media player registers with 51 and is
// answered with its channel; 54 asks for the current list and 52 07 opens or plays its row at that
// position; 52 02/03/04 play, pause and stop, the status reported when it changes. A folder of a
// service with an account opens only after a sign-in: opening it asks for one (packet 22, Pandora's
// request), and the reply (52 17: flags, the user name and the encrypted password, each in hex and
// ended by 00) opens it when it names the account's user, or asks again, marked failed. Zone 0's
// unit is announced as serving the media source (3C); with its UPnP side (MultiZoneAmp), play,
// pause and stop with nothing of its own playing go to zone 0's renderer, and the source's status
// follows that renderer; next (05) is asked of the control point that plays there, and the stream
// it holds is now playing. A player tied to the source asks by 3F (30 0F or 0D the list and status,
// 10 the rows first to last, 05E0 now playing, 0200 the position) and acts by 3D (07, 02, 03, 04 as
// 52 does), answered in channel 18 and its mode. Media packets go out as 3E lines: list header (1),
// list title (3), row text (4), status (0: 4 playing, 8 paused), title (7), artist (5), album (6),
// position (9), duration (10). Every line received is kept.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaController extends AxAmplifier {
    public static final int SOURCE = 18, CHANNEL = 0;
    /** The library: each folder's rows; a row that names a folder opens it, any other plays. */
    private final Map<String, List<String>> folders = new LinkedHashMap<>();
    private String folder = "";
    private String playing = null;
    /** The folders of services with an account: the user to sign in as, until signed in. */
    private final Map<String, String> accounts = new LinkedHashMap<>();
    /** The folder waiting for a sign-in. */
    private String signingIn = null;
    /** Status bits of the media source: 4 playing, 8 paused. */
    public volatile int status = 0;
    /** Its UPnP side, whose zone 0 renderer may hold a stream (the phone's music). */
    MultiZoneAmp upnp;

    public MediaController() throws IOException {
        super(null);
        // an AX800 at address 0 serving zone 0, which plays source 0 (an input) until selected
        units.set(0, new Unit(0, 0x0084, null, new int[] {0}));
        folders.put("", new ArrayList<>());
    }

    public synchronized void add(String parent, String row, boolean isFolder) {
        folders.get(parent).add(row);
        if (isFolder) folders.put(row, new ArrayList<>());
    }

    /** The folder opens only after a sign-in as user. */
    public synchronized void account(String folder, String user) {
        accounts.put(folder, user);
    }

    /** Zone 0 is switched to a source (18: the media player), as from the amplifier's panel. */
    public synchronized void select(int source) throws IOException {
        this.source[0] = source;
        send(String.format("0300%02X", source));
    }

    public synchronized String playing() {
        return playing;
    }

    @Override
    protected synchronized void onConnect(OutputStream out) throws IOException {
        super.onConnect(out);
        send(out, String.format("0300%02X", source[0]));
        // the sources zone 0's unit serves: its media player
        send(out, String.format("3C00%02X", SOURCE));
    }

    /** Its UPnP side's renderer for zone 0 plays, is paused or neither: the media source's status follows it, reported when it changes. */
    public synchronized void transport(int status) throws IOException {
        if (status != this.status) {
            this.status = status;
            send(String.format("3E00%02X00%02X", SOURCE, status));
        }
    }

    @Override
    protected void onCommand(String l, OutputStream out) throws IOException {
        if (l.length() < 6) return;
        String command = l.substring(0, 2);
        String zone = l.substring(2, 4);
        // the source family (3F asks, 3D acts) is answered in the channel of the player's source: 18 and its mode
        boolean family = command.equals("3F") || command.equals("3D");
        String channel = String.format("%02X", family ? SOURCE + Integer.parseInt(l.substring(4, 6), 16) : CHANNEL);
        if (command.equals("3F") && (l.startsWith("300F", 6) || l.startsWith("300D", 6))) {
            sendList(out, zone, channel, 0);
            media(out, zone, channel, 0, new byte[]{(byte) status});
        } else if (command.equals("3F") && l.startsWith("10", 6) && l.length() >= 16) {
            sendRows(out, zone, channel, Integer.parseInt(l.substring(8, 12), 16), Integer.parseInt(l.substring(12, 16), 16));
        } else if (command.equals("3F") && l.startsWith("05E0", 6) && upnp != null && upnp.stream() != null && playing == null) {
            for (String line : stream(zone, channel)) send(out, line);
        } else if (command.equals("3F") && l.startsWith("05E0", 6)) {
            // now playing: artist (the folder), album, title, duration in seconds (none kept)
            media(out, zone, channel, 5, folder.getBytes(StandardCharsets.UTF_8));
            media(out, zone, channel, 6, new byte[0]);
            media(out, zone, channel, 7, (playing == null ? "" : playing).getBytes(StandardCharsets.UTF_8));
            media(out, zone, channel, 10, new byte[]{0, 0});
        } else if (command.equals("3F") && l.startsWith("0200", 6)) {
            media(out, zone, channel, 9, new byte[]{0, 0});
        } else if (command.equals("51") && l.length() >= 16) {
            // registration: channel and the player's tag back, from the zone it plays in
            send(out, String.format("51%s%02X81%02X%s", zone, SOURCE, CHANNEL, l.substring(8, 16)));
        } else if (command.equals("54") && l.startsWith("1130", 6)) {
            sendList(out, zone, channel, 0);
        } else if (command.equals("52") || command.equals("3D")) {
            String code = l.substring(6, 8);
            if (code.equals("07") && l.length() >= 12) {
                List<String> rows = folders.get(folder);
                int position = Integer.parseInt(l.substring(8, 12), 16);
                if (position < rows.size()) {
                    String row = rows.get(position);
                    if (accounts.get(row) != null) {
                        // sign in first: flags 0, request 0 (Pandora)
                        signingIn = row;
                        media(out, zone, channel, 22, new byte[]{0, 0});
                    } else if (folders.containsKey(row)) {
                        folder = row;
                        sendList(out, zone, channel, 0);
                    } else {
                        playing = row;
                        status = 4;
                        // the list again, its playing row selected
                        sendList(out, zone, channel, position);
                        media(out, zone, channel, 0, new byte[]{(byte) status});
                        media(out, zone, channel, 7, row.getBytes(StandardCharsets.UTF_8));
                        media(out, zone, channel, 5, folder.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else if (code.equals("17") && signingIn != null) {
                // after the flags, the user name up to its 00
                int end = 10;
                while (end + 2 <= l.length() && !l.startsWith("00", end)) end += 2;
                if (new String(java.util.HexFormat.of().parseHex(l, 10, end), StandardCharsets.UTF_8).equals(accounts.get(signingIn))) {
                    accounts.put(signingIn, null);
                    folder = signingIn;
                    signingIn = null;
                    sendList(out, zone, channel, 0);
                } else {
                    // failed: asked again with bit 4
                    media(out, zone, channel, 22, new byte[]{4, 0});
                }
            } else if (code.equals("05") && playing == null && upnp != null) {
                upnp.transport(code);
            } else if (code.equals("02") || code.equals("03") || code.equals("04")) {
                // with nothing of its own playing, zone 0's renderer plays, pauses or stops the stream it holds, and reports back
                if (playing == null && upnp != null && upnp.transport(code)) return;
                int now = playing == null ? 0 : code.equals("02") ? 4 : code.equals("03") ? 8 : 0;
                if (now != status) {
                    status = now;
                    media(out, zone, channel, 0, new byte[]{(byte) status});
                }
            }
        }
    }

    // Header: first row, row count, selected row, flags; then the folder's name and each row.
    private void sendList(OutputStream out, String zone, String channel, int selected) throws IOException {
        int n = folders.get(folder).size();
        media(out, zone, channel, 1, new byte[]{0, 0, (byte) (n >> 8), (byte) n, (byte) (selected >> 8), (byte) selected, 0});
        media(out, zone, channel, 3, folder.getBytes(StandardCharsets.UTF_8));
        sendRows(out, zone, channel, 0, n - 1);
    }

    // The rows first to last of the folder, each its position and its text.
    private void sendRows(OutputStream out, String zone, String channel, int first, int last) throws IOException {
        List<String> rows = folders.get(folder);
        for (int i = first; i <= last && i < rows.size(); i++) {
            byte[] text = rows.get(i).getBytes(StandardCharsets.UTF_8);
            byte[] p = new byte[2 + text.length];
            p[0] = (byte) (i >> 8);
            p[1] = (byte) i;
            System.arraycopy(text, 0, p, 2, text.length);
            media(out, zone, channel, 4, p);
        }
    }

    /** Zone 0's renderer was given a stream: with nothing of its own playing, its title, artist and album are now playing. */
    synchronized void streamChanged() throws IOException {
        if (playing == null) {
            for (String line : stream("00", String.format("%02X", SOURCE))) send(line);
        }
    }

    // Now playing of the stream zone 0's renderer holds, from its metadata: title (7), artist (5), album (6).
    private List<String> stream(String zone, String channel) {
        String metadata = upnp.stream();
        List<String> lines = new ArrayList<>();
        String[] names = {"title", "creator", "album"};
        int[] types = {7, 5, 6};
        for (int i = 0; i < names.length; i++) {
            String text = metadata == null ? null : UpnpDevice.text(metadata, names[i]);
            lines.add(line(zone, channel, types[i], UpnpDevice.unescape(text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        }
        return lines;
    }

    // A media packet of the channel: 3E, the zone, the channel, the packet type, its payload.
    private static void media(OutputStream out, String zone, String channel, int type, byte[] payload) throws IOException {
        send(out, line(zone, channel, type, payload));
    }

    private static String line(String zone, String channel, int type, byte[] payload) {
        StringBuilder sb = new StringBuilder("3E").append(zone).append(channel).append(String.format("%02X", type));
        for (byte b : payload) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
