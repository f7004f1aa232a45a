/*
 * Maps a DNS record type mnemonic to its numeric code; any unlisted mnemonic gets 255, the code
 * for any type.
 */
package app.dns.types;

/**
 * Numeric codes of the record type mnemonics.
 */
public final class RecordTypes {
    public static int code(String type) {
        // A null type throws NullPointerException from the string switch.
        switch (type) {
            case "A":
                return 1;
            case "PTR":
                return 12;
            case "TXT":
                return 16;
            case "AAAA":
                return 28;
            case "SRV":
                return 33;
            default:
                return 255;
        }
    }
}
