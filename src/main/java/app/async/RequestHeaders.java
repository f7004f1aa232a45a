package app.async;

import java.util.List;
import java.util.Map;

/**
 * The request properties and body of a request, kept so that a redirect can send them again.
 */
public final class RequestHeaders {
    public final Map<String, List<String>> headers;
    public byte[] body;

    public RequestHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
