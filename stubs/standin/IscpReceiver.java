package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for an Integra/Onkyo network receiver on its eISCP port: each message is a 16-byte
 * "ISCP" header (header size, data size, version 1) and "!1" + command, CR from the app, EOF CR
 * LF from the receiver. It keeps power (PWR), the selector (SLI), a NET list of items of several
 * types (property F folder, B album, P playlist, S search, M music) browsed with NTC TOP, UP,
 * DOWN, SELECT and RETURN (each page: NLT, NLS C..P, its lines, NLS C..C), and what plays
 * (NTI, NAT, NAL, NST; NTC PLAY, STOP, PAUSE), and answers queries and changes from that state.
 */
public final class IscpReceiver extends LineDevice {
    public static final class Item {
        public final char type;
        public final String name;
        public final String artist;
        public final String album;
        public final List<Item> items;

        public Item(char type, String name, String artist, String album, Item... items) {
            this.type = type;
            this.name = name;
            this.artist = artist;
            this.album = album;
            this.items = items.length == 0 ? null : Arrays.asList(items);
        }
    }

    public boolean power = true;
    public String input = "2B";
    public final Item songA = new Item('M', "Song A", "Band", "Blue");
    public final Item radio = new Item('M', "Radio One", "Station", "Live");
    public final Item top = new Item('F', "NET", null, null,
            new Item('F', "Music Server", null, null, new Item('B', "Blue", null, null, songA, new Item('M', "Song B", "Band", "Blue"))),
            radio,
            new Item('P', "Party", null, null, new Item('M', "Song C", "Other", "Mix")),
            new Item('S', "Search", null, null));
    /** The folders entered, the top first. */
    public final List<Item> path = new ArrayList<>(List.of(top));
    public int cursor;
    public boolean listShown;
    public Item playing = songA;
    public char status = 'P';

    public IscpReceiver() throws IOException {
        super("\r");
    }

    /** Reads eISCP packets: the header, then the message of its data size. */
    @Override
    public void serve(InputStream in, OutputStream out) {
        clients.add(out);
        try (DataInputStream input = new DataInputStream(in); OutputStream output = out) {
            byte[] header = new byte[16];
            while (true) {
                input.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header);
                if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("ISCP") || header[12] != 1) {
                    break;
                }
                input.skipBytes(fields.getInt(4) - 16);
                byte[] data = new byte[fields.getInt(8)];
                input.readFully(data);
                String message = new String(data, StandardCharsets.UTF_8).replace("\r", "").replace("\n", "").replace("\u001a", "");
                if (!message.startsWith("!1")) {
                    continue;
                }
                received.add(message.substring(2));
                synchronized (this) {
                    onCommand(message.substring(2), out);
                }
            }
        } catch (IOException closed) {
        }
        clients.remove(out);
    }

    public static void send(OutputStream out, String message) throws IOException {
        byte[] data = ("!1" + message + "\u001a\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(16 + data.length).put("ISCP".getBytes(StandardCharsets.US_ASCII)).putInt(16).putInt(data.length)
                .put((byte) 1).put(new byte[3]).put(data).array());
        out.flush();
    }

    Item folder() {
        return path.get(path.size() - 1);
    }

    /** A new page of the folder: its title, a page clear, its lines, the cursor. */
    void page(OutputStream out) throws IOException {
        listShown = true;
        List<Item> items = folder().items;
        send(out, String.format("NLTF30%d%04X%04X%02X1-FFFF00%s", Math.min(path.size() - 1, 2), cursor, items.size(), path.size(), folder().name));
        send(out, "NLSC" + cursor + "P");
        for (int i = 0; i < items.size() && i < 10; i++) {
            send(out, "NLSU" + i + items.get(i).type + items.get(i).name);
        }
        send(out, "NLSC" + cursor + "C");
    }

    void nowPlaying(OutputStream out) throws IOException {
        send(out, "NTI" + playing.name);
        send(out, "NAT" + playing.artist);
        send(out, "NAL" + playing.album);
        send(out, "NST" + status + "--");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        String command = c.substring(0, 3);
        String value = c.substring(3);
        boolean query = value.equals("QSTN");
        // A command outside these cases gets no answer at all in this stub, whereas a real
        // receiver replies with the command followed by N/A when it cannot carry it out.
        switch (command) {
            case "PWR":
                if (!query) power = value.equals("01");
                send(out, "PWR" + (power ? "01" : "00"));
                break;
            case "SLI":
                if (!query) input = value;
                send(out, "SLI" + input);
                break;
            case "NTI":
                send(out, "NTI" + playing.name);
                break;
            case "NAT":
                send(out, "NAT" + playing.artist);
                break;
            case "NAL":
                send(out, "NAL" + playing.album);
                break;
            case "NST":
                send(out, "NST" + status + "--");
                break;
            case "NLT":
                if (listShown) page(out);
                break;
            case "NTC":
                operate(value, out);
                break;
        }
    }

    void operate(String key, OutputStream out) throws IOException {
        int count = folder().items.size();
        switch (key) {
            case "TOP":
                path.subList(1, path.size()).clear();
                cursor = 0;
                page(out);
                break;
            case "UP":
            case "DOWN":
                if (!listShown) return;
                cursor = Math.max(0, Math.min(count - 1, cursor + (key.equals("UP") ? -1 : 1)));
                send(out, "NLSC" + cursor + "C");
                break;
            case "SELECT":
                if (!listShown) return;
                Item item = folder().items.get(cursor);
                if (item.items != null) {
                    path.add(item);
                    cursor = 0;
                    page(out);
                } else if (item.type == 'M') {
                    playing = item;
                    status = 'P';
                    listShown = false;
                    send(out, "NLSC-P");
                    nowPlaying(out);
                }
                break;
            case "RETURN":
                if (path.size() > 1) path.remove(path.size() - 1);
                cursor = 0;
                page(out);
                break;
            case "PLAY":
            case "STOP":
            case "PAUSE":
                status = key.equals("PLAY") ? 'P' : key.equals("STOP") ? 'S' : 'p';
                send(out, "NST" + status + "--");
                break;
        }
    }
}
