package httpcore;

/** A message breaks the HTTP protocol (HttpCore ProtocolException). */
public class ProtocolException extends Exception {
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
