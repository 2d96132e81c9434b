/*
 * Stand-in for the licence server (MAS), which can't be had here. It answers the discovery echo
 * and the presence probe, and refuses every other request: it never grants a licence.
 * Start it with: java -cp "target/classes:$(cat target/classpath.txt)" au.com.obbetix.localsecurity.mas.MASStandInServer [tcp port]
 */
package au.com.obbetix.localsecurity.mas;

import au.com.obbetix.util.ByteBuffer;
import au.com.obbetix.util.CRC32Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the loopback address: UDP port 49997 for the discovery echo, and a TCP port (49999
 * unless given) for the conversation.
 */
public class MASStandInServer {

    private static final int udpPort = 49997;
    private static final int defaultTcpPort = 49999;
    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final DatagramSocket udpSocket;
    private final ServerSocket tcpSocket;

    public MASStandInServer(int tcpPort) throws IOException {
        udpSocket = new DatagramSocket(new InetSocketAddress(address, udpPort));
        tcpSocket = new ServerSocket(tcpPort, 50, address);
        startDaemon(this::answerEchoes);
        startDaemon(this::acceptConnections);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : defaultTcpPort;
        new MASStandInServer(tcpPort);
        System.out.println("Licence server stand-in on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ": UDP " + udpPort + ", TCP " + tcpPort + ". It refuses every licence.");
        Thread.currentThread().join();
    }

    public void stop() throws IOException {
        udpSocket.close();
        tcpSocket.close();
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers each REQ_ECHO datagram with "crc, tab, address, tab, port", encrypted and framed.
     */
    private void answerEchoes() {
        while (!udpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                udpSocket.receive(packet);
                byte[] request = MASClient.readFrame(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                if (request == null || new MASMessage(request).getMessageType() != MASMessage.MessageType.REQ_ECHO) {
                    continue;
                }
                ByteBuffer reply = new ByteBuffer();
                reply.append((address.getHostAddress() + "\t" + tcpSocket.getLocalPort()).getBytes());
                reply.insert(0, (new CRC32Utils().getCRC(reply.getBytes()) + "\t").getBytes());
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                MASClient.writeFrame(frame, new Encryption().encrypt(reply.getBytes()));
                udpSocket.send(new DatagramPacket(frame.toByteArray(), frame.size(), packet.getSocketAddress()));
            } catch (IOException exception) {
                // closed by stop, or a datagram that could not be answered
            }
        }
    }

    private void acceptConnections() {
        while (!tcpSocket.isClosed()) {
            try {
                Socket connection = tcpSocket.accept();
                startDaemon(() -> converse(connection));
            } catch (IOException exception) {
                // closed by stop
            }
        }
    }

    /**
     * Answers REQ_TRY with REQ_TRY and every other request with REQ_REFUSE_SUBNET, until the
     * client closes the connection.
     */
    private void converse(Socket connection) {
        try (Socket socket = connection) {
            byte[] request = MASClient.readFrame(socket.getInputStream());
            while (request != null) {
                MASMessage.MessageType type = new MASMessage(request).getMessageType();
                MASMessage reply = new MASMessage(type == MASMessage.MessageType.REQ_TRY
                        ? MASMessage.MessageType.REQ_TRY : MASMessage.MessageType.REQ_REFUSE_SUBNET);
                MASClient.writeFrame(socket.getOutputStream(), reply.getMessageData());
                request = MASClient.readFrame(socket.getInputStream());
            }
        } catch (IOException exception) {
            // the client went away
        }
    }
}
