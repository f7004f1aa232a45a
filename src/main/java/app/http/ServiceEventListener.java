package app.http;

import java.util.jar.Attributes;

/**
 * Receives the evented variables of a GENA NOTIFY for a subscribed service.
 */
public interface ServiceEventListener {
    void onEvent(ContentDirectoryService service, Attributes variables);
}
