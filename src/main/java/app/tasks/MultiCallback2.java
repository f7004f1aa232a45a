/*
 * Bundles several small callbacks into one class, where kind selects what payload holds and what
 * each interface method does. As an HTTP response handler, kind 0 continues the Apple TV pairing
 * with a login, and kind 1 asks for the playing time to support seeking. Other kinds hand the
 * response to the content directory parser. As an XML handler, kind 2 appends a browsed track to a
 * playlist, and other kinds run a Runnable. As a database function, the payload is an SQL
 * statement and kind is ignored.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;
import app.logging.LogHandler;

import app.async.ResponseHandler;
import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVSeekListener;
import com.jalraren.mobile.Applets.Impl.BrowseResponseHandler;
import com.jalraren.mobile.Applets.Impl.Sonos;
import net.jalvovia.header.NameValuePair;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.jar.Attributes;

public final class MultiCallback2 implements ResponseHandler,XmlElementHandler,app.persistence.EventStore.CursorFunction {
	public final int kind;
	public final Object payload;

	@Override
	public final void onResponse(InputStream response, HttpURLConnection connection, Object param) {
		switch(kind) {
			case 0:
				AppleTV tv = (AppleTV)payload;
				// Sends the login after the previous request has answered, with the client id as
				// pairing GUID. Its reply goes to the next stage handler, kind 1.
				tv.sendCommand(false,"/login","pairing-guid="+tv.clientId,null,
						new AppleTvResponseHandler2(tv,1));
				break;
			case 1:
				AppleTVSeekListener seekListener = (AppleTVSeekListener)payload;
				seekListener.tv.sendCommand(
						false,
						"/ctrl-int/1/getproperty",
						"properties=dacp.playingtime&session-id="+seekListener.tv.sessionId,
						null,
						new CallbackDispatcher(seekListener,0)
				);
				// Playing is set right after the request is sent, not when its reply arrives.
				seekListener.tv.playing = true;
				break;
			default:
				ContentDirectoryService.parseResponse(
						(ContentDirectoryService)payload,
						response,
						connection,
						param
				);
				break;
		}
	}

	@Override
	public final void onElement(String uri, int state, Attributes attributes, Object unused, Object unused2) {
		switch(kind) {
			case 2:
				BrowseResponseHandler handler = (BrowseResponseHandler)payload;
				// Only state 0 carries a Result attribute worth inserting. InsertPosition equals
				// playlistLength, so the track is appended after the last entry. For example, a
				// length of 5 inserts at 5.
				if (state == 0) {
					NameValuePair[] actionArgs = new NameValuePair[]{
							new NameValuePair("InsertPosition",Integer.toString(handler.reciva.playlistLength)),
							new NameValuePair("TrackData",attributes.getValue("Result"))
					};
					try {
						handler.reciva.mainService.invokeAction("InsertPlaylistTrack",actionArgs,null,null,null);
						// Returning on success skips the logging path below. A failure is logged
						// and then ends the switch normally.
						return;
					} catch (Exception ex) {
						LogHandler.logError("MultiCallback2","InsertPlaylistTrack failed", ex);
					}
				}
				break;
			default:
				Runnable method = (Runnable)payload;
				byte[] axrMarker = Sonos.axrMarker;
				// The Runnable is optional. A null payload simply ignores the element.
				if (state == 0 && method != null)
					method.run();
				break;
		}
	}

	@Override
	public final Object apply(Object obj) {
		// payload must be an SQL string here. The statement runs first, then events with 16 or
		// more attempts are purged in the same database call.
		String sql = (String)payload;
		SQLiteDatabase database = (SQLiteDatabase)obj;
		com.google.android.datatransport.Encoding defaultEncoding = app.persistence.EventStore.DEFAULT_TAG;
		database.compileStatement(sql).execute();
		database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
		return null;
	}

	public MultiCallback2(Object payload, int kind) {
		this.kind = kind;
		this.payload = payload;
	}
}
