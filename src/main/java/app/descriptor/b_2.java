package app.descriptor;

/** An object could not be encoded (Firebase EncodingException). */
public final class b_2 extends RuntimeException {
    public b_2(String message) {
        super(message);
    }

    public b_2(String message, Exception cause) {
        super(message, cause);
    }
}
