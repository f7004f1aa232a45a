package app.tasks;

import android.database.Cursor;
import android.graphics.Bitmap;

import app.http.XmlElementHandler;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.jar.Attributes;

/**
 * b() turns event rows into the result list. onEndElement instead treats the three fields as a
 * player, an item and a Runnable.
 */
public final class EventCursorReader implements XmlElementHandler,v2.k_2.a_2 {
	public final Object client,list,session;

	@Override
	public final Object b(Object obj) {
		v2.k_2 eventStore = (v2.k_2)client;
		List result = (List)list;
		q2.i_2 context = (q2.i_2)session;
		Cursor cursor = (Cursor)obj;
		n2.b_2 defaultEncoding = v2.k_2.r;
		while (cursor.moveToNext()) {
			long cursorId = cursor.getLong(0);
			// A nonzero column 7 means the payload is stored inline in column 5. Otherwise it is
			// read from event_payloads.
			int fromBundle = cursor.getInt(7)!=0? 1:0;
			q2.a_2.b_2 dataBuilder = new q2.a_2.b_2();
			dataBuilder.f = new HashMap<>();
			dataBuilder.g(cursor.getString(1));
			dataBuilder.f(cursor.getLong(2));
			dataBuilder.h(cursor.getLong(3));
			if (fromBundle != 0) {
				String text = cursor.getString(4);
				// A null encoding name falls back to v2.k_2.r.
				n2.b_2 encoding = text == null ? v2.k_2.r : new n2.b_2(text);
				q2.e_2 payload = new q2.e_2(encoding,cursor.getBlob(5));
				dataBuilder.e(payload);
			} else {
				String text = cursor.getString(4);
				n2.b_2 encoding = text == null ? v2.k_2.r : new n2.b_2(text);
				// payload bytes are stored separately in chunks
				Cursor payloadCursor = eventStore.g().query("event_payloads",
						new String[]{"bytes"},
						"event_id = ?",
						new String[]{String.valueOf(cursorId)},
						null,
						null,
						"sequence_num"
				);
				byte[] bytes = (byte[]) v2.k_2.t(payloadCursor, ResponseHelper.TRACK_FILTER);
				q2.e_2 payload = new q2.e_2(encoding,bytes);
				dataBuilder.e(payload);
			}
			// A NULL in column 6 leaves b unset rather than 0.
			if (!cursor.isNull(6)) {
				dataBuilder.b = Integer.valueOf(cursor.getInt(6));
			}
			q2.f_2 eventData = dataBuilder.c();
			result.add(new v2.b_2(cursorId,context,eventData));
		}
		return null;
	}

	@Override
	public final void onElement(String uri, int state, Attributes attributes, Object unused, Object unused2) {
		JalrarenMediaPlayer player = (JalrarenMediaPlayer)client;
		JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem)list;
		Runnable method = (Runnable)session;
		Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
		if (state == 0) {
			// Only state 0 starts playback. item.title is passed as the URI.
			player.playUri(item.title,player.normalizeDidl(attributes.getValue("Result")),false,method);
		}
	}

	public EventCursorReader(Object client, Object list, Object session) {
		this.client = client;
		this.list = list;
		this.session = session;
	}
}
