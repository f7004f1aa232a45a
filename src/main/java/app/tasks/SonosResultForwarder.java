package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.jar.Attributes;

import app.http.XmlElementHandler;

/** Forwards each response element to Sonos together with the view it belongs to. */
public final class SonosResultForwarder implements XmlElementHandler {
    public final Sonos sonos;
    public final AXTextView view;

    public SonosResultForwarder(Sonos sonos, AXTextView view) {
        this.sonos = sonos;
        this.view = view;
    }

    @Override
    public final void onElement(String n, int depth, Attributes a, Object u, Object v) {
        Sonos.addFavoriteFromResult(sonos, view, depth, a);
    }
}
