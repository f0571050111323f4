/*
 * Drives both log-upload paths against the harness's own server. startOnce starts one AppHarness
 * for the whole class, sets the ReportLogServer option on that server to the server's own address,
 * and waits until ConfigManager holds it, so uploads come back to the same server. Each test
 * writes lines carrying a unique mark, triggers an upload, and polls uploaded() until the marked
 * lines appear. The shared harness is stopped once, after all tests.
 */
package ralraro.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import QMF_LOG.WnsCmdLogUploadReq;
import QMF_LOG.WnsCmdReportLog;

import com.tencent.wns.client.log.WnsClientLog;

import harness.AppHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralraro.config.ConfigManager;
import ralraro.log.Log2;

/**
 * Log uploads from an app that started the SDK: asked by the app (reportDebugLog) and by the
 * server (a "wns.logupload" push), both end at the report server with the lines of their window.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    /**
     * Created lazily and shared by the tests, so each test calls startOnce first and test order
     * does not matter.
     */
    private static AppHarness h;
    private static String reportServer;

    /** Started once for the class: signed in, and the report server configured by the server. */
    private static void startOnce() throws Exception {
        if (h == null) {
            h = new AppHarness().start();
            reportServer = "127.0.0.1:" + h.server.getPort();
            h.server.putConfig("ReportLogServer", reportServer);
            // A request signs the app in; the login that follows brings the configuration.
            AtomicReference<Object> answer = new AtomicReference<>();
            h.wns.sendRequest("test.echo", 15000, new byte[] {1}, answer::set);
            AppHarness.await("sign-in", () -> answer.get() != null);
            // A sign-in alone is not enough: uploads start only once the stored option equals this
            // exact address.
            AppHarness.await("report server configured", () -> reportServer.equals(
                    ConfigManager.getInstance().getConfigStore().get("ReportLogServer", null)));
        }
    }

    @AfterClass
    public static void stop() {
        if (h != null) {
            h.stop();
        }
    }

    /** Writes fresh lines to both logs, each then alone in its writer's buffer. */
    private static void writeLines(String mark) {
        Log2.getInstance().flush();
        WnsClientLog.ensureLogsToFile();
        WnsClientLog.i("LogReportTest", "app line " + mark);
        Log2.info("LogReportTest", "service line " + mark);
    }

    /** The text of the last upload (a zip of log files); "" while none or part of it came. */
    private static String uploaded() {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // getLog returns the bytes of the last upload. The text of every zip entry is appended in
        // order, so lines from both log files end up in one string.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(h.server.getLog()))) {
            while (in.getNextEntry() != null) {
                in.transferTo(text);
            }
        } catch (Exception e) {
            return "";
        }
        return text.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void reportDebugLogUploadsItsWindowToTheConfiguredServer() throws Exception {
        startOnce();
        writeLines("4711");
        h.wns.reportDebugLog("why", System.currentTimeMillis(), null);
        AppHarness.await("the window's lines uploaded",
                () -> uploaded().contains("app line 4711") && uploaded().contains("service line 4711"));
    }

    @Test
    public void serverPushUploadsTheWindowItNames() throws Exception {
        startOnce();
        writeLines("4713");
        long now = System.currentTimeMillis();
        // The window runs from an hour ago to now, covering the lines just written. The values 77
        // and "server asked" are sent so that the report can be matched below.
        assertTrue(h.server.sendLogUploadRequest(new WnsCmdLogUploadReq("http://" + reportServer, "",
                now - 3600000, now, 0, 77, "server asked")));
        // The service writes its own log to file first; the app's buffer is in another process.
        AppHarness.await("the window's lines uploaded", () -> uploaded().contains("service line 4713"));
        // The most recent report must carry the timestamp and comment that the push named.
        WnsCmdReportLog last = h.server.getReports().get(h.server.getReports().size() - 1);
        assertEquals(77, last.timestamp);
        assertEquals("server asked", last.comment);
    }
}
