/*
 * TraceSink that hands each record to android.util.Log, choosing the call by level; a shared
 * instance is ready for use.
 */
package ralraro.trace;

import android.util.Log;

/**
 * Sink that writes records to logcat at the matching priority.
 */
public class DefaultTraceSink extends TraceSink {

    public static final DefaultTraceSink instance = new DefaultTraceSink();

    public DefaultTraceSink() {
        super(63, true, LogFormatter.getDefault());
    }

    @Override
    protected void doTrace(int level, Thread thread, long time, String tag, String msg,
            Throwable th) {
        // logcat refuses a null message.
        String text = String.valueOf(msg);
        // Levels 1, 2, 4 and 8 map to verbose, debug, info and warn; any other value, 16 and 32
        // included, goes to Log.e.
        switch (level) {
            case 1:
                Log.v(tag, text, th);
                break;
            case 2:
                Log.d(tag, text, th);
                break;
            case 4:
                Log.i(tag, text, th);
                break;
            case 8:
                Log.w(tag, text, th);
                break;
            default:
                Log.e(tag, text, th);
                break;
        }
    }
}
