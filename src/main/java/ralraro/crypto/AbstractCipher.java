/*
 * Base for ciphers that carry a type byte and an optional key; subclasses may read the
 * package-private key directly or override getKey to derive one on each call.
 */
package ralraro.crypto;

public abstract class AbstractCipher {
    private static final String TAG = AbstractCipher.class.getName();

    byte type = 0;
    byte[] key = null;

    public AbstractCipher(byte type, byte[] key) {
        this.type = type;
        this.key = key;
    }

    public abstract byte[] encrypt(byte[] data);

    public abstract byte[] decrypt(byte[] data);

    public byte getType() {
        return type;
    }

    public byte[] getKey() {
        return key;
    }
}
