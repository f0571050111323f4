/*
 * DES encryption keyed from device traits that are read anew on every call: the Wi-Fi MAC address,
 * followed by the lowercased device name and the manufacturer's string hash. encrypt and decrypt
 * go through the overridden getKey to deriveKey, then to the static DES helpers. Those helpers
 * swallow every exception and return null without logging. Because the key is never stored, a
 * change in what the Wi-Fi service reports changes the key, and earlier ciphertext stops
 * decrypting.
 */
package ralraro.crypto;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tencent.base.util.SecureRandomUtil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class WifiCipher extends AbstractCipher {

    Context context = null;

    public WifiCipher(Context context) {
        // Shares type 4 with ConfigCipher; the null base key is unused because getKey is
        // overridden.
        super((byte) 4, null);
        this.context = context;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        return desEncrypt(data, getKey());
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        return desDecrypt(data, getKey());
    }

    @Override
    public byte[] getKey() {
        return deriveKey();
    }

    protected byte[] deriveKey() {
        byte[] keySeed = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05};

        String mac = getMacAddress();
        String sig = getDeviceSignature();
        // DESKeySpec uses only the first 8 bytes. With MAC "aa:bb:cc:dd:ee:ff" the key is
        // "aa:bb:cc" and the signature has no effect. With an empty MAC the key is the start of
        // the signature, and a null MAC is concatenated as the text "null".
        String buf = mac + sig;

        if (buf != null) {
            keySeed = buf.getBytes();
        }

        return keySeed;
    }

    private String getMacAddress() {

        // Stays empty when there is no context, Wi-Fi service or connection info.
        String mac = "";
        do {
            if (context == null) {
                break;
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                break;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                break;
            }
            mac = wifiInfo.getMacAddress();
        } while (false);

        return mac;
    }

    private String getDeviceSignature() {
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;

        StringBuffer sb = new StringBuffer();
        sb.append(device.toLowerCase());
        // The hash is appended in decimal and may carry a leading minus sign.
        sb.append(manufacturer.hashCode());

        return sb.toString();
    }

    // type = DES
    private static SecretKey makeDesKey(byte[] myKey) {
        SecretKey key = null;
        do {
            DESKeySpec keySpec = null;
            try {
                keySpec = new DESKeySpec(myKey);
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
                key = secretKeyFactory.generateSecret(keySpec);
            } catch (Exception e) {
                break;
            }
        } while (false);

        return key;
    }

    public static byte[] desEncrypt(byte[] data, byte[] key) {
        byte[] enc = null;

        do {
            Cipher cipher = null;

            try {
                SecureRandom sr = SecureRandomUtil.getSecureRandom();
                cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, makeDesKey(key), sr);
                enc = cipher.doFinal(data);
            } catch (Exception e) {
                break;
            }
        } while (false);

        return enc;
    }

    public static byte[] desDecrypt(byte[] encryptedData, byte[] key) {
        byte[] decrypted = null;
        do {
            Cipher cipher = null;
            try {
                SecureRandom sr = SecureRandomUtil.getSecureRandom();
                cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, makeDesKey(key), sr);
                decrypted = cipher.doFinal(encryptedData);
            } catch (Exception e) {
                break;
            }
        } while (false);
        return decrypted;
    }

}
