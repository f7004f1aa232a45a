/*
 * Serves as two unrelated callbacks through the same pair of untyped fields, which each method
 * casts its own way. As an XML element handler, owner is a Sonos applet and request an item tag.
 * As a cursor function, owner is an EventStore, request a TransportContext, and apply receives the
 * open database. The apply path loads a batch of events for the context, then their metadata rows,
 * and rebuilds each event with its metadata attached.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalraren.mobile.Applets.Impl.Sonos;

import app.http.XmlElementHandler;
import app.persistence.EventStore;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.jar.Attributes;

public final class EventQueryTask implements XmlElementHandler, EventStore.CursorFunction {
	public final Object owner;
	public final Object request;

	//****************************************************************************************

	public EventQueryTask(Object owner, Object request) {
		this.owner = owner;
		this.request = request;
	}

	@Override
	public final void onElement(String s, int errorCode, Attributes attributes, Object object1, Object object2) {
		Sonos sonos = (Sonos) owner;
		Sonos.ItemTag tag = (Sonos.ItemTag) request;
		byte[] flags = Sonos.axrMarker;

		// Only error code 0 forwards the tag's object id; any other code is dropped without
		// notice.
		if (errorCode == 0) {
			sonos.dispatchToActiveService(tag.objectId);
		}
	}

	@Override
	public final Object apply(Object obj) {
		EventStore s = (EventStore) owner;
		TransportContext context = (TransportContext) request;
		SQLiteDatabase database = (SQLiteDatabase) obj;
		Encoding eventlogtag = EventStore.DEFAULT_TAG;
		ArrayList<PersistedEvent> events = new ArrayList<PersistedEvent>();
		// With no id for the context, events stays empty and the metadata query below still runs,
		// with an empty "IN ()" list.
		Long object = s.findContextId(database, context);
		if (object != null) {
			// The limit is loadBatchSize as a string, so at most that many rows are read.
			// EventCursorReader decodes them into events.
			Cursor cursor = database.query(
											"events",
											new String[] { "_id", "transport_name", "timestamp_ms", "uptime_ms",
													"payload_encoding", "payload", "code", "inline" },
											"context_id = ?",
											new String[] { object.toString() },
											null,
											null,
											null,
											String.valueOf(s.loadBatchSize));
			EventStore.readCursor(cursor, new EventCursorReader(s, events, context));
		}
		HashMap<Object, Object> hashmap = new HashMap<Object, Object>();
		// Builds the id list. For example, ids 4, 7 and 9 give "event_id IN (4,7,9)", and no comma
		// follows the last id.
		StringBuilder stringbuilder = new StringBuilder("event_id IN (");
		for (int i = 0; i < events.size(); i++) {
			PersistedEvent storedevent = (PersistedEvent) events.get(i);
			stringbuilder.append(storedevent.getId());
			if (i < events.size() - 1)
				stringbuilder.append(',');
		}
		stringbuilder.append(')');
		Cursor cursor1 = database.query("event_metadata", new String[] { "event_id", "name", "value" },
				stringbuilder.toString(), null, null, null, null);
		// The lookups below use Long keys and cast each value to a Set of EventMetadata, so
		// CallbackAdapter must fill the map that way.
		EventStore.readCursor(cursor1, new CallbackAdapter(hashmap));
		for (ListIterator<PersistedEvent> it = events.listIterator(); it.hasNext();) {
			PersistedEvent storedevent1 = it.next();
			if (hashmap.containsKey(Long.valueOf(storedevent1.getId()))) {
				EventInternal.Builder builder = storedevent1.getEvent().toBuilder();
				for (EventStore.EventMetadata eventmetadata1 : (Set<EventStore.EventMetadata>) hashmap.get(Long
						.valueOf(storedevent1.getId()))) {
					builder.addMetadata(eventmetadata1.name, eventmetadata1.value);
				}

				// The event is rebuilt rather than changed, and it.set swaps it in place so list
				// order is kept. Events with no metadata are left as loaded.
				it.set(PersistedEvent.create(storedevent1.getId(), storedevent1.getTransportContext(), builder.build()));
			}
		}

		return events;
	}
}
