/*
 * Appends each given string to one builder, in argument order.
 */
package app.text;

public final class StringBuilders {
    public static void appendAll(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
    }
}
