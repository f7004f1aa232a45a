package app.providers;

/** A value that is made when it is first asked for. */
public interface PendingItem {
    Object resolve();
}
