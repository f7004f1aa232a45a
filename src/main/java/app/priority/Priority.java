package app.priority;

/** How soon an event must be sent (datatransport Priority). */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
