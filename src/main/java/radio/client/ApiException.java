/*
 * Unchecked error thrown when a login response is unusable or rejected.
 */
package radio.client;

public final class ApiException extends RuntimeException {
    public ApiException() {
    }

    public ApiException(String s) {
        super(s);
    }
}
