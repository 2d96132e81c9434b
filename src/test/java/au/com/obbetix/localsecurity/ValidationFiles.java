package au.com.obbetix.localsecurity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Writes validation files (mclang0N.dll) in the working folder, in the layout that
 * LicenseVaildation reads: a 112-byte header of padded fields, then 8216-byte blocks of serial
 * numbers. Every file written here is out of date.
 */
public final class ValidationFiles {

    static final String[] names = {"mclang03.dll", "mclang04.dll", "mclang05.dll"};

    /**
     * The checksum field holds at most seven digits, so the block's padding is varied until the
     * CRC-32 of the block fits.
     */
    public static void write(String name, String version, boolean rightChecksum, String serials) throws Exception {
        byte[] block = field(8216, "," + serials + ",");
        long crc = Long.MAX_VALUE;
        for (int n = 0; crc >= 10000000L; n++) {
            block[8212] = (byte) n;
            block[8213] = (byte) (n >> 8);
            block[8214] = (byte) (n >> 16);
            CRC32 crc32 = new CRC32();
            crc32.update(block);
            crc = crc32.getValue();
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(field(8, version));
        file.write(field(8, String.valueOf(rightChecksum ? crc : crc + 1)));
        file.write(new byte[16 + 16 + 8]);
        file.write(field(16, "20200101"));
        file.write(field(16, "20200201"));
        file.write(new byte[24]);
        file.write(block);
        Files.write(new File(name).toPath(), file.toByteArray());
    }

    static void writeAll(String serials) throws Exception {
        for (String name : names) {
            write(name, "1.00", true, serials);
        }
    }

    public static void deleteAll() {
        for (String name : names) {
            new File(name).delete();
        }
    }

    /**
     * The first byte counts the padding after the text; each text byte has its high bit flipped.
     */
    private static byte[] field(int length, String text) {
        byte[] field = new byte[length];
        field[0] = (byte) (length - 1 - text.length());
        for (int i = 0; i < text.length(); i++) {
            field[i + 1] = (byte) (text.charAt(i) ^ 0x80);
        }
        return field;
    }
}
