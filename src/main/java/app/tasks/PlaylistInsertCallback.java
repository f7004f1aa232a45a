/*
 * Second step of a playlist insertion. When the first response has error code 0, its Result
 * attribute becomes the track data for an InsertPlaylistTrack action. The action inserts at the
 * current playlist length, and a ResponseCallback carries the original position and the chosen
 * insert position.
 */
package app.tasks;

import android.graphics.Bitmap;
import app.logging.LogHandler;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import net.jalvovia.header.NameValuePair;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

public final class PlaylistInsertCallback implements XmlElementHandler {
	public final GraceReciva reciva;
	public final int position;

	public PlaylistInsertCallback(GraceReciva reciva, int position) {
		this.reciva = reciva;
		this.position = position;
	}

	//****************************************************************************************

	@Override
	public final void onElement(String tag, int errorCode, Attributes atts, Object unused, Object response) {
		GraceReciva reciva = this.reciva;
		int position = this.position;
		Bitmap b = GraceReciva.placeholderBitmap;

		if (errorCode == 0) {
			// Using playlistLength as the insert position appends the track; a length of 12 sends
			// "12".
			String insertPosition = Integer.toString(reciva.playlistLength);
			NameValuePair a1 = new NameValuePair("InsertPosition", insertPosition);
			NameValuePair a2 = new NameValuePair("TrackData", atts.getValue("Result"));
			try {
				reciva.mainService.invokeAction("InsertPlaylistTrack", new NameValuePair[] { a1, a2 }, null, null,
						new ResponseCallback(reciva, position, insertPosition));
			} catch (Exception e) {
				// A failure to send is only logged, so the insertion ends here with no callback.
				LogHandler.logError("PlaylistInsertCallback", "InsertPlaylistTrack could not be sent", e);
			}
		}
	}
}
