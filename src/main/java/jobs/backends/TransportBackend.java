package jobs.backends;

import app.events.EventData;

/** Sends events of one kind; decorate adds what it needs to an event before it is stored. */
public interface TransportBackend {
    EventData decorate(EventData event);
}
