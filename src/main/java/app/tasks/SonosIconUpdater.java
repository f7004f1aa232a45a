/*
 * Adds a row view to the track container of each applet from getAppletsByBit(1). When showIcon is
 * set, the row first gets the default icon as its left drawable. Containers must be
 * SlidingPageView instances.
 */
package app.tasks;

import android.graphics.drawable.Drawable;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.logging.IconCache;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Iterator;

public final class SonosIconUpdater implements Runnable {
    public final boolean showIcon;
    public final AXTextView view;
    public final Sonos sonos;

    public SonosIconUpdater(boolean showIcon, AXTextView view, Sonos sonos) {
        this.showIcon = showIcon;
        this.view = view;
        this.sonos = sonos;
    }

    @Override
    public final void run() {
        boolean showIcon = this.showIcon;
        AXTextView view = this.view;
        Sonos sonos = this.sonos;
        if (showIcon) {
            view.setPadding(3, 0, 0, 0);
            // The drawable is looked up in containerCache by the cached default icon bitmap, then
            // shown with 3 px left padding and a 5 px gap.
            view.setCompoundDrawablesWithIntrinsicBounds((Drawable) sonos.containerCache.get(IconCache.instance().defaultIcon), null, null, null);
            view.setCompoundDrawablePadding(5);
        }
        byte[] bArr = Sonos.axrMarker;
        Iterator iterator = sonos.getAppletsByBit(1).iterator();
        // the first container takes the original view, the others get copies
        while (iterator.hasNext()) {
            PageHostView.SlidingPageView container = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
            if (view == null) {
                view = this.sonos.cloneTextView(this.view);
            }
            container.trackContainer.addView(view, container.trackParams);
            // Clearing the local forces a new clone for each following container. With no
            // containers, the view is added nowhere.
            view = null;
        }
    }
}
