package au.com.obbetix.localsecurity.mas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A TCP connection to the licence server. Each message travels between the start bytes 01 05 02
 * and the end bytes 01 05 03, as the UDP discovery messages do.
 */
class MASClient {

    private static Logger log = Logger.getLogger(MASClient.class);
    private static final byte[] masStartDelimiter = {0x01, 0x05, 0x02};
    private static final byte[] masEndDelimiter = {0x01, 0x05, 0x03};
    private static final int timeoutMillisecond = 5000;
    private String masAddress;
    private int masPort;
    private Socket socket;

    MASClient(String masAddress, int masPort) {
        this.masAddress = masAddress;
        this.masPort = masPort;
    }

    /**
     * Opens the connection unless it is open already. A failure is logged and leaves the client
     * not connected.
     */
    void connect() {
        if (isConnected()) {
            return;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(masAddress, masPort), timeoutMillisecond);
            socket.setSoTimeout(timeoutMillisecond);
        } catch (IOException exception) {
            log.debug("Failed to connect to " + masAddress + ":" + masPort + " - " + exception.getMessage());
            close();
        }
    }

    boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Returns the server's reply, or null when none came in time or the connection broke; a
     * broken connection is closed.
     */
    MASMessage sendMessageAndWait(MASMessage message) {
        try {
            writeFrame(socket.getOutputStream(), message.getMessageData());
            byte[] reply = readFrame(socket.getInputStream());
            if (reply != null) {
                return new MASMessage(reply);
            }
        } catch (IOException exception) {
            log.debug(exception.getMessage());
        }
        close();
        return null;
    }

    /**
     * Ends the conversation, and with it any logon session it holds.
     */
    void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException exception) {
            log.debug(exception.getMessage());
        }
    }

    void disconnect() {
        close();
    }

    static void writeFrame(OutputStream out, byte[] data) throws IOException {
        out.write(masStartDelimiter);
        out.write(data);
        out.write(masEndDelimiter);
        out.flush();
    }

    /**
     * Skips to the start bytes and returns what comes before the end bytes; null when the stream
     * ends first.
     */
    static byte[] readFrame(InputStream in) throws IOException {
        byte[] lastThree = new byte[3];
        ByteArrayOutputStream frame = null;
        for (int next = in.read(); next != -1; next = in.read()) {
            lastThree = new byte[]{lastThree[1], lastThree[2], (byte) next};
            if (frame == null) {
                if (Arrays.equals(lastThree, masStartDelimiter)) {
                    frame = new ByteArrayOutputStream();
                    lastThree = new byte[3];
                }
            } else {
                frame.write(next);
                if (Arrays.equals(lastThree, masEndDelimiter)) {
                    return Arrays.copyOf(frame.toByteArray(), frame.size() - masEndDelimiter.length);
                }
            }
        }
        return null;
    }
}
