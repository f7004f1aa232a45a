package app.descriptor;

import java.io.IOException;

/** Takes the fields of an object being encoded (Firebase ObjectEncoderContext). */
public interface e_2 {
    e_2 d(FieldDescriptor field, Object value) throws IOException;

    e_2 e(FieldDescriptor field, long value) throws IOException;

    e_2 b(FieldDescriptor field, int value) throws IOException;
}
