/*
 * Performs an elliptic-curve Diffie-Hellman key exchange by one of two paths, chosen once when the
 * class loads. Below API level ICE_CREAM_SANDWICH it loads the wns_en native library and hands
 * both steps to native code. From that level on it uses the Java EC and ECDH providers instead. In
 * Java mode createPublicKey must run before computeSharedKey on the same instance, because the
 * private key it makes is kept in a field and read by the second call.
 */
package com.tencent.wns.openssl;

import android.os.Build;

import ralraro.log.Log2;
import ralraro.util.NativeLibraryUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public class OpenSSLNative {

    /**
     * Set only by loadLibrary on older API levels and never reset, so it fixes which path every
     * later call takes, even if the native load fails.
     */
    private static boolean nativeMode = false;
    /**
     * Volatile so that a retry through isLibLoaded on one thread is seen by the others.
     */
    private static volatile boolean libLoaded = false;
    private static final String TAG = "OpenSSLNative";

    private long pkey;
    /**
     * Replaced on every Java-mode createPublicKey call, so a shared key can only be derived from
     * the most recently issued public key.
     */
    private PrivateKey privateKey;  //for java mode only

    private native byte[] generatePubKey(String serverEncryptKey);
    private native byte[] generatePriKey(byte[] peerKey, String zoneEncryptKey);

    public static native void native_init();
    private native void release();

    static {
        loadLibrary();
    }

    /**
     * On newer API levels this returns before libLoaded is set, so libLoaded stays false; that is
     * harmless because isLibLoaded is only consulted in native mode.
     */
    private static void loadLibrary() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Log2.debug(TAG, "use java EC Algorithm. Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                return;
            }
            nativeMode = true;
            // If the helper load fails, a plain System.loadLibrary is tried only on 64-bit
            // devices. If neither load works, native_init below throws a link error, and the outer
            // catch leaves libLoaded false.
            if (!NativeLibraryUtils.loadLibrary("wns_en", "wnslib")) {
                String CPU_ABI = Build.CPU_ABI;
                if(NativeLibraryUtils.is64Bit()){
                    try {
                        System.loadLibrary("wns_en");
                        Log2.debug(TAG, "try to load 64 bit wns_en so succ.");
                    } catch (UnsatisfiedLinkError e) {
                        Log2.error(TAG, "try to load 64 bit wns_en so fail,plz check proj/libs/" + CPU_ABI + "/libwns_en.so file exist or not." + e);
                    }
                }
            } else {
                Log2.debug(TAG, "try to 32 bit wns_en succ.");
            }

            native_init();

            libLoaded = true;
        } catch (Throwable e) {
            Log2.error(TAG, "load wns_en failed", e);
            libLoaded = false;
        }
    }

    /**
     * Retries loading on each call while loading has failed, so a later call can still succeed
     * after an earlier failure.
     */
    public static boolean isLibLoaded() {
        if (!libLoaded) {
            loadLibrary();
        }
        return libLoaded;
    }

    public OpenSSLNative() {
    }

    @Override
    public void finalize() {
        Log2.debug(TAG, "finalize");
        // Native resources are freed only when the native path was used.
        if(nativeMode){
            release();
        }
    }

    public byte[] createPublicKey(String serverEncryptKey) {

        byte[] output = null;

        if(nativeMode){
            if (isLibLoaded()) {
                output = generatePubKey(serverEncryptKey);
            }
        }
        else{
            try{
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                // A new 256-bit key pair is made on each call, and its private half overwrites the
                // one from any earlier call.
                kpg.initialize(256, new SecureRandom());
                KeyPair kp = kpg.generateKeyPair();

                privateKey = kp.getPrivate();
                PublicKey pubkey = kp.getPublic();

                // The X.509 SubjectPublicKeyInfo encoding is the same format that computeSharedKey
                // expects the peer key to use.
                output = pubkey.getEncoded();
            }
            catch(NoSuchAlgorithmException ex){
                Log2.error(TAG, "generatePubKeyPro, NoSuchAlgorithmException", ex);
            }
            catch(Exception ex){
                Log2.error(TAG, "generatePriKeyPro, Exception", ex);
            }
        }

        // Every failure ends here with a null result, which is logged as size 0.
        Log2.debug(TAG, "get pubKey, size = " + (output == null ? 0 : output.length));

        return output;
    }

    public byte[] computeSharedKey(byte[] peerKey, String zoneEncryptKey) {

        byte[] output = null;

        if(nativeMode){
            if (isLibLoaded()) {
                // serverEncryptKey and zoneEncryptKey are passed only to native code; the Java
                // path ignores them.
                output = generatePriKey(peerKey, zoneEncryptKey);
            }
        }
        else{
            try{
                KeyFactory kf = KeyFactory.getInstance("EC");
                // The peer key must be X.509-encoded. Any other format throws
                // InvalidKeySpecException, and the method returns null.
                PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(peerKey));

                KeyAgreement ka = KeyAgreement.getInstance("ECDH");
                // If no Java-mode public key was created first, privateKey is null and this
                // throws. One of the catches below handles it, and null is returned.
                ka.init(privateKey);
                ka.doPhase(pubKey, true);
                // This is the raw ECDH secret: 32 bytes for a 256-bit curve, with no key
                // derivation applied.
                output = ka.generateSecret();
            }catch(InvalidKeySpecException ex){
                Log2.error(TAG, "generatePriKeyPro, InvalidKeySpecException", ex);
            }catch(InvalidKeyException ex){
                Log2.error(TAG, "generatePriKeyPro, InvalidKeyException", ex);
            }catch(NoSuchAlgorithmException ex){
                Log2.error(TAG, "generatePriKeyPro, NoSuchAlgorithmException", ex);
            }catch(Exception ex){
                Log2.error(TAG, "generatePriKeyPro, Exception", ex);
            }
        }

        Log2.debug(TAG, "get sharedKey, size = " + (output == null ? 0 : output.length));

        return output;
    }
}
