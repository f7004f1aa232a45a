/*
 * Continues a content directory browse. On the start event of a reply it unescapes the Result
 * attribute, hands the parsed XML to the player's DIDL parser, and then queues the next browse.
 * The next container id is taken first from those found in this result, and only when there are
 * none from the pending list passed in. The count returned by the parser is carried into that
 * browse. When both lists are empty, nothing more is queued.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.device.Charsets;
import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import escape.Escapers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlResultCallback
implements XmlElementHandler {

    public final int sourceId;

    public final int mode;

    public final JalrarenMediaPlayer.PlaybackTask callback;

    public final List pending;

    public final JalrarenMediaPlayer player;

    public final ContentDirectoryService target;

    public XmlResultCallback(final JalrarenMediaPlayer player, final ContentDirectoryService target, final int sourceId, int mode, final JalrarenMediaPlayer.PlaybackTask callback, final List pending) {
        this.player = player;
        this.target = target;
        this.sourceId = sourceId;
        this.mode = mode;
        this.callback = callback;
        this.pending = pending;
    }

    @Override
    public final void onElement(final String element, final int event, final Attributes attributes, final Object tag, final Object context) {
        final JalrarenMediaPlayer player = this.player;
        final ContentDirectoryService target = this.target;
        final int sourceId = this.sourceId;
        final int mode = this.mode;
        final JalrarenMediaPlayer.PlaybackTask callback = this.callback;
        final List pending = this.pending;
        if (event == 0) {
            try {
                // The Result attribute holds escaped XML text, so it is unescaped and turned back
                // into bytes for the pull parser to read as a stream.
                final InputStream stream = new ByteArrayInputStream(Escapers.unescapeXml(attributes.getValue("Result")).getBytes(Charsets.DEFAULT_CHARSET));
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                final XmlPullParser parser = factory.newPullParser();
                parser.setInput(stream, "UTF-8");
                final ArrayList<String> containers = new ArrayList<>();
                // The parser fills containers with ids still to browse, and its return value
                // becomes the count for the next browse.
                final int count = player.parseDidlXml(parser, containers, target, sourceId, mode, callback);
                try {
                    stream.close();
                }
                catch (IOException ignored) {
                }
                // continue browsing with the next container still to visit
                if (containers.size() > 0) {
                    final String next = containers.get(0);
                    containers.remove(0);
                    // When the single found container was the last, the browse carries the
                    // original pending list: one found container plus pending [b] browses that
                    // container and keeps b queued.
                    if (containers.size() == 0) {
                        player.queueBrowse(target, next, sourceId, count, pending, callback);
                    }
                    else {
                        player.queueBrowse(target, next, sourceId, count, containers, callback);
                    }
                }
                else if (pending != null && pending.size() > 0) {
                    final String next = (String)pending.get(0);
                    pending.remove(0);
                    player.queueBrowse(target, next, sourceId, count, pending, callback);
                }
            }
            catch (XmlPullParserException ignored) {
            }
        }
    }
}
