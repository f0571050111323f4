/*
 * Applies ByteCipher with the caller-supplied type and key exactly as given, with no length check
 * or padding. Null data returns null before the key is ever read.
 */
package ralraro.crypto;

public class KeyedCipher extends AbstractCipher {

    public KeyedCipher(byte type, byte[] key) {
        super(type, key);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] encrypted = null;

        do {
            if (null == data) {
                break;
            }
            encrypted = ByteCipher.encrypt(data, 0, data.length, getKey());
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
            decrypted = ByteCipher.decrypt(data, 0, data.length, getKey());
        } while (false);
        return decrypted;
    }
}
