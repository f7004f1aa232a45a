/*
 * Runs a URI action for an Apple TV entry on demand, using the holder view's context. Mode 0 opens
 * the TV's host label; every other mode opens its extra label.
 */
package app.tasks;

import app.applet.PageHostView.SlidingPageView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class AppleTvTask implements Runnable {
	public final int mode;
	public final AppleTV tv;
	public final SlidingPageView holder;

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				JalrarenHelper.handleUri(holder.getContext(),tv.hostLabel);
				break;
			default:
				JalrarenHelper.handleUri(holder.getContext(),tv.extraLabel);
				break;
		}
	}

	public AppleTvTask(AppleTV tv, SlidingPageView holder, int mode) {
		this.mode = mode;
		this.tv = tv;
		this.holder = holder;
	}
}
