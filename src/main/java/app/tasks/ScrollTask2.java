/*
 * Scrolls a page's track list straight to a fraction of the track container's height.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;

public final class ScrollTask2 implements Runnable {
	public final PageHostView.SlidingPageView row;
	public final float ratio;

	public ScrollTask2(PageHostView.SlidingPageView row, float ratio) {
		this.row = row;
		this.ratio = ratio;
	}

	@Override
	public final void run() {
		PageHostView.SlidingPageView row = this.row;
		float ratio = this.ratio;

		PagingScrollView2 scrollView = row.scrollView;
		// scrollChanged is set before scrolling.
		scrollView.scrollChanged = true;
		int height = row.trackContainer.getHeight();
		float offset = height * ratio;
		// The offset is truncated toward zero: height 800 at ratio 0.3 gives 240.
		int scrollY = (int) offset;
		scrollView.scrollTo(0, scrollY);
	}
}
