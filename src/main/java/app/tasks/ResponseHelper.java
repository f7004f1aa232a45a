/*
 * One class implements four callback interfaces, exposed as seven shared instances that differ
 * only in variant. apply joins the blob column of a cursor, whatever the variant. onResponse reads
 * an HTTP response to the end. matches picks action buttons by source code, and getVersion reports
 * the installer package.
 */
package app.tasks;

import android.content.Context;
import android.database.Cursor;

import com.jalraren.mobile.MainActivity;

import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.layout2.ScaledLayout;
import app.async.ResponseHandler;
import app.version.LibraryVersionComponents;
import app.persistence.EventStore;

import com.google.android.datatransport.Encoding;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class ResponseHelper implements ResponseHandler, LayoutItem.LayoutItemFilter, EventStore.CursorFunction,
	LibraryVersionComponents.VersionProvider {
	public static final ResponseHelper BLOB_READER;
	public static final ResponseHelper RESPONSE_DRAINER;
	public static final ResponseHelper SOCKET_DRAINER;
	public static final ResponseHelper TRACK_FILTER;
	public static final ResponseHelper PLAYLIST_FILTER;
	public static final ResponseHelper ACTIVE_FILTER;
	public static final ResponseHelper ID_PROVIDER;
	/**
	 * Read by onResponse (0 or other) and matches (1 or other); apply and getVersion ignore it.
	 */
	public final int variant;

	static {
		BLOB_READER = new ResponseHelper(0);
		RESPONSE_DRAINER = new ResponseHelper(1);
		SOCKET_DRAINER = new ResponseHelper(2);
		TRACK_FILTER = new ResponseHelper(3);
		PLAYLIST_FILTER = new ResponseHelper(4);
		ACTIVE_FILTER = new ResponseHelper(5);
		ID_PROVIDER = new ResponseHelper(6);
	}

	public ResponseHelper(int i) {
		variant = i;
	}

	//****************************************************************************************
	// Concatenates the blob column of all cursor rows into one array
	@Override
	public final Object apply(Object obj) {
		// Two passes: the first collects blobs and totals their lengths, the second copies them
		// into one exact-size array. For example, blobs of 3 and 5 bytes give 8 bytes, with the
		// second at offset 3. An empty cursor gives a zero-length array, and the cursor is not
		// closed here.
		Cursor cursor = (Cursor) obj;
		Encoding eventlogtag = EventStore.DEFAULT_TAG;
		ArrayList<byte[]> chunks = new ArrayList<byte[]>();
		int size = 0;
		while (cursor.moveToNext()) {
			byte[] blob = cursor.getBlob(0);
			chunks.add(blob);
			size += blob.length;
		}

		byte[] result = new byte[size];
		int pos = 0;
		for (int i = 0; i < chunks.size();) {
			byte[] chunk = (byte[]) chunks.get(i);
			System.arraycopy(chunk, 0, result, pos, chunk.length);
			pos += chunk.length;
			i++;
		}
		return result;
	}

	@Override
	public final void onResponse(InputStream stream, HttpURLConnection connection, Object connector) {
		switch (variant) {
		case 0:
			try {
				// Codes 200 to 206 only drain the body. Any other code also drains and closes the
				// error stream. The body stream is drained but not closed here, and reading to the
				// end lets HttpURLConnection reuse the connection.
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
					}
					break;
				default:
					if (stream != null) {
						while (stream.read() != -1);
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
					}
					break;
				default:
					if (stream != null) {
						while (stream.read() != -1);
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
		// Non-ActionButton items never match. Variant 1 matches source code 2. Other variants
		// match source code -1 only when actionTarget is set.
		boolean flag = false;
		switch (variant) {
		case 1:
			ScaledLayout sl = MainActivity.rootView;
			if (layoutitem instanceof ActionButton) {
				ActionButton actionbutton = (ActionButton) layoutitem;
				if (actionbutton.sourceCode == 2)
					flag = true;
			}
			break;

		default:
			sl = MainActivity.rootView;
			if (layoutitem instanceof ActionButton) {
				ActionButton actionbutton = (ActionButton) layoutitem;
				if (actionbutton.sourceCode == -1 && actionbutton.actionTarget != null) {
					return true;
				}
			}
			break;
		}
		return flag;
	}

	@Override
	public final String getVersion(Object obj) {
		// The installer's package name, as FirebaseCommonRegistrar reports it for "android-installer"
		Context context = (Context) obj;
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// Spaces and slashes become underscores. A null installer, when none is recorded, gives an
		// empty string.
		return installer != null ? installer.replace(' ', '_').replace('/', '_') : "";
	}
}
