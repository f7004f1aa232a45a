package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Set;

/**
 * Kinds 0 and 1 do the same thing: recycle each element's track layout. Any other kind also clears
 * text, state and art. Every element's view must be a StackedPageView or the cast fails.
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
                            .trackLayout.recycle();
                }
                break;
            case 1:
                for (WidgetElement widgetElement : (Set<WidgetElement>) items) {
                    ((PageHostView.StackedPageView) widgetElement.view)
                            .trackLayout.recycle();
                }
                break;
            default:
                for (WidgetElement widgetElement : (Set<WidgetElement>) items) {
                    PageHostView.StackedPageView pageView =
                            (PageHostView.StackedPageView) widgetElement.view;
                    pageView.trackLayout.clearText();
                    pageView.trackLayout.recycle();
                    pageView.trackLayout.clearState();
                    // Passing null removes the art image from the view.
                    pageView.trackLayout.artView.setImageBitmap(null);
                }
                break;
        }
    }

    public SetUpdateTask(Set set, int offset) {
        this.kind = offset;
        this.items = set;
    }
}
