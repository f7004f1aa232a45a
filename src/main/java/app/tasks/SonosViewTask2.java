/*
 * Runs one action on a Sonos applet's content views, chosen by an action code. Code 0 unsubscribes
 * the content service and marks content not ready. Code 4 only marks it not ready. Codes 1 and 2
 * show and hide the loading row. Code 3 clears the track rows and ends loading. Codes 5, 6 and any
 * other value open the link in extra field 1, 3 or 2.
 */
package app.tasks;

import app.applet.PageHostView.SlidingPageView;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosViewTask2 implements Runnable {
	public final int action;
	public final Sonos sonos;

	@Override
	public final void run() {
		switch (action) {
			case 0:
				ContentDirectoryService contentService = sonos.contentService;
				if (contentService != null) {
					contentService.unsubscribe();
					sonos.contentReady = false;
				}
				break;
			case 1:
				for (WidgetElement view: sonos.getAppletsByBit(2)) {
					sonos.showLoadingRow((SlidingPageView) view.view, true);
				}
				break;
			case 2:
				for (WidgetElement view: sonos.getAppletsByBit(2)) {
					sonos.showLoadingRow((SlidingPageView) view.view, false);
				}
				break;
			case 3:
				for (WidgetElement element : sonos.getAppletsByBit(2)) {
					SlidingPageView sonosView = (SlidingPageView) element.view;
					// Marks the scroll view as changed before its track rows are removed.
					sonosView.scrollView.scrollChanged = true;
					sonosView.trackContainer.removeAllViews();
				}
				// Loading is cleared only after every view has been emptied.
				sonos.loading = false;
				break;
			case 4:
				sonos.contentReady = false;
				break;
			case 5:
				JalrarenHelper.handleLink(sonos.extraField1, sonos);
				break;
			case 6:
				JalrarenHelper.handleLink(sonos.extraField3, sonos);
				break;
			default:
				JalrarenHelper.handleLink(sonos.extraField2, this.sonos);
				break;
		}
	}

	public SonosViewTask2(Sonos sonos, int action) {
		this.action = action;
		this.sonos = sonos;
	}
}
