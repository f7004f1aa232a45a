/*
 * Writes objects as JSON through android.util.JsonWriter. encodeValue picks a form by type: null,
 * numbers, arrays, collections and string-keyed maps are written directly. Other objects go to an
 * encoder found by exact class in objectEncoders (wrapped in a JSON object) or in valueEncoders
 * (written bare). After those come enums by name, and finally fallbackEncoder inside an object.
 * Encoders write back into this writer through d, e, b, a and c, which each return the writer for
 * chaining, and named members pass through encodeField's null rule.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import app.descriptor.b_2;
import app.descriptor.FieldDescriptor;
import app.descriptor.d_2;
import app.descriptor.e_2;
import app.descriptor.f_2;
import app.descriptor.g_2;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public final class JsonValueWriter implements e_2, g_2 {
    public final JsonWriter writer;
    public final Map<Class<?>, d_2<?>> objectEncoders;
    public final Map<Class<?>, f_2<?>> valueEncoders;
    public final d_2<Object> fallbackEncoder;
    public final boolean ignoreNullValues;
    /**
     * Once this is false, checkActive throws. Most writes call it first.
     */
    public boolean active = true;

    public JsonValueWriter(Writer writer, Map<Class<?>, d_2<?>> objectEncoders,
                           Map<Class<?>, f_2<?>> valueEncoders,
                           d_2<Object> fallbackEncoder,
                           boolean ignoreNullValues) {
        this.writer = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    @Override
    public final e_2 d(FieldDescriptor field, Object value) throws IOException {
        // Object-valued fields get the same null handling and type dispatch as map entries.
        return encodeField(field.name, value);
    }

    @Override
    public final e_2 e(FieldDescriptor field, long value) throws IOException {
        String fieldName = field.name;
        checkActive();
        writer.name(fieldName);
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final e_2 b(FieldDescriptor field, int value) throws IOException {
        String fieldName = field.name;
        checkActive();
        writer.name(fieldName);
        checkActive();
        // The int is widened and written as a JSON number, like the long overload.
        writer.value((long) value);
        return this;
    }

    @Override
    public final g_2 a(String value) throws IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final g_2 c(boolean value) throws IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    public final JsonValueWriter encodeField(String name, Object obj) throws IOException {
        // With ignoreNullValues set, a null value drops the whole member, name included. Otherwise
        // the name is written followed by JSON null.
        if(ignoreNullValues) {
            if(obj == null) {
                return this;
            }
            checkActive();
            writer.name(name);
            return encodeValue(obj);
        }
        checkActive();
        writer.name(name);
        if(obj == null) {
            writer.nullValue();
            return this;
        }

        return encodeValue(obj);
    }

    public final JsonValueWriter encodeValue(Object obj) throws IOException {
        // Nulls reaching here are always written as JSON null, so array and collection elements
        // keep their positions even with ignoreNullValues.
        if(obj == null) {
            writer.nullValue();
            return this;
        }

        if(obj instanceof Number) {
            writer.value((Number)obj);
            return this;
        }

        if(obj.getClass().isArray()) {
            // A byte array becomes one Base64 string without line breaks rather than a JSON array.
            // For example, {1, 2, 3} becomes "AQID".
            if(obj instanceof byte[]) {
                byte[] value = (byte[])obj;
                checkActive();
                writer.value(Base64.encodeToString(value, Base64.NO_WRAP));
                return this;
            }

            writer.beginArray();

            // Primitive arrays are written element by element. Number[] and other object arrays
            // recurse, so each element gets the full dispatch.
            if(obj instanceof int[]) {
                for(int e : (int[]) obj) {
                    writer.value(e);
                }
            } else if(obj instanceof long[]) {
                for(long e : (long[]) obj) {
                    checkActive();
                    writer.value(e);
                }
            } else if(obj instanceof double[]) {
                for(double e : (double[]) obj) {
                    writer.value(e);
                }
            } else if(obj instanceof boolean[]) {
                for(boolean e : (boolean[]) obj) {
                    writer.value(e);
                }
            } else if(obj instanceof Number[]) {
                for(Number e : (Number[])obj) {
                    encodeValue(e);
                }
            } else {
                for(Object o : (Object[])obj) {
                    encodeValue(o);
                }
            }

            writer.endArray();
            return this;
        }

        if(obj instanceof Collection) {
            Collection<?> collection = (Collection<?>)obj;
            writer.beginArray();
            for(Object o : collection) {
                encodeValue(o);
            }
            writer.endArray();
            return this;
        }

        if(obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)obj;
            writer.beginObject();
            for(Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                try {
                    // Entries go through encodeField, so null values follow the ignoreNullValues
                    // rule. A non-String key fails the cast and is rethrown wrapped in b_2, naming
                    // the key and its class.
                    encodeField((String)key, entry.getValue());
                } catch(ClassCastException exception) {
                    throw new b_2(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key,
                            key.getClass()), exception);
                }
            }
            writer.endObject();
            return this;
        }

        // Lookup uses the exact runtime class, so a subclass does not match an encoder registered
        // for its parent.
        d_2<Object> objectEncoder = (d_2<Object>) objectEncoders.get(obj.getClass());
        if(objectEncoder != null) {
            writer.beginObject();
            objectEncoder.a(obj, this);
            writer.endObject();
            return this;
        }

        // A value encoder writes a bare value, so no object braces surround it.
        f_2<Object> valueEncoder = (f_2<Object>) valueEncoders.get(obj.getClass());
        if(valueEncoder != null) {
            valueEncoder.a(obj, this);
            return this;
        }

        if(obj instanceof Enum<?>) {
            // Enums are written with name(), not toString().
            String value = ((Enum) obj).name();
            checkActive();
            writer.value(value);
            return this;
        }

        // Anything not matched above ends here, with the fallback encoder writing inside a new
        // JSON object.
        d_2<Object> propertyEncoder = fallbackEncoder;
        writer.beginObject();
        propertyEncoder.a(obj, this);
        writer.endObject();
        return this;
    }

    public final void checkActive() {
        if(!active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}
