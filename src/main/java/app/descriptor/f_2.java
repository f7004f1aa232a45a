package app.descriptor;

import java.io.IOException;

/** Writes an object as a single value (Firebase ValueEncoder). */
public interface f_2<T> {
    void a(T object, g_2 context) throws IOException;
}
