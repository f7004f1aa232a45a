/*
 * Handles the response to a playback command. On error code 0 it records trackUrl as the player's
 * current path, unless keepPosition is set, and then runs the optional completion action. Any
 * other code leaves the player untouched and skips onDone.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

public final class PlaybackStateCallback implements XmlElementHandler {
	public final JalrarenMediaPlayer player;
	public final boolean keepPosition;
	public final String trackUrl;
	public final Runnable onDone;

	public PlaybackStateCallback(JalrarenMediaPlayer player, boolean keepPosition, String trackUrl, Runnable onDone) {
		this.player = player;
		this.keepPosition = keepPosition;
		this.trackUrl = trackUrl;
		this.onDone = onDone;
	}

	//****************************************************************************************

	@Override
	public final void onElement(String tag, int errorCode, Attributes atts, Object unused, Object response) {
		JalrarenMediaPlayer player = this.player;
		boolean seek = keepPosition;
		String trackUrl = this.trackUrl;
		Runnable onDone = this.onDone;
		Bitmap b = JalrarenMediaPlayer.placeholderBitmap;

		if (errorCode == 0) {
			// With keepPosition true, currentPath keeps its previous value.
			if (!seek)
				player.currentPath = trackUrl;
			// onDone may be null, and it runs only after a successful response.
			if (onDone != null) {
				onDone.run();
			}
		}
	}
}
