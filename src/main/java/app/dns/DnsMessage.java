package app.dns;

import java.util.ArrayList;
import java.util.Random;

/**
 * A query for the address (A record) of one name, with a random transaction id.
 */
public final class DnsMessage {
    public final short id = (short) new Random().nextInt(0x10000);
    public final ArrayList<DnsRecord> questions = new ArrayList<DnsRecord>();
    public final ArrayList<DnsRecord> answers = new ArrayList<DnsRecord>();

    public DnsMessage(String name) {
        questions.add(new DnsRecord(name, "A"));
    }
}
