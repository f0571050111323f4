/*
 * Filters trace records by an enabled flag and a level bitmask, both fixed at construction, and
 * hands the remaining records to the subclass's doTrace. The formatter is only held here, for
 * getFormatter.
 */
package ralraro.trace;

/**
 * A destination for trace records. It passes a record on to doTrace while enabled and when the
 * record's level bit is in its level mask.
 */
public abstract class TraceSink {

    private final int levelMask;
    private final boolean enabled;
    private final LogFormatter formatter;

    protected TraceSink(int levelMask, boolean enabled, LogFormatter formatter) {
        this.levelMask = levelMask;
        this.enabled = enabled;
        this.formatter = formatter;
    }

    public void trace(int level, Thread thread, long time, String tag, String msg,
            Throwable th) {
        // A level passes when it shares any bit with the mask. For example, level 4 with mask 6
        // gives 4 and is kept, while level 4 with mask 3 gives 0 and is dropped.
        if (enabled && (level & levelMask) != 0) {
            doTrace(level, thread, time, tag, msg, th);
        }
    }

    protected abstract void doTrace(int level, Thread thread, long time, String tag,
            String msg, Throwable th);

    public LogFormatter getFormatter() {
        return formatter;
    }
}
