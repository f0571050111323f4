/*
 * Loads a native library by absolute path from an app-private directory rather than the system
 * search path, and reports every failure as false. It also exposes the process's 64-bit flag.
 */
package ralraro.util;

import android.content.Context;

import ralraro.log.Log2;

import com.tencent.base.Global;

import java.io.File;

/**
 * Loads native libraries kept in one of the app's private directories.
 */
public class NativeLibraryUtils {

    /**
     * Loads lib&lt;libName&gt;.so from the app's private directory dirName.
     *
     * @return false if the file is missing or cannot be loaded
     */
    public static boolean loadLibrary(String libName, String dirName) {
        try {
            Context context = Global.getContext();
            // System.mapLibraryName turns the bare name into the platform file name, for example
            // "foo" into libfoo.so. That file is looked up in the directory getDir gives for
            // dirName.
            File lib = new File(context.getDir(dirName, Context.MODE_PRIVATE), System.mapLibraryName(libName));
            if (!lib.exists()) {
                return false;
            }
            System.load(lib.getAbsolutePath());
            return true;
        } catch (Throwable t) {
            Log2.warn("NativeLibraryUtils", "load " + libName + " from " + dirName + " failed", t);
            return false;
        }
    }

    public static boolean is64Bit() {
        return android.os.Process.is64Bit();
    }
}
