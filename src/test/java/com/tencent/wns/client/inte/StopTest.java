/*
 * Checks the two ways of ending a session by counting logouts at the harness server. A Robolectric
 * shadow of Process records that count at the moment killProcess is called, which proves the
 * stop's logout arrived before the kill. The flow is one answered request, then a reset while the
 * invoker looper is paused, then stopWnsService and a wait for the kill.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import harness.AppHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** reset logs out and keeps the service; stopWnsService logs out and stops it for good. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StopTest.KillRecorder.class)
public class StopTest {
    /**
     * Static and volatile because the shadow's static killProcess reads it, possibly from a thread
     * other than the test's.
     */
    private static volatile AppHarness h;

    /** Robolectric's Process, noting how many logouts the stand-in held when the kill was made. */
    @Implements(Process.class)
    public static class KillRecorder extends ShadowProcess {
        /**
         * Stays at -1 until a kill happens, so an assertion that finds -1 means killProcess never
         * ran.
         */
        static volatile int logoutsAtKill = -1;

        @Implementation
        protected static void killProcess(int pid) {
            logoutsAtKill = h.server.getLogouts().size();
            // Calls through to Robolectric's own implementation, so ShadowProcess.wasKilled still
            // records the pid.
            ShadowProcess.killProcess(pid);
        }
    }

    @Test
    public void resetAndStopLogOut() throws Exception {
        h = new AppHarness().start();
        // As on a device: unbinding does not call onServiceDisconnected.
        shadowOf(h.app).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            h.wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
            ClientJobsTest.answer(r);

            // reset fails what is still pending with 583, then logs out. The client's invoker is
            // held, so the request cannot reach the service and be answered before the reset.
            ShadowLooper invoker = shadowOf(ShadowLooper.getAllLoopers().stream()
                    .filter(l -> l.getThread().getName().equals("Wns.Service.Invoker")).findFirst().get());
            invoker.pause();
            h.wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
            h.wns.reset();
            invoker.unPause();
            // Read without a wait, because the failure has been delivered by the time reset and
            // unPause return.
            assertEquals(583, r.get().getWnsSubCode());
            AppHarness.await("logout on reset", () -> h.server.getLogouts().size() == 1);
            int pid = h.wns.getWnsServicePid();
            // Under Robolectric the service runs in this process, so the pid it reports is the
            // test's own.
            assertEquals(android.os.Process.myPid(), pid);

            h.wns.stopWnsService();
            // The logout reaches the running service before its kill, and no bind for it follows.
            AppHarness.await("service killed", () -> ShadowProcess.wasKilled(pid));
            // Two logouts have been counted when killProcess is entered: the one from reset and
            // the one from stopWnsService.
            assertEquals(2, KillRecorder.logoutsAtKill);
            // -1 is the pid reported once no service is bound.
            assertEquals(-1, h.wns.getWnsServicePid());
            assertNotNull(shadowOf(h.app).getNextStoppedService());
        } finally {
            h.stop();
        }
    }
}
