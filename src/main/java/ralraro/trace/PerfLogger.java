/*
 * Static-only helper that hands each timing message to BaseTracer.autoTrace under the PerfLogger
 * tag, with no throwable.
 */
package ralraro.trace;

import ralraro.log.BaseTracer;

/**
 * Timing lines, written at info level to the log of the current process.
 */
public final class PerfLogger {

    private PerfLogger() {
    }

    public static void log(String msg) {
        BaseTracer.autoTrace(4, "PerfLogger", msg, null);
    }
}
