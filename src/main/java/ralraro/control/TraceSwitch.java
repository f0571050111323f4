/*
 * Process-wide flag that the file tracer threads set from the device's low-RAM status and that
 * logging code reads through isRestricted.
 */
package ralraro.control;

import android.app.ActivityManager;
import android.content.Context;

import com.tencent.base.Global;

/**
 * Low-resource mode of the file tracers. On a low-RAM device a writer passes records through its
 * own thread rather than its large queue, and drops a record rather than allocate one when the
 * record pool is empty.
 */
public final class TraceSwitch {

    /**
     * Volatile because a writer thread sets it and other threads read it. It stays false until a
     * writer thread has started while a context was available.
     */
    private static volatile boolean restricted = false;

    private TraceSwitch() {
    }

    public static boolean isRestricted() {
        return restricted;
    }

    /**
     * Runs once on each writer's thread after it starts, so the system query stays off the
     * threads that log. Without a context the mode stays off.
     */
    public static void onTracerThreadStarted() {
        Context context = Global.getContext();
        if (context == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            restricted = am.isLowRamDevice();
        }
    }
}
