/*
 * Follows the two-step start from end to end. Global.init and initWnsWithAppInfo prepare the SDK,
 * setDebugIp points it at the harness server's port, a status listener records each transition,
 * and startWnsService binds the service. The test then moves the state to Foreground, opens the
 * connection with one request, checks the recorded transitions, and returns the state to
 * Background.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertEquals;

import com.tencent.base.Global;
import com.tencent.wns.client.inte.WnsService.WnsSDKStatus;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsGlobal.RuntimeState;

import harness.AppHarness;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start in two steps, initWnsWithAppInfo then startWnsService, with a status listener set
 * before the service starts; without lifecycle tracking setBackgroundMode is what counts.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualStartTest {

    @Test
    public void statusFollowsTheConnectionAndBackgroundModeReachesTheService() throws Exception {
        AppHarness h = new AppHarness().host();
        try {
            // This start leaves Global.init to the app (initWnsWithAppInfo reads its context).
            Global.init(h.app);
            WnsService wns = WnsClientFactory.getThirdPartyWnsService();
            wns.initWnsWithAppInfo(1000, "1.0", "test", false);
            // Set before the start, so the first connection aims at the harness server's port.
            wns.setDebugIp("127.0.0.1", h.server.getPort());
            List<String> seen = new CopyOnWriteArrayList<>();
            // A CopyOnWriteArrayList lets the callback append entries while the test thread reads
            // and compares the list without a lock.
            wns.setStatusCallback((from, to) -> seen.add(from + ">" + to));
            wns.startWnsService();
            AppHarness.await("service bound", () -> wns.getWnsServicePid() >= 0);
            // getWnsLastStatus reports the status ordinal plus one. Disconnected is therefore
            // expected as its ordinal() + 1, and the same offset applies to Connected below.
            assertEquals(WnsSDKStatus.Disconnected.ordinal() + 1, wns.getWnsLastStatus());

            // The service starts out counting the app as in the background.
            wns.setBackgroundMode(false);
            AppHarness.await("foreground", () -> WnsGlobal.getRuntimeState() == RuntimeState.Foreground);
            // The first request opens the connection.
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
            ClientJobsTest.answer(r);
            AppHarness.await("last status", () -> wns.getWnsLastStatus() == WnsSDKStatus.Connected.ordinal() + 1);
            // Exactly these two entries, in this order, show the listener was set early enough to
            // see every change after Disconnected and nothing else.
            assertEquals(Arrays.asList("Disconnected>Connecting", "Connecting>Connected"), seen);

            wns.setBackgroundMode(true);
            AppHarness.await("background", () -> WnsGlobal.getRuntimeState() == RuntimeState.Background);
        } finally {
            h.stop();
        }
    }
}
