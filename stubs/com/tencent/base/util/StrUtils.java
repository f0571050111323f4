// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

public final class StrUtils {
    private StrUtils() {}

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
