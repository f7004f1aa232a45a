/*
 * Runs one action on a Sonos applet, chosen by an action code. Codes 0, 6 and any other value open
 * the link in extra field 1, 3 or 2. Code 1 unsubscribes the queue service and marks the applet
 * disconnected. Code 5 only marks it disconnected. Codes 2 to 4 update the loading row on the
 * applet's views.
 */
package app.tasks;

import app.applet.PageHostView.SlidingPageView;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosActionTask implements Runnable {
	public final int action;
	public final Sonos sonos;

	@Override
	public final void run() {
		switch (action) {
			case 0:
				JalrarenHelper.handleLink(sonos.extraField1, sonos);
				break;
			case 1:
				ContentDirectoryService queueService = sonos.queueService;
				if (queueService != null) {
					queueService.unsubscribe();
					// Connected is cleared only when a queue service existed to unsubscribe.
					sonos.connected = false;
				}
				break;
			case 2:
				// getAppletsByBit(2) picks the views to update. Each must be a SlidingPageView.
				// Code 2 shows the loading row and code 3 hides it.
				for (WidgetElement element : sonos.getAppletsByBit(2)) {
					sonos.showLoadingRow((SlidingPageView) element.view, true);
				}
				break;
			case 3:
				for (WidgetElement element : sonos.getAppletsByBit(2)) {
					sonos.showLoadingRow((SlidingPageView) element.view, false);
				}
				break;
			case 4:
				for (WidgetElement element : sonos.getAppletsByBit(2)) {
					SlidingPageView sonosView = (SlidingPageView) element.view;
					// Restores the root title and hides the loading row in the same pass.
					sonosView.textView.setText(sonos.rootTitle);
					sonos.showLoadingRow(sonosView, false);
				}
				break;
			case 5:
				sonos.connected = false;
				break;
			case 6:
				JalrarenHelper.handleLink(sonos.extraField3, sonos);
				break;
			default:
				JalrarenHelper.handleLink(sonos.extraField2, this.sonos);
				break;
		}
	}

	public SonosActionTask(Sonos sonos, int action) {
		this.action = action;
		this.sonos = sonos;
	}
}
