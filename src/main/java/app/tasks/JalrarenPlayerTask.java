/*
 * Runs one of three actions on a media item, chosen by kind. Kind 0 browses the item's metadata.
 * Kind 1 starts a station from the item's song and queues a list refresh. Any other kind,
 * including the 2 set by the two-argument constructor, opens the link held in the item's style
 * title.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import radio.client.Song;

public final class JalrarenPlayerTask implements Runnable {
	public final int kind;
	public final JalrarenMediaPlayer player;
	public final JalrarenMediaPlayer.MediaItem listener;

	public JalrarenPlayerTask(JalrarenMediaPlayer player, JalrarenMediaPlayer.MediaItem listener, int variant) {
		this.kind = variant;
		this.player = player;
		this.listener = listener;
	}

	public JalrarenPlayerTask(JalrarenMediaPlayer.MediaItem listener, JalrarenMediaPlayer player) {
		kind = 2;
		this.listener = listener;
		this.player = player;
	}

	//****************************************************************************************
	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			JalrarenMediaPlayer player = this.player;
			JalrarenMediaPlayer.MediaItem listener = this.listener;
			Bitmap b = JalrarenMediaPlayer.placeholderBitmap;
			player.browseMetadata(listener, false);
			return;
		}
		case 1: {
			JalrarenMediaPlayer player1 = player;
			JalrarenMediaPlayer.MediaItem listener1 = listener;
			// For kind 1 the item's payload must be a Song, or the cast fails.
			Song song = (Song) listener1.payload;
			player1.session.createStation(song.trackToken, "song");

			int number;
			// Under the pendingRequests lock, generation is raised by one and the new number is
			// queued; for example, 5 becomes 6 and 6 is added. populateList then receives that
			// same number.
			synchronized (player1.pendingRequests) {
				int index = player1.generation + 1;
				player1.generation = index;
				number = index;
				player1.pendingRequests.add(Integer.valueOf(index));
			}
			player1.populateList(number);
			return;
		}
		default:
			JalrarenMediaPlayer.MediaItem album = listener;
			JalrarenHelper.handleLink(album.style.span.title, player);
			return;
		}
	}
}
