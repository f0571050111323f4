/*
 * Checks that the service asks to be ended once it has outlived its maximum uptime. With the limit
 * lowered to 60 s, the test registers an observer on the WnsServiceHost that records int events,
 * then moves the clock past the limit. The guard has to stay quiet while the app is in the
 * foreground and fire once it is in the background, and the event value must be the service pid.
 */
package com.tencent.wns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import harness.AppHarness;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import ralraro.service.WnsEventObserver;
import ralraro.service.WnsServiceHost;

/** The service tells the client to end it once it has run past its maximum uptime. */
@RunWith(RobolectricTestRunner.class)
public class SelfTerminationTest {

    @Test
    public void pastItsMaximumUptimeInTheBackgroundTheServiceSendsEvent4WithItsPid() throws Exception {
        // Lowered before the start, so 61 s of simulated clock is enough to pass the limit.
        SuicideGuard.setMaxUptime(60000);
        AppHarness h = new AppHarness().start();
        try {
            List<Integer> events = new CopyOnWriteArrayList<>();
            ((WnsServiceHost) h.wns).addObserver(new WnsEventObserver() {
                @Override public void onIntEvent(int value) { events.add(value); }
                @Override public void onStringEvent(String s, int code) {}
                @Override public void onStateChanged(int oldState, int newState) {}
                @Override public void onSync() {}
                @Override public void onEventWithTime(long time, int code, String s) {}
                @Override public void onMapEvent(Map map) {}
                @Override public void onValueEvent(int code, long value) {}
                @Override public void onErrorCode(int code, String s) {}
                @Override public void onTimestamp(long time) {}
                @Override public void onStringPairEvent(int code, String a, String b) {}
                @Override public void onLongEvent(long value, int code) {}
                @Override public void onRawMessage(Message message) {}
            });
            assertFalse(SuicideGuard.isSuicideDue()); // within its maximum

            // Moves Robolectric's SystemClock forward 61 s, one second past the 60000 ms maximum,
            // without any real waiting.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
            AppHarness.await("foreground", WnsGlobal::isForeground);
            assertFalse(SuicideGuard.isSuicideDue()); // the app is in the foreground
            activity.stop();
            AppHarness.await("background", () -> !WnsGlobal.isForeground());

            // The guard looks every 30 s from WnsMain's start.
            long deadline = System.currentTimeMillis() + 45000;
            // Each pass idles the main looper so the guard's scheduled checks can run. The loop
            // stops at the first event or once 45000 ms by System.currentTimeMillis have passed,
            // which is longer than one 30 s check period.
            while (events.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertFalse("no event 4", events.isEmpty());
            // The first int event must carry the pid that the client reports for its service.
            assertEquals(h.wns.getWnsServicePid(), (int) events.get(0));
        } finally {
            h.stop();
        }
    }
}
