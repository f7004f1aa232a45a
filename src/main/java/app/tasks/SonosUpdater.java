/*
 * Runs UI changes on Sonos pages, with the pages for each mode taken from getAppletsByBit. Modes 0
 * and 1 show and hide a loading row on the pages for bit 2. Mode 2 removes the row at page1Index
 * from each page for bit 1, renumbers the rows below it and highlights the row that takes its
 * place. Mode 3 opens the extraField2 link, and any other mode opens extraField1.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;
import app.applet.PageHostView;
import app.layout.WidgetElement;

public final class SonosUpdater implements Runnable {
    public final int mode;
    public final Sonos sonos;

    public SonosUpdater(final Sonos sonos, final int mode) {
        this.mode = mode;
        this.sonos = sonos;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                for (final WidgetElement widgetElement : this.sonos.getAppletsByBit(2)) {
                    this.sonos.showLoadingRow((PageHostView.SlidingPageView)widgetElement.view, true);
                }
                break;
            case 1:
                for (final WidgetElement widgetElement2 : this.sonos.getAppletsByBit(2)) {
                    this.sonos.showLoadingRow((PageHostView.SlidingPageView)widgetElement2.view, false);
                }
                break;
            case 2:
                for (final WidgetElement widgetElement3 : this.sonos.getAppletsByBit(1)) {
                    final PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView)widgetElement3.view;
                    // Walks from the last row up to just below the removed one. Each row takes the
                    // index of the row above it, and its objectId is rebuilt as "Q:0/" plus that
                    // index plus 1. For example, with rows indexed 0 to 4 and page1Index 2, row 4
                    // gets index 3 and Q:0/4, and row 3 gets index 2 and Q:0/3.
                    for (int i = slidingPageView.scrollView.layout.getChildCount() - 1; i > this.sonos.page1Index; --i) {
                        ((Sonos.ItemTag)((AXTextView)slidingPageView.scrollView.layout.getChildAt(i)).getTag()).index = ((Sonos.ItemTag)((AXTextView)slidingPageView.scrollView.layout.getChildAt(i - 1)).getTag()).index;
                        ((Sonos.ItemTag)((AXTextView)slidingPageView.scrollView.layout.getChildAt(i)).getTag()).objectId = new StringBuilder().append("Q:0/").append(((Sonos.ItemTag)((AXTextView) slidingPageView.scrollView.layout.getChildAt(i)).getTag()).index + 1).toString();
                    }
                    // The removal comes after the shift, because the shift reads the tag of the
                    // row at page1Index.
                    slidingPageView.scrollView.layout.removeViewAt(this.sonos.page1Index);
                    this.sonos.itemCount2 = this.sonos.itemCount2 - 1;
                    // Clamps the selection to the last remaining item. For example, with
                    // itemCount2 going from 5 to 4 and page1Index 4, the selection becomes 3.
                    this.sonos.page1Index = Math.min(this.sonos.itemCount2 - 1, this.sonos.page1Index);
                    // An emptied list gives -1, which is reset to 0 with nothing highlighted.
                    if (this.sonos.page1Index == -1) {
                        this.sonos.page1Index = 0;
                    }
                    else {
                        final AXTextView highlightView = (AXTextView)slidingPageView.scrollView.layout.getChildAt(this.sonos.page1Index);
                        // getChildAt returns null when the index is past the last child, so there
                        // may be no row to highlight.
                        if (highlightView != null) {
                            this.sonos.highlightView(highlightView, this.sonos.containerCache);
                        }
                    }
                }
                break;
            case 3:
                JalrarenHelper.handleLink(this.sonos.extraField2, this.sonos);
                break;
            default:
                JalrarenHelper.handleLink(this.sonos.extraField1, this.sonos);
                break;
        }
    }
}
