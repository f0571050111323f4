/*
 * Writes traced lines to the day's log file through two text buffers and a background handler
 * thread. doTrace wraps each call in a pooled record, and usually queues it for a worker thread
 * that formats it into the active buffer. On listed device models, or while
 * TraceSwitch.isRestricted() is true, it instead sends the record to the handler thread to format.
 * On every flush interval, and whenever the active buffer reaches the configured size, the handler
 * thread swaps the buffers and appends the full one to the current file under a file lock.
 * flushAndWait takes the same path as the records, and shutdown closes the file and ends both
 * threads.
 */
package ralraro.trace;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.base.util.pool.ObjectPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ralraro.buffer.TextBuffer;
import ralraro.control.TraceSwitch;

public class TraceWriter extends TraceSink implements Handler.Callback {

	private LogFileConfig config;
	private File logFile;
	private OutputStreamWriter writer;
	/**
	 * Set by openWriter from the open stream and cleared by closeWriter; flushBuffers holds a lock
	 * on it for each write.
	 */
	FileChannel channel;

	/**
	 * Reused by every flush; its length is the buffer size from the config, the same value that
	 * triggers an early flush.
	 */
	private char[] charBuf;

	/**
	 * Producers append to activeBuffer while the handler thread writes out flushBuffer;
	 * swapBuffers exchanges the two under this object's lock.
	 */
	private volatile TextBuffer bufferA;
	private volatile TextBuffer bufferB;
	private volatile TextBuffer activeBuffer;
	private volatile TextBuffer flushBuffer;

	private volatile boolean flushing = false;

	private HandlerThread handlerThread;
	private Handler handler;
	private Thread workerThread;

	/**
	 * Set once by detectSlowDevice and read on every enqueue.
	 */
	private volatile boolean slowDevice = false;
	/**
	 * Bounded to 100000 records; when the queue is full, enqueue waits up to 2 seconds and then
	 * gives up on the record.
	 */
	private final LinkedBlockingQueue<LogRecord> pending = new LinkedBlockingQueue<LogRecord>(
			100000);

	public TraceWriter(LogFileConfig config) {
		this(63, true, LogFormatter.getDefault(), config);
	}

	public TraceWriter(int levelMask, boolean enabled, LogFormatter formatter,
			LogFileConfig config) {
		super(levelMask, enabled, formatter);

		setConfig(config);

		bufferA = new TextBuffer();
		bufferB = new TextBuffer();
		activeBuffer = bufferA;
		flushBuffer = bufferB;
		charBuf = new char[config.getBufferSize()];

		// The handler thread must be started before its looper is fetched for the Handler below.
		handlerThread = new HandlerThread("Acme_" + config.getFilePrefix(),
				config.getThreadPriority());
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper(), this);
		// Starts the periodic flush; each flush message schedules the next, so the cycle runs
		// until the thread quits.
		scheduleFlush();

		detectSlowDevice();

		// The first cleanup of expired day directories runs on the handler thread 15 seconds after
		// construction.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getConfig().deleteExpired();
			}
		}, 15000);

		handler.post(new Runnable() {
			@Override
			public void run() {
				TraceSwitch.onTracerThreadStarted();
			}
		});

		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				workerLoop();
			}
		}, "Acme_fileTracer-worker");
		workerThread.start();
	}

	// Device models on which records go through the handler thread instead of the worker queue.
	private static final String[] slowModels = { "HM NOTE 1", "100C",
			"Coolpad 7320", "Coolpad 8297", "Coolpad 8675", "Coolpad 9976" };

	/**
	 * Matches by substring, so any model name that contains a listed name also counts.
	 */
	private void detectSlowDevice() {
		String deviceModel = Build.MODEL;

		if (deviceModel != null) {
			for (String model : slowModels) {
				if (deviceModel.contains(model)) {
					slowDevice = true;
					break;
				}
			}
		}
	}

	/**
	 * Handles records one at a time in queue order. A marker with then set is posted to the
	 * handler thread instead of being written, so it runs only after every earlier record has been
	 * formatted into a buffer. Any error except an interrupt is printed and the loop continues,
	 * and each record taken is returned to the pool.
	 */
	private void workerLoop() {
		for (;;) {
			LogRecord r = null;
			try {
				r = pending.take();
				if (r.then != null) {
					handler.post(r.then);
				} else {
					writeRecord(r.level, r.thread, r.time, r.tag, r.message,
							r.throwable);
				}
			} catch (InterruptedException e) {
				// shutdown interrupts this thread to end it.
				return;
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (r != null) {
					r.recycle();
					r = null;
				}
			}
		}
	}

	/**
	 * Removes any pending flush message, including the scheduled periodic one, before sending an
	 * immediate one, so a burst of requests collapses into one flush; handleMessage then
	 * reschedules the periodic flush.
	 */
	public void requestFlush() {
		if (handler.hasMessages(1024)) {
			handler.removeMessages(1024);
		}
		Message msg = handler.obtainMessage(1024);
		handler.sendMessage(msg);
	}

	/**
	 * Writes every record traced before this call to the file, and returns when that is done or
	 * timeoutMs has passed. The request goes the way the records go, so it comes after them. Not
	 * for the writer's own threads.
	 */
	public void flushAndWait(long timeoutMs) {
		final CountDownLatch written = new CountDownLatch(1);
		Runnable flush = new Runnable() {
			@Override
			public void run() {
				flushBuffers();
				written.countDown();
			}
		};
		LogRecord marker = new LogRecord();
		marker.then = flush;
		// On the handler path the records are already queued there as messages, so posting the
		// flush directly still runs it after them.
		if (slowDevice || TraceSwitch.isRestricted() || !pending.offer(marker)) {
			handler.post(flush);
		}
		try {
			// A timeout simply returns and the flush still runs later; an interrupt is passed on
			// by restoring the thread's interrupt flag.
			written.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Lines still buffered are not written by this method; flushAndWait writes them.
	 */
	public void shutdown() {
		closeWriter();
		handlerThread.quit();

		if (workerThread != null) {
			workerThread.interrupt();
		}
	}

	@Override
	protected void doTrace(int level, Thread thread, long time, String tag,
			String message, Throwable th) {
		// Measures only the hand-off, which can block for up to 2 seconds when the worker queue is
		// full.
		long timeStamp = System.currentTimeMillis();
		enqueue(level, thread, time, tag, message, th);
		long costTime = System.currentTimeMillis() - timeStamp;

		// Enqueueing took too long: report it to the default sink and the file.
		if (costTime > 50) {
			DefaultTraceSink.instance.trace(8,
					Thread.currentThread(), time, "FileTracer",
					"wtf-too-much-logs , cost = " + costTime + " ms", null);
			// The notice also goes into the file, with the original level and tag and the current
			// time.
			enqueue(level, thread, System.currentTimeMillis(), tag,
					"wtf-too-much-logs , cost = " + costTime + " ms", null);
		}
	}

	private void enqueue(int level, Thread thread, long time, String tag,
			String message, Throwable th) {
		// Null only when the pool is empty while TraceSwitch.isRestricted() is true; the line is
		// then dropped.
		LogRecord record = LogRecord.obtain(level, thread, time, tag, message,
				th);
		if (null == record)
			return;

		try {
			// Sends the record to the handler thread as message 1 instead of putting it on the
			// worker queue.
			if (slowDevice || TraceSwitch.isRestricted()) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = record;
				handler.sendMessage(msg);
			} else {
				// If no room frees within 2 seconds, offer returns false and the record is not
				// written.
				pending.offer(record, 2, TimeUnit.SECONDS);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void writeRecord(int level, Thread thread, long time, String tag,
			String message, Throwable th) {
		try {
			// Formatting runs on whichever thread handles the record, either the worker thread or
			// the handler thread.
			String content = getFormatter().format(level, thread, time, tag,
					message, th);
			appendToBuffer(content);
		} catch (OutOfMemoryError o) {
			// ignore out of memory!!!
		}
	}

	protected void appendToBuffer(String content) {
		// Under the lock swapBuffers takes, so no record lands in a buffer once it is swapped out
		// to be written and cleared.
		synchronized (this) {
			activeBuffer.append(content);
		}
		// Example: with a buffer size of 4096, the append that brings the total to 4096 or more
		// requests an immediate flush.
		if (activeBuffer.length() >= getConfig().getBufferSize()) {
			requestFlush();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 carries one record to format and recycle; message 1024 flushes and reschedules
		// the periodic flush. Any other message is ignored but still reported as handled.
		switch (msg.what) {
		case 1:
			if (msg.obj instanceof LogRecord) {
				LogRecord r = (LogRecord) msg.obj;
				if (r != null) {
					writeRecord(r.level, r.thread, r.time, r.tag, r.message,
							r.throwable);
					r.recycle();
				}
			}
			break;
		case 1024:
			flushBuffers();
			scheduleFlush();
			break;
		}
		return true;
	}

	private void scheduleFlush() {
		handler.sendEmptyMessageDelayed(1024, getConfig().getFlushIntervalMs());
	}

	private void flushBuffers() {
		// Only the handler thread may write the file, so a call from any other thread returns
		// without flushing.
		if (Thread.currentThread() != handlerThread)
			return;

		if (flushing)
			return;

		flushing = true;

		FileLock lock = null;
		boolean failed = false;
		// Swapping before the file work sends new appends to the other buffer while this one is
		// written. Lines kept from a failed write are written first, so the file keeps their order.
		if (flushBuffer.length() == 0)
			swapBuffers();
		try {
			// openWriter may move to a different file first, for a new day or after a size
			// rollover.
			Writer w = openWriter();
			if (w != null) {
				if (channel != null)
					lock = channel.lock();
				flushBuffer.flushTo(w, charBuf);
			}
		} catch (Exception e) {
			failed = true;
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception e) {
				}
			}
			// The flushed buffer is cleared unless writing it failed; its records are then written
			// by a later flush. When the file cannot be opened they are discarded.
			if (!failed)
				flushBuffer.clear();
		}

		flushing = false;
	}

	/**
	 * Reopens when there is no writer yet, when the current file has vanished or become
	 * unwritable, or when currentFile names a different file. Returns null if the file cannot be
	 * opened, and flushBuffers then skips the write.
	 */
	private Writer openWriter() {
		boolean reopen = false;
		// Calling currentFile may also delete the day's lowest-numbered files, as set by the count
		// limit.
		File newFile = getConfig().currentFile();
		if (logFile != null) {
			if (!logFile.exists() || !logFile.canWrite()) {
				reopen = true;
			}
		}

		if (writer == null
				|| reopen
				|| (newFile != null && !newFile.equals(logFile))) {
			logFile = newFile;
			// logFile is updated before the old writer is closed, so the next comparison uses the
			// file just chosen.
			closeWriter();

			try {
				FileOutputStream fos = new FileOutputStream(logFile, true);
				channel = fos.getChannel();
				writer = new OutputStreamWriter(new BufferedOutputStream(fos));
			} catch (IOException e) {
				return null;
			}
		}
		return writer;
	}

	/**
	 * Closing the writer also closes the buffered file stream it wraps, and with it the channel,
	 * which is dropped first.
	 */
	private void closeWriter() {
		try {
			if (writer != null) {
				channel = null;
				writer.flush();
				writer.close();
				writer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only flushBuffers calls this, and only when the flush buffer is empty, so lines kept after a
	 * failed write are not overwritten by the swap.
	 */
	private void swapBuffers() {
		synchronized (this) {
			if (activeBuffer == bufferA) {
				activeBuffer = bufferB;
				flushBuffer = bufferA;
			} else {
				activeBuffer = bufferA;
				flushBuffer = bufferB;
			}
		}
	}

	public LogFileConfig getConfig() {
		return config;
	}

	public void setConfig(LogFileConfig config) {
		this.config = config;
	}

	/**
	 * A pooled carrier for either one traced call or one flush marker. The static block fills a
	 * pool of 100 at class load, so the first records in flight need no allocation.
	 */
	static class LogRecord {
		int level = 0;
		Thread thread = null;
		long time = 0;
		String tag = null;
		String message = null;

		Throwable throwable = null;
		// Set on a flushAndWait marker: run on the handler thread in place of writing a line.
		Runnable then = null;

		private LogRecord() {
		}

		private LogRecord(int level, Thread thread, long time, String tag,
				String message, Throwable th) {
			this.level = level;
			this.thread = thread;
			this.time = time;
			this.tag = tag;
			this.message = message;
			this.throwable = th;
		}

		private void reset() {
			thread = null;
			level = 0;
			time = 0;
			tag = null;
			message = null;
			throwable = null;
			then = null;
		}

		private void fill(int level, Thread thread, long time, String tag,
				String message, Throwable th) {
			this.level = level;
			this.thread = thread;
			this.time = time;
			this.tag = tag;
			this.message = message;
			this.throwable = th;
		}

		private static final ObjectPool pool = new ObjectPool(100);
		static {
			// Each new record is reset and released into the pool here.
			for (int i = 0; i < 100; ++i) {
				new LogRecord().recycle();
			}
		}

		public static LogRecord obtain(int level, Thread thread, long time,
				String tag, String message, Throwable th) {
			LogRecord record = (LogRecord) pool.acquire();
			if (record != null) {
				record.fill(level, thread, time, tag, message, th);
				return record;
			}

			// When the pool is empty a fresh record is allocated, except in restricted mode, where
			// the line is dropped.
			if (!TraceSwitch.isRestricted())
				return new LogRecord(level, thread, time, tag, message, th);

			return null;
		}

		/**
		 * Clears every reference, including then, before release, so a pooled record keeps no
		 * thread, message or throwable alive.
		 */
		public void recycle() {
			reset();
			pool.release(this);
		}
	}
}
