/*
 * String helpers, and a debug logger that writes each value as text under the Update tag through
 * LogHandler.
 */
package app.action;

import app.logging.LogHandler;

public final class LogFormatter {
    public static void append(StringBuilder sb, String... parts) {
        for (String part : parts)
            sb.append(part);
    }

    public static String format(Object value) {
        return String.valueOf(value);
    }

    public static void log(Object value) {
        LogHandler.logDebug("Update", String.valueOf(value));
    }
}
