/*
 * Pass-through cipher that registers as crypt type 0 with no key; both calls return the very array
 * they were given, not a copy.
 */
package ralraro.crypto;

/**
 * Crypt type 0: no encryption; both calls hand back their input.
 */
public class PlainCipher extends AbstractCipher {

    public PlainCipher() {
        super((byte) 0, null);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data;
    }
}
