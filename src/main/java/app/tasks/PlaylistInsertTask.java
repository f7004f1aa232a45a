/*
 * Inserts the songs of the current station's playlist into the player's playlist at a given
 * position. It then renumbers every item and schedules a subtitle update. Nothing happens without
 * a session and a current station.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import radio.client.PandoraClient;
import radio.client.Song;
import radio.client.Station;

import java.util.Iterator;
import java.util.List;

public final class PlaylistInsertTask implements Runnable {
	public final JalrarenMediaPlayer player;
	public final int position;
	public final Runnable callback;

	@Override
	public final void run() {
		JalrarenMediaPlayer player = this.player;
		int position = this.position;
		Runnable callback = this.callback;

		PandoraClient session = player.session;
		if (session != null) {
			Station currentItemData = player.currentItemData;
			if (currentItemData != null) {
				List<Song> playlist = session.getPlaylist(currentItemData);
				if (playlist != null) {
					int i = position;
					int index;
					JalrarenMediaPlayer.MediaItem item2;
					synchronized (player.playlist) {
						// Clamps the position so List.add does not throw. For example, position 10
						// with 4 items becomes 4, which appends the songs.
						if (i > player.playlist.size()) {
							i = player.playlist.size();
						}
						for (Song song: playlist) {
							// Songs marked invalid are skipped, and i only advances for added
							// songs, so valid songs stay contiguous and in order.
							if (!song.invalid) { // filter out broken playlist songs
								item2 = new JalrarenMediaPlayer.MediaItem(player.drawableCache);
								item2.kind2 = 1;
								item2.album = song.title;
								item2.subtitle = song.album;
								item2.artist = song.artist;
								item2.albumArtUri = song.artUrl;
								item2.title = song.audioUrl;
								item2.objectId = song.audioFormat;
								item2.flags = song.trackLength;
								item2.kind = 1;
								item2.payload = song;
								player.playlist.add(i, item2);
								i += 1;
							}
						}
						// Renumbering follows the insert because every item after the insert point
						// has shifted. It runs under the same lock, so readers never see stale
						// indices.
						index = 0;
						Iterator items = player.playlist.iterator();
						while (items.hasNext()) {
							((JalrarenMediaPlayer.MediaItem) items.next()).index = index;
							index += 1;
						}
					}
				}
				// Runs even when getPlaylist returned null, as long as a station is set. The
				// optional callback comes last.
				player.scheduleSubtitleUpdate(player.currentIndex2,player.currentSubId);
				if (callback != null) {
					callback.run();
				}
			}
		}
	}

	public PlaylistInsertTask(JalrarenMediaPlayer player, int position, Runnable callback) {
		this.player = player;
		this.position = position;
		this.callback = callback;
	}
}
