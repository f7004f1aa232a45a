/*
 * Performs one of five media-player updates chosen by mode, each working on the player's applets
 * or playback state. Modes 1, 2 and 3 walk visible applets or the playlist. Mode 3 sends a
 * transport action and prepares the track after the current one. Modes 0 and the default only hand
 * work to an update task or set flag bits.
 */
package app.tasks;

import app.logging.LogHandler;
import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayerUpdateTask;
import com.jalraren.mobileapp.R;

import java.util.Iterator;

public final class MediaPlayerTask3 implements Runnable {
	public final int mode;
	public final JalrarenMediaPlayer player;

	public MediaPlayerTask3(JalrarenMediaPlayer player, int mode) {
		this.mode = mode;
		this.player = player;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			JalrarenMediaPlayer player = this.player;

			// The update task is handed to the settings' container visitor, which decides which
			// containers it runs on.
			player.thread.settings.detach.visitContainers(new JalrarenMediaPlayerUpdateTask(player));
			return;

		case 1:
			AppletBase player1 = this.player;

			Iterable applets = player1.getVisibleApplets(227);
			Iterator iterator = applets.iterator();

			while (iterator.hasNext()) {
				WidgetElement applet = (WidgetElement) iterator.next();
				PageHostView.TextPageView view = (PageHostView.TextPageView) applet.view;
				// List item views are skipped; every other text page gets the localized "now
				// playing" label.
				if (!(view instanceof JalrarenMediaPlayer.ListItemView)) {
					view.textView.setText(player1.thread.context.getString(R.string.now_playing));
				}
			}

			return;

		case 2:
			JalrarenMediaPlayer player2 = this.player;

			Iterable applets1 = player2.getVisibleApplets(69);
			Iterator iterator1 = applets1.iterator();

			while (iterator1.hasNext()) {
				WidgetElement applet1 = (WidgetElement) iterator1.next();
				PageHostView.SlidingPageView view1 = (PageHostView.SlidingPageView) applet1.view;
				// Text views are collected before the progress row is added.
				view1.collectTextViews();
				player2.addProgressRow(view1, true);
			}

			// The timestamp records when the rows were last refreshed, and autoPlay2 marks that
			// this refresh happened.
			player2.lastUpdateMillis = System.currentTimeMillis();
			player2.autoPlay2 = true;
			return;

		case 3:
			JalrarenMediaPlayer player3 = this.player;

			player3.sendTransportAction(32, true);

			try {
				// A next track exists while currentIndex2 is below size minus 1: with 5 items,
				// index 3 prepares item 4, and index 4 clears the next URI instead.
				if (player3.currentIndex2 < player3.playlist.size() - 1) {
					JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) player3.playlist.get(player3.currentIndex2 + 1);
					player3.browseMetadata(item, true);
				} else {
					// Empty URI and metadata are sent and nextUri is reset to the empty string.
					player3.playUri("", "", true, null);
					player3.nextUri = "";
				}
			} catch (Exception e) {
				LogHandler.logError("MediaPlayerTask3", "Failed to prepare next track", e);
				return;
			}

			return;

		default:
			JalrarenMediaPlayer player4 = this.player;

			// Integer.MIN_VALUE sets bit 31 of stateFlags; 16 sets bit 4 of updateFlags.
			player4.stateFlags |= Integer.MIN_VALUE;
			player4.updateFlags |= 16;
		}
	}
}
