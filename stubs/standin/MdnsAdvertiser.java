// Stand-in for AX devices' DNS-SD advertisements: a service of a given type with its TXT record
// (id, vers, zones, model, project, slave...), and any more added, answered by JmDNS on the given
// address.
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
        add(type, name, port, txt);
    }

    /** One more device's service on the same responder. */
    public void add(String type, String name, int port, Map<String, String> txt) throws IOException {
        jmdns.registerService(ServiceInfo.create(type + ".local.", name, port, 0, 0, txt));
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }
}
