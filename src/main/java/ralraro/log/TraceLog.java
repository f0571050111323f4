/*
 * Builds one log line per request from pieces appended under its seq, and writes it to Log2 when
 * the result piece arrives or earlier when too many lines are open. All map access is synchronized
 * on the instance, and lines written by eviction are written under that same lock.
 */
package ralraro.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request and session trace lines in the service log. A request's line is begun under its seq,
 * extended by append, and written once its ", Result[" part is appended.
 */
public final class TraceLog {

    private static final String TAG = "TraceLog";
    private static final String RESULT = ", Result[";
    /** Lines still open beyond this count are written unfinished, oldest first. */
    private static final int MAX_OPEN = 256;

    private static final TraceLog INSTANCE = new TraceLog();

    /**
     * The map keeps insertion order, so the eldest entry is the line begun earliest; a repeated
     * begin replaces the line but keeps its place.
     */
    private final Map<Integer, Line> open = new LinkedHashMap<Integer, Line>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Line> eldest) {
            if (size() <= MAX_OPEN) {
                return false;
            }
            write(eldest.getValue());
            return true;
        }
    };

    private TraceLog() {
    }

    public static TraceLog getInstance() {
        return INSTANCE;
    }

    public void trace(String line) {
        Log2.info(TAG, line);
    }

    /**
     * Starts the line of request seq. With timed, the written line ends with the time taken
     * since this call.
     */
    public synchronized void begin(int seq, String text, boolean timed) {
        open.put(seq, new Line(text, timed ? System.currentTimeMillis() : -1));
    }

    public synchronized void append(int seq, String text) {
        Line line = open.get(seq);
        if (line == null) {
            // A piece for a seq that was never begun starts its own line, so "seq=7 " heads the
            // text appended for seq 7.
            line = new Line("seq=" + seq + " ", -1);
            open.put(seq, line);
        }
        line.text.append(text);
        // A null piece appends "null" and never closes the line.
        if (text != null && text.startsWith(RESULT)) {
            open.remove(seq);
            write(line);
        }
    }

    private static void write(Line line) {
        if (line.start >= 0) {
            line.text.append(" cost=").append(System.currentTimeMillis() - line.start).append("ms");
        }
        Log2.info(TAG, line.text.toString());
    }

    private static final class Line {
        final StringBuilder text;
        final long start;

        Line(String text, long start) {
            this.text = new StringBuilder(String.valueOf(text));
            this.start = start;
        }
    }
}
