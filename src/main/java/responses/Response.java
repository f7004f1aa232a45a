package responses;

/** The response of a request. */
public interface Response {
}
