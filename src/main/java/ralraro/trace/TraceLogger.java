/*
 * Static entry points that stamp each call with the calling thread and the current time, then pass
 * it to one shared sink. Each level uses a fixed number: 1 for verbose, 2 for debug, 4 for info, 8
 * for warn and 16 for error. The two-argument overloads pass a null throwable, and every call is
 * dropped while the sink is null.
 */
package ralraro.trace;

public class TraceLogger {

	/**
	 * Volatile, so every thread reads the current sink; it starts as a new default sink.
	 */
	private static volatile TraceSink sink = new DefaultTraceSink();

	public static void verbose(String tag, String message) {
		verbose(tag, message, null);
	}

	public static void verbose(String tag, String message, Throwable th) {
		if (sink != null) {
			sink.trace(1, Thread.currentThread(), System.currentTimeMillis(), tag,
					message, th);
		}
	}

	public static void debug(String tag, String message) {
		debug(tag, message, null);
	}

	public static void debug(String tag, String message, Throwable th) {
		if (sink != null) {
			sink.trace(2, Thread.currentThread(), System.currentTimeMillis(), tag,
					message, th);
		}
	}

	public static void info(String tag, String message) {
		info(tag, message, null);
	}

	public static void info(String tag, String message, Throwable th) {
		if (sink != null) {
			sink.trace(4, Thread.currentThread(), System.currentTimeMillis(), tag,
					message, th);
		}
	}

	public static void warn(String tag, String message) {
		warn(tag, message, null);
	}

	public static void warn(String tag, String message, Throwable th) {
		if (sink != null) {
			sink.trace(8, Thread.currentThread(), System.currentTimeMillis(), tag,
					message, th);
		}
	}

	public static void error(String tag, String message) {
		error(tag, message, null);
	}

	public static void error(String tag, String message, Throwable th) {
		if (sink != null) {
			sink.trace(16, Thread.currentThread(), System.currentTimeMillis(), tag,
					message, th);
		}
	}

}
