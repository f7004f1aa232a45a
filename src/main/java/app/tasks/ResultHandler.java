/*
 * One class serves three callback interfaces, and kind picks how apply behaves: kinds 0 and 1 read
 * a long from the next cursor row, while kind 2 throws. The three shared instances are built once
 * in the static block. onResponse drains the response streams and logs codes outside 200 to 206.
 * matches picks out action buttons with source code -1 and a target.
 */
package app.tasks;

import android.database.Cursor;

import app.async.ResponseHandler;
import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.logging.LogHandler;
import app.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class ResultHandler
implements ResponseHandler, LayoutItem.LayoutItemFilter, EventStore.CursorFunction {

    /**
     * apply on this instance returns the first column of the next row as a Long.
     */
    public static final ResultHandler CURSOR_FIRST_LONG;

    /**
     * Built with kind 1, which apply handles the same way as kind 0.
     */
    public static final ResultHandler CURSOR_FIRST_LONG_RETRY;

    public static final ResultHandler TIMEOUT_PASSTHROUGH;

    public final int kind;

    @Override
    public final Object apply(final Object o) {
        switch (this.kind) {
            // Kind 2 turns the given Throwable into a SynchronizationException with it as the cause.
            // TIMEOUT_PASSTHROUGH is built with kind 2.
            case 2: {
                final Throwable t = (Throwable)o;
                throw new SynchronizationException("Timed out while trying to acquire the lock.", t);
            }
            default: {
                final Cursor cursor = (Cursor)o;
                // moveToNext advances one row; with no row left the result is null rather than an
                // exception, so an empty query gives null.
                return !cursor.moveToNext() ? null : Long.valueOf(cursor.getLong(0));
            }
        }
    }

    @Override
    public final void onResponse(InputStream inputStream, final HttpURLConnection httpURLConnection, final Object o) {
        try {
            final int responseCode = httpURLConnection.getResponseCode();
            switch (responseCode) {
                default: {
                    // Any code outside 200 to 206 logs a warning and drains both the normal and
                    // the error stream.
                    LogHandler.logWarning("AppleTV Applet", "4 Failed with Code: ".concat(String.valueOf(responseCode)));
                    if (inputStream != null) {
                        while (inputStream.read() != -1) {}
                        inputStream.close();
                    }
                    // The error stream is fetched even when the normal stream was null.
                    inputStream = httpURLConnection.getErrorStream();
                    if (inputStream != null) {
                        while (inputStream.read() != -1) {}
                        inputStream.close();
                        return;
                    }
                    break;
                }
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206: {
                    // the body is not needed; drain it so the connection can be released
                    if (inputStream != null) {
                        while (inputStream.read() != -1) {}
                        inputStream.close();
                        return;
                    }
                    break;
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static {
        CURSOR_FIRST_LONG = new ResultHandler(0);
        CURSOR_FIRST_LONG_RETRY = new ResultHandler(1);
        TIMEOUT_PASSTHROUGH = new ResultHandler(2);
    }

    public ResultHandler(final int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean matches(final LayoutItem layoutItem) {
        boolean b = false;
        if (layoutItem instanceof ActionButton) {
            final ActionButton actionButton = (ActionButton)layoutItem;
            // Only an ActionButton with sourceCode -1 and a non-null actionTarget matches; any
            // other LayoutItem, or null, gives false.
            if (actionButton.sourceCode == -1 && actionButton.actionTarget != null) {
                b = true;
            }
        }
        return b;
    }
}
