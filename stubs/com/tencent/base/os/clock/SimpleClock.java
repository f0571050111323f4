// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.os.clock;

import java.util.Timer;
import java.util.TimerTask;

/** A repeating timer on its own background (daemon) thread. */
public final class SimpleClock extends Clock {
    private final Timer timer = new Timer("SimpleClock", true);

    private SimpleClock() {}

    public static SimpleClock start(long delayMs, long periodMs, final OnClockListener listener) {
        final SimpleClock clock = new SimpleClock();
        clock.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!listener.onClockArrived(clock)) clock.timer.cancel();
            }
        }, delayMs, periodMs);
        return clock;
    }

    public static void stop(SimpleClock clock) {
        if (clock != null) clock.timer.cancel();
    }
}
