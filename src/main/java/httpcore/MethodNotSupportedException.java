package httpcore;

/** No request type for a method (HttpCore MethodNotSupportedException). */
public class MethodNotSupportedException extends Exception {
    public MethodNotSupportedException(String message) {
        super(message);
    }
}
