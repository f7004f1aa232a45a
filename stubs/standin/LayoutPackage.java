// Stand-in for the layout stream the designer software and the update server send to the phone:
// [8-byte little-endian total of file sizes, 1 slot byte (-1: the slot holding the layout of that
// name)] then per file: 8-byte length of its folder (-1: none) and the folder, 8-byte length of the
// name and the name, 8-byte size and the bytes.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class LayoutPackage {
    private LayoutPackage() {
    }

    /** files: path ("name" or "folder/name") to content. */
    public static byte[] encode(int slot, Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long total = 0;
        for (byte[] content : files.values()) {
            total += content.length;
        }
        writeLong(out, total);
        out.write(slot);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = file.getKey();
            int cut = path.lastIndexOf('/');
            if (cut == -1) {
                writeLong(out, -1);
            } else {
                writeString(out, path.substring(0, cut));
            }
            writeString(out, path.substring(cut + 1));
            writeLong(out, file.getValue().length);
            out.write(file.getValue(), 0, file.getValue().length);
        }
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeLong(out, b.length);
        out.write(b, 0, b.length);
    }

    private static void writeLong(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (v >> (i * 8)));
        }
    }
}
