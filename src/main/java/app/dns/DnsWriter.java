/*
 * Wraps a fixed-size byte array with a write position, and writeShort stores a value high byte
 * first.
 */
package app.dns;

import java.nio.charset.StandardCharsets;

/**
 * Fixed-size buffer a DNS message is written into, big-endian.
 */
public final class DnsWriter {
    public final byte[] buffer;
    public int position;
    public final int limit;

    public DnsWriter(int size) {
        this.buffer = new byte[size];
        this.limit = size;
    }

    public final void writeShort(short value) {
        // For example, 0x1234 puts 0x12 then 0x34 and advances position by 2; writing past the
        // array end throws ArrayIndexOutOfBoundsException.
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    public static byte[] toBytes(String label) {
        return label.getBytes(StandardCharsets.UTF_8);
    }
}
