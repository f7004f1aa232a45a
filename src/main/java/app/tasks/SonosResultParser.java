/*
 * XML element handler for Sonos ContentDirectory browse replies. For element code 0 it takes the
 * reply's "Result" attribute, XML-unescapes it, encodes it with Charsets.XML_CHARSET and feeds the
 * bytes to a namespace-aware pull parser. Parsing itself is done by the applet's
 * parseBrowseResult, which gets the parser, the byte stream, the callback, a fresh list, the
 * shared results list and the parent id.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;
import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import app.device.Charsets;
import escape.Escapers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SonosResultParser
        implements XmlElementHandler {

    public final Sonos sonos;
    public final ContentDirectoryService callback;
    public final List     results;
    public final String       parentId;

    /**
     * @param target the enclosing Sonos instance
     * @param payload dispatch-specific object #1
     * @param context dispatch-specific object #2
     * @param alt dispatch-specific object #3
     */
    public SonosResultParser(
            final Sonos target,
            final ContentDirectoryService payload,
            final List context,
            final String alt) {
        this.sonos = target;
        this.callback = payload;
        this.results = context;
        this.parentId = alt;
    }

    @Override
    public final void onElement(final String targetService,
            final int object,
            final Attributes context,
            final Object alt,
            final Object altered) {

        final Sonos     applet = sonos;
        final ContentDirectoryService cb = callback;
        final List    lastViewed = results;
        final String      parentId = this.parentId;
        final byte[]    deviceId = Sonos.axrMarker;

        if (object == 0) {
            // Parse the "Result" document of the response
            try {
                // Result holds a whole XML document escaped as attribute text, so it must be
                // unescaped before it can be parsed.
                final ByteArrayInputStream sr = new ByteArrayInputStream(Escapers.unescapeXml(context.getValue("Result"))
                        .getBytes(Charsets.XML_CHARSET));

                final XmlPullParserFactory f = XmlPullParserFactory.newInstance();

                f.setNamespaceAware(true);

                final XmlPullParser xpp = f.newPullParser();

                // The bytes are decoded as UTF-8, so XML_CHARSET has to produce UTF-8 for
                // non-ASCII titles to come through intact.
                xpp.setInput(sr, "UTF-8");

                // A new list is made on each call while the results list from the constructor is
                // shared by every call.
                applet.parseBrowseResult(xpp, sr, cb, new ArrayList(), lastViewed, parentId);

            } catch (final XmlPullParserException e) {
            }
        }
    }
}
