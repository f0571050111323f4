/*
 * Fingerprints an installed package by hashing its first signing certificate with MD5 and writing
 * the 16 digest bytes as 32 lower-case hex digits. Every failure, from an unknown package to a
 * missing digest algorithm, gives an empty string.
 */
package ralraro.proto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignatureUtil {

    /**
     * MD5 of the package's first signing certificate, in lower-case hex; "" when it cannot be
     * read.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed, so a package with several signers is
            // identified by whichever one the platform lists first.
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops a negative byte from being sign-extended, so -1 prints
                // as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
