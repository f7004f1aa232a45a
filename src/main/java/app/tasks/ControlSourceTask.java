/*
 * On a successful reply, takes the visible entry, empties the shared playlist and next URI, and
 * starts a browse with action 8 for either the entry's children or a one-entry copy of it; then
 * schedules a subtitle update for the current sub id.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

/**
 * Answer of X_SetControlledSource for action 8: the queue is replaced by the visible entry, a
 * container by its children, and the first entry is fetched for playing.
 */
public final class ControlSourceTask implements XmlElementHandler {
	public final JalrarenMediaPlayer player;

	public ControlSourceTask(JalrarenMediaPlayer player) {
		this.player = player;
	}

	@Override
	public final void onElement(String name, int status, Attributes attributes, Object tag, Object extra) {
		JalrarenMediaPlayer player = this.player;
		if (status != 0) {
			return;
		}
		// While dragEnabled is set no entry is taken, so the reply changes nothing.
		JalrarenMediaPlayer.MediaItem mediaItem = player.dragEnabled ? null : player.findVisibleEntry();
		if (mediaItem == null || mediaItem.kind == 1 || player.browseService == null) {
			return;
		}
		// The playlist and its counters are reset under the playlist's monitor, the lock the add
		// below also takes.
		synchronized (player.playlist) {
			player.playlist.clear();
			player.currentIndex2 = 0;
			player.itemCount = 0;
		}
		player.nextUri = "";
		player.currentItemData = null;
		if (mediaItem.kind2 == 2 && mediaItem.title == null) {
			player.browse(mediaItem.objectId, 8, player.listener);
		} else {
			JalrarenMediaPlayer.MediaItem newItem = new JalrarenMediaPlayer.MediaItem(player.drawableCache);
			newItem.index = 0;
			newItem.kind2 = 1;
			newItem.objectId = mediaItem.objectId;
			newItem.title = mediaItem.title;
			newItem.album = mediaItem.album;
			newItem.albumArtUri = mediaItem.albumArtUri;
			synchronized (player.playlist) {
				player.playlist.add(newItem);
			}
			player.browse(player.browseService, newItem, 8, 1, player.listener);
		}
		player.scheduleSubtitleUpdate(0, player.currentSubId);
	}
}
