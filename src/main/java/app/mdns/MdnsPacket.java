/*
 * Builds mDNS query packets and reads the records of responses into a ServiceRecord, working
 * directly on byte arrays. parseResponse walks the header and skips the questions. It then reads
 * each answer, authority and additional record with readName and readShort, keeping the first SRV
 * and TXT data and collecting A records. Only after all records are read does it match an A record
 * against the SRV target, so the order of records in the packet does not matter. Repeated calls
 * with the same record fill only what is still missing.
 */
package app.mdns;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's own DNS message builder and reader for one-shot mDNS queries.
 */
public final class MdnsPacket {

    /**
     * What the answers to a service query told: SRV target and port, the target's address and the
     * TXT attributes.
     */
    public static final class ServiceRecord {
        public String host;
        public Integer port;
        public InetAddress address;
        public final HashMap<String, String> attributes = new HashMap<String, String>();
    }

    /**
     * A query (id 0, class IN) with one question for name per record type.
     */
    public static byte[] buildQuery(String name, int... types) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is id, flags and the question count, followed by zero answer, authority and
        // additional counts.
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, types.length);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        for (int type : types) {
            // Each dot-separated label is written as a length byte and then its UTF-8 bytes. Empty
            // labels from a trailing or doubled dot are skipped. For example, "printer.local"
            // gives 7 printer 5 local, then the 0 byte.
            for (String label : name.split("\\.")) {
                if (label.length() > 0) {
                    byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                    out.write(bytes.length);
                    out.write(bytes, 0, bytes.length);
                }
            }
            out.write(0);
            // Each question ends with QTYPE and QCLASS 1 (IN). The name is written again in full
            // for every type, without compression.
            writeShort(out, type);
            writeShort(out, 1);
        }
        return out.toByteArray();
    }

    /**
     * Adds what a response carries to record: the first SRV and TXT answers, then the A answer for
     * the SRV target (or, with host already set, for that host). Malformed packets are ignored.
     */
    public static void parseResponse(byte[] data, int len, ServiceRecord record) {
        try {
            // Bit 0x80 of the third byte is the QR flag, which is set only in responses, so
            // queries seen on the multicast group are skipped.
            if (len < 12 || (data[2] & 0x80) == 0) {
                return;
            }
            int qd = readShort(data, 4);
            // Answer, authority and additional records are all read alike, as one list.
            int rr = readShort(data, 6) + readShort(data, 8) + readShort(data, 10);
            int[] pos = { 12 };
            for (int i = 0; i < qd; i++) {
                readName(data, len, pos);
                // Steps past the question's type and class.
                pos[0] += 4;
            }
            ArrayList<Object[]> addresses = new ArrayList<Object[]>();
            // The pos[0] < len test stops the loop early when the counts promise more records than
            // the bytes received.
            for (int i = 0; i < rr && pos[0] < len; i++) {
                String name = readName(data, len, pos);
                int p = pos[0];
                int type = readShort(data, p);
                // After the name comes a fixed header: type, class and a 4-byte TTL, so rdlength
                // sits at offset 8 and the data starts at offset 10.
                int rdlength = readShort(data, p + 8);
                int rdata = p + 10;
                // A record that runs past the received length ends parsing, keeping whatever was
                // filled so far.
                if (rdata + rdlength > len) {
                    return;
                }
                // SRV data holds priority, weight, the port at offset 4, then the target name at
                // offset 6. That name may use compression pointers into the whole packet.
                if (type == 33 && record.port == null) {
                    record.port = Integer.valueOf(readShort(data, rdata + 4));
                    int[] target = { rdata + 6 };
                    record.host = readName(data, len, target);
                } else if (type == 16 && record.attributes.isEmpty()) {
                    // TXT data is a run of length-prefixed strings. For example, the entry 3 'a=b'
                    // stores a→b and the entry 4 'flag' stores flag→null. Each entry is clipped at
                    // the record's end.
                    for (int t = rdata; t < rdata + rdlength;) {
                        int n = data[t] & 0xff;
                        String entry = new String(data, t + 1, Math.min(n, rdata + rdlength - t - 1), StandardCharsets.UTF_8);
                        int eq = entry.indexOf('=');
                        if (eq > 0) {
                            record.attributes.put(entry.substring(0, eq), entry.substring(eq + 1));
                        } else if (entry.length() > 0) {
                            record.attributes.put(entry, null);
                        }
                        t += n + 1;
                    }
                } else if (type == 1 && rdlength == 4) {
                    byte[] ip = new byte[4];
                    System.arraycopy(data, rdata, ip, 0, 4);
                    addresses.add(new Object[] { name, ip });
                }
                // The position jumps by rdlength rather than by what was parsed, so record types
                // that are not handled are skipped whole.
                pos[0] = rdata + rdlength;
            }
            // Names are compared case-insensitively. When host is preset, as MdnsResolver does, an
            // A answer can match without any SRV record.
            for (Object[] a : addresses) {
                if (record.address == null && record.host != null && ((String) a[0]).equalsIgnoreCase(record.host)) {
                    record.address = InetAddress.getByAddress((byte[]) a[1]);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (UnknownHostException e) {
        }
    }

    /**
     * Reads a possibly compressed name at pos[0] and moves pos[0] past it. Labels are joined with
     * dots, without a trailing one.
     */
    public static String readName(byte[] data, int len, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int p = pos[0];
        boolean jumped = false;
        // At most 64 labels or pointer hops are followed, so a pointer loop ends instead of
        // spinning.
        for (int hops = 0; hops < 64; hops++) {
            int n = data[p] & 0xff;
            if (n == 0) {
                p++;
                break;
            }
            // A length byte with its top two bits set is a 14-bit offset into the packet. For
            // example, the bytes C0 0C point to offset 12, the first question name.
            if ((n & 0xc0) == 0xc0) {
                int target = ((n & 0x3f) << 8) | (data[p + 1] & 0xff);
                // pos[0] moves past the first pointer only; later hops must not change where the
                // caller continues reading.
                if (!jumped) {
                    pos[0] = p + 2;
                }
                jumped = true;
                p = target;
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(data, p + 1, n, StandardCharsets.UTF_8));
            p += n + 1;
        }
        if (!jumped) {
            pos[0] = p;
        }
        return sb.toString();
    }

    /**
     * Reads the unsigned big-endian 16-bit value at p.
     */
    static int readShort(byte[] data, int p) {
        return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    }

    /**
     * Writes the low 16 bits of v big-endian. ByteArrayOutputStream.write keeps only the low byte
     * of each int.
     */
    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
