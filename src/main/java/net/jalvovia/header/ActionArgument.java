package net.jalvovia.header;

/** An argument of a SOAP action. */
public final class ActionArgument extends NameValuePair {
    public ActionArgument(String name, String value) {
        super(name, value);
    }
}
