/*
 * Encrypts with ByteCipher under a 16-byte key that is recomputed on every call. The key is the
 * one passed to the constructor if there is one, otherwise the device's ANDROID_ID bytes,
 * otherwise a built-in default. Keys of other lengths are truncated or zero-padded to 16 bytes, so
 * on the ANDROID_ID path the ciphertext is tied to that setting's value at call time.
 */
package ralraro.crypto;

import android.content.Context;
import android.provider.Settings;

import ralraro.log.Log2;

import com.tencent.base.Global;

public class DeviceIdCipher extends AbstractCipher {
    /**
     * 默认的key
     */
    private static final byte[] DEFAULT_KEY =
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public DeviceIdCipher() {
        // With no key, getKey returns null, so getSecretKey falls back to the device identifier.
        super((byte) 6, null);
    }

    public DeviceIdCipher(byte[] constantKey) {
        super((byte) 6, constantKey);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] encrypted = null;
        do {
            if (null == data) {
                break;
            }
            encrypted = ByteCipher.encrypt(data, 0, data.length, getSecretKey());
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
            decrypted = ByteCipher.decrypt(data, 0, data.length, getSecretKey());
        } while (false);
        return decrypted;
    }

    /**
     * Example: a 10-byte key gets 6 trailing zero bytes and a 20-byte key keeps its first 16. A
     * key of exactly 16 bytes is returned itself, not copied.
     */
    private byte[] getSecretKey() {
        try {
            do {
                byte[] originalKey = getKey();
                if (originalKey == null) {
                    originalKey = getDeviceKey();
                }
                if (originalKey == null) {
                    return DEFAULT_KEY;
                }
                if (originalKey.length == 16) {
                    return originalKey;
                }
                byte[] secretKey = new byte[16];
                for (int i = 0; i < secretKey.length; i++) {
                    if (i < originalKey.length) {
                        secretKey[i] = originalKey[i];
                    } else {
                        secretKey[i] = 0;
                    }
                }
                return secretKey;
            } while (false);
        } catch (Exception e) {
            Log2.error("cryptor", "getSecretKey failed,do something", e);
        }
        return DEFAULT_KEY;
    }

    /**
     * Any exception while reading the setting is logged and yields null, which getSecretKey turns
     * into the default key.
     */
    private byte[] getDeviceKey() {
        try {
            do {
                Context context = Global.getContext();
                String deviceId = Settings.Secure
                        .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null) {
                    break;
                }
                return deviceId.getBytes();
            } while (false);
        } catch (Exception e) {
            Log2.error("cryptor", "getDeviceKey failed,do something", e);
        }
        return null;
    }
}
