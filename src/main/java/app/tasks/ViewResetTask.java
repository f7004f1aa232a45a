/*
 * Resets the widget views in a set. Mode 0 refreshes the title text of stacked views. Any other
 * mode rebuilds each sliding view's scroll content, saving its scroll position as the view tag
 * first.
 */
package app.tasks;

import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.StackedPageView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Set;

public final class ViewResetTask implements Runnable {
	public final int mode;
	public final Set items;

	@Override
	public final void run() {
		SlidingPageView view;
		PagingScrollView2 scrollView;
		switch (mode) {
			case 0:
				for (WidgetElement item : (Set<WidgetElement>)items) {
					((StackedPageView) item.view).trackLayout.setTitleText();
				}
				break;
			default:
				for (WidgetElement item : (Set<WidgetElement>)items) {
					view = (SlidingPageView) item.view;
					scrollView = view.scrollView;
					// The scroll offset is saved as the tag before the content is removed, since
					// clearing the children changes it.
					scrollView.setTag(scrollView.getScrollY());
					// Removing the layout from the scroll view detaches it. Without this, adding
					// it back below would fail because a view can have only one parent.
					view.scrollView.removeAllViews();
					view.scrollView.layout.removeAllViews();
					scrollView = view.scrollView;
					scrollView.addView(scrollView.layout);
				}
				break;
		}
	}

	public ViewResetTask(Set items, int mode) {
		this.mode = mode;
		this.items = items;
	}
}
