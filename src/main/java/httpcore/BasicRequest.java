package httpcore;

/** A request without a body (HttpCore BasicHttpRequest). */
public class BasicRequest {
    public final RequestLine requestLine;

    public BasicRequest(RequestLine requestLine) {
        this.requestLine = requestLine;
    }
}
