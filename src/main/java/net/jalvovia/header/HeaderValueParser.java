/*
 * Splits the text between the cursor and its bound into elements. Each element is a name, an
 * optional value, and parameters after semicolons. parseElements reads one pair at a time.
 * parseNameValuePair reads a name, consumes one delimiter and, after '=', reads a value and
 * consumes the delimiter that ended it. parseToken gathers one token. The cursor is shared and
 * advanced in place.
 */
package net.jalvovia.header;

import httpcore.HeaderElement;

import httputil.CharArrayText;

import java.util.ArrayList;

/** Parses a header value into elements "name=value; param=value, ..." (HttpCore BasicHeaderValueParser). */
public final class HeaderValueParser {
    public static final HeaderValueParser DEFAULT = new HeaderValueParser();

    public HeaderElement[] parseElements(CharArrayText buffer, AttributeTask cursor) {
        ArrayList<HeaderElement> elements = new ArrayList<>();
        while (!cursor.atEnd()) {
            NameValuePair nvp = parseNameValuePair(buffer, cursor);
            ArrayList<NameValuePair> params = new ArrayList<>();
            // The char just consumed tells what ended the pair. A ';' means a parameter follows,
            // while ',' or the bound ends the element: "a=1; q=2, b" gives a with parameter q=2,
            // then b.
            while (!cursor.atEnd() && buffer.charAt(cursor.pos - 1) == ';') {
                params.add(parseNameValuePair(buffer, cursor));
            }
            // Drops empty elements, such as the gap in "a,,b"; "a=" is kept, with an empty value.
            if (!(nvp.name.isEmpty() && nvp.value == null)) {
                elements.add(new HeaderElement(nvp.name, nvp.value, params.toArray(new NameValuePair[0])));
            }
        }
        return elements.toArray(new HeaderElement[0]);
    }

    private static NameValuePair parseNameValuePair(CharArrayText buffer, AttributeTask cursor) {
        String name = parseToken(buffer, cursor, "=;,", false);
        if (cursor.atEnd()) {
            return new NameValuePair(name, null);
        }
        // The delimiter is consumed whatever it is, so a ';' or ',' after a bare name ends the
        // pair with a null value.
        char delim = buffer.charAt(cursor.pos);
        cursor.setPosition(cursor.pos + 1);
        if (delim != '=') {
            return new NameValuePair(name, null);
        }
        String value = parseToken(buffer, cursor, ";,", true);
        // Skips the ';' or ',' that stopped the value, leaving the cursor just after it.
        if (!cursor.atEnd()) {
            cursor.setPosition(cursor.pos + 1);
        }
        return new NameValuePair(name, value);
    }

    // Blanks around words are dropped and blanks between them become one space; a value may hold
    // quoted strings, in which a backslash escapes the next character.
    private static String parseToken(CharArrayText buffer, AttributeTask cursor, String delimiters, boolean value) {
        StringBuilder dst = new StringBuilder();
        boolean whitespace = false;
        while (!cursor.atEnd()) {
            char current = buffer.charAt(cursor.pos);
            if (delimiters.indexOf(current) >= 0) {
                break;
            }
            if (current == ' ' || current == '\t' || current == '\r' || current == '\n') {
                whitespace = true;
                cursor.setPosition(cursor.pos + 1);
                continue;
            }
            // Example: "  a \t b " yields "a b". Leading blanks add nothing while dst is empty,
            // the run between words becomes one space, and trailing blanks vanish because no word
            // follows.
            if (whitespace && dst.length() > 0) {
                dst.append(' ');
            }
            whitespace = false;
            if (!value || current != '"') {
                dst.append(current);
                cursor.setPosition(cursor.pos + 1);
                continue;
            }
            // Scans the quoted string directly; an unclosed quote consumes everything up to the
            // bound.
            int pos = cursor.pos + 1;
            boolean escaped = false;
            for (; pos < cursor.upperBound; pos++) {
                char c = buffer.charAt(pos);
                if (escaped) {
                    // \" and \\ yield the escaped char, while a backslash before any other char is
                    // kept, so a\x stays a\x. Unescaped CR and LF inside quotes are dropped.
                    if (c != '"' && c != '\\') {
                        dst.append('\\');
                    }
                    dst.append(c);
                    escaped = false;
                } else if (c == '"') {
                    // Moves past the closing quote, so text right after it continues the same
                    // token: "ab"cd gives abcd.
                    pos++;
                    break;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c != '\r' && c != '\n') {
                    dst.append(c);
                }
            }
            cursor.setPosition(pos);
        }
        return dst.toString();
    }
}
