/*
 * Lazily created singleton that records a start time through markStart and logs each reported map
 * with the milliseconds elapsed since that start.
 */
package ralraro.http;

import com.tencent.base.util.Singleton;
import com.tencent.wns.client.log.WnsClientLog;

import java.util.Map;

/**
 * Client-side statistics: remembers when the last connect to the service started and writes each
 * map the service reports (event 1) to the client log, with the time since that start.
 */
public class WnsStatsReporter {

    private static final String TAG = "WnsStatsReporter";

    private static final Singleton<WnsStatsReporter> instanceHolder = new Singleton<WnsStatsReporter>() {

        @Override
        protected WnsStatsReporter create() {
            return new WnsStatsReporter();
        }
    };

    public static WnsStatsReporter getInstance() {
        return instanceHolder.get();
    }

    /**
     * Start of the last connect, in ms; 0 until the first one.
     */
    private volatile long startTime = 0;

    private WnsStatsReporter() {
    }

    public void markStart(long startTimeMs) {
        this.startTime = startTimeMs;
    }

    public void report(Map map) {
        // Read once into a local so the check and the subtraction use the same value. A start of
        // 1000 and a clock of 1250 log 250ms; with no start yet, -1 is logged.
        long start = startTime;
        long sinceStart = start > 0 ? System.currentTimeMillis() - start : -1;
        WnsClientLog.i(TAG, "report sinceStart=" + sinceStart + "ms, " + map);
    }
}
