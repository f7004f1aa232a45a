/*
 * XML element handler that sets a player's transport URI through the UPnP AVTransport service.
 * Only element code 0 acts: the stored URI is XML-escaped and sent with instance id 0 and the
 * stored metadata. useNext chooses SetNextAVTransportURI with the NextURI pair of arguments,
 * otherwise SetAVTransportURI with the CurrentURI pair. The reply goes to a PlaybackStateCallback
 * carrying the same flag, the escaped URI and the onDone runnable.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.http.XmlElementHandler;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import escape.Escapers;
import net.jalvovia.header.NameValuePair;

import java.util.jar.Attributes;

public final class AvTransportUriCallback
        implements XmlElementHandler {

    public final JalrarenMediaPlayer  player;
    public final String            uri;
    public final boolean           useNext;
    public final String            metadata;
    public final Runnable          onDone;

    /**
     * @param target the enclosing JalrarenMediaPlayer instance
     * @param payload dispatch-specific object #1
     * @param context dispatch-specific object #2
     * @param alt dispatch-specific object #3
     * @param altered dispatch-specific object #4
     */
    public AvTransportUriCallback(
            final JalrarenMediaPlayer target,
            final String payload,
            final boolean context,
            final String alt,
            final Runnable altered) {
        this.player = target;
        this.uri = payload;
        this.useNext = context;
        this.metadata = alt;
        this.onDone = altered;
    }

    @Override
    public final void onElement(final String targetService,
            final int object,
            final Attributes context,
            final Object alt,
            final Object altered) {

        final JalrarenMediaPlayer h = player;
        final String url = uri;
        final boolean next = useNext;
        final String meta = metadata;
        final Runnable onWriteFinished = onDone;
        final Bitmap placeholderBitmap = JalrarenMediaPlayer.placeholderBitmap;

        // Any element code other than 0 is ignored.
        if (object == 0) {
            // Only the URI is escaped here; the metadata string is passed exactly as given.
            final String safeUri = Escapers.escapeXml(url);
            final NameValuePair[] params = new NameValuePair[] { new NameValuePair("InstanceID", "0"),
                    new NameValuePair(next ? "NextURI" : "CurrentURI", safeUri),
                    new NameValuePair(next ? "NextURIMetaData" : "CurrentURIMetaData", meta) };

            try {
                // currentPath is cleared only when replacing the current URI, not when queuing the
                // next one.
                if (!next)
                    h.currentPath = "";
                //now we set the URI
                h.avTransport.invokeAction(next ? "SetNextAVTransportURI" : "SetAVTransportURI", params, null, null,
                        new PlaybackStateCallback(h,
                                next, safeUri, onWriteFinished));
            } catch (final Exception e) {}
        }
    }
}
