package app.net;

/** A queue of requests. */
public interface RequestQueue {
    /** Called back with a request's response. */
    interface RequestCallback {
    }
}
