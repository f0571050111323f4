/*
 * Gives the process one lazily built tracer and static helpers that pass a severity code,
 * category, message and optional throwable to its trace method. The constructor creates the file
 * writer, registers the instance with BaseTracer, then runs the preference-change handler once.
 */
package ralraro.log;

import ralraro.trace.TraceWriter;

public final class Log2 extends BaseTracer {

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked first check also sees a
     * fully constructed object.
     */
    private static volatile  Log2 instance = null;

    public static Log2 getInstance() {
        if (Log2.instance == null) {
            synchronized (Log2.class) {
                // The second test under the class lock stops two racing threads from both
                // constructing.
                if (Log2.instance == null) {
                    Log2.instance = new Log2();
                }
            }
        }
        return Log2.instance;
    }
    /**
     * Codes rise from 1 (verbose) through 2, 4 and 8 to 16 (error).
     */
    public static void verbose(String category, String msg) {
        getInstance().trace(1, category, msg, null);
    }
    public static void debug(String category, String msg) {
        getInstance().trace(2, category, msg, null);
    }
    public static void debug(String category, String msg, Throwable t) {
        getInstance().trace(2, category, msg, t);
    }
    public static void info(String category, String msg) {
        getInstance().trace(4, category, msg, null);
    }
    public static void info(String category, String msg, Throwable t) {
        getInstance().trace(4, category, msg, t);
    }
    public static void warn(String category, String msg) {
        getInstance().trace(8, category, msg, null);
    }
    public static void warn(String category, String msg, Throwable t) {
        getInstance().trace(8, category, msg, t);
    }
    public static void error(String category, String msg) {
        getInstance().trace(16, category, msg, null);
    }
    public static void error(String category, String msg, Throwable t) {
        getInstance().trace(16, category, msg, t);
    }

    protected Log2() {
        this.fileTracer = new TraceWriter(SERVICE_CONFIG);

        BaseTracer.setInstance(this);
        this.onSharedPreferenceChanged(null, null);
    }
}
