/*
 * Applies one of two resets to a set of Sonos page widgets. Kind 0 empties each sliding page's
 * track container and then clears sonos.loading. Any other kind refreshes title, artist and album
 * text on each stacked page, clears the icon bitmap when allowShuffle is set, and hides the extra
 * view. Every set element must be a WidgetElement whose view matches the page type for its kind.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Iterator;
import java.util.Set;

public final class ViewSetRunnable
implements Runnable
{
    public final Set views;
    public final Sonos sonos;
    public final int kind;

    public ViewSetRunnable(Set views, Sonos sonos, int kind)
    {
        this.kind = kind;
        this.views = views;
        this.sonos = sonos;
    }

    @Override
    public final void run()
    {
        switch (kind) {
            case 0:
                execA(views, sonos);
                break;
            default:
                execB(views, sonos);
        }
    }

    private void execA(Set<?> views, Sonos sonos) {
        Iterator<?> iterator = views.iterator();
        while (iterator.hasNext()) {
            WidgetElement widget = (WidgetElement) iterator.next();
            PageHostView.SlidingPageView slidingPage = (PageHostView.SlidingPageView) widget.view;
            slidingPage.trackContainer.removeAllViews();
        }
        // loading is cleared only after every container is emptied. With an empty set it is
        // cleared at once.
        sonos.loading = false;
    }

    private void execB(Set<?> views, Sonos sonos) {
        Iterator<?> iterator = views.iterator();
        while (iterator.hasNext()) {
            WidgetElement widget = (WidgetElement) iterator.next();
            PageHostView.StackedPageView stackedPage = (PageHostView.StackedPageView) widget.view;
            stackedPage.trackLayout.setTitleText();
            stackedPage.trackLayout.setArtistText();
            stackedPage.trackLayout.setAlbumText();

            if (sonos.allowShuffle) {
                // This line needs a non-null icon view whenever allowShuffle is set.
                stackedPage.trackLayout.iconView.setImageBitmap(null);
            }
            // 8 is View.GONE, so the extra view also gives up its layout space.
            stackedPage.trackLayout.extraView.setVisibility(8);
        }
    }
}
