package transport;

import protocol.Response;

/** A transport connection. */
public interface Connection {
    /** Receives the responses of a connection. */
    interface Listener {
        void handle(Response response);
    }
}
