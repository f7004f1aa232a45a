package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

/**
 * BrowseMetadata answer for an entry taken for action 2, 16 or 256: with action 16 and a current
 * entry it becomes the next URI, otherwise it plays at once and the entry after it is queued.
 */
public final class BrowseMetadataCallback implements XmlElementHandler {
	public final JalrarenMediaPlayer player;
	public final int action;
	public final String uri;
	public final boolean queued;

	public BrowseMetadataCallback(JalrarenMediaPlayer player, int action, String uri, boolean queued) {
		this.player = player;
		this.action = action;
		this.uri = uri;
		this.queued = queued;
	}

	@Override
	public final void onElement(String name, int status, Attributes attributes, Object tag, Object extra) {
		if (status == 0) {
			String didl = player.normalizeDidl(attributes.getValue("Result"));
			if (action == 16 && queued) {
				player.playUri(uri, didl, true, null);
				player.nextUri = uri;
			} else {
				player.playUri(uri, didl, false, new MediaPlayerTask3(player, 3));
			}
		}
	}
}
