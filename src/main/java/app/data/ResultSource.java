package app.data;

/** A source that a ValueRunner producer asks for its result. */
public interface ResultSource {
    Object createResult();
}
