/*
 * Checks that a settings section sent by the server changes a stored value, and that a new manager
 * reads the value back from what was kept on file. The section is a UniAttribute encoded into
 * bytes under the section key and passed to updateConfig. The test polls for up to 5 s because the
 * store may change after updateConfig returns.
 */
package ralraro.config;

import static org.junit.Assert.assertEquals;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A configuration section from the server changes what the store answers, and is kept on file. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    /**
     * Returns the last value read instead of failing, so when the 5 s deadline passes the
     * assertion after it reports the value actually found.
     */
    private static long awaitLong(ConfigManager manager, String key, long expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        long value = manager.getConfigStore().getLong(key);
        while (value != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            value = manager.getConfigStore().getLong(key);
        }
        return value;
    }

    @Test
    public void updatedValueIsAnsweredAndSurvivesAReload() throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        ConfigManager manager = ConfigManager.getInstance();
        manager.attachContext();
        assertEquals(60000L, manager.getConfigStore().getLong("RequestTimeout"));

        UniAttribute section = new UniAttribute();
        section.put("RequestTimeout", 4321);
        Map<String, byte[]> sections = new HashMap<>();
        sections.put("WNSSettting", section.encode());
        manager.updateConfig("wns", 2, sections);
        assertEquals(4321L, awaitLong(manager, "RequestTimeout", 4321L));

        // A new instance made through the declared no-argument constructor does not go through
        // getInstance, so 4321 can only come from what was persisted.
        Constructor<ConfigManager> fresh = ConfigManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        assertEquals(4321L, fresh.newInstance().getConfigStore().getLong("RequestTimeout"));
    }
}
