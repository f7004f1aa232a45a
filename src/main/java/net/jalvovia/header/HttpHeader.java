/*
 * Wraps one raw header line held in a character buffer, split at the first colon into a name and a
 * value offset. The name is extracted once at construction, while the value and its elements are
 * read from the shared buffer on each request.
 */
package net.jalvovia.header;

import app.core.AppHelper;

import httpcore.HeaderElement;
import httpcore.HeaderLine;
import httpcore.HeaderParseException;

import httputil.CharArrayText;

import java.io.Serializable;

public final class HttpHeader implements HeaderLine, Cloneable, Serializable {
    public final CharArrayText buffer;
    public final String name;
    public final int valueStart;

    public HttpHeader(CharArrayText buffer) {
        AppHelper.checkNotNull(buffer, "Char array buffer");
        // For "Accept: text/html" the colon is at index 6, so the name is "Accept" and valueStart
        // is 7; the name is not trimmed.
        int colon = buffer.indexOf(':', 0, buffer.length);
        if (colon == -1) {
            throw new HeaderParseException(new StringBuilder("Invalid header: ").append(buffer.toString()).toString());
        }
        String headerName = buffer.substring(0, colon);
        // A line that starts with a colon yields an empty name and is rejected like a line with no
        // colon.
        if (headerName.isEmpty()) {
            throw new HeaderParseException(new StringBuilder("Invalid header: ").append(buffer.toString()).toString());
        }
        this.buffer = buffer;
        this.name = headerName;
        this.valueStart = colon + 1;
    }

    @Override
    public final HeaderElement[] getElements() {
        // The position object is sized to the buffer and moved to valueStart, so only the value
        // part is parsed into elements.
        AttributeTask attributeTask = new AttributeTask(this.buffer.length);
        attributeTask.setPosition(this.valueStart);
        return HeaderValueParser.DEFAULT.parseElements(this.buffer, attributeTask);
    }

    @Override
    public final String getValue() {
        CharArrayText buffer = this.buffer;
        // Trimming drops the space after the colon, so the example line yields "text/html".
        return buffer.substring(this.valueStart, buffer.length).trim();
    }

    @Override
    public final CharArrayText getBuffer() {
        return this.buffer;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String toString() {
        return this.buffer.toString();
    }
}
