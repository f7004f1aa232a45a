package httpcore;

/** The first line of a request (HttpCore RequestLine). */
public class RequestLine {
    public final String method;
    public final String uri;

    public RequestLine(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }
}
