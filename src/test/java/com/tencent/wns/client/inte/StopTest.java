package com.tencent.wns.client.inte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import harness.AppHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** reset logs out and keeps the service; stopWnsService logs out and stops it for good. */
@RunWith(RobolectricTestRunner.class)
public class StopTest {

    @Test
    public void resetAndStopLogOut() throws Exception {
        AppHarness h = new AppHarness().start();
        // As on a device: unbinding does not call onServiceDisconnected.
        shadowOf(h.app).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            h.wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
            ClientJobsTest.answer(r);

            // reset fails what is still pending with 583, then logs out.
            h.wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
            h.wns.reset();
            assertEquals(583, r.get().getWnsSubCode());
            AppHarness.await("logout on reset", () -> h.server.getLogouts().size() == 1);
            int pid = h.wns.getWnsServicePid();
            assertEquals(android.os.Process.myPid(), pid);

            h.wns.stopWnsService();
            // The logout reaches the running service, and no bind for it follows the stop.
            AppHarness.await("logout on stop", () -> h.server.getLogouts().size() == 2);
            AppHarness.await("service killed", () -> ShadowProcess.wasKilled(pid));
            assertEquals(-1, h.wns.getWnsServicePid());
            assertNotNull(shadowOf(h.app).getNextStoppedService());
        } finally {
            h.stop();
        }
    }
}
