// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

import java.security.SecureRandom;

public final class SecureRandomUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureRandomUtil() {}

    /** One shared SecureRandom (it is thread-safe). */
    public static SecureRandom getSecureRandom() { return RANDOM; }
}
