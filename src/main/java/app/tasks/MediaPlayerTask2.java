/*
 * Updates the views of a set of media-player applets: mode 0 empties each track container, and any
 * other mode writes the player's current title.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Set;

public final class MediaPlayerTask2 implements Runnable {
	public final JalrarenMediaPlayer player;
	public final Set items;
	public final int mode;

	@Override
	public void run() {
		switch (mode) {
		case 0:
			JalrarenMediaPlayer player = this.player;
			Set items = this.items;
			// Locked on the playlist so the clearing does not interleave with other code that
			// synchronizes on the same object.
			synchronized (player.playlist) {
				Set<WidgetElement> dataItems = items;
				for (WidgetElement item : dataItems) {
					// Each item's view must be a SlidingPageView or the cast throws.
					PageHostView.SlidingPageView view = (PageHostView.SlidingPageView)item.view;
					view.trackContainer.removeAllViews();
				}
			}
			break;
		default:
			player = this.player;
			items = this.items;
			Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
			player.getClass();
			for (WidgetElement item : (Set<WidgetElement>)items) {
				PageHostView.TextPageView view = (PageHostView.SlidingPageView)item.view;
				// While shuffled, dual-track pages keep their text and are skipped.
				if (player.isShuffled && view instanceof PageHostView.DualTrackPageView) {
					continue;
				}
				view.textView.setText(player.datastore.title);
			}
			break;
		}
	}

	public MediaPlayerTask2(JalrarenMediaPlayer player, Set items, int mode) {
		this.mode = mode;
		this.player = player;
		this.items = items;
	}
}
