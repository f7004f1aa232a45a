package httpcore;

/** An HTTP message's headers (HttpCore HttpMessage). */
public interface HttpMessage {
    HeaderEntry getFirstHeader(String name);

    HeaderEntry[] getHeaders();
}
