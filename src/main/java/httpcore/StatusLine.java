package httpcore;

/** The first line of a response (HttpCore StatusLine). */
public interface StatusLine {
    ProtocolVersion getProtocolVersion();

    int getStatusCode();

    String getReasonPhrase();
}
