/*
 * Plays one of two roles, fixed by the constructor used. Built from a GraceReciva, it reacts to an
 * XML element by sending SetCurrentPlaylistTrack with the stored track id, but only when value is
 * 32. Built from an EventHost, produce asks the host's handler to schedule the transport context
 * with value plus one. Each method casts source and argument to the types of its own constructor,
 * so calling it on the other kind of instance throws.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.concurrent.ValueRunner;
import dispatch.EventHost;

import com.google.android.datatransport.runtime.TransportContext;
import app.http.XmlElementHandler;
import net.jalvovia.header.NameValuePair;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.jar.Attributes;

public final class ResponseCallback implements XmlElementHandler, ValueRunner.Producer {
    public final Object source;
    public final int value;
    public final Object argument;

    public ResponseCallback(GraceReciva graceReciva, int i, String str) {
        this.source = graceReciva;
        this.value = i;
        this.argument = str;
    }

    @Override
    public final void onElement(String str, int i, Attributes attributes, Object obj, Object obj2) {
        GraceReciva graceReciva = (GraceReciva) this.source;
        int i2 = this.value;
        String str2 = (String) this.argument;
        Bitmap bitmap = GraceReciva.placeholderBitmap;
        // Any value other than 32 leaves the element unhandled.
        if (i2 == 32) {
            try {
                NameValuePair[] nameValuePairArr = new NameValuePair[1];
                nameValuePairArr[0] = new NameValuePair("CurrentPlaylistTrackID", str2);
                // No result name or handler is given, so nothing here reads the reply.
                graceReciva.mainService.invokeAction("SetCurrentPlaylistTrack", nameValuePairArr, null, null, null);
            } catch (Exception unused) {
            }
        }
    }

    public ResponseCallback(EventHost eventHost, TransportContext eventContext, int i) {
        this.source = eventHost;
        this.argument = eventContext;
        this.value = i;
    }

    @Override
    public final Object produce() {
        EventHost eventHost = (EventHost) this.source;
        TransportContext eventContext = (TransportContext) this.argument;
        int i = this.value;
        // Example: a stored value of 2 schedules with 3. produce itself always returns null.
        eventHost.handler.schedule(eventContext, i + 1);
        return null;
    }
}
