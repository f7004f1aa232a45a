package httpcore;

import net.jalvovia.header.NameValuePair;

/** One comma-separated element of a header value, with its parameters (HttpCore HeaderElement). */
public final class HeaderElement {
    public final String name;
    public final String value;
    public final NameValuePair[] parameters;

    public HeaderElement(String name, String value, NameValuePair[] parameters) {
        this.name = name;
        this.value = value;
        this.parameters = parameters;
    }
}
