package app.events;

/** An event waiting to be sent (datatransport EventInternal). */
public abstract class EventData {
}
