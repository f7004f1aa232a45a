package app.dns;

import java.nio.charset.StandardCharsets;

/**
 * A question or resource record: name and record type mnemonic ("A", "SRV"...).
 */
public final class DnsRecord {
    public final String name;
    public final String type;

    public DnsRecord(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Bytes the record takes as a question: the labels with their length bytes, the root byte,
     * type and class.
     */
    public final int encodedLength() {
        int length = 1 + 4;
        for (String label : name.split("\\.")) {
            if (label.length() > 0) {
                length += 1 + label.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return length;
    }
}
