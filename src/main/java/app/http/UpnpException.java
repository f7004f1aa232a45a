package app.http;

/**
 * A UPnP error raised by a hosted action; sent back as a SOAP fault.
 */
public final class UpnpException extends Exception {
    public final int errorCode;
    public final String errorDescription;

    public UpnpException(int errorCode, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }
}
