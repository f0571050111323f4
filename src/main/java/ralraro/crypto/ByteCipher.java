/*
 * Static AES encryption and decryption of a slice of a byte array, under a key fitted to 16 bytes.
 */
package ralraro.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire cipher: AES with PKCS5 padding under a 16-byte key. A longer key gives its first 16
 * bytes, a shorter one is zero-padded. Both calls answer null on any failure.
 */
public class ByteCipher {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(byte[] data, int off, int len, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, off, len, key);
    }

    public static byte[] decrypt(byte[] data, int off, int len, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, off, len, key);
    }

    private static byte[] run(int mode, byte[] data, int off, int len, byte[] key) {
        try {
            byte[] aesKey = new byte[16];
            System.arraycopy(key, 0, aesKey, 0, Math.min(key.length, aesKey.length));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
            // A new Cipher is made for each call, so concurrent calls share no cipher state.
            // Padding always adds at least one byte, so 20 bytes encrypt to 32 and 16 bytes also
            // give 32. A null key or a slice outside data throws and comes back as null.
            return cipher.doFinal(data, off, len);
        } catch (Exception e) {
            return null;
        }
    }
}
