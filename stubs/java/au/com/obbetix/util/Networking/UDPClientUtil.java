/*
 * Stand-in for the maker's library class of this name, which no package registry serves. Where
 * the maker's broadcasts on the network, this one sends to the address in the system property
 * au.com.obbetix.util.Networking.UDPClientUtil.address, the loopback address when it is unset.
 */
package au.com.obbetix.util.Networking;

import au.com.obbetix.util.ByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends one framed datagram to a port and waits for the framed reply.
 */
public class UDPClientUtil {
    private static final String addressProperty = UDPClientUtil.class.getName() + ".address";

    private final int port;
    private final byte[] start;
    private final byte[] end;
    private final DatagramSocket socket;

    public UDPClientUtil(int port, byte[] start, byte[] end, int timeoutMillis) throws IOException {
        this.port = port;
        this.start = start;
        this.end = end;
        this.socket = new DatagramSocket();
        this.socket.setSoTimeout(timeoutMillis);
    }

    /**
     * Sends the message between the start and end bytes, and returns the bytes between them in the
     * reply; empty when no reply came in time.
     */
    public byte[] sendMessageAndWait(byte[] message) throws IOException {
        ByteBuffer frame = new ByteBuffer();
        frame.append(start);
        frame.append(message);
        frame.append(end);
        String address = System.getProperty(addressProperty);
        InetAddress target = address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
        socket.send(new DatagramPacket(frame.getBytes(), frame.length(), target, port));

        DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            return new byte[0];
        }
        ByteBuffer received = new ByteBuffer();
        received.append(Arrays.copyOf(reply.getData(), reply.getLength()));
        byte[] afterStart = received.getNorthItem(start, 1);
        if (afterStart == null) {
            return new byte[0];
        }
        ByteBuffer body = new ByteBuffer();
        body.append(afterStart);
        return body.getNorthItem(end, 1) == null ? new byte[0] : body.getNorthItem(end, 0);
    }

    public void disconnect() {
        socket.close();
    }
}
