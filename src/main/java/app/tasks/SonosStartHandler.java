/*
 * Starts Sonos playback on the start event of a reply. enabled is set true by the only constructor
 * and never changes, so every event 0 calls startPlayback and other events do nothing.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

public final class SonosStartHandler implements XmlElementHandler {
    public final Sonos sonos;
    public final boolean enabled;

    public SonosStartHandler(Sonos sonos) {
        this.sonos = sonos;
        this.enabled = true;
    }

    @Override
    public final void onElement(String element, int event, Attributes attrs, Object tag, Object c) {
        if (event == 0 && enabled) sonos.startPlayback();
    }
}
