/*
 * Checks TimerCenter's persistence and matching. load() calls the private constructor through
 * reflection to get a fresh instance, so a check on a loaded instance shows what was saved.
 * addTimer and removeTimer return 0 on success and -1 on refusal or no match. Removing by a
 * pattern ending in ".*" returns how many timers went. notifyExpired reports each due timer
 * through a three-argument callback and returns how many it reported.
 */
package ralraro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.base.Global;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App timers kept by TimerCenter in the SDK's options. */
@RunWith(RobolectricTestRunner.class)
public class TimerCenterTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    /**
     * Captured once per test instance, so all spans in a test share the same base time.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void init() {
        Global.init(RuntimeEnvironment.getApplication());
    }

    /** TimerCenter as a new process finds it: loaded from the options. */
    private static TimerCenter load() throws Exception {
        Constructor<TimerCenter> c = TimerCenter.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void timersAreKeptAcrossALoadAndRemovedByNameOrPrefix() throws Exception {
        TimerCenter timers = TimerCenter.getInstance();
        // 0 means added; the later adds do not check their result.
        assertEquals(0, timers.addTimer("a.1", now, now + HOUR, true));
        timers.addTimer("a.2", now, now + HOUR, false);
        timers.addTimer("b.1", now, now + HOUR, false);
        timers.addTimer("c.1", now, now + HOUR, false);
        TimerCenter loaded = load();
        assertTrue(loaded.hasTimer("a.1"));
        // "b.*" matches by prefix and so finds "b.1".
        assertTrue(loaded.hasTimer("b.*"));

        assertEquals(0, timers.removeTimer("b.1"));
        // A second removal of the same name matches nothing and gives -1.
        assertEquals(-1, timers.removeTimer("b.1"));
        assertFalse(load().hasTimer("b.1"));
        // Prefix removal returns the count removed: here a.1 and a.2, so 2.
        assertEquals(2, timers.removeTimer("a.*"));
        loaded = load();
        assertFalse(loaded.hasTimer("a.*"));
        assertTrue(loaded.hasTimer("c.1"));
    }

    @Test
    public void addRefusesAnEmptyCookieAnEmptySpanAndAnEndPassed() throws Exception {
        TimerCenter timers = load();
        // Each of these three is refused with -1: an empty cookie, a start equal to its end, and a
        // span that ended an hour ago.
        assertEquals(-1, timers.addTimer("", now, now + HOUR, false));
        assertEquals(-1, timers.addTimer("x", now + HOUR, now + HOUR, false));
        assertEquals(-1, timers.addTimer("x", now - 2 * HOUR, now - HOUR, false));
        assertFalse(timers.hasTimer("x"));
    }

    @Test
    public void notifyFiresRunningTimersAndDropsEndedOnes() throws Exception {
        TimerCenter timers = load();
        timers.addTimer("run", now - 1000, now + HOUR, true);
        timers.addTimer("later", now + HOUR, now + 2 * HOUR, false);
        // Ends 50 ms after now. The 100 ms sleep below puts that end in the past, so the timer
        // counts as ended when notifyExpired runs.
        timers.addTimer("ended", now - 1000, System.currentTimeMillis() + 50, false);
        Thread.sleep(100);

        Map<String, Boolean> removed = new HashMap<>();
        Map<String, Boolean> flags = new HashMap<>();
        // 2 counts "run", which has started and not ended, and "ended". "later" has not started
        // and is not reported.
        assertEquals(2, timers.notifyExpired((cookie, remove, flag) -> {
            removed.put(cookie, remove);
            flags.put(cookie, flag);
        }));
        // remove is true only for the ended timer. The flag comes back as given to addTimer: true
        // for "run", false for "ended".
        assertEquals(Map.of("run", false, "ended", true), removed);
        assertEquals(Map.of("run", true, "ended", false), flags);
        TimerCenter loaded = load();
        // "run" is still stored after the notify, while the ended timer was dropped from storage.
        assertTrue(loaded.hasTimer("run"));
        assertFalse(loaded.hasTimer("ended"));
        // A null callback gives -1.
        assertEquals(-1, timers.notifyExpired(null));
    }
}
