package au.com.obbetix.localsecurity.mas;

/**
 * The byte transform of the messages exchanged with the licence server: each byte's high bit is
 * flipped, as LicenseVaildation.swapBits does for the validation files. encrypt and decrypt are
 * each other's inverse.
 */
class Encryption {

    byte[] encrypt(byte[] data) {
        return flipHighBits(data);
    }

    byte[] decrypt(byte[] data) {
        return flipHighBits(data);
    }

    private byte[] flipHighBits(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ 0x80);
        }
        return result;
    }
}
