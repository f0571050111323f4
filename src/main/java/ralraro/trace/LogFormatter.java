/*
 * A single shared instance holds no state and builds each line in a StringBuilder. The level
 * letter comes from levelName and the timestamp from DateFormats with a millisecond pattern.
 */
package ralraro.trace;

import com.tencent.base.util.DateFormats;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a record into one log file line, "I/2024-05-01 12:00:00.123 [thread] tag: message\n",
 * followed by the stack trace of the throwable, if any.
 */
public class LogFormatter {

    private static final LogFormatter DEFAULT = new LogFormatter();

    private LogFormatter() {
    }

    public static LogFormatter getDefault() {
        return DEFAULT;
    }

    public String format(int level, Thread thread, long time, String tag, String msg,
            Throwable th) {
        // The capacity is the message length plus 64 for the fixed parts, with 4 for a null
        // message, which append writes as "null".
        StringBuilder line = new StringBuilder(64 + (msg == null ? 4 : msg.length()));
        // A null thread prints as ?, while a null tag or message prints as null.
        line.append(levelName(level)).append('/')
                .append(DateFormats.get("yyyy-MM-dd HH:mm:ss.SSS").format(time))
                .append(" [").append(thread == null ? "?" : thread.getName()).append("] ")
                .append(tag).append(": ").append(msg).append('\n');
        if (th != null) {
            StringWriter trace = new StringWriter();
            PrintWriter out = new PrintWriter(trace);
            // The trace is written through a StringWriter and appended after the newline, so it
            // starts on a line of its own.
            th.printStackTrace(out);
            out.flush();
            line.append(trace);
        }
        return line.toString();
    }

    private static char levelName(int level) {
        switch (level) {
            case 1:
                return 'V';
            case 2:
                return 'D';
            case 4:
                return 'I';
            case 8:
                return 'W';
            case 16:
                return 'E';
            case 32:
                return 'A';
            // Any other level, including a combination of bits, prints as -.
            default:
                return '-';
        }
    }
}
