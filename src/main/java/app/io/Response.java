package app.io;

/** A response whose body must be closed. */
public interface Response {
    void close();
}
