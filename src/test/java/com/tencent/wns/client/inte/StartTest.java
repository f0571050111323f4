/*
 * The smallest end-to-end check. AppHarness.start brings up the app and the service, one echo
 * request goes out, and the test polls until the callback fills the reference. It then expects
 * code 0 and the same three bytes back. stop runs in finally, so a failed assertion does not leave
 * the harness running.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import harness.AppHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: an app's initAndStartWns, then one request answered by the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void requestComesBackAfterTheStart() throws Exception {
        AppHarness h = new AppHarness().start();
        try {
            AtomicReference<IWnsResult.IWnsTransferResult> answer = new AtomicReference<>();
            h.wns.sendRequest("test.echo", 15000, new byte[] {1, 2, 3}, answer::set);
            AppHarness.await("answer", () -> answer.get() != null);
            assertEquals(0, answer.get().getWnsCode());
            assertArrayEquals(new byte[] {1, 2, 3}, answer.get().getBusiBuffer());
        } finally {
            h.stop();
        }
    }
}
