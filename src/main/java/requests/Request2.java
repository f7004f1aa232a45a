package requests;

import responses.Response;

/** A request. */
public interface Request2 {
    /** Receives the request's response. */
    interface ResponseListener {
        void onResponse(Response response);
    }
}
