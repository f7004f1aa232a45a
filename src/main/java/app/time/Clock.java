package app.time;

/** A source of the time in milliseconds (datatransport Clock). */
public interface Clock {
    long now();
}
