/*
 * Handles HTTP replies for an AppleTV applet in one of two modes fixed at construction. Mode 0
 * reads the whole body and posts it to the applet as a TaskRunnable2 of kind 2. Any other mode
 * clears the applet's response cache, takes a session id from the last four bytes of the body, and
 * then sends /ctrl-int and /databases commands; the /databases reply is handled by an
 * AppleTvResponseHandler3. In both modes, a status outside 200–206 is logged, and the response and
 * error streams are read to the end and closed. An IOException is printed and the reply is
 * dropped.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.AppleTV;

import app.applet.TaskRunnable2;
import app.core.AppHelper;
import app.logging.LogHandler;
import app.async.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AppleTvResponseHandler2
implements ResponseHandler
{
    public final int mode;
    public final AppleTV tv;

    public AppleTvResponseHandler2(AppleTV context, int mode)
    {
        this.mode = mode;
        this.tv = context;
    }

    @Override
    public final void onResponse(InputStream is, HttpURLConnection connection, Object object) {
        switch (mode) {
        case 0:
            execA(is, connection);
            break;
        default:
            execB(is, connection);
        }
    }

    private void execA(InputStream is, HttpURLConnection connection) {
        try {
            int resultCode = connection.getResponseCode();
            // Every code from 200 to 206 counts as success. Any other code, including redirects
            // and client or server errors, goes to the default branch.
            switch (resultCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_RESET:
            case HttpURLConnection.HTTP_PARTIAL:
                // The whole body is held in memory and handed to the applet's thread through
                // postNow.
                byte[] pixels = AppHelper.readAllBytes(is);
                this.tv.postNow(new TaskRunnable2(this.tv, pixels, 2));
                break;
            default:
                LogHandler.logWarning("AppleTV Applet", "8 Failed with Code: " + resultCode);
                // Both streams are read to end-of-stream before closing, so no unread bytes are
                // left on the connection. Each stream is null-checked because either may be
                // missing.
                if (is != null) {
                    while (is.read() != -1);
                    is.close();
                }
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    while (errorStream.read() != -1);
                    errorStream.close();
                }
                break;
            }
        }
        catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
    }

    private void execB(InputStream is, HttpURLConnection connection) {
        try {
            int resultCode = connection.getResponseCode();
            switch (resultCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_RESET:
            case HttpURLConnection.HTTP_PARTIAL:
                // The cache is cleared while holding its own monitor and before the body is read.
                // A reply that turns out too short therefore still leaves the cache empty.
                synchronized (this.tv.responseCache) {
                    this.tv.responseCache.clear();
                }
                byte[] payload = AppHelper.readAllBytes(is);
                // The id sits in the final four bytes. A body shorter than that has no id, and
                // nothing further is sent.
                if (payload.length < 4) {
                    LogHandler.logWarning("AppleTV Applet", "Login reply too short: " + payload.length + " bytes");
                    break;
                }
                // The offset is length minus 4. For example, a 20-byte reply is read from offset
                // 16, and the result is stored as its decimal string.
                this.tv.sessionId = Integer.toString(AppleTV.readBigEndian32(payload, payload.length - 4));
                // sessionId is assigned before these calls, so the /databases query string carries
                // the new id. /ctrl-int is sent first and has no reply handler.
                this.tv.sendCommand(false, "/ctrl-int", null, null, null);
                this.tv.sendCommand(false, "/databases", "session-id=" + this.tv.sessionId, null, new AppleTvResponseHandler3(this.tv, 1));
                break;
            default:
                LogHandler.logWarning("AppleTV Applet", "Login Failed with Code: " + resultCode);
                if (is != null) {
                    while (is.read() != -1);
                    is.close();
                }
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    while (errorStream.read() != -1);
                    errorStream.close();
                }
                break;
            }
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
    }
}
