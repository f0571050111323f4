/*
 * Covers the log path and two of its parts. The first test writes a line through each logger, then
 * polls the day folders under wns_logs for files with the service and app suffixes that hold those
 * lines. It then packs the day's logs into a zip. The other tests check that DoubleBuffer keeps
 * every added item across concurrent drains, that TextBuffer.flushTo passes on a writer's
 * IOException, and that TraceWriter's shutdown ends the worker thread it started.
 */
package ralraro.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.tencent.base.Global;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import ralraro.buffer.DoubleBuffer;
import ralraro.buffer.TextBuffer;
import ralraro.trace.LogFileConfig;
import ralraro.trace.TraceWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service log and the client log reach their day's files, and the client packs them. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    /**
     * Each round flushes both loggers before listing, so buffered lines reach their files. A file
     * counts only if its name ends with the suffix and its text holds the needle; after 10 s the
     * search fails.
     */
    private static String readDay(String suffix, String needle) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Log2.getInstance().flush();
            WnsClientLog.ensureLogsToFile();
            File[] days = new File(Global.getContext().getFilesDir(), "wns_logs").listFiles();
            // listFiles gives null while wns_logs does not exist yet, and that case is read as no
            // days.
            for (File day : days == null ? new File[0] : days) {
                for (File f : day.listFiles()) {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    if (f.getName().endsWith(suffix) && text.contains(needle)) {
                        return text;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(needle + " not in a " + suffix + " file");
    }

    @Test
    public void linesReachTheirFilesAndArePacked() throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        Log2.info("LogTest", "service line 17");
        WnsClientLog.i("LogTest", "client line 23");

        assertTrue(readDay(".wns.log", "service line 17").contains("LogTest"));
        assertTrue(readDay(".app.log", "client line 23").contains("LogTest"));

        File zip = new File(Global.getContext().getCacheDir(), "logs.zip");
        assertTrue(WnsClientLog.packLogs(System.currentTimeMillis(), Global.getContext().getCacheDir(), zip));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.size() >= 2);
        }
    }

    /** The statistics queue: what is added while a drain takes the other side comes out later. */
    @Test
    public void noItemIsLostToADrain() throws Exception {
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            // A fresh queue is used in each round for 3 s, so a lost item has many chances to show
            // up.
            DoubleBuffer queue = new DoubleBuffer();
            Thread[] adders = new Thread[8];
            for (int t = 0; t < adders.length; t++) {
                adders[t] = new Thread(() -> {
                    for (int i = 0; i < 50000; i++) {
                        queue.add(i);
                    }
                });
                adders[t].start();
            }
            int taken = 0;
            for (Thread adder : adders) {
                // Drains keep running while each adder is alive, so drains overlap adds. The two
                // final drains after all threads have ended take what is left on either side.
                while (adder.isAlive()) {
                    taken += queue.drain().size();
                }
            }
            taken += queue.drain().size() + queue.drain().size();
            // 8 threads times 50000 adds is 400000, the count that every round must drain.
            assertEquals(8 * 50000, taken);
        }
    }

    /** A log buffer tells its writer that the text did not reach the file, so it keeps the text. */
    @Test
    public void aFailedWriteIsNotTakenForAFlush() {
        TextBuffer text = new TextBuffer();
        text.append("line 1\n");
        Writer full = new Writer() {
            @Override
            public void write(char[] c, int off, int len) throws IOException {
                throw new IOException("no space left");
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // flushTo must let the IOException out, so the caller knows the text was not written and
        // keeps it.
        assertThrows(IOException.class, () -> text.flushTo(full, new char[4]));
    }

    private static Set<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Acme_fileTracer-worker")).collect(Collectors.toSet());
    }

    @Test
    public void aWriterShutDownEndsItsWorker() throws Exception {
        // Worker threads are found by name. Taking the set before construction leaves only the
        // thread this writer started.
        Set<Thread> before = workers();
        TraceWriter writer = new TraceWriter(new LogFileConfig(Files.createTempDirectory("w").toFile(), 8, 2 << 20,
                8192, "w", 10000L, Process.THREAD_PRIORITY_BACKGROUND, ".log", Long.MAX_VALUE));
        Set<Thread> mine = workers();
        mine.removeAll(before);
        assertEquals(1, mine.size());
        writer.shutdown();
        Thread worker = mine.iterator().next();
        worker.join(5000);
        // join waits up to 5 s; a worker still alive after shutdown fails the test.
        assertTrue("worker still running", !worker.isAlive());
    }
}
