package events;

/** A callback that takes no arguments. */
public interface Callback {
    void invoke();
}
