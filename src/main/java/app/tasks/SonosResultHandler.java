/*
 * Acts only on the root element. It rebuilds the DIDL from the Result attribute, then plays
 * entry's resource URI when action is 64 and enqueues it otherwise.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.jar.Attributes;

import app.http.XmlElementHandler;

/** Handles the `Result` of a response and plays or enqueues it on Sonos. */
public final class SonosResultHandler implements XmlElementHandler {
    public final Sonos sonos;
    public final int action;
    public final Sonos.ItemTag entry;

    public SonosResultHandler(Sonos sonos, int action, Sonos.ItemTag entry) {
        this.sonos = sonos;
        this.action = action;
        this.entry = entry;
    }

    @Override
    public final void onElement(String n, int depth, Attributes a, Object u, Object v) {
        Sonos sonos = this.sonos;
        int action = this.action;
        Sonos.ItemTag entry = this.entry;
        byte[] axrMarker = Sonos.axrMarker;
        if (depth == 0) {
            String didl = sonos.rebuildDidlItem(a.getValue("Result"));
            if (action == 64) {
                sonos.playUri(entry.resourceUri, didl);
            } else {
                // itemCount2 is read before enqueueUri runs and handed to SonosQueueTask; action
                // 512 sets enqueueUri's boolean argument.
                int itemCount2 = sonos.itemCount2;
                sonos.enqueueUri(entry.resourceUri, didl, action == 512, new SonosQueueTask(sonos, action, itemCount2));
            }
        }
    }
}
