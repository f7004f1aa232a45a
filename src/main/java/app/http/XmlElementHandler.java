package app.http;

import java.util.jar.Attributes;

/**
 * Result of a SOAP action: status is 0 on success, the UPnP error code of a fault, or -1 when no
 * answer could be read; outArgs holds the output arguments by name.
 */
public interface XmlElementHandler {
    void onElement(String actionName, int status, Attributes outArgs, Object tag, Object extra);
}
