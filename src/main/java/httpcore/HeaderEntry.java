package httpcore;

/** An HTTP header (HttpCore Header). */
public interface HeaderEntry {
    String getName();

    String getValue();

    HeaderElement[] getElements();
}
