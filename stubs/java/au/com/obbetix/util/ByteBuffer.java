/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.com.obbetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A growable byte array, read back whole, by range, or by delimited field.
 */
public class ByteBuffer {
    private byte[] bytes = new byte[0];

    /**
     * Declares IOException as OutputStream.write does.
     */
    public void append(byte[] data) throws IOException {
        insert(bytes.length, data);
    }

    public void insert(int offset, byte[] data) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream(bytes.length + data.length);
        joined.write(bytes, 0, offset);
        joined.write(data, 0, data.length);
        joined.write(bytes, offset, bytes.length - offset);
        bytes = joined.toByteArray();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Throws IndexOutOfBoundsException when the range passes the end.
     */
    public byte[] getBytes(int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(bytes, offset, part, 0, length);
        return part;
    }

    public int length() {
        return bytes.length;
    }

    /**
     * The index-th field between delimiters, counting from 0; null past the last field.
     */
    public byte[] getNorthItem(byte[] delimiter, int index) {
        int start = 0;
        for (int field = 0; field < index; field++) {
            int found = indexOf(delimiter, start);
            if (found < 0) {
                return null;
            }
            start = found + delimiter.length;
        }
        int end = indexOf(delimiter, start);
        return Arrays.copyOfRange(bytes, start, end < 0 ? bytes.length : end);
    }

    private int indexOf(byte[] delimiter, int from) {
        for (int i = from; i + delimiter.length <= bytes.length; i++) {
            if (Arrays.equals(bytes, i, i + delimiter.length, delimiter, 0, delimiter.length)) {
                return i;
            }
        }
        return -1;
    }
}
