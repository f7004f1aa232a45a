/*
 * Opens one of an AppleTV applet's links through JalrarenHelper.handleUri, using the holder view's
 * context; mode 0 picks altLabel and every other mode picks extraLabel.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.View;

import app.applet.PageHostView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;

/**
 * Runnable class for various AppleTV tasks.
 */
public final class AppleTVViewTask implements Runnable {
	public final AppleTV tv;
	public final PageHostView.SlidingPageView holder;
	public final int mode;

	@Override
	public void run() {
		switch (mode) {
		// Mode 0 is what AppleTVMenuItemListener posts for menu id 2.
		case 0:
			AppleTV tv = this.tv;
			View holder = this.holder;
			Bitmap bitmap = AppleTV.BLANK_BITMAP;
			// getClass() throws NullPointerException here when tv is null, before any link is
			// opened.
			tv.getClass();
			JalrarenHelper.handleUri(holder.getContext(), tv.altLabel);
			break;
		default:
			tv = this.tv;
			holder = this.holder;
			bitmap = AppleTV.BLANK_BITMAP;
			tv.getClass();
			JalrarenHelper.handleUri(holder.getContext(), tv.extraLabel);
			break;
		}
	}

	public AppleTVViewTask(AppleTV tv, PageHostView.SlidingPageView holder, int mode) {
		this.mode = mode;
		this.tv = tv;
		this.holder = holder;
	}
}
