// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

import android.os.Parcel;

/** Byte arrays as a length then the bytes; null goes as length -1 and comes back as null. */
public final class ParcelUtil {
    private ParcelUtil() {}

    public static void writeByteArray(Parcel dest, byte[] data) { dest.writeByteArray(data); }

    public static byte[] readByteArray(Parcel in) { return in.createByteArray(); }
}
