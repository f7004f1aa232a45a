/*
 * Runs UI updates on sets of player widgets, with mode choosing the action. Mode 0 clears the
 * track rows of every widget while holding the player's playlist lock. Mode 1 fills the set with
 * the player's visible applets and shows the loading text in each. Mode 2, the two-argument
 * constructor, clears the rows without the lock and turns off dragging.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.TextPageView;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobileapp.R;

import java.util.Set;

public final class PlayerViewTask implements Runnable {
	public final int mode;
	public final JalrarenMediaPlayer player;
	public final Set items;

	@Override
	public final void run() {
		JalrarenMediaPlayer player;
		Set items;
		switch (mode) {
			case 0:
				player = this.player;
				items = this.items;
				// Locking on the playlist keeps the rows from being cleared while another thread
				// changes the playlist. The break inside the block ends the switch and releases
				// the lock.
				synchronized (player.playlist) {
					for (WidgetElement item : (Set<WidgetElement>)items) {
						((SlidingPageView) item.view).trackContainer.removeAllViews();
					}
					break;
				}
			case 1:
				player = this.player;
				items = this.items;
				Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
				// Adds to the caller's set, so entries already there are kept. Each element must
				// hold a TextPageView, or the cast below fails.
				items.addAll(player.getVisibleApplets(130));
				for (WidgetElement item : (Set<WidgetElement>)items) {
					TextPageView textPageView = (TextPageView) item.view;
					String loadingText = player.thread.context.getString(R.string.loading);
					textPageView.textView.setText(loadingText);
				}
				break;
			default:
				items = this.items;
				player = this.player;
				for (WidgetElement item : (Set<WidgetElement>)items) {
					((SlidingPageView) item.view).trackContainer.removeAllViews();
				}
				player.dragEnabled = false;
				break;
		}
	}

	public PlayerViewTask(JalrarenMediaPlayer player,Set items,int mode) {
		this.mode = mode;
		this.player = player;
		this.items = items;
	}

	/**
	 * Fixes mode at 2: clear rows without locking and disable drag.
	 */
	public PlayerViewTask(Set items, JalrarenMediaPlayer player) {
		this.mode = 2;
		this.items = items;
		this.player = player;
	}
}
