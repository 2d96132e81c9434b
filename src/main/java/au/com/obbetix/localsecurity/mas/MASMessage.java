/*
 * Encodes and decodes MAS wire messages: a tab-separated record of a decimal CRC checksum, process
 * ID, session ID, numeric type code, message ID and zero or more parameter fields, passed through
 * Encryption in both directions. The varargs constructor builds an outgoing message,
 * getMessageData serialises and encrypts it, and the byte-array constructor decrypts and parses a
 * reply, mapping its type code through MessageType. Once the input is non-null, decoding does not
 * throw: an unparseable message becomes REQ_UNKNOWN and a checksum mismatch becomes REQ_BADCRC,
 * each with empty parameters and the default IDs an outgoing message gets.
 */
package au.com.obbetix.localsecurity.mas;

import au.com.obbetix.util.ByteBuffer;
import au.com.obbetix.util.CRC32Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class MASMessage {

    private static Logger log = Logger.getLogger(MASMessage.class);
    private static final char messageDelimiter = '\t';
    private static final int microcatProcessID = 0xFF0000FF;
    /**
     * Fixed prefix compared against the first bytes of decrypted input; a match marks a server
     * message, which is not parsed further.
     */
    private static final byte[] serverMessageIdentifier = new byte[]{(byte) 0xDB, (byte) 0xAC, (byte) 0xE9, (byte) 0xFF, (byte) 0xD6, (byte) 0xFB, (byte) 0xDE, (byte) 0x30,(byte) 0x40, (byte) 0xDE};
    private int processID;
    private int messageID;
    private byte[] sessionID;
    private byte[][] parameters;
    private MessageType messageType;

    /**
     * Maps each message type to the integer code carried in the type field; codes are not
     * contiguous and some are negative, so lookup searches by code rather than by ordinal.
     */
    enum MessageType {

        REQ_TRY(0),
        REQ_LOGON(1),
        REQ_LOGOFF(2),
        REQ_HELLO(3),
        REQ_CALC(4),
        REQ_USER(5),
        REQ_LICEXC(6),
        REQ_SERVER_MESSAGE(7),
        REQ_PROFILE(10),
        REQ_ECHO(30),
        REQ_REFUSE_SUBNET(31),
        REQ_GET_PROFILES(60),
        REQ_PROFILES_HANDSHAKE1(62),
        REQ_PROFILES_HANDSHAKE2(64),
        REQ_GET_USERS(80),
        REQ_USERS_HANDSHAKE1(82),
        REQ_USERS_HANDSHAKE2(84),
        REQ_GET_DEALERINFO(90),
        REQ_INFO_HANDSHAKE1(92),
        REQ_INFO_HANDSHAKE2(94),
        REQ_RESERVELICENCES(98),

        REQ_LOGON_HANDSHAKE(-14500),

        REQ_MSG_HANDSHAKE1(-7372),
        REQ_MSG_HANDSHAKE2(-2131),

        REQ_UNKNOWN(10000),
        REQ_BADCRC(-10001);
        private int code;

        MessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the first constant whose code matches, e.g. 62 gives REQ_PROFILES_HANDSHAKE1; a
         * code with no constant, such as 12, gives REQ_UNKNOWN, so callers never receive null.
         */
        public static MessageType mapMessageType(int code) {
            for (MessageType value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return REQ_UNKNOWN;
        }
    }

    /**
     * Builds an outgoing message with an empty session ID and the default process ID; each element
     * of the parameters array becomes one field in getMessageData.
     */
    MASMessage(MASMessage.MessageType messageType, byte[]... parameters) {

        // Validate.notNull throws IllegalArgumentException, so a null array or any null element is
        // rejected here rather than during serialisation.
        Validate.notNull(parameters, "parameters cannot be null");

        for (byte[] parameter : parameters) {
            Validate.notNull(parameter, "no parameter may be null");
        }
        this.processID = microcatProcessID;
        this.sessionID = new byte[0];
        this.messageType = messageType;
        this.messageID = (int) System.currentTimeMillis() / 1000;
        this.parameters = parameters;
    }

    /**
     * Parses a received message; any exception after the null check is caught and yields
     * REQ_UNKNOWN, so callers must check getMessageType rather than catch errors.
     */
    MASMessage(byte[] messageData) {
        Validate.notNull(messageData, "messageData cannot be null.");
        try {
            //1. decrypt
            Encryption masEncryption = new Encryption();
            messageData = masEncryption.decrypt(messageData);

            //2. Have to check messageData for a server message
            ByteBuffer byteBuffer = new ByteBuffer();
            byteBuffer.append(messageData);

            byte[] msgDelimiter = new byte[]{9};
            // Reads as many leading bytes as the identifier is long; a match returns early with no
            // parameters and skips the checksum check.
            byte[] serverMessageIdentifierBytes = byteBuffer.getBytes(0, serverMessageIdentifier.length);
            boolean isEqual = Arrays.equals(serverMessageIdentifier, serverMessageIdentifierBytes);
            if (isEqual) {
                int messageLength = messageData.length - serverMessageIdentifier.length;
                byteBuffer.getBytes(serverMessageIdentifier.length, messageLength);
                this.messageType = MessageType.REQ_SERVER_MESSAGE;
                this.parameters = new byte[0][];
                this.processID = microcatProcessID;
                this.sessionID = new byte[0];
                this.messageID = (int) System.currentTimeMillis() / 1000;
                return;
            }

            //3. calc
            byte[] checkSumBytes = byteBuffer.getNorthItem(msgDelimiter, 0);
            int checkSum = Integer.parseInt(new String(checkSumBytes));

            // The CRC covers everything after the checksum field and its tab, exactly the body
            // getMessageData hashed before inserting them; for input "123\tBODY" it is taken over
            // "BODY".
            byte[] messageCheckSumBytes = byteBuffer.getBytes(checkSumBytes.length + msgDelimiter.length, byteBuffer.length() - checkSumBytes.length - msgDelimiter.length);
            CRC32Utils crc32 = new CRC32Utils();
            int messageCheckSum = crc32.getCRC(messageCheckSumBytes);

            //4. compare
            if (messageCheckSum == checkSum) {
                // Field indices follow the write order in getMessageData: 1 process ID, 2 session
                // ID, 3 type code, 4 message ID, and 5 onward the parameters.
                byte[] processIDBytes = byteBuffer.getNorthItem(msgDelimiter, 1);
                byte[] sessionIDBytes = byteBuffer.getNorthItem(msgDelimiter, 2);
                byte[] messageTypeBytes = byteBuffer.getNorthItem(msgDelimiter, 3);
                byte[] messageIDBytes = byteBuffer.getNorthItem(msgDelimiter, 4);


                this.sessionID = sessionIDBytes;
                this.messageID = Integer.parseInt(new String(messageIDBytes));
                this.processID = Integer.parseInt(new String(processIDBytes));
                this.messageType = MessageType.mapMessageType(Integer.parseInt(new String(messageTypeBytes)));

                // Collects parameter fields from index 5 until getNorthItem returns null, keeping
                // their order.
                List<byte[]> parameters = new ArrayList<byte[]>();
                int parameterIndex = 5;
                byte[] parameter = byteBuffer.getNorthItem(msgDelimiter, parameterIndex);
                while (parameter != null) {
                    parameters.add(parameter);
                    ++parameterIndex;
                    parameter = byteBuffer.getNorthItem(msgDelimiter, parameterIndex);
                }
                if (parameters != null && parameters.size() > 0) {
                    this.parameters = new byte[parameters.size()][];
                    for (int i = 0; i < parameters.size(); i++) {
                        this.parameters[i] = parameters.get(i);
                    }
                }
            } else {
                //5. incorrect
                this.messageType = MessageType.REQ_BADCRC;
                this.parameters = new byte[0][];
                this.processID = microcatProcessID;
                this.sessionID = new byte[0];
                this.messageID = (int) System.currentTimeMillis() / 1000; 
                return;
            }
        } catch (Exception ex) {
            this.messageType = MessageType.REQ_UNKNOWN;
            this.parameters = new byte[0][];
            this.processID = microcatProcessID;
            this.sessionID = new byte[0];
            this.messageID = (int) System.currentTimeMillis() / 1000;
            return;
        }
    }

    /**
     * Serialises in the order the byte-array constructor parses: header fields joined by tab (byte
     * 9), each parameter preceded by a tab, then the CRC of that body inserted at the front with a
     * tab, and the whole encrypted. For REQ_HELLO with parameters "A" and "2" the hashed body is
     * processID, tab, sessionID, tab, "3", tab, messageID, tab, "A", tab, "2".
     */
    public byte[] getMessageData() {
        try {
            ByteBuffer masByteBuffer = new ByteBuffer();

            //add message header
            byte[] msgDelimiter = new byte[]{9};
            masByteBuffer.append(String.valueOf(processID).getBytes());
            masByteBuffer.append(msgDelimiter);
            masByteBuffer.append(sessionID);
            masByteBuffer.append(msgDelimiter);
            masByteBuffer.append(String.valueOf(messageType.getCode()).getBytes());
            masByteBuffer.append(msgDelimiter);
            masByteBuffer.append(String.valueOf(messageID).getBytes());

            //add parameters
            for (byte[] parameter : parameters) {
                masByteBuffer.append(msgDelimiter);
                masByteBuffer.append(parameter);
            }

            //add crc
            CRC32Utils crc32 = new CRC32Utils();
            int messageCheckSum = crc32.getCRC(masByteBuffer.getBytes());
            byte[] messageCheckSumBytes = String.valueOf(messageCheckSum).getBytes();

            // The checksum is inserted only after hashing, so the CRC never covers its own digits;
            // the tab then goes at the offset just past them.
            masByteBuffer.insert(0, messageCheckSumBytes);
            masByteBuffer.insert(messageCheckSumBytes.length, msgDelimiter);

            //encrypt
            Encryption masEncryption = new Encryption();
            return masEncryption.encrypt(masByteBuffer.getBytes());

        } catch (IOException exception) {
            return new byte[0];
        }
    }

    int getProcessID() {
        return processID;
    }

    int getMessageID() {
        return messageID;
    }

    byte[] getSessionID() {
        return sessionID;
    }

    byte[][] getParameters() {
        return parameters;
    }

    int getParametersCount() {
        return parameters.length;
    }

    MASMessage.MessageType getMessageType() {
        return messageType;
    }
}
