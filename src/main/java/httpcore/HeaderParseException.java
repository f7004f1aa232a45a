package httpcore;

/** A header could not be parsed (HttpCore ParseException). */
public class HeaderParseException extends RuntimeException {
    public HeaderParseException(String message) {
        super(message);
    }
}
