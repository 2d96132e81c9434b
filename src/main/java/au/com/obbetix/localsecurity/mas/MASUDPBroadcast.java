package au.com.obbetix.localsecurity.mas;

import au.com.obbetix.util.ByteBuffer;
import au.com.obbetix.util.CRC32Utils;
import au.com.obbetix.util.Networking.UDPClientUtil;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The MASUDPBroadcast class is responsible for sending a UDP over the LAN
 * to find out if the MAS is on line.
 */

public class MASUDPBroadcast
{
    static Logger log = Logger.getLogger(MASUDPBroadcast.class);

    // 1 second
    private final static int timeoutMillisecond = 1000;

    // UDP port
    private final static int serverUDPPort = 49997;

    // Used for parsing the UDP message
    private final static byte[] masFieldDelimiter = { 0x09 };

    // Helps recognise the end of the UDP message
    private final static byte[] masEndDelimiter = { 0x01, 0x05, 0x03 };

    // Helps recognise the beginning of the UDP message
    private final static byte[] masStartDelimiter = { 0x01, 0x05, 0x02 };

    /**
     * Created eagerly, so every caller of getInstance shares the same instance and the last-found
     * IP and port.
     */
    private static MASUDPBroadcast masUDPBroadcast = new MASUDPBroadcast();

    // Find out the MAS IP address and port in the UDP message
    private int  masPort;
    private String masIp;

    /**
     * Return the singleton instance for this class.
     *
     * @return instance
     */

    public static MASUDPBroadcast getInstance()
    {
        return masUDPBroadcast;
    }

    /**
     * Constructor.
     */

    MASUDPBroadcast()
    {
    }

    /**
     * Send the MAS UDP broadcast, and return an indicator to say
     * if it has been found.
     *
     * @return result
     */

    public boolean isMASOnLine()
    {
        UDPClientUtil masUDPClient = null;
        boolean result;

        try
        {
            // Send a UDP broadcast message
            byte parameters[] = new byte[0];
            // An echo request carrying a single empty parameter.
            MASMessage masMessage = new MASMessage(MASMessage.MessageType.REQ_ECHO, new byte[][]{parameters});
            byte[] message = masMessage.getMessageData();

            // Record the port to send on, and how to find the beginning and end of a message
            masUDPClient = new UDPClientUtil(serverUDPPort, masStartDelimiter, masEndDelimiter, timeoutMillisecond);

            // Send the message
            log.info("Send the MAS UDP message.");
            byte response[] = masUDPClient.sendMessageAndWait(message);
            // This only runs on the success path. If sending throws, the client is disconnected in
            // the catch block instead.
            masUDPClient.disconnect();

            // Parse the message if we got one, otherwise it's not valid
            if ((response != null) && (response.length > 0))
                result = parseMessage(response);
            else
                result = false;
        }
        catch (Exception exception)
        {
            log.debug(exception.getMessage());
            log.info("The MAS UDP message failed to receive a response: " + exception.getMessage());
            if (masUDPClient != null)
                masUDPClient.disconnect();
            result = false;
        }

        // masIp and masPort are still logged when result is false. They then hold the values from
        // an earlier successful parse, or null and 0 if none.
        log.info("MAS Found: " + result + ", MAS IP: " + masIp + ", MAS port: " + masPort);

        // Return whether we found it or not
        return result;
    }

    /**
     * Return the IP address of the MAS server.
     *
     * @return masIp - MAS IP address
     */

    public String getMASIPAddress()
    {
        return masIp;
    }

    /**
     * Return the port that the MAS server is listening on.
     *
     * @return masPort - MAS port number
     */

    public int getMASPort()
    {
        return masPort;
    }

    /**
     * Parse the message sent back from the MAS via the UDP broadcast.
     *
     * @param data    - the message from the MAS
     * @return result - true if we got a valid message back, otherwise false
     */

    private boolean parseMessage(byte[] data)
    {
        Validate.notNull(data, "messageData cannot be null.");
        boolean result;

        try
        {
            // Decrypt the message
            Encryption masEncryption = new Encryption();
            // The reply is decrypted before splitting, because the delimiters and checksum are
            // only readable in plain text.
            data = masEncryption.decrypt(data);

            // Get the CRC checksum
            ByteBuffer byteBuffer = new ByteBuffer();
            byteBuffer.append(data);

            // Verify the checksum
            byte[] checkSumBytes = byteBuffer.getNorthItem(masFieldDelimiter, 0);
            // The first field is the checksum in decimal text. Non-numeric text throws, is caught
            // below, and gives false.
            int checkSum = Integer.parseInt(new String(checkSumBytes));
            // The CRC covers everything after the first delimiter. For example, a 5-digit checksum
            // means bytes from offset 6 to the end are checked.
            byte[] messageCheckSumBytes = byteBuffer.getBytes(checkSumBytes.length + masFieldDelimiter.length,
                    byteBuffer.length() - checkSumBytes.length - masFieldDelimiter.length);
            CRC32Utils crc32 = new CRC32Utils();
            int messageCheckSum = crc32.getCRC(messageCheckSumBytes);

            // On a mismatch, masIp and masPort keep their previous values.
            if (messageCheckSum != checkSum)
            {
                result = false;
            }
            else
            {
                // Get the IP address of the MAS
                masIp = new String(byteBuffer.getNorthItem(masFieldDelimiter, 1));

                // Get the port the MAS is listening on
                String port = new String(byteBuffer.getNorthItem(masFieldDelimiter, 2));
                int temp = Integer.parseInt(port);
                // Negative values are treated as a signed 16-bit port and shifted into 0-65535.
                // For example, -1 becomes 65535 and -15536 becomes 50000.
                masPort = (temp < 0)?temp + (0xFFFF + 1) : temp;
                result = true;
            }
        }
        catch (Exception e)
        {
            log.debug(e.getMessage());
            result = false;
        }

        return result;
    }
}
