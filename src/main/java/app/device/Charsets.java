/*
 * Shared Charset constants taken from StandardCharsets: UTF-8, US-ASCII and ISO-8859-1, plus alias
 * fields for the UTF-8 default.
 */
package app.device;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets of the app: text is UTF-8 unless a protocol names another.
 */
public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset US_ASCII = StandardCharsets.US_ASCII;
    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
    /**
     * Each field from here on is the UTF_8 object itself, so comparing any two with == is true.
     */
    public static final Charset DEFAULT = UTF_8;
    public static final Charset DEFAULT_CHARSET = UTF_8;
    public static final Charset CHARSET = UTF_8;
    public static final Charset TEXT = UTF_8;
    public static final Charset XML_CHARSET = UTF_8;
    public static final Charset PROTOCOL_CHARSET = UTF_8;
    public static final Charset dnsEncoding = UTF_8;
}
