package net.jalvovia.header;

/** A name and its value, e.g. an argument of a SOAP action (HttpCore BasicNameValuePair). */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
