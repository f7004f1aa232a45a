/*
 * Handles a browse response whose Result attribute holds escaped DIDL XML. In state 0 it unescapes
 * that text, parses it with a namespace-aware pull parser, and hands the parser to the service
 * along with a new empty list, the position and the caller's list. Other states and parser setup
 * errors produce no action.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import escape.Escapers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlPlaylistCallback implements XmlElementHandler {
	public final GraceReciva service;
	public final int position;
	public final ContentDirectoryService callback;
	public final List list;

	@Override
	public final void onElement(String uri, int state, Attributes attributes, Object unused, Object unused2) {
		GraceReciva service = this.service;
		int position = this.position;
		ContentDirectoryService contentDirectoryService = this.callback;
		List list = this.list;
		Bitmap bitmap = GraceReciva.placeholderBitmap;
		if (state == 0) {
			try {
				// The attribute is unescaped before parsing, then encoded as UTF-8 to match the
				// encoding given to setInput.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(Escapers.unescapeXml(attributes.getValue("Result"))
						.getBytes(StandardCharsets.UTF_8));
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlParser = factory.newPullParser();
				xmlParser.setInput(inputStream,"UTF-8");
				// The input stream is passed with the parser, so the service keeps using the same
				// stream for the rest of parsing.
				service.parseBrowseResult(xmlParser,inputStream,new ArrayList<>(),contentDirectoryService,position,list);
			} catch (XmlPullParserException e) {}
		}
	}

	public XmlPlaylistCallback(GraceReciva service, int position, ContentDirectoryService callback, List list) {
		this.service = service;
		this.position = position;
		this.callback = callback;
		this.list = list;
	}
}
