/*
 * XML element callback that deletes playlist tracks in a chain. Each call with code 0 and a
 * positive Integer count invokes DeletePlaylistTrack again with the count lowered by one and this
 * object as the callback. Example: a count of 2 triggers two more invocations, and the one after
 * those sees 0 and stops. Any other outcome clears the busy flag.
 */
package app.tasks;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import net.jalvovia.header.NameValuePair;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.jar.Attributes;

public final class PlaylistDeleteCallback implements XmlElementHandler {
    public final GraceReciva reciva;
    public final NameValuePair[] tracks;

    public PlaylistDeleteCallback(GraceReciva reciva, NameValuePair[] tracks) {
        this.reciva = reciva;
        this.tracks = tracks;
    }

    @Override
    public final void onElement(String s, int i, Attributes attributes, Object context, Object obj) {
        // keeps deleting tracks until the counter reaches zero
        if (i == 0) {
            // For code 0 the last argument must be an Integer; null throws NullPointerException.
            Integer num = (Integer) obj;
            if (num.intValue() > 0) {
                GraceReciva reciva = this.reciva;
                Integer n = num.intValue() - 1;
                NameValuePair[] tracks = this.tracks;
                ContentDirectoryService service = reciva.mainService;
                if (service != null) {
                    try {
                        service.invokeAction("DeletePlaylistTrack", tracks, tracks, n, this);
                        // Returning here leaves busy set while the next step of the chain is
                        // pending.
                        return;
                    } catch (Exception unused) {
                        // A failed invoke ends the chain and clears busy, so the applet is not
                        // left busy.
                        reciva.busy = false;
                        return;
                    }
                } else {
                    reciva.busy = false;
                    return;
                }
            }
        }
        this.reciva.busy = false;
    }
}
