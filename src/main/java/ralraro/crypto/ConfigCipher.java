/*
 * DES encryption whose key is rebuilt on every call from a random value stored once in
 * SharedPreferences plus the seed given to the constructor. encrypt and decrypt both go through
 * getKey, which ignores the base key field and calls deriveKey. The static helpers then turn the
 * key bytes into a DES key and run the cipher. Clearing the stored value produces a new key, after
 * which earlier ciphertext no longer decrypts. Any failure is logged and comes back as a null
 * result.
 */
package ralraro.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ralraro.log.Log2;

import com.tencent.base.util.SecureRandomUtil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 *  Config加密
 */
public class ConfigCipher extends AbstractCipher {
    Context context = null;
    String seed = "10000";

    public ConfigCipher(Context context, String seed) {
        // Type 4 is also used by WifiCipher; the null key is never read because getKey is
        // overridden.
        super((byte) 4, null);
        this.context = context;
        this.seed = seed;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] encrypted = null;
        do {
            if (data == null) {
                break;
            }
            encrypted = desEncrypt(data, getKey());
        } while (false);
        return encrypted;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        byte[] decrypted = null;
        do {
            if (data == null) {
                break;
            }
            decrypted = desDecrypt(data, getKey());
        } while (false);
        return decrypted;
    }

    @Override
    public byte[] getKey() {
        return deriveKey();
    }

    protected byte[] deriveKey() {

        byte[] keyBytes = null;
        do {
            // 先试图从SharedPreferences中取出一次(之前更新进去的)
            if (context == null) {
                break;
            }
            SharedPreferences pref = context.getSharedPreferences("wns.config.start", 0);
            if (pref == null) {
                break;
            }

            String timestr = pref.getString("config.hashtime", "");
            // The first call stores a random long here and commits it synchronously, so later
            // calls and later runs reuse it and derive the same key.
            if (TextUtils.isEmpty(timestr)) {
                timestr = String.valueOf(new SecureRandom().nextLong());

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("config.hashtime", timestr);
                editor.commit();
            }

            // Only the first 8 bytes count toward the DES key: a stored "-42" with seed "10000"
            // gives "-4210000", which is exactly 8 bytes.
            keyBytes = new StringBuffer().append(timestr).append(seed).toString().getBytes();
        } while (false);

        // without preferences, fall back to the seed itself
        if (keyBytes == null) {
            String pseudoIMEI = seed;
            if (pseudoIMEI == null) {
                pseudoIMEI = "HASHASHASHASH";
            }
            keyBytes = pseudoIMEI.getBytes();
        }
        return keyBytes;
    }

    /**
     * Any failure, such as a key shorter than 8 bytes, is logged and yields null instead of a key.
     */
    private synchronized static SecretKey makeDesKey(byte[] myKey) {
        SecretKey key = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(myKey);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            key = secretKeyFactory.generateSecret(keySpec);
        } catch (Exception e) {
            Log2.error("DES", "GET KEY FAILED :(", e);
        }
        return key;
    }

    /**
     * The random source comes from a shared helper; any exception from key setup or the cipher is
     * logged and null is returned.
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) {
        byte[] enc = null;
        try {
            SecureRandom sr = SecureRandomUtil.getSecureRandom();

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, makeDesKey(key), sr);
            enc = cipher.doFinal(data);
        } catch (Exception e) {
            Log2.error("DES", "CRYPT FAILED :(", e);
        }
        return enc;
    }

    public static byte[] desDecrypt(byte[] encryptedData, byte[] key) {
        byte[] decrypted = null;

        try {
            SecureRandom sr = SecureRandomUtil.getSecureRandom();

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, makeDesKey(key), sr);
            decrypted = cipher.doFinal(encryptedData);
        } catch (Exception e) {
            Log2.error("DES", "DECRYPT FAILED :(", e);
        }
        return decrypted;
    }
}
