package android.support.v4.media;

/**
 * String helper the build synthesised from the app's string joins.
 */
public final class a_2 {
    public static String b(String first, String second) {
        return first + second;
    }
}
