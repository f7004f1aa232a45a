/*
 * Handles a context-menu choice on an AppleTV playlist item: it makes the item current, flags a
 * pending action and posts the task that performs it.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.MenuItem;

import app.applet.PageHostView;

import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class AppleTVMenuItemListener implements MenuItem.OnMenuItemClickListener {
	public final AppleTV tv;
	public final AppleTV.PlaylistItem item;
	public final PageHostView.SlidingPageView holder;

	@Override
	public boolean onMenuItemClick(MenuItem mi) {
		AppleTV tv = this.tv;
		AppleTV.PlaylistItem item = this.item;
		PageHostView.SlidingPageView holder = this.holder;
		Bitmap bitmap = AppleTV.BLANK_BITMAP;
		tv.getClass();
		// Runs before the switch, so even an unhandled id changes the current item.
		tv.currentIndex = item.index;
		switch (mi.getItemId()) {
		case 1:
			// Id 1 flags 0x100 for an AppleTVTask; id 2 flags 0x200 for an AppleTVViewTask.
			tv.pendingActions |= 0x100;
			tv.postDelayed(new AppleTVTask(tv, holder, 0), 10);
			return true;
		case 2:
			tv.pendingActions |= 0x200;
			tv.postDelayed(new AppleTVViewTask(tv, holder, 0), 10);
			return true;
		}
		return false;
	}

	public AppleTVMenuItemListener(AppleTV tv, AppleTV.PlaylistItem item, PageHostView.SlidingPageView holder) {
		this.tv = tv;
		this.item = item;
		this.holder = holder;
	}
}
