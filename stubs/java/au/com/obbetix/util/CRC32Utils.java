/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.com.obbetix.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC-32 checksums of messages and files.
 */
public class CRC32Utils {

    /**
     * The CRC-32 of the bytes as a signed int, as the messages carry it.
     */
    public int getCRC(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /**
     * The CRC-32 of the file after its first offset bytes (the header that holds the checksum), or
     * 0 when the file can't be read.
     */
    public long getFileCRC(String path, int offset) {
        try (InputStream in = new FileInputStream(path)) {
            in.skipNBytes(offset);
            CRC32 crc = new CRC32();
            crc.update(in.readAllBytes());
            return crc.getValue();
        } catch (IOException e) {
            return 0;
        }
    }
}
