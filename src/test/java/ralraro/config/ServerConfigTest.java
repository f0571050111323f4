/*
 * Runs the full SDK through AppHarness and checks that configuration values queued on the
 * StandInServer before sign-in arrive with the login answer. The test then waits for three effects
 * in order. First, the service's ConfigStore holds the report server. Second, the client's Option
 * holds the bind wait limits. Third, a debug log report lands at the configured address. The
 * report server is the StandInServer's own loopback port, so seeing the upload there shows that
 * the configured address was used.
 */
package ralraro.config;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tencent.wns.client.data.Option;

import harness.AppHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Configuration the server sends with the login heartbeat answer, in an app that started the SDK:
 * the service's store answers the new values, the client persists its bind wait limits, and the
 * log upload goes to the report server it names.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void loginConfigReachesTheStoreAndTheClient() throws Exception {
        AppHarness h = new AppHarness().start();
        String reportServer = "127.0.0.1:" + h.server.getPort();
        // The values are queued before the first request, so they are already there when the login
        // answer is built.
        h.server.putConfig("ReportLogServer", reportServer);
        h.server.putConfig("BindWaitTimeMin", 31000L);
        h.server.putConfig("BindWaitTimeMax", 91000L);
        try {
            // The first activity is in front before the account has its ticket, and stays there:
            // the login after getwid brings the configuration.
            Robolectric.buildActivity(Activity.class).setup();
            AtomicReference<Object> answer = new AtomicReference<>();
            // The echo's answer only signals that sign-in has finished; its content is not
            // checked.
            h.wns.sendRequest("test.echo", 15000, new byte[] {1}, answer::set);
            AppHarness.await("sign-in", () -> answer.get() != null);

            ConfigStore store = ConfigManager.getInstance().getConfigStore();
            AppHarness.await("config in the store", () -> store.get("ReportLogServer", null) != null);
            assertEquals(reportServer, store.get("ReportLogServer", null));
            // Event 1 reaches the client, whose options listener persists the limits.
            AppHarness.await("client options", () -> Option.getLong("BindWaitTimeMax", 0) == 91000L);
            assertEquals(31000L, Option.getLong("BindWaitTimeMin", 0));

            h.wns.reportDebugLog("after config", System.currentTimeMillis(), null);
            AppHarness.await("report at the configured server", () -> !h.server.getReports().isEmpty());
        } finally {
            h.stop();
        }
    }
}
