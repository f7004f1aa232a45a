/*
 * Runs one UPnP ContentDirectory service in two directions. As a server, requestHandler answers
 * its description, SOAP control calls and event subscriptions, and streams tracks, album art and
 * M3U playlists from the Android media store. As a client, it sends SOAP actions and SUBSCRIBE,
 * renewal and UNSUBSCRIBE requests to the URLs read from a device description. Replies come back
 * through soapCallback into parseResponse, subscribeCallback and eventCallback. Shared state ties
 * these paths together: actions and stateVariables feed the description and control handling,
 * subscriptions holds the event subscribers this side serves, and sid records this side's own
 * subscription to a remote service.
 */
package app.http;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.Size;

import com.jalraren.mobile.JalrarenApplication;

import app.tasks.CallbackDispatcher;
import app.tasks.MultiCallback2;

import app.async.EventManager;
import app.async.HttpExchange;
import app.async.HttpHandler;
import app.async.HttpRequester;
import app.async.HttpServer;
import app.async.ResponseHandler;
import app.async.ValueRunnable;
import app.async.XmlNode;
import app.async.XmlParser;

import app.core.AppHelper;
import app.device2.AddressUtil;
import net.jalvovia.header.NameValuePair;
import app.stream.LimitedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.jar.Attributes;

/**
 * The no-argument constructor fills in the ContentDirectory type and id and an empty subscriptions
 * table but leaves device unset. The XML constructor sets device and the control and event URLs
 * from a description element. Code that reaches device, such as the control and file branches of
 * requestHandler, needs that field assigned first.
 */
public final class ContentDirectoryService {


    /**
     * Handles the reply to a SUBSCRIBE sent by subscribe or by a renewal. Renewals pass the same
     * state and this same handler, so each successful reply schedules the next renewal and the
     * chain runs until unsubscribe cancels it.
     */
    public final ResponseHandler subscribeCallback = new ResponseHandler() {
        // The state is the Runnable given to subscribe. It runs only on paths that schedule no
        // renewal: a non-200 status, an I/O failure, a null connection, or no scheduler.
        public final void process(Object obj) {
            Runnable runnable = (Runnable) obj;
            if(runnable != null) {
                runnable.run();
            }
        }

        @Override
        public final void onResponse(final InputStream is, final HttpURLConnection conn, final Object state) {
            // Fetched before any branch so the renewal closure below can still reach
            // root.requester when it fires later.
            final CachedResponse root = device.getRootDevice();
            if(conn != null) {
                try {
                    if(conn.getResponseCode() == 200) {
                        // Storing the SID is what makes isSubscribed true, and unsubscribe later
                        // sends this same value.
                        sid = conn.getHeaderField("SID");
                        
                        // The header has the form "Second-1800". Everything after the dash is
                        // parsed, giving 1800.
                        String timeout = conn.getHeaderField("TIMEOUT");
                        int to = DEFAULT_TIMEOUT;
                        try {
                            // A missing header throws on the null string, and "Second-infinite"
                            // fails to parse. Both fall back to DEFAULT_TIMEOUT.
                            to = Integer.parseInt(timeout.substring(timeout.indexOf("-") + 1));
                        } catch (Exception e) {
                            to = DEFAULT_TIMEOUT;
                        }
                        // Renew the subscription halfway through its timeout
                        int delay = to * 1000 / 2;
                        // With the 600 second default the renewal fires after 300000 ms.
                        EventManager mgr = HttpResourceLoader.scheduler;
                        if(mgr != null) {
                            // The service itself is the key here, the same object unsubscribe
                            // passes to unregister.
                            mgr.schedule(ContentDirectoryService.this, delay, new ValueRunnable() {

                                @Override
                                public void process(Object obj) {
                                    // A renewal carries only the SID and a timeout, with no NT or
                                    // CALLBACK header, so the remote side extends the subscription
                                    // it already knows.
                                    Hashtable headers = new Hashtable();
                                    headers.put("SID", sid);
                                    headers.put("TIMEOUT", "Second-600");
                                    // Reuses the original state so a failed renewal still runs the
                                    // caller's Runnable through process.
                                    root.requester.request(eventSubUrl, "SUBSCRIBE", headers, null, state, subscribeCallback);
                                }
                            });
                        } else {
                            this.process(state);
                        }
                    } else {
                        // The body and the error stream are read to the end before giving up, so
                        // the connection is fully consumed.
                        try {
                            AppHelper.readAsString(is);
                        }catch (IOException e) {
                        }
                        conn.getResponseCode();
                        InputStream errStream = conn.getErrorStream();
                        if(errStream != null) {
                            while (errStream.read() != -1) {
                            }
                            errStream.close();
                        }
                        
                        // Subscription refused: the caller's Runnable gets its chance to react.
                        this.process(state);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    this.process(state);
                }
            } else {
                this.process(state);
            }
        }
    };

    /**
     * Carries SOAP replies for requests sent by invokeAction. Each constructor assigns a different
     * dispatcher class, both built from this service and the number 6.
     */
    public final ResponseHandler soapCallback;

    /**
     * Dispatches on the end of the request URI, in this order: the service description, control,
     * event subscription, then media content. A URI matching an earlier suffix never reaches the
     * later tests.
     */
    public final HttpHandler requestHandler = new HttpHandler() {

        @Override
        public final void handle(final HttpExchange request, final HttpExchange response) {
            // Builds the SCPD document from actions and stateVariables on every request, so
            // services added at run time show up right away.
            if(request.uri.endsWith("/scpd.xml")) {
                response.setHeader("Content-Type", "text/xml");

                final ContentDirectoryService service = ContentDirectoryService.this;
                final StringBuilder xml = new StringBuilder();
                
                xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
                xml.append("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">");
                xml.append("<specVersion>");
                xml.append("<major>1</major>");
                xml.append("<minor>0</minor>");
                xml.append("</specVersion>");
                xml.append("<actionList>");
                
                // Each action's arguments are written in three passes: all direction 1 arguments
                // as inputs, then the first direction 3 argument marked retval, then all direction
                // 2 arguments. Inputs therefore come first, and the retval argument comes ahead of
                // the other outputs whatever order the list holds.
                for (final Action action : service.actions) {
                    xml.append("<action>");
                    xml.append("<name>");
                    xml.append(action.name);
                    xml.append("</name>");
                    xml.append("<argumentList>");

                    for (final Action.Argument field : (ArrayList<Action.Argument>) action.arguments) {
                        if(field.direction == 1) {
                            xml.append("<argument>");
                            xml.append("<name>");
                            xml.append(field.name);
                            xml.append("</name>");
                            xml.append("<direction>in</direction>");
                            xml.append("<relatedStateVariable>");
                            xml.append(field.relatedStateVariable.name);
                            xml.append("</relatedStateVariable>");
                            xml.append("</argument>");
                        }
                    }
                    
                    for (final Action.Argument arg : (ArrayList<Action.Argument>) action.arguments) {
                        if(arg.direction == 3) {
                            xml.append("<argument>");
                            xml.append("<name>");
                            xml.append(arg.name);
                            xml.append("</name>");
                            xml.append("<direction>out</direction>");
                            xml.append("<retval />");
                            xml.append("<relatedStateVariable>");
                            xml.append(arg.relatedStateVariable.name);
                            xml.append("</relatedStateVariable>");
                            xml.append("</argument>");
                            // Only one argument per action is written with a retval mark. Any
                            // later direction 3 entries are skipped.
                            break;
                        }
                    }
                    
                    for (final Action.Argument arg : (ArrayList<Action.Argument>) action.arguments) {
                        if(arg.direction == 2){
                            xml.append("<argument>");
                            xml.append("<name>");
                            xml.append(arg.name);
                            xml.append("</name>");
                            xml.append("<direction>out</direction>");
                            xml.append("<relatedStateVariable>");
                            xml.append(arg.relatedStateVariable.name);
                            xml.append("</relatedStateVariable>");
                            xml.append("</argument>");
                        }
                    }
                    
                    xml.append("</argumentList>");
                    xml.append("</action>");
                }
                
                xml.append("</actionList>");
                xml.append("<serviceStateTable>");
                
                // The sendEvents attribute is written only for evented variables. An
                // allowedValueList appears only when allowedValues is non-null, and each value is
                // written through its toString.
                for (final StateVariable var : service.stateVariables) {
                    xml.append("<stateVariable");
                    if(var.sendEvents) {
                        xml.append(" sendEvents=\"yes\"");
                    }
                    xml.append(">");
                    xml.append("<name>");
                    xml.append(var.name);
                    xml.append("</name>");
                    xml.append("<dataType>");
                    xml.append(var.dataType);
                    xml.append("</dataType>");

                    if(var.allowedValues != null) {
                        xml.append("<allowedValueList>");

                        for (final Object value : var.allowedValues) {
                            xml.append(String.format("<allowedValue>%s</allowedValue>", value));
                        }
                        xml.append("</allowedValueList>");
                    }
                    
                    xml.append("</stateVariable>");
                }
                
                xml.append("</serviceStateTable></scpd>");
                response.writeResponse(xml.toString());
            } else if(request.uri.endsWith("/control")){
                // The request is stored under the handling thread's hash code, so code running on
                // this thread during the action can look it up. Every exit from the labeled block
                // below falls through to the removal after it.
                device.getRootDevice().pendingRequests.put(Thread.currentThread().hashCode(), request);

                final ContentDirectoryService service = ContentDirectoryService.this;
                final String action = request.getHeader("SOAPACTION");
                final String body;
                if(request.body.length == 0) {
                    body = "";
                } else {
                    body = new String(request.body);
                }
                
                response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");

                // Takes the text after '#' and drops its last character, which strips the closing
                // quote. For "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"" this
                // gives Browse.
                String actionName = action.substring(action.indexOf("#") + 1);
                if(actionName.length() > 0) {
                    actionName = actionName.substring(0, actionName.length() - 1);
                }

                final XmlNode xml = XmlParser.parse(body.toCharArray(), body.length());
                XmlParser.validate(xml);

                // The labeled block lets each fault path break out to the shared cleanup that
                // removes the pending request.
                process: {
                    // Locate Envelope/Body/<actionName>
                    XmlNode node = xml;
                    // Element names are matched by local name, so Envelope, Body and the action
                    // element match the prefixed s: and u: tags that clients send.
                    while(node != null && !node.name.equals("Envelope")) {
                        node = node.nextSibling;
                    }
                    XmlNode envelope = node != null ? node.firstChild : null;
                    while(envelope != null && !envelope.name.equals("Body")) {
                        envelope = envelope.nextSibling;
                    }
                    XmlNode actionNode = envelope != null ? envelope.firstChild : null;
                    while(actionNode != null && !actionNode.name.equals(actionName)) {
                        actionNode = actionNode.nextSibling;
                    }

                    // A body with no element named after the SOAPACTION action gets a 500 reply
                    // carrying UPnP error 501.
                    if(actionNode == null) {
                        response.status = 500;
                        response.reason = "Internal Server Error";
                        response.writeResponse(service.buildFaultXml(501, "Unable to Process XML"));
                        break process;
                    }

                    // A first child of type 0 is treated as meaning there are no argument
                    // elements.
                    XmlNode argNode = actionNode.firstChild;
                    if(argNode.type == 0) {
                        argNode = null;
                    }
                    // java.util.jar.Attributes serves as a name-to-value map. Its Attributes.Name
                    // keys compare without regard to case, so the lookup below matches an argument
                    // whatever its letter case.
                    final Attributes args = new Attributes();
                    // A one-element array receives the text that extractText pulls out of each
                    // argument node.
                    String[] valueBuf = new String[1];
                    while(argNode != null) {
                        XmlParser.extractText(argNode, valueBuf);
                        args.putValue(argNode.name, valueBuf[0]);
                        argNode = argNode.nextSibling;
                    }
                    
                    Action action2 = null;
                    // The first action with exactly this name wins.
                    for (Action action1 : service.actions) {
                        if(action1.name.equals(actionName)) {
                            action2 = action1;
                            break;
                        }
                    }
                    
                    // The element was found but no registered action has that name, which yields
                    // error 401.
                    if(action2 == null) {
                        response.status = 500;
                        response.reason = "Internal Server Error";
                        response.writeResponse(service.buildFaultXml(401, "Invalid Action: " + actionName));
                        break process;
                    }

                    // Each direction 1 argument must be present. The first one missing stops
                    // processing with error 402, for example "[ObjectID] Missing". Extra arguments
                    // are not checked.
                    for (final Action.Argument actionArg : (ArrayList<Action.Argument>) action2.arguments) {
                        if(actionArg.direction == 1) {
                            if(! args.containsKey(new Attributes.Name(actionArg.name))) {
                                response.status = 500;
                                response.reason = "Internal Server Error";
                                response.writeResponse(action2.service.buildFaultXml(402, String.format("[%s] Missing", actionArg.name)));
                                break process;
                            }
                        }
                    }

                    ArrayList<NameValuePair> outputArgs = new ArrayList<>();
                    try {
                        // The invoker reads args and appends its results to outputArgs. A
                        // UpnpException becomes a SOAP fault carrying its own code and
                        // description.
                        action2.invoker.invoke(args, outputArgs);
                    } catch (final UpnpException e) {
                        response.status = 500;
                        response.reason = "Internal Server Error";
                        response.writeResponse(action2.service.buildFaultXml(e.errorCode, e.errorDescription));
                        break process;
                    }

                    // For Browse the reply wraps the outputs in a u:BrowseResponse element whose
                    // namespace is the service type. Output values are written as given, with no
                    // escaping, so the invoker supplies text already fit for XML.
                    StringBuilder xml2 = new StringBuilder();
                    xml2.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
                    xml2.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                    xml2.append("<s:Body>");
                    xml2.append("<u:");
                    xml2.append(action2.name);
                    xml2.append("Response");
                    xml2.append(" xmlns:u=\"");
                    xml2.append(action2.service.serviceType);
                    xml2.append("\">");

                    for (final NameValuePair nameValuePair : outputArgs) {
                        xml2.append(String.format("<%s>%s</%s>", nameValuePair.name, nameValuePair.value, nameValuePair.name));
                    }

                    xml2.append("</u:");
                    xml2.append(action2.name);
                    xml2.append("Response>");
                    xml2.append("</s:Body>");
                    xml2.append("</s:Envelope>");
                    response.status = 200;
                    response.reason = "OK";
                    response.writeResponse(xml2.toString());
                }
                
                device.getRootDevice().pendingRequests.remove(Thread.currentThread().hashCode());
            } else if(request.uri.endsWith("event")){
                if(request.getHeader("SID") == "") {
                    // A service with no evented variables refuses subscriptions with a 500 reply.
                    boolean found = false;
                    for (final StateVariable variable : stateVariables) {
                        if(variable.sendEvents) {
                            found = true;
                            break;
                        }
                    }

                    if(found) {
                        String cbhdr = request.getHeader("Callback");
                        String cb = cbhdr.substring(1, cbhdr.indexOf(">"));

                        String timeout = request.getHeader("Timeout");
                        int to = DEFAULT_TIMEOUT;
                        try {
                            // "Second-1800" parses to 1800, and the clamp below cuts it to 600. A
                            // missing or unparsable header also gives 600, so a subscriber never
                            // gets more than DEFAULT_TIMEOUT seconds.
                            to = Integer.parseInt(timeout.substring(timeout.indexOf("-") + 1));
                        } catch (Exception e) {
                            to = DEFAULT_TIMEOUT;
                        }
                        if(to > DEFAULT_TIMEOUT) {
                            to = DEFAULT_TIMEOUT;
                        }

                        // The entry is keyed by the SID generated for it. The lock on the service
                        // guards subscriptions against the renewal branch below.
                        final Macro sub = new Macro(to, cb);
                        synchronized (ContentDirectoryService.this) {
                            subscriptions.put(sub.sid, sub);
                        }
                        
                        response.status = 200;
                        response.reason = "OK";
                        response.setHeader("Server", "POSIX, UPnP/1.0, Jalraren");
                        response.setHeader("Timeout", String.format("Second-%d", new Integer(to)));
                        response.setHeader("SID", sub.sid);

                        // The initial event is sent right away, and the null variable makes it
                        // list every evented variable.
                        sendEventNotification(sub, null);
                        return;
                    }
                    response.status = 500;
                    response.reason = "No Evented Variables";
                    return;
                }

                // Renewal. An unknown SID gets 412, and a known one has its timeout reset and its
                // renewal time set to now.
                String sid = request.getHeader("SID");
                synchronized (ContentDirectoryService.this) {
                    Macro sub = subscriptions.get(sid);
                    if(sub != null) {
                        String timeout = request.getHeader("Timeout");
                        int to = DEFAULT_TIMEOUT;
                        // With an empty Timeout header the renewal keeps the 600 second default.
                        if(!(timeout == "")) {
                            try {
                                to = Integer.parseInt(timeout.substring(timeout.indexOf("-") + 1));
                            } catch (Exception e) {
                                to = DEFAULT_TIMEOUT;
                            }
                            if(to > DEFAULT_TIMEOUT) {
                                to = DEFAULT_TIMEOUT;
                            }
                        }

                        // The subscription's own lock is held while its fields change, the same
                        // lock sendEventNotification takes for the sequence counter.
                        synchronized (sub) {
                            // A timeout of 0 or less leaves the stored timeout unchanged but still
                            // refreshes lastRenewed.
                            if(to > 0) {
                                sub.timeoutMs = to * 1000;
                            }
                            sub.lastRenewed = (new Date()).getTime();
                        }
                        
                        response.status = 200;
                        response.reason = "OK";
                        response.setHeader("Server", "POSIX, UPnP/1.0, Jalraren");
                        response.setHeader("Timeout", String.format("Second-%d", new Integer(to)));
                        response.setHeader("SID", sid);
                    } else {
                        response.status = 412;
                        response.reason = "Invalid SID";
                    }
                }
            } else {
                // The track id sits between the last '/' and the last '.', so
                // "/dev/svc/1234.mp3?music" gives 1234. It is looked up by _ID, and the row's MIME
                // type and file path are served.
                if(request.uri.endsWith("?music")) {
                    String idStr = request.uri.substring(request.uri.lastIndexOf('/') + 1, request.uri.lastIndexOf('.'));

                    Cursor cursor = JalrarenApplication.appContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {
                            BaseColumns._ID, MediaColumns.MIME_TYPE, MediaColumns.DATA
                    }, BaseColumns._ID + " = ?", new String[] { idStr }, null);

                    boolean served = false;
                    if(cursor != null) {
                        if(cursor.moveToFirst()) {
                            served = serveFile(response, request, cursor.getString(1), cursor.getString(2));
                        }
                        cursor.close();
                    }
                    
                    if(!served) {
                        response.status = 404;
                        response.reason = "Not Found";
                    }

                } else if(request.uri.endsWith(".jpg")){
                    try {
                        String idStr = request.uri.substring(request.uri.lastIndexOf('/') + 1, request.uri.length() - 4);
                        Cursor cursor = JalrarenApplication.appContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{
                                Media.ALBUM_ID, MediaColumns.MIME_TYPE
                        }, BaseColumns._ID + " = ?", new String[] { idStr }, null);

                        boolean served = false;
                        if(cursor != null) {
                            String imagePath;
                            String mime;
                            if(cursor.moveToFirst()) {
                                String albumId = cursor.getString(0);
                                imagePath = null;
                                mime = null;
                                
                                // From API 29 the artwork comes from loadThumbnail, bounded to
                                // 1024 by 1024. It is written once as JPEG at quality 90 to
                                // albumart<albumId>.jpg in the cache directory, and later requests
                                // reuse that file.
                                if(Build.VERSION.SDK_INT > 28) {
                                    mime = "image/jpeg";
                                    File f = new File(JalrarenApplication.appContext.getCacheDir(), "albumart" + albumId + ".jpg");
                                    {
                                        if(!f.exists()) {
                                            Uri uri = ContentUris.withAppendedId(Albums.EXTERNAL_CONTENT_URI, Long.parseLong(albumId));
                                            try {
                                                Bitmap bitmap =  JalrarenApplication.appContext.getContentResolver().loadThumbnail(uri, new Size(1024, 1024), null);

                                                f.createNewFile();
                                                FileOutputStream fos = new FileOutputStream(f);
                                                try {
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                                    fos.flush();
                                                } finally {
                                                    fos.close();
                                                }
                                                imagePath = f.getAbsolutePath();
                                            } catch (IOException e) {
                                                // A half-written cache file is deleted so the next
                                                // request tries the thumbnail again instead of
                                                // serving a broken file.
                                                f.delete();
                                                e.printStackTrace();
                                            }
                                        } else {
                                            imagePath = f.getAbsolutePath();
                                        }
                                    } 
                                } else {
                                    // Below API 29 the album row's ALBUM_ART column supplies the
                                    // image path directly.
                                    Cursor cursor2 = JalrarenApplication.appContext.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI, new String[]{
                                            Albums._ID, Albums.ALBUM_ART
                                    }, Albums._ID + " = " + albumId, null, null);
                                    if(cursor2 != null) {
                                        if(cursor2.moveToFirst()) {
                                            imagePath = cursor2.getString(1);
                                            mime = "image/jpeg";
                                        }
                                        cursor2.close();
                                    }
                                }
                                
                                if(imagePath != null) {
                                    served = serveFile(response, request, mime, imagePath);
                                }
                            }

                            cursor.close();
                        }
                        
                        if(!served) {
                            response.status = 404;
                            response.reason = "Not Found";
                        }
                    } catch (Exception e) {
                        response.status = 404;
                        response.reason = "Not Found";
                    }
                } else if(request.uri.endsWith(".playlist.m3u")){

                } else if(request.uri.endsWith(".artist.m3u")){
                    // ".artist.m3u" is 11 characters, so "/dev/svc/42.artist.m3u" gives artist id
                    // 42. All tracks with that ARTIST_ID become playlist entries.
                    String idStr = request.uri.substring(request.uri.lastIndexOf('/') + 1, request.uri.length() - 11);

                    Cursor cursor = JalrarenApplication.appContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {
                            Media.TITLE, Media.ALBUM, Media.ARTIST, Media.DURATION, BaseColumns._ID
                    }, Media.ARTIST_ID + " = ?", new String[] { idStr }, null);

                    boolean served = false;
                    if(cursor != null) {
                        StringBuilder file = new StringBuilder(40);
                        // The playlist uses carriage returns as line ends. The builder's capacity
                        // of 40 is only a starting size.
                        file.append("#EXTM3U\r");

                        while(cursor.moveToNext()) {
                            String title = cursor.getString(0);
                            String album = cursor.getString(1);
                            String artist = cursor.getString(2);
                            String duration = cursor.getString(3);
                            String id = cursor.getString(4);

                            file.append("#EXTINF:");
                            // DURATION is stored in milliseconds, and integer division gives whole
                            // seconds: 215432 becomes 215.
                            file.append(cursor.getLong(3) / 1000);
                            file.append(',');
                            file.append('<');
                            file.append(artist);
                            file.append('>');
                            file.append('<');
                            file.append(album);
                            file.append('>');
                            file.append('<');
                            file.append(title);
                            file.append('>');
                            file.append('\r');

                            // Each entry URL is built from the host and port this request came in
                            // on, plus the request's directory and the track id with a ".mus"
                            // ending.
                            file.append("http://");
                            file.append(AddressUtil.formatHost(request.host));
                            file.append(':');
                            file.append(request.port);
                            file.append(request.uri.substring(0, request.uri.lastIndexOf('/')));
                            file.append('/');
                            file.append(id);
                            file.append(".mus\r");
                        }
                        cursor.close();

                        // Whenever the query returns a cursor, the playlist is served as
                        // text/plain, even with no matching rows, in which case only the #EXTM3U
                        // line is sent.
                        serveBytes(response, request, file.toString().getBytes());
                        served = true;
                    }
                    
                    if(!served) {
                        response.status = 404;
                        response.reason = "Not Found";
                    }
                } else if(request.uri.endsWith(".album.m3u")){
                    // ".album.m3u" is 10 characters, so "/dev/svc/7.album.m3u" gives album id 7.
                    // Entries are built the same way as in the artist playlist.
                    String idStr = request.uri.substring(request.uri.lastIndexOf('/') + 1, request.uri.length() - 10);

                    Cursor cursor = JalrarenApplication.appContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {
                            Media.TITLE, Media.ALBUM, Media.ARTIST, Media.DURATION, BaseColumns._ID
                    }, Media.ALBUM_ID + " = ?", new String[] { idStr }, null);

                    boolean served = false;
                    if(cursor != null) {
                        StringBuilder file = new StringBuilder(40);
                        file.append("#EXTM3U\r");

                        while(cursor.moveToNext()) {
                            String title = cursor.getString(0);
                            String album = cursor.getString(1);
                            String artist = cursor.getString(2);
                            String duration = cursor.getString(3);
                            String id = cursor.getString(4);

                            file.append("#EXTINF:");
                            file.append(cursor.getLong(3) / 1000);
                            file.append(',');
                            file.append('<');
                            file.append(artist);
                            file.append('>');
                            file.append('<');
                            file.append(album);
                            file.append('>');
                            file.append('<');
                            file.append(title);
                            file.append('>');
                            file.append('\r');

                            file.append("http://");
                            file.append(AddressUtil.formatHost(request.host));
                            file.append(':');
                            file.append(request.port);
                            file.append(request.uri.substring(0, request.uri.lastIndexOf('/')));
                            file.append('/');
                            file.append(id);
                            file.append(".mus\r");
                        }
                        cursor.close();

                        serveBytes(response, request, file.toString().getBytes());
                        served = true;
                    }
                    
                    if(!served) {
                        response.status = 404;
                        response.reason = "Not Found";
                    }
                }else {
                    // The MIME type is picked from the file extension, with text/plain when no
                    // listed extension matches.
                    String mime = "text/plain";
                    if(request.uri.endsWith(".gif")) {
                        mime = "image/gif";
                    } else if(request.uri.endsWith(".jpg")  || request.uri.endsWith(".jpeg")) {
                        mime = "image/jpeg";
                    } else if(request.uri.endsWith(".png")) {
                        mime = "image/png";
                    } else if(request.uri.endsWith(".mp3")) {
                        mime = "audio/mpeg";
                    } else if(request.uri.endsWith(".ogg") || request.uri.endsWith(".flac")) {
                        mime = "audio/ogg";
                    } else if(request.uri.endsWith(".wav")) {
                        mime = "audio/vnd.wave";
                    } else if(request.uri.endsWith(".m4a") || request.uri.endsWith(".mp4")){
                        mime = "audio/mp4";
                    }

                    try {
                        // The path is whatever follows "/<deviceId>/<serviceId>", URL-decoded, so
                        // "%20" becomes a space.
                        String path = URLDecoder.decode(request.uri.substring(("/" + device.deviceId + "/" + serviceId).length()), "UTF-8");
                        // only files in the shared storage, where the music library lies, are served
                        if(new File(path).getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
                            serveFile(response, request, mime, path);
                        } else {
                            response.status = 404;
                            response.reason = "Not Found";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        response.status = 404;
                        response.reason = "Not Found";
                    }
                }
            }
        }
    };

    /**
     * Receives NOTIFY requests for this side's subscription. subscribe registers it under
     * "/<deviceId>/<serviceId>" and unsubscribe removes it.
     */
    public final HttpHandler eventCallback;
    
    /**
     * In seconds. It is the fallback when a timeout header can't be parsed and the upper limit
     * granted to subscribers of the served side.
     */
    public static final int DEFAULT_TIMEOUT = 600;

    /**
     * Absolute URL produced by resolveUrl, the target of invokeAction's POST.
     */
    public String controlUrl;

    public String eventSubUrl;

    /**
     * The empty string means not subscribed. It is set from a SUBSCRIBE reply and cleared by
     * unsubscribe.
     */
    public String sid = "";

    /**
     * Subscribers to the served side, keyed by SID. Changes are made while holding the lock on
     * this service.
     */
    public Hashtable<String, Macro> subscriptions;

    /**
     * Also gives the variable a back reference to this service as its owner.
     */
    public final void addStateVariable(final StateVariable v) {
        stateVariables.add(v);
        v.owner = this;
    }

    /**
     * Sends a SOAP POST for the action. invokeAction("Browse", [ObjectID=0], ...) gives the header
     * "\"<serviceType>#Browse\"" and a body of u:Browse holding <ObjectID>0</ObjectID>. A null
     * value becomes an empty element, and values are inserted without escaping.
     */
    public final void invokeAction(final String actionName, final NameValuePair[] args, final Object tag, final Object extra, final XmlElementHandler callback) {
        StringBuilder xml = new StringBuilder();
        Hashtable headers = new Hashtable();
        headers.put("SOAPACTION", String.format("\"%s#%s\"", new Object[] {
                serviceType, actionName
        }));
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        if(args != null) {
            for (final NameValuePair nameValuePair : args) {
                final String argName = nameValuePair.name;
                String argValue = nameValuePair.value;
                if(argValue == null) {
                    argValue = "";
                }
                xml.append(String.format("<%s>%s</%s>", argName, argValue, argName));
            }
        }

        final String body = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
                "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Body>" + 
                "<u:%s xmlns:u=\"%s\">" + 
                "%s" + 
                "</u:%s>" + 
                "</s:Body>" + 
                "</s:Envelope>",
                new Object[] {
                    actionName, serviceType, xml.toString(), actionName
                });
        // The RequestContext bundles the action name, callback, tag and extra. parseResponse reads
        // them back from the state to match the reply element and report the result.
        this.device.requester.request(controlUrl, "POST", headers, body, new RequestContext(actionName, callback, tag, extra), soapCallback);
    }

    /**
     * Does nothing unless the local server, the root requester and the scheduler all exist and a
     * SID is held. Otherwise it removes the event handler, cancels the renewal keyed by this
     * service, sends UNSUBSCRIBE without waiting for a reply, and clears sid.
     */
    public final void unsubscribe() {
        CachedResponse root = device.getRootDevice();
        HttpServer server = HttpResourceLoader.getBackgroundExecutor();
        EventManager mgr = HttpResourceLoader.scheduler;
        if(server != null && root.requester != null && mgr != null && !(sid == "")) {
            String urlPart = "/" + device.deviceId + "/" + serviceId;

            // The registry's handler table is locked while its entry is removed.
            synchronized(server.registry.handlers) {
                if(urlPart != null) {
                    server.registry.handlers.entries.remove(urlPart);
                }
            }

            mgr.unregister(this);

            Hashtable headers = new Hashtable();
            headers.put("SID", sid);
            root.requester.request(eventSubUrl, "UNSUBSCRIBE", headers, null, null, null);
            this.sid = "";
        }
    }
    public String serviceType;
    
    public String serviceId;

    public final ArrayList<Action> actions = new ArrayList<>();

    public CachedResponse device;

    public ServiceEventListener listener;

    public final ArrayList<StateVariable> stateVariables = new ArrayList<>();

    /**
     * Wraps an error in a SOAP Fault with a UPnPError detail. For example, (401, "Invalid Action:
     * Foo") yields <errorCode>401</errorCode>. The description is inserted verbatim, and no XML
     * declaration is written.
     */
    public final String buildFaultXml(final int errorCode, final String errorDescription) {
        StringBuilder xml = new StringBuilder();
        xml.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " + 
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + 
                "<s:Body>" + 
                "<s:Fault>" + 
                "<faultcode>s:Client</faultcode>" + 
                "<faultstring>UPnPError</faultstring>" + 
                "<detail>" + 
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">");
        xml.append(String.format("<errorCode>%d</errorCode>", new Integer(errorCode)));
        xml.append(String.format("<errorDescription>%s</errorDescription>", new Object[] {
            errorDescription
        }));
        xml.append(
                "</UPnPError>" + 
                "</detail>" + 
                "</s:Fault>" +  
                "</s:Body>" + 
                "</s:Envelope>");
        return xml.toString();
    }

    /**
     * Turns an action reply into a status for the callback. It gives 0 when an <action>Response
     * element is found, the UPnPError code from a Fault, and -1 for transport errors or HTTP
     * statuses other than 200 and 500. The HTTP status stays when the body has neither element.
     * The callback runs on every path, with whatever output values were collected.
     */
    public static void parseResponse(final ContentDirectoryService service, final InputStream is, final HttpURLConnection conn, final Object state) {
        final Attributes attributes = new Attributes();
        RequestContext context = (RequestContext) state;
        int status;

        try {
            status = conn.getResponseCode();
            // Only 200 and 500 carry SOAP bodies worth parsing. Any other reply is read to the end
            // and reported as -1.
            if(status != 200 && status != 500) {
                if(is != null) {
                    while (is.read() != -1) {
                    }
                    is.close();
                }
                InputStream errStream = conn.getErrorStream();
                if(errStream != null) {
                    while(errStream.read() != -1) {
                    }
                    errStream.close();
                }
                status = -1;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            status = -1;
        }

        if(status == 200 || status == 500) {
            try {
                String xml = null;
                // When no input stream is supplied, the body is read from the error stream, where
                // HttpURLConnection puts the body of an error reply such as a 500 SOAP fault.
                if(is != null) {
                    xml = AppHelper.readAsString(is);
                } else {
                    InputStream errStream = conn.getErrorStream();
                    if(errStream != null) {
                        xml = AppHelper.readAsString(errStream);
                        errStream.close();
                    }
                }

                if(xml != null) {
                    final XmlNode node = XmlParser.parse(xml.toCharArray(), xml.length());
                    XmlParser.validate(node);
                    XmlNode node2 = node;
                    while(node2 != null && ! node2.name.equals("Envelope")) {
                        node2 = node2.nextSibling;
                    }

                    if(node2 != null) {
                        XmlNode node3 = node2.firstChild;
                        while(node3 != null && ! node3.name.equals("Body")) {
                            node3 = node3.nextSibling;
                        }

                        if(node3 != null) {
                            XmlNode node4 = node3.firstChild;
                            while (node4 != null) {
                                // The reply element is the action name plus "Response", for
                                // example BrowseResponse. Each of its children becomes one output
                                // value keyed by element name.
                                if(node4.name.equals(context.actionName + "Response")) {
                                    XmlNode child = node4.firstChild;
                                    // When the first child has type 0, no output values are
                                    // collected, but the reply still counts as success.
                                    if(child.type != 0) {
                                        for (; child != null; child = child.nextSibling) {
                                            attributes.putValue(child.name, service.getNodeText(child));
                                        }
                                    }
                                    status = 0;
                                    break;
                                }
                                // For a fault, the code is found by walking Fault, detail,
                                // UPnPError and errorCode. A reply with errorCode 701 reaches the
                                // callback as status 701.
                                if(node4.name.equals("Fault")) {
                                    XmlNode node5 = node4.firstChild;
                                    while (node5 != null && !node5.name.equals("detail")) {
                                        node5 = node5.nextSibling;
                                    }
                                    if(node5 != null) {
                                        node5 = node5.firstChild;
                                        while(node5 != null && !node5.name.equals("UPnPError")) {
                                            node5 = node5.nextSibling;
                                        }
                                        if(node5 != null) {
                                            for (XmlNode errorNode = node5.firstChild; errorNode != null; errorNode = errorNode.nextSibling) {
                                                if(errorNode.name.equals("errorCode")) {
                                                    status = Integer.parseInt(service.getNodeText(errorNode));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                node4 = node4.nextSibling;
                            }
                        }
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if(context.callback != null) {
            context.callback.onElement(context.actionName, status, attributes, context.tag, context.extra);
        }
    }

    /**
     * Sends one GENA NOTIFY to a subscriber's callback URL. A null variable lists every evented
     * variable, as the initial event does, and otherwise only the given variable is sent. Values
     * are written verbatim, and no reply is awaited.
     */
    public final void sendEventNotification(final Macro sub, final StateVariable stateVar) {
        Hashtable headers = new Hashtable();
        headers.put("NT", "upnp:event");
        headers.put("Content-Type", "text/xml");
        headers.put("NTS", "upnp:propchange");
        headers.put("SID", sub.sid);

        synchronized (sub) {
            // The post-increment sends the current number and then advances it, so a subscriber
            // sees 0, 1, 2 and so on. The lock keeps two sends from getting the same number.
            headers.put("SEQ", Integer.valueOf(sub.sequence++).toString());
        }
        final HttpRequester requester = device.getRootDevice().requester;
        final String requestUrl = sub.callbackUrl;
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\"?>\r\n");
        body.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        if(stateVar == null) {
            for (final StateVariable variable : stateVariables) {
                if(variable.sendEvents) {
                    body.append(String.format("<e:property><%s>%s</%s></e:property>", variable.name, variable.value, variable.name));
                }
            }
        } else {
            body.append(String.format("<e:property><%s>%s</%s></e:property>", stateVar.name, stateVar.value, stateVar.name));
        }
        body.append("</e:propertyset>");
        requester.request(requestUrl, "NOTIFY", headers, body.toString(), null, null);
    }

    public final void subscribe(final Runnable callback) {
        CachedResponse root = device.getRootDevice();
        HttpServer server = HttpResourceLoader.getBackgroundExecutor();
        if(server != null && root.requester != null) {
            String urlPart = "/" + device.deviceId + "/" + serviceId;

            server.register(urlPart, eventCallback);

            Hashtable headers = new Hashtable();
            headers.put("NT", "upnp:event");
            headers.put("TIMEOUT", "Second-600");
            headers.put("CALLBACK", String.format("<http://%s:%d%s>", new Object[] {
                    root.address, Integer.valueOf(server.getPort()), urlPart
            }));
            root.requester.request(eventSubUrl, "SUBSCRIBE", headers, null, callback, subscribeCallback);
        }
    }

    public final String resolveUrl(final String url) {
        String descUrl = device.location;
        descUrl = descUrl.substring(0, descUrl.lastIndexOf("/") + 1);
        String host = descUrl.substring(0, descUrl.indexOf("/", "http://".length()));

        if(url.startsWith("http://")) {
            return url;
        }

        if(url.startsWith("/")) {
            return host + url;
        }

        return descUrl + url;
    }

    /**
     * Linear search by exact name, returning the first match or null.
     */
    public final StateVariable findStateVariable(final String name) {
        for (final StateVariable variable : stateVariables) {
            if(variable.name.equals(name)) {
                return variable;
            }
        }
        return null;
    }

    public final boolean isSubscribed() {
        return !(this.sid == "");
    }
    
    /**
     * Points the response at a file, honouring a single byte range. It returns true on success;
     * when the file can't be opened it sets 404 and returns false.
     */
    public static boolean serveFile(final HttpExchange response, final HttpExchange request, final String mime, final String file) {
        InputStream is = null;
        boolean status = false;
        final File sourceFile = new File(file);
        response.setHeader("Content-Type", mime);
        response.setHeader("Accept-Ranges", "bytes");
        try {
            final String rangeHeader = request.getHeader("RANGE");
            int skip = 0;
            int limit = 0;
            int len = (int) sourceFile.length();
            int rangeStart;
            // Three header forms are handled. "bytes=500-999" gives skip 500 and limit 500.
            // "bytes=500-" gives skip 500 and the rest of the file. "bytes=-200" gives the last
            // 200 bytes.
            if(!"".equals(rangeHeader)) {
                rangeStart = rangeHeader.indexOf("bytes=") + 6;
                int rangeEnd = rangeHeader.indexOf("-", rangeStart);
                if(rangeEnd == rangeStart) {
                    String rangeString = rangeHeader.substring(rangeEnd + 1);
                    if(rangeString.length() > 0) {
                        int rangeLen = Integer.parseInt(rangeString);
                        skip = len - rangeLen;
                        limit = rangeLen;
                    }
                } else {
                    skip = Integer.parseInt(rangeHeader.substring(rangeStart, rangeEnd));
                    // rangeStart is reused to hold the header length. An end number exists only
                    // when the header runs past the dash, so for "bytes=500-999", length 13 is
                    // greater than 10 and the limit is 999 - 500 + 1.
                    rangeStart = rangeHeader.length();
                    rangeEnd++;
                    if(rangeStart > rangeEnd) {
                        limit = (Integer.parseInt(rangeHeader.substring(rangeEnd)) - skip) + 1;
                    }
                }
                response.status = 206;
            } else {
                response.status = 200;
            }

            is = new BufferedInputStream(new FileInputStream(sourceFile));

            // skip may move fewer bytes than asked, so the limit and Content-Range use the count
            // actually skipped.
            int actualSkip = (int) is.skip(skip);
            // A missing limit, or one running past the end, becomes all remaining bytes. For a
            // 4000-byte file and "bytes=3500-4999", 500 bytes are sent.
            if(limit <= 0 || (limit + actualSkip) > len) {
                limit = len - actualSkip;
            }
            // A range that covers the whole file, such as "bytes=0-", is answered as a plain 200.
            if(limit == len) {
                response.status = 200;
            }
            if(response.status == 206) {
                // For "bytes=500-999" on a 4000-byte file this gives "bytes 500-999/4000".
                response.setHeader("Content-Range", "bytes " + actualSkip + "-" + (actualSkip + limit - 1) + "/" + (len));
            }
            // The stream stays open after return and passes to the response, capped at limit
            // bytes.
            response.bodyStream = new LimitedInputStream(is, limit);
            response.reason = "OK";
            status = true;
            return status;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        response.status = 404;
        response.reason = "Not Found";
        if(is != null) {
            try {
                is.close();
            } catch (final IOException e) {
            }
        }
        return status;
    }
    
    /**
     * Same range handling as serveFile, applied to an in-memory array that is cut to the requested
     * slice. For 1000 bytes and "bytes=100-199" it sends 100 bytes with "bytes 100-199/1000". The
     * type is always text/plain.
     */
    public static void serveBytes(final HttpExchange response, final HttpExchange request, byte[] body) {
        response.setHeader("Content-Type", "text/plain");
        response.setHeader("Accept-Ranges", "bytes");
        final String rangeHeader = request.getHeader("RANGE");
        int offset;
        int length;
        if(!"".equals(rangeHeader)) {
            int rangeStart = rangeHeader.indexOf("bytes=") + 6;
            int rangeStop = rangeHeader.indexOf("-", rangeStart);

            if(rangeStop == rangeStart) {
                String rangeString = rangeHeader.substring(rangeStop + 1);
                if(rangeString.length() > 0) {
                    length = Integer.parseInt(rangeString);
                    offset = body.length - length;
                } else {
                    // A suffix range with no number leaves length 0, which the slicing below
                    // widens to the whole body.
                    length = 0;
                    offset = 0;
                }
            } else {
                offset = Integer.parseInt(rangeHeader.substring(rangeStart, rangeStop));
                if(rangeHeader.length() > rangeStop + 1) {
                    length = (Integer.parseInt(rangeHeader.substring(rangeStop + 1)) - offset) + 1;
                    // An end past the array is capped at the array size, and the check below trims
                    // it further to the bytes remaining after the offset.
                    if(length > body.length) {
                        length = body.length;
                    }
                } else {
                    length = 0;
                }
            }
            response.status = 206;
        } else {
            response.status = 200;
            length = 0;
            offset = 0;
        }

        final int total = body.length;
        // An offset outside the array leaves the body whole.
        if(offset >= 0 && offset < body.length) {
            if(length == 0 || offset + length > body.length) {
                length = body.length - offset;
            }

            byte[] buf = new byte[length != 0 ? length : body.length - offset];
            System.arraycopy(body, offset, buf, 0, buf.length);
            body = buf;
        }

        // A slice that spans the entire body is answered as 200 without Content-Range.
        if(length == total) {
            response.status = 200;
        }
        if(response.status == 206) {
            response.setHeader("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + (total));
        }
        response.body = body;
        response.reason = "OK";
    }

    /**
     * Wraps extractText's one-element out parameter as a return value.
     */
    public final String getNodeText(final XmlNode node) {
        String[] contentBuf = new String[1];
        XmlParser.extractText(node, contentBuf);
        return contentBuf[0];
    }
    
    public ContentDirectoryService() {
        // This constructor uses a MultiCallback2 for SOAP replies, while the XML constructor uses
        // a CallbackDispatcher.
        this.soapCallback = new MultiCallback2(this, 6);

        // Collects NOTIFY properties into attributes: under each propertyset, every property's
        // first child supplies the name and its text the value. The listener hears about it only
        // when at least one value was found and a listener is set.
        this.eventCallback = new HttpHandler() {
            @Override
            public final void handle(final HttpExchange request, final HttpExchange response) {
                Attributes attributes = new Attributes();
                XmlNode node;
                final String xml;
                if(request.body.length == 0) {
                    xml = "";
                } else {
                    xml = new String(request.body);
                }
                
                node = XmlParser.parse(xml.toCharArray(), xml.length());

                // Parsing goes ahead only when validate returns 0. Otherwise attributes stay empty
                // and the listener is not called.
                if(XmlParser.validate(node) == 0) {
                    while(node != null) {
                        if(node.name.equals("propertyset")) {
                            node = node.firstChild;
                            while(node != null) {
                                if(node.name.equals("property")) {
                                    // Each property is expected to hold one child element named
                                    // after the variable.
                                    String key = node.firstChild.name;
                                    String value = getNodeText(node.firstChild);

                                    attributes.putValue(key, value);
                                    node = node.nextSibling;
                                } else {
                                    node = node.nextSibling;
                                }
                            }
                        } else {
                            node = node.nextSibling;
                        }
                    }
                }
                
                if(!attributes.isEmpty()) {
                    if(ContentDirectoryService.this.listener != null) {
                        ContentDirectoryService.this.listener.onEvent(ContentDirectoryService.this, attributes);
                    }
                }
            }
        };

        // These are the fixed type and id for the locally hosted service. They also form the
        // "/<deviceId>/<serviceId>" prefix that the file branch strips from URIs.
        this.serviceType = "urn:schemas-upnp-org:service:ContentDirectory:1";
        this.serviceId = "urn:upnp-org:serviceId:ContentDirectory";
        this.subscriptions = new Hashtable<>();
    }

    public ContentDirectoryService(final XmlNode xml, final CachedResponse device) {
        // Replies to invokeAction go through a CallbackDispatcher here.
        this.soapCallback = new CallbackDispatcher(this, 6);

        // Same NOTIFY parsing as the handler in the no-argument constructor.
        this.eventCallback = new HttpHandler() {
            @Override
            public final void handle(final HttpExchange request, final HttpExchange response) {
                Attributes attributes = new Attributes();
                XmlNode node;
                final String xml;
                if(request.body.length == 0) {
                    xml = "";
                } else {
                    xml = new String(request.body);
                }
                
                node = XmlParser.parse(xml.toCharArray(), xml.length());

                if(XmlParser.validate(node) == 0) {
                    while(node != null) {
                        if(node.name.equals("propertyset")) {
                            node = node.firstChild;
                            while(node != null) {
                                if(node.name.equals("property")) {
                                    String key = node.firstChild.name;
                                    String value = getNodeText(node.firstChild);

                                    attributes.putValue(key, value);
                                    node = node.nextSibling;
                                } else {
                                    node = node.nextSibling;
                                }
                            }
                        } else {
                            node = node.nextSibling;
                        }
                    }
                }
                
                if(!attributes.isEmpty()) {
                    if(ContentDirectoryService.this.listener != null) {
                        ContentDirectoryService.this.listener.onEvent(ContentDirectoryService.this, attributes);
                    }
                }
            }
        };

        // device has to be set before the loop, because resolveUrl reads device.location.
        this.device = device;
        this.listener = null;
        
        // Reads the children of a <service> element from a device description. The control and
        // event URLs are made absolute so requests can go to them directly.
        for (XmlNode node = xml.firstChild; node != null; node = node.nextSibling) {
            if(node.name.equals("serviceType")) {
                serviceType = getNodeText(node);
            }
            if(node.name.equals("serviceId")) {
                serviceId = getNodeText(node);
            }
            if(node.name.equals("SCPDURL")) {
                resolveUrl(getNodeText(node));
            }
            if(node.name.equals("controlURL")) {
                controlUrl = resolveUrl(getNodeText(node));
            }
            if(node.name.equals("eventSubURL")) {
                eventSubUrl = resolveUrl(getNodeText(node));
            }
        }
    }
}
