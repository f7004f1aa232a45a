package android.support.v4.media;

import app.logging.ByteSearch;

/**
 * StringBuilder helpers the build synthesised from the app's string building.
 */
public final class b_2 {
    public static String b(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Ends a zone command: the zone and the value as two hex digits each, then the terminator.
     */
    public static byte[] c(int zone, StringBuilder builder, int value, String end) {
        return builder.append(ByteSearch.toHexIndex(zone)).append(ByteSearch.toHexVolume(value)).append(end).toString().getBytes();
    }
}
