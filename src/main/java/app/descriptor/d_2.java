package app.descriptor;

import java.io.IOException;

/** Writes an object's fields into a context (Firebase ObjectEncoder). */
public interface d_2<T> {
    void a(T object, e_2 context) throws IOException;
}
