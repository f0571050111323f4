/*
 * Hosts an app without the harness's own start and starts the internal service on it, then waits
 * for a service pid. It sends a request on behalf of a uid, carrying an encoded token, and expects
 * the body echoed back. The form of sendRequest without a uid must throw
 * UnsupportedOperationException.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import CYTARO.QmfTokenInfo;

import harness.AppHarness;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralraro.proto.WupCodec;

/** The internal API, started by an app as the third-party one is, sends on behalf of a user. */
@RunWith(RobolectricTestRunner.class)
public class InternalServiceTest {

    @Test
    public void requestWithUidAndTokenComesBack() throws Exception {
        AppHarness h = new AppHarness().host();
        try {
            InternalWnsService wns = WnsClientFactory.getInternalWnsService();
            wns.initAndStartWns(h.app, h.appInfo());
            // getWnsServicePid stays negative until the service is bound, so polling for a pid of
            // 0 or more serves as the readiness wait.
            AppHarness.await("service bound", () -> wns.getWnsServicePid() >= 0);
            // The token travels as the WupCodec bytes of a QmfTokenInfo with type 2, key {7, 7}
            // and an empty ext map.
            byte[] token = WupCodec.encode(new QmfTokenInfo(2, new byte[] {7, 7}, new HashMap<Integer, byte[]>()));
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            wns.sendRequest("user-6", "test.echo", 15000, new byte[] {6, 1}, token, r::set);
            IWnsResult.IWnsTransferResult result = ClientJobsTest.answer(r);
            assertEquals(0, result.getWnsSubCode());
            assertArrayEquals(new byte[] {6, 1}, result.getBusiBuffer());

            // Only the form with a uid is open on this API.
            assertThrows(UnsupportedOperationException.class, () -> wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set));
        } finally {
            h.stop();
        }
    }
}
