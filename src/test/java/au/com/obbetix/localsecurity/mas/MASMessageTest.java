/*
 * Checks that MASMessage builds and parses messages, flags a changed byte as a bad checksum and
 * classifies foreign bytes. It then checks how MASUDPBroadcast reads a discovery reply. For
 * discovery, a helper binds the discovery port itself and answers one echo from a thread with a
 * chosen reply. A test can thus feed a good or a bad checksum and see what the shared
 * MASUDPBroadcast instance keeps.
 */
package au.com.obbetix.localsecurity.mas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.com.obbetix.util.CRC32Utils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class MASMessageTest {

    @Test
    public void aBuiltMessageParsesBackAndAChangedByteIsABadCrc() {
        // A REQ_LOGON with two parameters. A new message has an empty session id, which is checked
        // after parsing.
        MASMessage sent = new MASMessage(MASMessage.MessageType.REQ_LOGON, "CONNECT TWO".getBytes(), "key|1".getBytes());
        byte[] data = sent.getMessageData();
        // The decimal checksum text comes first, so once the flipped high bit is undone, the first
        // byte is a digit or the minus sign of a negative CRC.
        assertTrue("encrypted: the checksum's digits have their high bit flipped", Character.isDigit((data[0] & 0xFF) ^ 0x80) || ((data[0] & 0xFF) ^ 0x80) == '-');
        MASMessage received = new MASMessage(data);
        assertEquals(MASMessage.MessageType.REQ_LOGON, received.getMessageType());
        assertEquals(sent.getProcessID(), received.getProcessID());
        assertEquals(sent.getMessageID(), received.getMessageID());
        assertArrayEquals(new byte[0], received.getSessionID());
        assertEquals(2, received.getParametersCount());
        assertArrayEquals("CONNECT TWO".getBytes(), received.getParameters()[0]);
        assertArrayEquals("key|1".getBytes(), received.getParameters()[1]);

        // Flipping the lowest bit of the last byte leaves the message parseable, but the checksum
        // no longer matches, so the type becomes REQ_BADCRC rather than an exception.
        data[data.length - 1] ^= 0x01;
        assertEquals(MASMessage.MessageType.REQ_BADCRC, new MASMessage(data).getMessageType());
    }

    @Test
    public void garbageIsUnknownAndTheIdentifierMarksAServerMessage() {
        // Bytes that don't parse give REQ_UNKNOWN rather than an exception.
        assertEquals(MASMessage.MessageType.REQ_UNKNOWN, new MASMessage("not a message at all".getBytes()).getMessageType());

        byte[] identifier = {(byte) 0xDB, (byte) 0xAC, (byte) 0xE9, (byte) 0xFF, (byte) 0xD6, (byte) 0xFB, (byte) 0xDE, (byte) 0x30, (byte) 0x40, (byte) 0xDE};
        // The identifier is followed by five zero bytes; encrypted, this parses as a server
        // message with no parameters.
        byte[] message = new byte[identifier.length + 5];
        System.arraycopy(identifier, 0, message, 0, identifier.length);
        MASMessage serverMessage = new MASMessage(new Encryption().encrypt(message));
        assertEquals(MASMessage.MessageType.REQ_SERVER_MESSAGE, serverMessage.getMessageType());
        assertEquals(0, serverMessage.getParametersCount());
    }

    /**
     * Answers the next discovery echo on UDP port 49997 with the given plain reply.
     */
    private static boolean discoverWithReply(String reply) throws Exception {
        // Binds the same loopback UDP port that MASStandInServer answers on. The
        // try-with-resources closes it only after the answering thread has been joined.
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 49997))) {
            // Answers exactly one request. Any failure ends the thread with an
            // IllegalStateException, and discovery then sees no reply.
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
                    server.receive(request);
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    // Frames the encrypted reply with the client's own writeFrame, the same form
                    // MASStandInServer sends.
                    MASClient.writeFrame(frame, new Encryption().encrypt(reply.getBytes()));
                    server.send(new DatagramPacket(frame.toByteArray(), frame.size(), request.getSocketAddress()));
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
            });
            answer.start();
            // The socket is bound before discovery starts, so the echo can't arrive before
            // anything listens.
            boolean online = MASUDPBroadcast.getInstance().isMASOnLine();
            answer.join();
            return online;
        }
    }

    /**
     * Prepends the signed decimal CRC of the body and a tab, the layout a discovery reply carries.
     */
    private static String withCrc(String body) {
        return new CRC32Utils().getCRC(body.getBytes()) + "\t" + body;
    }

    @Test
    public void discoveryChecksTheCrcAndShiftsANegativePort() throws Exception {
        // 50000 exceeds 32767, so as a signed 16-bit value it is -15536. Discovery shifts it back
        // by 65536: -15536 + 65536 = 50000.
        assertTrue(discoverWithReply(withCrc("127.0.0.1\t-15536")));
        assertEquals("127.0.0.1", MASUDPBroadcast.getInstance().getMASIPAddress());
        assertEquals(50000, MASUDPBroadcast.getInstance().getMASPort());

        // 12345 is not the checksum of the rest, so the reply is rejected. The port from the
        // earlier reply stays, because the singleton keeps it.
        assertFalse(discoverWithReply("12345\t127.0.0.2\t40000"));
        assertEquals(50000, MASUDPBroadcast.getInstance().getMASPort());
    }
}
