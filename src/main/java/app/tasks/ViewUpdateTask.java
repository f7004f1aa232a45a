/*
 * Applies one of three updates to a set of widget elements, chosen by kind. Kind 0 empties each
 * sliding page's scroll view and reattaches its empty inner layout. Kind 1 refreshes the time text
 * and progress of stacked page views. Other kinds put the track container back as the only child
 * of the inner layout.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Iterator;
import java.util.Set;

/** Posted to update layout for a new page.
	  */
public final class ViewUpdateTask implements Runnable {
	public final int kind;
	public final Set views;			// Views to be updated

	public ViewUpdateTask(Set set, int i) {
		kind = i;
		views = set;
	}

	//****************************************************************************************
	@Override
	public final void run() {
		switch (kind) {
		case 0:
			for (Iterator iter = views.iterator(); iter.hasNext();) {
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) ((WidgetElement) iter.next()).view;
				// The scroll view is cleared first, which detaches its layout. Adding a view that
				// still has a parent throws in Android, so the re-add below depends on this order.
				view.scrollView.removeAllViews();
				view.scrollView.layout.removeAllViews();

				PagingScrollView2 scrollView = view.scrollView;
				scrollView.addView(scrollView.layout);
			}
			return;
		case 1:
			Iterator iterator = views.iterator();
			while (iterator.hasNext()) {
				PageHostView.StackedPageView view = (PageHostView.StackedPageView) ((WidgetElement) iterator.next()).view;
				// The time text is set before the progress bar for each stacked view.
				view.trackLayout.updateTimeText();
				view.trackLayout.updateProgressBar();
			}
			return;
		default:
			Set set = views;
			byte[] axrMarker = Sonos.axrMarker;
			for (Iterator iter = set.iterator(); iter.hasNext();) {
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) ((WidgetElement) iter.next()).view;
				// Clearing the layout detaches trackContainer if it was already there, so the add
				// does not fail. A container attached to some other parent would still make the
				// add throw.
				view.scrollView.layout.removeAllViews();
				view.scrollView.layout.addView(view.trackContainer);
			}
		}
	}
}
