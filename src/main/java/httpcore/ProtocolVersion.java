package httpcore;

/** A protocol name and version, e.g. HTTP/1.1 (HttpCore ProtocolVersion). */
public class ProtocolVersion {
    public final String protocol;
    public final int major;
    public final int minor;

    public ProtocolVersion(String protocol, int major, int minor) {
        this.protocol = protocol;
        this.major = major;
        this.minor = minor;
    }
}
