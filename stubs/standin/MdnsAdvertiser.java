// Stand-in for an AX device's DNS-SD advertisement: one service of a given type with its TXT
// record (id, vers, zones, model, project, slave...), answered by JmDNS on the given address.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class MdnsAdvertiser implements AutoCloseable {
    private final JmDNS jmdns;

    /** type without domain, e.g. "_ax-ctrl._tcp". */
    public MdnsAdvertiser(InetAddress address, String type, String name, int port, Map<String, String> txt) throws IOException {
        jmdns = JmDNS.create(address, name);
        jmdns.registerService(ServiceInfo.create(type + ".local.", name, port, 0, 0, txt));
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }
}
