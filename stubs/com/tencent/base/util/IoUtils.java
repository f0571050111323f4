// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {}

    /** Closes c if not null, ignoring any IOException. */
    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
