/*
 * Applies one of seven UI or state updates to a media player, chosen by mode. Most modes walk the
 * player's applets and refresh progress rows, titles, or which track row is highlighted and
 * scrolled into view. Mode 1 shuts down the running task, mode 5 flags that another track follows,
 * and the default releases the wake lock and media session.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.device2.WifiWakeLock;
import app.layout.WidgetElement;

import java.util.Iterator;

public final class MediaPlayerUiTask implements Runnable {
	public final int mode;
	public final JalrarenMediaPlayer player;

	public MediaPlayerUiTask(JalrarenMediaPlayer player, int mode) {
		this.mode = mode;
		this.player = player;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			JalrarenMediaPlayer player = this.player;

			PlayerUpdateTask task = new PlayerUpdateTask(player);
			player.thread.settings.detach.visitAllItems(task);
			return;

		case 1:
			JalrarenMediaPlayer player1 = this.player;

			// currentTask must be non-null here; it is shut down with false and then dropped.
			player1.currentTask.shutdown(false);
			player1.currentTask = null;
			return;

		case 2:
			JalrarenMediaPlayer player2 = this.player;

			Iterable applets = player2.getVisibleApplets(69);
			Iterator iterator = applets.iterator();

			while (iterator.hasNext()) {
				WidgetElement applet = (WidgetElement) iterator.next();
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) applet.view;
				// The false argument is the opposite of what MediaPlayerTask3 mode 2 passes.
				player2.addProgressRow(view, false);
			}

			player2.lastUpdateMillis = System.currentTimeMillis();
			return;

		case 3:
			JalrarenMediaPlayer player3 = this.player;

			Iterable applets1 = player3.getAppletsByBit(3);
			Iterator iterator4 = applets1.iterator();

			while (true) {
				while (iterator4.hasNext()) {
					WidgetElement applet1 = (WidgetElement) iterator4.next();
					PageHostView.SlidingPageView view6 = (PageHostView.SlidingPageView) applet1.view;
					// currentScrollIndex is the row highlighted last time and currentIndex2 the
					// row to highlight now; either may be missing, which gives null.
					AXTextView oldView = view6.getTextViewAt(player3.currentScrollIndex);
					AXTextView newView = view6.getTextViewAt(player3.currentIndex2);
					if (oldView != null) {
						player3.applyUnselectedStyle(oldView);
					}

					if (newView != null) {
						player3.applySelectedStyle(newView);
					}

					int newIndex = player3.currentIndex2;
					player3.currentScrollIndex = newIndex;
					int height = view6.trackContainer.getHeight();
					int count = view6.trackContainer.getChildCount();
					if (count > 0) {
						// The row's offset assumes rows of equal height: index 5 of 20 rows in a
						// 1000-pixel container gives ratio 0.25 and scrollPos 250.
						float index = player3.currentScrollIndex;
						float ratio = index / count;
						float offset = ratio * height;
						int scrollPos = (int) offset;
						// scroll only when the current row is not fully visible
						if (scrollPos >= view6.scrollView.getScrollY()) {
							int rowBottom = view6.trackParams.height + scrollPos - 4;
							int scrollY = view6.scrollView.getScrollY();
							if (rowBottom <= view6.scrollView.getHeight() + scrollY) {
								continue;
							}
						}

						// A row above the viewport or reaching past its bottom is smoothly
						// scrolled to the top edge.
						view6.scrollView.smoothScrollTo(0, scrollPos);
					}
				}

				return;
			}

		case 4:
			JalrarenMediaPlayer player4 = this.player;

			Iterable applets2 = player4.getVisibleApplets(69);
			Iterator iterator2 = applets2.iterator();

			while (true) {
				while (iterator2.hasNext()) {
					WidgetElement applet2 = (WidgetElement) iterator2.next();
					PageHostView.SlidingPageView view4 = (PageHostView.SlidingPageView) applet2.view;
					player4.addProgressRow(view4, false);
					// The shared container title is written to every page except dual-track pages
					// while shuffle is on.
					if (!(player4.isShuffled && view4 instanceof PageHostView.DualTrackPageView)) {
						String title1 = player4.containerTitle;
						view4.textView.setText(title1);
					}
				}

				player4.lastUpdateMillis = System.currentTimeMillis();
				return;
			}

		case 5:
			JalrarenMediaPlayer player5 = this.player;

			int nextIndex = player5.currentIndex2 + 1;
			int size = player5.playlist.size();
			// Bit 1 (value 2) is set only when another track follows: currentIndex2 3 with 5 items
			// gives 4, which is below 5.
			if (nextIndex < size) {
				player5.stateFlags |= 2;
			}

			return;

		default:
			JalrarenMediaPlayer player6 = this.player;

			// The subscription flag is cleared before the wake lock and media session are
			// released.
			player6.avTransportSubscribed = false;
			WifiWakeLock wakeLock = JalrarenHelper.wifiAndPower;
			if (wakeLock != null) {
				wakeLock.release(player6);
			}

			// The controller is cleared and the holder released only when a browser exists for
			// this player.
			if (JalrarenMediaPlayer.MediaSessionHolder.getBrowser(player6) != null) {
				JalrarenMediaPlayer.MediaSessionHolder.clearController();
				JalrarenMediaPlayer.MediaSessionHolder.release(player6);
			}
		}
	}
}
