// Stand-in for an ONVIF camera announcing itself by WS-Discovery (2005/04): Hello and Bye sent to
// the discovery group 239.255.255.250:3702 on the given network interface only (the loopback one in
// tests), with its endpoint address, types, scopes and XAddrs.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class WsCamera implements AutoCloseable {
    public final String endpoint = "urn:uuid:" + UUID.randomUUID();
    public final String xAddr;
    private final MulticastSocket socket;
    private int messageNumber;

    public WsCamera(NetworkInterface iface, String xAddr) throws IOException {
        this.xAddr = xAddr;
        // Bound to a random port and never read, so unlike a real WS-Discovery camera, which
        // listens on 3702 and answers Probe and Resolve, this one only sends its Hello and Bye.
        socket = new MulticastSocket(0);
        socket.setNetworkInterface(iface);
        socket.setTimeToLive(1);
    }

    private void send(String action, String body) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header><a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
                + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/" + action + "</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID()
                + "</a:MessageID><d:AppSequence InstanceId=\"1\" MessageNumber=\"" + (++messageNumber) + "\"/></s:Header><s:Body><d:" + action
                + "><a:EndpointReference><a:Address>" + endpoint + "</a:Address></a:EndpointReference>" + body + "</d:" + action + "></s:Body></s:Envelope>";
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("239.255.255.250"), 3702));
    }

    public void hello() throws IOException {
        send("Hello", "<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>onvif://www.onvif.org/type/video_encoder</d:Scopes>"
                + "<d:XAddrs>" + xAddr + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>");
    }

    public void bye() throws IOException {
        send("Bye", "");
    }

    @Override
    public void close() {
        socket.close();
    }
}
