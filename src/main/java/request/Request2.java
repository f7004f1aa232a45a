package request;

/** A request. */
public interface Request2 {
    /** Called back with the request's result. */
    interface RequestCallback {
    }
}
