package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Set;

/**
 * Kinds 0 and 1 do the same thing: refresh each element's album line. Any other kind also refreshes
 * the title and artist lines and clears the art. Every element's view must be a StackedPageView or the cast fails.
 */
public final class SetUpdateTask implements Runnable {
    public final int kind;
    public final Set items;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                for (WidgetElement widgetElement : (Set<WidgetElement>) items) {
                    ((PageHostView.StackedPageView) widgetElement.view)
                            .trackLayout.setAlbumText();
                }
                break;
            case 1:
                for (WidgetElement widgetElement : (Set<WidgetElement>) items) {
                    ((PageHostView.StackedPageView) widgetElement.view)
                            .trackLayout.setAlbumText();
                }
                break;
            default:
                for (WidgetElement widgetElement : (Set<WidgetElement>) items) {
                    PageHostView.StackedPageView pageView =
                            (PageHostView.StackedPageView) widgetElement.view;
                    pageView.trackLayout.setTitleText();
                    pageView.trackLayout.setAlbumText();
                    pageView.trackLayout.setArtistText();
                    // Passing null removes the art image from the view.
                    if (pageView.trackLayout.iconView != null) pageView.trackLayout.iconView.setImageBitmap(null);
                }
                break;
        }
    }

    public SetUpdateTask(Set set, int offset) {
        this.kind = offset;
        this.items = set;
    }
}
