/*
 * Shared machinery of the two file logs. trace sends each record, with one thread and one
 * timestamp, to the file writer and, when enabled, to logcat; autoTrace routes static calls to the
 * last registered tracer. prepareReportLogFileByTime gathers the day archives of both logs into a
 * zip, and logConfig and appDir choose where the files live. The logcat switch changes only
 * through onSharedPreferenceChanged, so it stays off until that listener is first called.
 */
package ralraro.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.tencent.base.Global;
import com.tencent.base.util.DateFormats;
import com.tencent.base.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ralraro.trace.DefaultTraceSink;
import ralraro.trace.LogArchiver;
import ralraro.trace.LogFileConfig;
import ralraro.trace.TraceWriter;

/**
 * Base of the service log (Log2) and the client log (WnsClientLog). Each writes its records to
 * its own day files through fileTracer, and also to logcat when the app is debuggable.
 */
public abstract class BaseTracer implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final long DAY_MS = 24L * 3600 * 1000;

    /**
     * Both logs share one root directory, so one day directory holds both. Their suffixes differ,
     * and neither ends with the other, so their files, and the day archives LogArchiver names
     * after the suffix, never collide.
     */
    protected static final LogFileConfig SERVICE_CONFIG = logConfig("wns.service", ".wns.log");
    protected static final LogFileConfig CLIENT_CONFIG = logConfig("wns.client", ".app.log");

    private static volatile BaseTracer instance;

    /**
     * Nothing here assigns it; while it is null, trace writes nothing to file and flush does
     * nothing.
     */
    protected TraceWriter fileTracer;

    private volatile boolean toLogcat = false;

    /**
     * The tracer autoTrace writes to. The last one registered wins.
     */
    protected static void setInstance(BaseTracer tracer) {
        instance = tracer;
    }

    protected void trace(int level, String tag, String msg, Throwable t) {
        Thread thread = Thread.currentThread();
        long now = System.currentTimeMillis();
        // Read once so that a concurrent change of the field cannot make the check and the call
        // see different writers. Both sinks get the same thread and time, so file and logcat lines
        // agree.
        TraceWriter writer = fileTracer;
        if (writer != null) {
            writer.trace(level, thread, now, tag, msg, t);
        }
        if (toLogcat) {
            DefaultTraceSink.instance.trace(level, thread, now, tag, msg, t);
        }
    }

    /**
     * Applies the current settings: records go to logcat as well when the app is debuggable.
     * The arguments are not read.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        toLogcat = Global.isDebug();
    }

    /**
     * Writes the records traced so far to the file now, on the writer's thread, and returns once
     * they are there (2 s at most).
     */
    public void flush() {
        TraceWriter writer = fileTracer;
        if (writer != null) {
            writer.flushAndWait(2000);
        }
    }

    /**
     * Traces through the registered tracer, or to logcat while none is registered.
     */
    public static void autoTrace(int level, String tag, String msg, Throwable t) {
        BaseTracer tracer = instance;
        if (tracer != null) {
            tracer.trace(level, tag, msg, t);
        } else {
            DefaultTraceSink.instance.trace(level, Thread.currentThread(),
                    System.currentTimeMillis(), tag, msg, t);
        }
    }

    /**
     * Zips the service and client logs of every day from the day of endTime - span to the day of
     * endTime into one new file in the cache directory. Null when there is no log in that range
     * or the zip fails. Reports older than a day are removed first.
     */
    public static File prepareReportLogFileByTime(long endTime, long span) {
        File reportDir = new File(appDir(true), "wns_report");
        File workDir = null;
        try {
            // Anything in the report directory last changed over a day ago is removed. That
            // includes old zips and any work directory left by a run that never reached its
            // finally block.
            File[] old = reportDir.listFiles();
            if (old != null) {
                for (File f : old) {
                    if (System.currentTimeMillis() - f.lastModified() > DAY_MS) {
                        FileUtils.delete(f);
                    }
                }
            }
            if (!reportDir.isDirectory() && !reportDir.mkdirs()) {
                return null;
            }
            // createTempFile gives a name no other report holds; the work dir is named after it.
            File zip = File.createTempFile("log", ".zip", reportDir);
            String name = zip.getName();
            // Dropping the four characters of ".zip" names the work directory after the zip, so
            // log123.zip gives log123 and two reports never share a work directory.
            workDir = new File(reportDir, name.substring(0, name.length() - 4));
            if (!workDir.mkdir()) {
                zip.delete();
                return null;
            }

            List<File> parts = new ArrayList<File>();
            Calendar day = Calendar.getInstance();
            // Starts at midnight, local time, of the day that holds endTime - span, and steps one
            // day at a time while that day's start is not after endTime. With endTime on a Tuesday
            // at 10:00 and a span of 26 hours, the start is Monday 08:00, so Monday and Tuesday
            // are taken and Wednesday 00:00 ends the loop. A span of 0 takes one day.
            day.setTimeInMillis(endTime - span);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            for (; day.getTimeInMillis() <= endTime; day.add(Calendar.DAY_OF_MONTH, 1)) {
                long time = day.getTimeInMillis();
                for (LogFileConfig config : new LogFileConfig[] { SERVICE_CONFIG, CLIENT_CONFIG }) {
                    // existsForTime first: archiveForTime would create a missing day directory.
                    if (config.existsForTime(time)) {
                        // Archives are written into the work directory; empty ones are dropped so
                        // the zip holds only days that have records.
                        File part = new LogArchiver(config).archiveForTime(time, workDir, false);
                        if (part != null && part.length() > 0) {
                            parts.add(part);
                        }
                    }
                }
            }
            // When there are no parts or zipping fails, the zip is deleted so no empty report
            // stays behind.
            if (parts.isEmpty() || !FileUtils.zip(parts.toArray(new File[0]), zip)) {
                zip.delete();
                return null;
            }
            return zip;
        } catch (IOException e) {
            autoTrace(8, "BaseTracer", "prepareReportLogFileByTime failed", e);
            return null;
        } finally {
            if (workDir != null) {
                // This runs on success as well: by then the parts are in the zip, so the work
                // directory is always removed.
                FileUtils.delete(workDir);
            }
        }
    }

    /**
     * Timestamp text to the millisecond, from the formatter that DateFormats.get returns for this
     * pattern.
     */
    public static String printTimeStr(long time) {
        return DateFormats.get("yyyy-MM-dd HH:mm:ss.SSS").format(time);
    }

    /**
     * Up to 8 files of 2 MiB per day, flushed every 10 s or at 8192 buffered chars, kept 7 days.
     * The root directory is looked up on each use, because Global may get its context after
     * this class is loaded.
     */
    private static LogFileConfig logConfig(String name, String suffix) {
        // The writer thread runs at background priority, below the threads that do the logging.
        return new LogFileConfig(null, 8, 2 << 20, 8192, name, 10000L,
                Process.THREAD_PRIORITY_BACKGROUND, suffix, 7 * DAY_MS) {
            @Override
            public File getRootDir() {
                return new File(appDir(false), "wns_logs");
            }
        };
    }

    /**
     * The app's files or cache directory, shared by its processes. Before Global.init there is
     * none, and the temp directory stands in.
     */
    private static File appDir(boolean cache) {
        Context context = Global.getContext();
        if (context == null) {
            // The fallback is under java.io.tmpdir, so logs and reports written before init go
            // there and are not found in the app directory afterwards.
            return new File(System.getProperty("java.io.tmpdir"), "wns");
        }
        return cache ? context.getCacheDir() : context.getFilesDir();
    }
}
