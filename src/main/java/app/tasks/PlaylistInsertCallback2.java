/*
 * Continues a playlist insert once a browse response has been parsed. On success it starts the
 * InsertPlaylistTrack action and passes the rest of the work, with the open stream, to a receive
 * handler. On any failure or other state the stream is closed here.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import net.jalvovia.header.NameValuePair;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles the end of an element parse. Only state 0 triggers an insert of the Result track data.
 * Any other state inserts nothing and closes the stream.
 */
public final class PlaylistInsertCallback2 implements XmlElementHandler {
	public final GraceReciva service;
	public final int position;
	public final XmlPullParser parser;
	public final InputStream stream;
	public final List tracks;
	public final ContentDirectoryService callback;
	public final List trackList;

	@Override
	public final void onElement(String uri, int state, Attributes attributes, Object unused, Object unused2) {
		GraceReciva service = this.service;
		int position = this.position;
		XmlPullParser parser = this.parser;
		InputStream stream = this.stream;
		List tracks = this.tracks;
		ContentDirectoryService contentDirectoryService = this.callback;
		List trackList = this.trackList;
		Bitmap bitmap = GraceReciva.placeholderBitmap;
		if (state == 0) {
			// The stored position is one-based. The action receives position minus one, so
			// position 3 sends "2".
			String positionStr = Integer.toString(position - 1);
			NameValuePair[] actionArgs = new NameValuePair[]{new NameValuePair("InsertPosition",positionStr),
					new NameValuePair("TrackData",attributes.getValue("Result"))};
			try {
				// On success the stream belongs to the GraceReceiveHandler, so it is not closed
				// here.
				service.mainService.invokeAction("InsertPlaylistTrack",actionArgs,null,null,
						new GraceReceiveHandler(service, parser, stream, tracks, contentDirectoryService, position, trackList));
			} catch (Exception e) {
				// An exception from invokeAction means no handler will close the stream, so it is
				// closed here. Close errors are ignored.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e2) {
					}
				}
			}
		} else if (stream != null) {
			try {
				stream.close();
			} catch (IOException e2) {
			}
		}
	}

	public PlaylistInsertCallback2(GraceReciva service, int position, XmlPullParser parser, InputStream stream,
								   List tracks, ContentDirectoryService callback, List trackList) {
		this.service = service;
		this.position = position;
		this.parser = parser;
		this.stream = stream;
		this.tracks = tracks;
		this.callback = callback;
		this.trackList = trackList;
	}
}
