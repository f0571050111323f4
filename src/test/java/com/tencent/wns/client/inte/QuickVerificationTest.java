/*
 * Hosts an app with quick verification switched on in its WnsAppInfo, then checks request, bind
 * and unbind. Each is answered with sub-code 901 before the call returns, with no await.
 * sendRequest still returns -1 and still throws for a null callback.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import harness.AppHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app started in quick-verification mode gets 901 for requests, bind and unbind. */
@RunWith(RobolectricTestRunner.class)
public class QuickVerificationTest {

    @Test
    public void requestsBindAndUnbindAnswer901() throws Exception {
        AppHarness h = new AppHarness().host();
        try {
            WnsService wns = WnsClientFactory.getThirdPartyWnsService();
            WnsAppInfo info = h.appInfo();
            // The flag has to be set on the info before initAndStartWns receives it.
            info.setQuickVerification(true);
            wns.initAndStartWns(h.app, info);
            AppHarness.await("service bound", () -> wns.getWnsServicePid() >= 0);

            // IWnsBaseResult is general enough to accept the transfer, bind and unbind results, so
            // one reference serves all three calls and is cleared by getAndSet after each one.
            AtomicReference<IWnsResult.IWnsBaseResult> r = new AtomicReference<>();
            assertEquals(-1, wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set));
            assertEquals(901, r.getAndSet(null).getWnsSubCode());
            assertThrows(IllegalArgumentException.class, () -> wns.sendRequest("test.echo", 15000, new byte[] {6}, null));
            wns.bind("user-6", r::set);
            assertEquals(901, r.getAndSet(null).getWnsSubCode());
            wns.unbind("user-6", r::set);
            assertEquals(901, r.getAndSet(null).getWnsSubCode());
        } finally {
            h.stop();
        }
    }
}
