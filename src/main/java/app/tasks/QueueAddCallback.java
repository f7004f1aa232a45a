/*
 * Holds the parser, stream, service, id lists and parent id of a browse result in progress, so
 * that once the device answers the queue request, parsing carries on with the same state.
 */
package app.tasks;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;

/**
 * Answer to AddMultipleURIsToQueue: on success the browse result goes on being parsed where the
 * batch ended; otherwise the stream is closed.
 */
public final class QueueAddCallback implements XmlElementHandler {
    public final Sonos sonos;
    public final XmlPullParser parser;
    public final InputStream stream;
    public final ContentDirectoryService service;
    public final List containerIds;
    public final List itemIds;
    public final String parentId;

    @Override
    public final void onElement(String actionName, int status, Attributes outArgs, Object tag, Object extra) {
        // Status 0 resumes parsing; any other status closes the stream, ignoring close errors, and
        // leaves the lists as they are.
        if (status == 0) {
            sonos.parseBrowseResult(parser, stream, service, containerIds, itemIds, parentId);
        } else if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Stores every argument as given; stream may be null, which the failure path checks.
     */
    public QueueAddCallback(Sonos sonos, XmlPullParser parser, InputStream stream, ContentDirectoryService service, List containerIds, List itemIds, String parentId) {
        this.sonos = sonos;
        this.parser = parser;
        this.stream = stream;
        this.service = service;
        this.containerIds = containerIds;
        this.itemIds = itemIds;
        this.parentId = parentId;
    }
}
