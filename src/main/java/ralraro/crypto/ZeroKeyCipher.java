/*
 * Applies ByteCipher with type 2 and a fixed 16-byte key built in the constructor. The field is
 * read directly rather than through getKey. getKey hands out that same array, so a caller writing
 * into it changes the key for this instance.
 */
package ralraro.crypto;

public class ZeroKeyCipher extends AbstractCipher {
    public ZeroKeyCipher() {
        super((byte) 2, new byte[]{
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] encrypted = null;
        do {
            if (null == data) {
                break;
            }
            encrypted = ByteCipher.encrypt(data, 0, data.length, key);
        } while (false);
        return encrypted;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        byte[] decrypted = null;
        do {
            if (null == data) {
                break;
            }
            decrypted = ByteCipher.decrypt(data, 0, data.length, key);
        } while (false);
        return decrypted;
    }
}
