// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public final class DateFormats {
    private static final ThreadLocal<Map<String, DateFormat>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private DateFormats() {}

    /** The calling thread's own SimpleDateFormat for pattern, made once per thread and pattern. */
    public static DateFormat get(String pattern) {
        return CACHE.get().computeIfAbsent(pattern, SimpleDateFormat::new);
    }
}
