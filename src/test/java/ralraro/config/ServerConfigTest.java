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
 * Configuration the server sends with a heartbeat answer, in an app that started the SDK: the
 * service's store answers the new values, and the client persists its bind wait limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void heartbeatConfigReachesTheStoreAndTheClient() throws Exception {
        AppHarness h = new AppHarness();
        h.server.putConfig("ReportLogServer", "127.0.0.1:9");
        h.server.putConfig("BindWaitTimeMin", 31000L);
        h.server.putConfig("BindWaitTimeMax", 91000L);
        h.start();
        try {
            // No heartbeat goes out before sign-in; then the activity coming to the foreground
            // sends one, whose answer carries the configuration.
            AtomicReference<Object> answer = new AtomicReference<>();
            h.wns.sendRequest("test.echo", 15000, new byte[] {1}, answer::set);
            AppHarness.await("sign-in", () -> answer.get() != null);
            Robolectric.buildActivity(Activity.class).setup();

            ConfigStore store = ConfigManager.getInstance().getConfigStore();
            AppHarness.await("config in the store", () -> store.get("ReportLogServer", null) != null);
            assertEquals("127.0.0.1:9", store.get("ReportLogServer", null));
            // Event 1 reaches the client, whose options listener persists the limits.
            AppHarness.await("client options", () -> Option.getLong("BindWaitTimeMax", 0) == 91000L);
            assertEquals(31000L, Option.getLong("BindWaitTimeMin", 0));
        } finally {
            h.stop();
        }
    }
}
