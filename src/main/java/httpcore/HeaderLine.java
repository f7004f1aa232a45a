package httpcore;

import httputil.CharArrayText;

/** A header that keeps the line it was parsed from (HttpCore FormattedHeader). */
public interface HeaderLine extends HeaderEntry {
    CharArrayText getBuffer();
}
