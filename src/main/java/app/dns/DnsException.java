package app.dns;

import java.io.IOException;

/**
 * A DNS message that cannot be encoded.
 */
public final class DnsException extends IOException {
    public DnsException(String message) {
        super(message);
    }
}
