/*
 * Sends one multicast A query for a host and feeds each response into a ServiceRecord until its
 * address is filled or the time is up. It then returns the address or throws UnknownHostException.
 */
package app.mdns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Resolves a ".local" host name with one mDNS A query, waiting up to a second for the answer.
 */
public final class MdnsResolver {
    public static InetAddress resolve(String host) throws UnknownHostException {
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket();
            socket.setTimeToLive(255);
            byte[] query = MdnsPacket.buildQuery(host, 1);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName("224.0.0.251"), 5353));
            MdnsPacket.ServiceRecord record = new MdnsPacket.ServiceRecord();
            // The host is preset without a trailing dot so that parseResponse can match A answers
            // by name, because readName returns names without one.
            record.host = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
            byte[] buf = new byte[1500];
            long end = System.currentTimeMillis() + 1000;
            while (record.address == null) {
                int remaining = (int) (end - System.currentTimeMillis());
                if (remaining <= 0) {
                    break;
                }
                // The timeout shrinks to the time left, so packets about other names cannot
                // stretch the wait past one second. A timeout ends in the SocketTimeoutException
                // branch.
                socket.setSoTimeout(remaining);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                MdnsPacket.parseResponse(packet.getData(), packet.getLength(), record);
            }
            if (record.address != null) {
                return record.address;
            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        throw new UnknownHostException(host);
    }
}
