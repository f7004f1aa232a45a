/*
 * Turns rows from an event-store query into persisted transport events, and also reacts to a
 * parsed media-browse response. A single instance serves only one of these roles, because the
 * three Object fields are cast differently by each method. In the cursor role they are the
 * EventStore, the output List and the TransportContext. In the XML role they are the media player,
 * the item to play and a completion Runnable. apply fills the caller's list and returns null, so
 * the caller must read the list it passed in.
 */
package app.tasks;

import android.database.Cursor;
import android.graphics.Bitmap;

import app.http.XmlElementHandler;
import app.persistence.EventStore;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.util.List;
import java.util.jar.Attributes;

public final class EventCursorReader implements XmlElementHandler,EventStore.CursorFunction {
	/**
	 * Untyped slots whose meaning depends on which interface method is called. The constructor
	 * stores them in argument order.
	 */
	public final Object client,list,session;

	/**
	 * Reads every remaining row and appends one PersistedEvent per row to the caller's list,
	 * keeping cursor order. Column layout: 0 id, 1 transport name, 2 event millis, 3 uptime
	 * millis, 4 encoding name, 5 inline payload bytes, 6 optional code, 7 inline flag.
	 */
	@Override
	public final Object apply(Object obj) {
		EventStore eventStore = (EventStore)client;
		List result = (List)list;
		TransportContext context = (TransportContext)session;
		Cursor cursor = (Cursor)obj;
		Encoding defaultEncoding = EventStore.DEFAULT_TAG;
		while (cursor.moveToNext()) {
			long cursorId = cursor.getLong(0);
			// Any nonzero flag in column 7 means the payload bytes sit inline in column 5. Zero
			// means they must be gathered from event_payloads.
			int fromBundle = cursor.getInt(7)!=0? 1:0;
			EventInternal.Builder dataBuilder = EventInternal.builder();
			dataBuilder.setTransportName(cursor.getString(1));
			dataBuilder.setEventMillis(cursor.getLong(2));
			dataBuilder.setUptimeMillis(cursor.getLong(3));
			if (fromBundle != 0) {
				String text = cursor.getString(4);
				// A null encoding name falls back to EventStore.DEFAULT_TAG.
				Encoding encoding = text == null ? EventStore.DEFAULT_TAG : Encoding.of(text);
				EncodedPayload payload = new EncodedPayload(encoding,cursor.getBlob(5));
				dataBuilder.setEncodedPayload(payload);
			} else {
				// Encoding is resolved the same way as in the inline branch. Only the source of
				// the bytes differs.
				String text = cursor.getString(4);
				Encoding encoding = text == null ? EventStore.DEFAULT_TAG : Encoding.of(text);
				// payload bytes are stored separately in chunks
				Cursor payloadCursor = eventStore.getDatabase().query("event_payloads",
						new String[]{"bytes"},
						"event_id = ?",
						new String[]{String.valueOf(cursorId)},
						null,
						null,
						"sequence_num"
				);
				// The payload query uses the row id from column 0. readCursor applies the given
				// function to the payload cursor to produce the joined byte array.
				byte[] bytes = (byte[]) EventStore.readCursor(payloadCursor, ResponseHelper.TRACK_FILTER);
				EncodedPayload payload = new EncodedPayload(encoding,bytes);
				dataBuilder.setEncodedPayload(payload);
			}
			// A NULL in column 6 leaves the code unset rather than 0.
			if (!cursor.isNull(6)) {
				dataBuilder.setCode(Integer.valueOf(cursor.getInt(6)));
			}
			EventInternal eventData = dataBuilder.build();
			// The event keeps its database id, so later updates or deletes can refer to the stored
			// row.
			result.add(PersistedEvent.create(cursorId,context,eventData));
		}
		return null;
	}

	/**
	 * Browse callback: only state 0 starts playback. It plays the item's title with the normalized
	 * DIDL from the Result attribute and passes the Runnable on to playUri. Other states do
	 * nothing.
	 */
	@Override
	public final void onElement(String uri, int state, Attributes attributes, Object unused, Object unused2) {
		JalrarenMediaPlayer player = (JalrarenMediaPlayer)client;
		JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem)list;
		Runnable method = (Runnable)session;
		Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
		if (state == 0) {
			player.playUri(item.title,player.normalizeDidl(attributes.getValue("Result")),false,method);
		}
	}

	public EventCursorReader(Object client, Object list, Object session) {
		this.client = client;
		this.list = list;
		this.session = session;
	}
}
