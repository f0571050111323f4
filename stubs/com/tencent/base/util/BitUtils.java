// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

public final class BitUtils {
    private BitUtils() {}

    public static final class Flags {
        private Flags() {}

        /** True when any bit of mask is set in flags. */
        public static boolean has(int flags, int mask) { return (flags & mask) != 0; }
    }
}
