package app.core;

/**
 * Text of a receiver's listening mode. The mode names of the receivers are not known here, so a
 * mode shows as its two-digit hex code, and no modes are grouped beyond those the caller groups.
 */
public final class ValueFormatter {
    public static String format(int mode) {
        return String.format("%02X", mode & 0xFF);
    }

    public static boolean isGroupedMode(int mode) {
        return false;
    }
}
