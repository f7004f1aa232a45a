package protocol;

/** A response that a transport connection hands to its listener. */
public interface Response {
}
