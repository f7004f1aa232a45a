package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stands in for an ONVIF camera joining the network: it announces itself with a WS-Discovery Hello
 * (SOAP 1.2 over UDP to port 3702) carrying its endpoint address, its NetworkVideoTransmitter type,
 * its scopes and the URL of its device service.
 */
public final class OnvifCameraAnnouncer implements AutoCloseable {
    public final DatagramSocket socket;
    public final String endpoint = "urn:uuid:" + UUID.randomUUID();
    public final String xAddr;
    int messageNumber;

    public OnvifCameraAnnouncer(String xAddr) throws IOException {
        this.xAddr = xAddr;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    public void hello(InetAddress to, int port) throws IOException {
        String message = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<s:Header><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello</a:Action>"
                + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
                + "<d:AppSequence d:InstanceId=\"1\" d:MessageNumber=\"" + ++messageNumber + "\"/></s:Header>"
                + "<s:Body><d:Hello><a:EndpointReference><a:Address>" + endpoint + "</a:Address></a:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/Camera</d:Scopes>"
                + "<d:XAddrs>" + xAddr + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:Hello></s:Body></s:Envelope>";
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to, port));
    }

    @Override
    public void close() {
        socket.close();
    }
}
