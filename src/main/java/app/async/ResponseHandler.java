package app.async;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Receives the result of an HttpRequester request. in and conn are null when the request could not
 * be sent.
 */
public interface ResponseHandler {
    void onResponse(InputStream in, HttpURLConnection conn, Object state);
}
