package app.events;

/** Where an event goes: the name of the backend that sends it (datatransport TransportContext). */
public abstract class EventContext {
    public abstract String getBackendName();
}
