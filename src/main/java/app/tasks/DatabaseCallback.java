/*
 * One class that plays three callback roles, and the meaning of first and second depends on which
 * interface method is called. apply checks whether an event store holds any event for a transport
 * context. onElement handles an XML response, either a GraceReciva menu request when type is 0 or
 * a Sonos root-title result for any other type. produce loads a batch of events for a context.
 * Only onElement looks at type; apply and produce cast first and second without checking, so each
 * instance must be built with the objects that its caller's method expects.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.concurrent.ValueRunner;
import dispatch.EventHost;
import app.http.XmlElementHandler;
import net.jalvovia.header.NameValuePair;
import app.persistence.EventStore;
import escape.Escapers;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.TransportContext;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.SkipAction;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Set;
import java.util.jar.Attributes;

public final class DatabaseCallback implements XmlElementHandler, ValueRunner.Producer, EventStore.CursorFunction {
    public final int type;
    public final Object first;
    public final Object second;

    public DatabaseCallback(Object obj, Object obj2, int i) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object apply(Object obj) {
        EventStore eventStore = (EventStore) this.first;
        TransportContext eventContext = (TransportContext) this.second;
        SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;
        Encoding eventLogTag = EventStore.DEFAULT_TAG;
        // A null id means the context has no stored row, so FALSE is returned without running the
        // events query.
        Long findContextId = eventStore.findContextId(sQLiteDatabase, eventContext);
        if (findContextId == null) {
            return Boolean.FALSE;
        }
        // LIMIT 1 lets the query stop at the first matching event. The cast assumes that
        // readCursor with ROW_QUERY yields a Boolean.
        return (Boolean) EventStore.readCursor(eventStore.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{findContextId.toString()}), StreamHelper.ROW_QUERY);
    }

    @Override
    public final void onElement(String str, int i, Attributes attributes, Object obj, Object obj2) {
        switch (this.type) {
            case 0:
                GraceReciva graceReciva = (GraceReciva) this.first;
                String str2 = (String) this.second;
                Bitmap bitmap = GraceReciva.placeholderBitmap;
                // Only an int argument of 0 leads to the follow-up request; any other value leaves
                // the element unhandled.
                if (i == 0) {
                    try {
                        NameValuePair[] nameValuePairArr = new NameValuePair[1];
                        nameValuePairArr[0] = new NameValuePair("NavigatorId", str2);
                        // The sleep blocks the calling thread for 400 ms before GetMenu is sent
                        // for the navigator id held in second.
                        Thread.sleep(400);
                        // The reply is routed through a ResponseHandler that wraps a SkipAction
                        // bound to the same navigator id.
                        graceReciva.mainService.invokeAction("GetMenu", nameValuePairArr, "RetMenuXML", 5, graceReciva.new ResponseHandler(new SkipAction(graceReciva, str2)));
                        return;
                    } catch (Exception unused) {
                        graceReciva.releaseNavigator(str2);
                        return;
                    }
                } else {
                    return;
                }
            default:
                Sonos sonos = (Sonos) this.first;
                Set set = (Set) this.second;
                if (i == 0) {
                    // A missing Result attribute returns null, and the length check below would
                    // then throw.
                    String value = attributes.getValue("Result");
                    // A length of 12 equals the "dc:title&gt;" marker, so adding 12 skips past it.
                    // The title runs up to the escaped closing tag; without that markup it is
                    // empty. Shorter results are used as they are.
                    if (value.length() > 12) {
                        // Worked case with no marker: indexOf returns -1, plus 12 gives 11, which
                        // fails the check against 12, so endIndex is -1 and the title becomes the
                        // empty string.
                        int indexOf = value.indexOf("dc:title&gt;") + 12;
                        int endIndex = indexOf >= 12 ? value.indexOf("&lt;/dc:title&gt;", indexOf) : -1;
                        value = endIndex >= 0 ? value.substring(indexOf, endIndex) : "";
                    }
                    // Unescaping twice undoes double escaping; for example "&amp;amp;" becomes
                    // "&amp;" and then "&".
                    sonos.rootTitle = Escapers.unescapeXml(Escapers.unescapeXml(value));
                    // The refresh task is posted only after rootTitle has been assigned, and it
                    // receives the same set that came in as second.
                    sonos.postNow(new SonosRefreshTask(set, sonos, 1));
                    return;
                }
                return;
        }
    }

    @Override
    public final Object produce() {
        // This cast requires the instance to have been built with an EventHost as first and a
        // TransportContext as second.
        EventHost eventHost = (EventHost) this.first;
        TransportContext eventContext = (TransportContext) this.second;
        return eventHost.store.loadBatch(eventContext);
    }
}
