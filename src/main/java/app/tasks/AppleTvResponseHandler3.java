/*
 * Handles HTTP replies for AppleTV applet requests, with kind choosing one of two handlers: 0
 * parses a login reply, any other value parses a database listing. Both read the status code
 * first; success codes read the whole body, other codes log a warning and drain and close both the
 * body and the error stream. The database handler walks the binary body through a chain of tag
 * searches to pull out a database id, then requests that database's containers with the session id
 * and asks the applet to refresh. An IOException in either path is printed and goes no further.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.async.ResponseHandler;
import app.core.AppHelper;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import com.jalraren.mobile.Applets.Impl.AppleTV;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AppleTvResponseHandler3
        implements ResponseHandler {

    /** Dispatch selector. */
    public final int kind;

    public final AppleTV   tv;

    /**
     * @param target the enclosing AppleTV instance
     * @param selector dispatch selector
     */
    public AppleTvResponseHandler3(
            final AppleTV target,
            final int selector) {
        this.kind = selector;
        this.tv = target;
    }

    @Override
    public final void onResponse(final InputStream in,
            final HttpURLConnection connection,
            final Object data) {
        // Only 0 selects the login path; every other selector value, not just 1, goes to the
        // database path.
        switch (kind) {
            case 0:
                handleLoginResponse(in, connection, data);
                return;
            default:
                handleDatabaseResponse(in, connection, data);
                return;
        }
    }

    private void handleLoginResponse(
            final InputStream in,
            final HttpURLConnection connection,
            final Object data) {
        final AppleTV applet = tv;
        final Bitmap placeholderBitmap = AppleTV.BLANK_BITMAP;

        try {
            final int code = connection.getResponseCode();
            // These 2xx codes (200 to 203, 205, 206) carry a body that is read in full and handed
            // to the applet's login parser.
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                case HttpURLConnection.HTTP_RESET:
                case HttpURLConnection.HTTP_PARTIAL:

                    final byte[] buffer = AppHelper.readAllBytes(in);

                    applet.parseLoginResponse(buffer);
                    break;

                // Here 204 is handled apart from the other success codes and nothing is parsed;
                // the database handler instead treats 204 like the rest and reads the body.
                case HttpURLConnection.HTTP_NO_CONTENT:
                    break;

                default:
                    // Only reached on an error response
                    LogHandler.logWarning("AppleTV Applet", "7 Failed with Code: " + code);

                    // Each stream is read to its end before being closed, the usual way to let
                    // HttpURLConnection keep the connection for reuse.
                    if (in != null) {
                        while (in.read() != -1);
                        in.close();
                    }

                    // getErrorStream returns null when the server sent no error body, hence the
                    // check.
                    final InputStream es = connection.getErrorStream();

                    if (es != null) {
                        // this will read any data that server returned

                        while (es.read() != -1);
                        es.close();
                    }

                    break;
            }
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private void handleDatabaseResponse(
            final InputStream in,
            final HttpURLConnection connection,
            final Object data) {
        final AppleTV applet = tv;
        final Bitmap placeholderBitmap = AppleTV.BLANK_BITMAP;

        try {
            final int code = connection.getResponseCode();
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                case HttpURLConnection.HTTP_RESET:
                case HttpURLConnection.HTTP_PARTIAL:

                    final byte[] buffer = AppHelper.readAllBytes(in);

                    // The search for the database tag begins at offset 8, so the first 8 bytes are
                    // never matched.
                    int idx = ByteSearch.indexOf(buffer, 8, AppleTV.databaseTag);

                    // The bound check guards the read of the byte 11 past the tag; only when that
                    // byte equals -56, compared as a signed Java byte, does the scan go on from 12
                    // bytes past the tag.
                    if (idx != -1 && idx + 11 < buffer.length) {
                        if (buffer[idx + 11] == -56) {
                            idx += 12;
                            idx = ByteSearch.indexOf(buffer, idx, AppleTV.listingTag);

                            // End offset of the listing block: a 32-bit big-endian length read 4
                            // bytes after the tag, plus the 8 bytes of tag and length. Example:
                            // tag at 100 with length 50 gives 158. It is -1 when the tag is
                            // missing or the header runs past the buffer, and then the loop below
                            // never runs.
                            final int listingSize = idx != -1 && idx + 8 <= buffer.length
                                    ? AppleTV.readBigEndian32(buffer, idx + 4) + idx + 8 : -1;

                            // A missing record tag or item id tag sets idx to -1 and ends the
                            // loop; the first item id found ends the scan with break, so at most
                            // one id is taken.
                            while (idx != -1 && idx < listingSize) {
                                idx = ByteSearch.indexOf(buffer, idx, AppleTV.recordTag);

                                if (idx != -1) {
                                    idx = ByteSearch.indexOf(buffer, idx, AppleTV.itemIdTag);

                                    if (idx != -1) {

                                        if (idx + 8 <= buffer.length) {
                                            // A declared size of 4 reads a 32-bit id; any other
                                            // size reads 64 bits. If the value would run past the
                                            // buffer, databaseId keeps whatever it held before.
                                            final int idsize = AppleTV.readBigEndian32(buffer, idx + 4);

                                            if (idx + 8 + (idsize == 4 ? 4 : 8) <= buffer.length) {
                                                applet.databaseId = idsize == 4 ? AppleTV.readBigEndian32(buffer,
                                                        idx + 8) : AppleTV.readBigEndian64(buffer, idx + 8);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    // Runs whether or not the scan found an id, using databaseId as it stands at
                    // this point.
                    final String urls = "/databases/" + applet.databaseId + "/containers";

                    final String command = "meta=dmap.itemname,dmap.itemid,daap.baseplaylist&session-id=" + applet.sessionId;

                    // The containers reply is handled by an ActionBinding built with selector 1;
                    // the refresh request follows right after sending.
                    applet.sendCommand(false, urls, command, null, new ActionBinding(
                            applet, 1));

                    applet.requestRefresh();
                    break;

                default:
                    // Only reached on an error response
                    LogHandler.logWarning("AppleTV Applet", "3 Failed with Code: " + code);

                    if (in != null) {
                        while (in.read() != -1);
                        in.close();
                    }

                    final InputStream es = connection.getErrorStream();

                    if (es != null) {
                        // this will read any data that server returned

                        while (es.read() != -1);
                        es.close();
                    }

                    break;
            }
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
