/*
 * Carries everything a browse-response parse needs and, when called back, either starts that parse
 * or discards the response stream.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;

/**
 * Callback for HTTP response body evaluation.
 */
public final class GraceReceiveHandler implements XmlElementHandler {
	public final GraceReciva applet;
	public final List items;
	public final List listeners;
	public final ContentDirectoryService service;
	public final XmlPullParser parser;
	public final InputStream stream;
	public final int flags;

	@Override
	public void onElement(String tagName, int level, java.util.jar.Attributes attributes, Object payload, Object extra) {
		final GraceReciva applet = this.applet;
		final XmlPullParser parser = this.parser;
		final InputStream stream = this.stream;
		final List items = this.items;
		final ContentDirectoryService service = this.service;
		final int flags = this.flags;
		final List listeners = this.listeners;
		Bitmap bitmap = GraceReciva.placeholderBitmap;
		// Level 0 hands parser, stream, result list, service, flags and listeners to
		// parseBrowseResult; this handler does not close the stream on that path.
		if (level == 0) {
			applet.parseBrowseResult(parser, stream, items, service, flags, listeners);
		} else if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) { }
		}
	}

	public GraceReceiveHandler(GraceReciva applet, XmlPullParser parser, InputStream stream, List items, ContentDirectoryService service, int flags, List listeners) {
		this.applet = applet;
		this.parser = parser;
		this.stream = stream;
		this.items = items;
		this.service = service;
		this.flags = flags;
		this.listeners = listeners;
	}
}
