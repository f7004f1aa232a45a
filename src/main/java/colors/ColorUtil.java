package colors;

public final class ColorUtil {
    // The colour with its alpha replaced, e.g. 0xFF000000 with 0x44 gives 0x44000000.
    public static int setAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
