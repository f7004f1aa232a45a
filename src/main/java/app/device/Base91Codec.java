/*
 * Encodes bytes as base-91 text and back, using a 91-character printable alphabet in which each
 * pair of characters carries 13 or 14 bits. decodeTable is built once from the alphabet; it maps
 * each character to its index and every other byte to -1. The encoder and decoder must apply the
 * same 13-or-14-bit rule for data to round-trip.
 */
package app.device;

import java.io.ByteArrayOutputStream;

public final class Base91Codec {
    public static final byte alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\"".getBytes();
    public static final int alphabetLength = alphabet.length;
    public static final byte[] decodeTable = new byte[256];
    static {
        int i;
        for (i = 0; i < 256; i++) decodeTable[i] = -1;
        for (i = 0; i < alphabetLength; i++) decodeTable[alphabet[i]] = (byte) i;
    }

    public static byte[] decode(byte[] data) {
        int ebq = 0;
        int en = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.round(data.length / 1.2297f));
        int ec = -1;

        for (int i = 0; i < data.length; i++) {
            // Bytes outside the alphabet, such as whitespace or line breaks, are skipped.
            if (decodeTable[data[i] & 0xFF] == -1) continue;

            if (ec == -1) {
                ec = decodeTable[data[i] & 0xFF];
            } else {
                ec += decodeTable[data[i] & 0xFF] * alphabetLength;
                ebq |= ec << en;
                // Mirrors the encoder: a low-13-bit value above 88 means the pair held 13 bits,
                // otherwise 14.
                en += (ec & 8191) > 88 ? 13 : 14;
                do {
                    baos.write((byte) ebq);
                    ebq >>= 8;
                    en -= 8;
                } while (en > 7);
                ec = -1;
            }
        }

        if (ec != -1) baos.write((byte) (ebq | ec << en));
        return baos.toByteArray();
    }

    public static byte[] encode(byte[] data) {
        int dbq = 0;
        int vn = 0;
        int dv = -1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int)Math.ceil(data.length * 1.2297f));

        for (byte value : data) {
            dbq |= (value & 0xFF) << vn;
            vn += 8;
            if (vn > 13) {
                dv = dbq & 8191;
                // Taking 14 bits only when the low 13 are at most 88 keeps dv at most 8280, so dv
                // / 91 never exceeds 90 and fits one character; dv 100 encodes as alphabet[9],
                // alphabet[1].
                if (dv > 88) {
                    dbq >>= 13;
                    vn -= 13;
                } else {
                    dv = dbq & 16383;
                    dbq >>= 14;
                    vn -= 14;
                }
                baos.write(alphabet[dv % alphabetLength]);
                baos.write(alphabet[dv / alphabetLength]);
            }
        }
        if (vn > 0) {
            baos.write(alphabet[dbq % alphabetLength]);
            // The tail needs a second character only when more than 7 bits remain or the value
            // exceeds what one character holds.
            if (vn > 7 || dbq > 90) {
                baos.write(alphabet[dbq / alphabetLength]);
            }
        }

        return baos.toByteArray();
    }
}
