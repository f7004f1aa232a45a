/*
 * Serves the Nest applet in three roles. onSseEvent takes one server-sent event line and parses
 * the JSON after its prefix. It feeds the data object to the structure parser and, when devices
 * are present, to the thermostat and smoke alarm parsers, then posts a NetworkEvent. handle passes
 * an HTTP exchange to CachedResponse, and onResponse consumes a response and logs any code outside
 * 200 to 206. owner is cast to Nest or CachedResponse depending on the role in use, so it must be
 * the matching type.
 */
package app.tasks;

import app.async.HttpExchange;
import app.async.HttpHandler;
import app.async.ResponseHandler;
import app.core.AppHelper;
import app.http.CachedResponse;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import com.jalraren.mobile.Applets.Impl.Nest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class NestEventHandler
implements Nest.NestMarker, ResponseHandler, HttpHandler {

    public final Object owner;

    public final void onSseEvent(String data) {
        final Nest nest = (Nest)this.owner;
        // the JSON body starts after the SSE field prefix
        final int start = data.indexOf('{');
        // A line with no '{' is ignored and posts no event.
        if (start != -1) {
            final String json = data.substring(start);
            try {
                final JSONObject event = new JSONObject(json);
                final String path = event.optString("path");
                final JSONObject payload = event.optJSONObject("data");
                // Events for the root path are not logged; events for every other path are.
                if (!path.equals("/")) {
                    LogHandler.logInfo("SSE-", data);
                }
                if (payload != null) {
                    nest.parseStructure(payload);
                }
                // Devices come from the same data object, and each device kind is parsed only when
                // the applet already tracks at least one device of that kind.
                final JSONObject devices = payload != null ? payload.optJSONObject("devices") : null;
                if (devices != null) {
                    if (nest.thermostats.size() > 0) {
                        nest.parseThermostats(devices);
                    }
                    if (nest.smokeAlarms.size() > 0) {
                        nest.parseSmokeAlarms(devices);
                    }
                }
            }
            catch (JSONException jsonException) {
                // Malformed JSON is printed and skipped, but the event below is still posted.
                jsonException.printStackTrace();
            }
            nest.postResult(new NetworkEvent(nest, 0, 255));
        }
    }

    public NestEventHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(HttpExchange output, HttpExchange input) {
        CachedResponse.onExchange((CachedResponse)this.owner, output, input);
    }

    @Override
    public final void onResponse(InputStream stream, HttpURLConnection connection, Object state) {
        try {
            final int responseCode = connection.getResponseCode();
            // Codes 200 to 206 count as success; the body is read fully and its bytes are
            // discarded.
            switch (responseCode) {
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206: {
                    AppHelper.readAllBytes(stream);
                    break;
                }
                default: {
                    LogHandler.logWarning("AppleTV Applet", "9 Failed with Code: ".concat(String.valueOf(responseCode)));
                    // drain and close both streams so the connection can be released
                    if (stream != null) {
                        while (stream.read() != -1) {}
                        stream.close();
                    }
                    // The error stream is drained as well, since a failed response may carry its
                    // body there.
                    final InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        while (errorStream.read() != -1) {}
                        errorStream.close();
                    }
                    break;
                }
            }
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }
}
