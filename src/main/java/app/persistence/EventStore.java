package app.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.tasks.ResultHandler;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.util.ArrayList;

/** The SQLite store of events waiting to be sent (datatransport SQLiteEventStore): the members its cursor steps use. */
public final class EventStore {
    public static final Encoding DEFAULT_TAG = Encoding.of("proto");

    public final SQLiteDatabase database;
    public final int loadBatchSize;

    public EventStore(SQLiteDatabase database, int loadBatchSize) {
        this.database = database;
        this.loadBatchSize = loadBatchSize;
    }

    /** One step over a cursor or the database. */
    public interface CursorFunction {
        Object apply(Object obj);
    }

    /** One name/value pair of an event's metadata. */
    public static final class EventMetadata {
        public final String name;
        public final String value;

        public EventMetadata(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Runs the step over the cursor and closes it. */
    public static Object readCursor(Cursor cursor, CursorFunction function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** The row id of the context in transport_contexts, or null. */
    public Long findContextId(SQLiteDatabase db, TransportContext context) {
        StringBuilder selection = new StringBuilder("backend_name = ? and priority = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(context.getBackendName());
        args.add(String.valueOf(PriorityMapping.toInt(context.getPriority())));
        if (context.getExtras() != null) {
            selection.append(" and extras = ?");
            args.add(Base64.encodeToString(context.getExtras(), Base64.DEFAULT));
        } else {
            selection.append(" and extras is null");
        }
        return (Long) readCursor(db.query("transport_contexts", new String[] { "_id" }, selection.toString(),
                args.toArray(new String[0]), null, null, null), ResultHandler.CURSOR_FIRST_LONG);
    }
}
