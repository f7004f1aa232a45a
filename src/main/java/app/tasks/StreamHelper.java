/*
 * One helper class serves eight shared instances, each picked by variant. getVersion reports the
 * app's target SDK. apply advances a cursor, queries the transport contexts that have events, or
 * decodes those context rows. onResponse drains HTTP responses, and matches selects action buttons
 * by source code. PLAYING_FILTER runs the context query and passes its cursor to TRANSPORT_QUERY
 * to decode.
 */
package app.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.Fibaro_Lighting;
import com.jalraren.mobile.MainActivity;

import app.async.ResponseHandler;
import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.logging.LogHandler;
import app.version.LibraryVersionComponents;
import app.layout2.ScaledLayout;
import app.persistence.EventStore;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public final class StreamHelper implements ResponseHandler, LayoutItem.LayoutItemFilter, EventStore.CursorFunction,
	LibraryVersionComponents.VersionProvider {
	public static final StreamHelper SDK_VERSION;
	public static final StreamHelper ROW_QUERY;
	public static final StreamHelper RESPONSE_DRAINER;
	public static final StreamHelper EVENT_FILTER;
	public static final StreamHelper PLAYING_FILTER;
	public static final StreamHelper TRANSPORT_QUERY;
	public static final StreamHelper PLAYER_FILTER;
	public static final StreamHelper DEFAULT_FILTER;
	/**
	 * Read by apply (4, 5 or other), onResponse (0 or other) and matches (2 or other).
	 */
	public final int variant;

	static {
		SDK_VERSION = new StreamHelper(0);
		ROW_QUERY = new StreamHelper(1);
		RESPONSE_DRAINER = new StreamHelper(2);
		EVENT_FILTER = new StreamHelper(3);
		PLAYING_FILTER = new StreamHelper(4);
		TRANSPORT_QUERY = new StreamHelper(5);
		PLAYER_FILTER = new StreamHelper(6);
		DEFAULT_FILTER = new StreamHelper(7);
	}

	public StreamHelper(int i) {
		variant = i;
	}

	//****************************************************************************************
	@Override
	public final String getVersion(Object obj) {
		ApplicationInfo appInfo = ((Context) obj).getApplicationInfo();
		// The target SDK level comes back as a decimal string, or as an empty string when no
		// ApplicationInfo is available.
		return appInfo != null ? String.valueOf(appInfo.targetSdkVersion) : "";
	}

	@Override
	public final Object apply(Object obj) {
		switch (variant) {
		default:
			// Variants other than 4 and 5 treat obj as a Cursor and report whether another row
			// exists. This advances the cursor by one row.
			return Boolean.valueOf(((Cursor) obj).moveToNext());
		case 4:
			SQLiteDatabase sd = (SQLiteDatabase) obj;
			Encoding eventlogtag = EventStore.DEFAULT_TAG;
			// DISTINCT over the join lists each context that has at least one event exactly once.
			// readCursor passes the cursor to the variant-5 decoder.
			return (List) EventStore.readCursor(
												sd.rawQuery(
															"SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
															new String[] {}),
												TRANSPORT_QUERY);
		case 5:
			Cursor cursor = (Cursor) obj;
			Encoding eventlogtag1 = EventStore.DEFAULT_TAG;
			ArrayList<TransportContext> contexts = new ArrayList<TransportContext>();
			// Column 0, the _id, is skipped. Column 1 is the backend name, and column 2 is the
			// priority int mapped through PriorityMapping. Column 3 holds extras as Base64 with
			// default flags, and a null column leaves extras null.
			for (; cursor.moveToNext();) {
				TransportContext.Builder eventcontextbuilder = TransportContext.builder();
				eventcontextbuilder.setBackendName(cursor.getString(1));
				eventcontextbuilder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
				String extras = cursor.getString(3);
				byte[] extrasBytes = extras == null ? null : Base64.decode(extras, 0);
				eventcontextbuilder.setExtras(extrasBytes);
				contexts.add(eventcontextbuilder.build());
			}

			return contexts;
		}
	}

	@Override
	public final void onResponse(InputStream stream, HttpURLConnection connection, Object connector) {
		switch (variant) {
		case 0:
			Bitmap b = AppleTV.BLANK_BITMAP;
			try {
				// Variant 0 logs the code for anything outside 200 to 206. Both branches read the
				// body to the end and close it. Error responses also drain and close the error
				// stream.
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
					if (stream != null) {
						while (stream.read() != -1);
						stream.close();
					}
					break;
				default:
					LogHandler.logWarning("AppleTV Applet", "12 Failed with Code: " + responseCode);
					if (stream != null) {
						while (stream.read() != -1);
						stream.close();
					}
					InputStream s = connection.getErrorStream();
					if (s != null) {
						while (s.read() != -1);
						s.close();
					}
					break;
				}
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
			return;

		default:
			byte[] bytes = Fibaro_Lighting.KEY;
			try {
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
					if (stream != null) {
						while (stream.read() != -1);
						stream.close();
					}
					break;
				default:
					if (stream != null) {
						while (stream.read() != -1);
						stream.close();
					}
					InputStream s = connection.getErrorStream();
					if (s != null) {
						while (s.read() != -1);
						s.close();
					}
					break;
				}
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
			return;
		}
	}

	@Override
	public final boolean matches(LayoutItem layoutitem) {
		// Non-ActionButton items never match. Variant 2 also requires zone 1 and source code 25.
		// Other variants match source code 1 in any zone.
		boolean flag = true;
		switch (variant) {
		case 2:
			ScaledLayout sl = MainActivity.rootView;
			if (layoutitem instanceof ActionButton && layoutitem.getZone() == 1) {
				ActionButton actionbutton = (ActionButton) layoutitem;
				if (actionbutton.sourceCode == 25)
					return flag;
				else
					return false;
			}
			else
				return false;

		default:
			sl = MainActivity.rootView;
			if (layoutitem instanceof ActionButton) {
				ActionButton actionbutton = (ActionButton) layoutitem;
				if (actionbutton.sourceCode == 1)
					return flag;
				else
					return false;
			}
			else
				return false;
		}
	}
}
