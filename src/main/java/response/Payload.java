package response;

/** The body of a response; consume reads it to the end. */
public interface Payload {
    void consume();
}
