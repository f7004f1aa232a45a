package app.store;

import app.events.EventContext;
import app.events.EventData;

/** Keeps events until they are sent (datatransport EventStore). */
public interface ResultSource {
    void save(EventContext context, EventData event);
}
