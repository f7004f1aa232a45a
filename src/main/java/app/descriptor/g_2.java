package app.descriptor;

import java.io.IOException;

/** Takes a single value being encoded (Firebase ValueEncoderContext). */
public interface g_2 {
    g_2 a(String value) throws IOException;

    g_2 c(boolean value) throws IOException;
}
