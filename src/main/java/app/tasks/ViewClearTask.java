/*
 * Empties the track container of every widget in the set and marks the service as no longer
 * browsing. Mode 0 and every other mode do exactly the same steps.
 */
package app.tasks;

import app.applet.PageHostView.SlidingPageView;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.Set;

public final class ViewClearTask implements Runnable {
	public final int mode;
	public final Set items;
	public final GraceReciva service;

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				// Each element's view must be a SlidingPageView, or the cast fails.
				for (WidgetElement item : (Set<WidgetElement>)items) {
					((SlidingPageView) item.view).trackContainer.removeAllViews();
				}
				service.browsing = false;
				break;
			default:
				for (WidgetElement item : (Set<WidgetElement>)items) {
					((SlidingPageView) item.view).trackContainer.removeAllViews();
				}
				service.browsing = false;
				break;
		}
	}

	public ViewClearTask(Set set, GraceReciva service, int mode) {
		this.mode = mode;
		this.items = set;
		this.service = service;
	}
}
