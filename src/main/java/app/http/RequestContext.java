package app.http;

/**
 * What a pending SOAP call hands to its result callback.
 */
public final class RequestContext {
    public final String actionName;
    public final XmlElementHandler callback;
    public final Object tag;
    public final Object extra;

    public RequestContext(String actionName, XmlElementHandler callback, Object tag, Object extra) {
        this.actionName = actionName;
        this.callback = callback;
        this.tag = tag;
        this.extra = extra;
    }
}
