/*
 * Exercises the public client calls against the harness server, all within one shared SDK start. A
 * static AppHarness is created by the first @Before and reused by every test. answer turns a
 * callback into a blocking wait, and roundTrip makes sure the server has seen this client before
 * push or query checks. Argument checks follow one pattern: a bad call with a callback returns -1
 * and has already reported sub-code 536 when it returns, while the same call with a null callback
 * throws IllegalArgumentException.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.tencent.wns.client.data.PushData;

import harness.AppHarness;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client jobs of an app that started the SDK with initAndStartWns, the stand-in as server.
 * The methods share one start (the SDK keeps singletons) and do not depend on each other's order.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    /**
     * Static so the harness outlives the per-method test instances that JUnit creates.
     */
    private static AppHarness h;

    @Before
    public void startOnce() throws Exception {
        // Only the first test to run starts the harness; later tests find h already set.
        if (h == null) {
            h = new AppHarness().start();
        }
    }

    /** Waits for the answer a callback put into ref, and clears ref for the next call. */
    static <T> T answer(AtomicReference<T> ref) throws InterruptedException {
        AppHarness.await("answer", () -> ref.get() != null);
        // getAndSet(null) returns the answer and empties the reference in one step, so the same
        // reference can wait for the next callback, as bindAndUnbindReachTheServer does.
        return ref.getAndSet(null);
    }

    /** One request answered, so the stand-in knows the client's account and session. */
    private static void roundTrip() throws InterruptedException {
        AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
        h.wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
        // Asserting sub-code 0 here stops the calling test at the failed round trip itself, rather
        // than at a later and less clear check.
        assertEquals(0, answer(r).getWnsSubCode());
    }

    @Test
    public void sendRequestRejectsBadArguments() {
        // Three bad cases: an empty command, the command "wnscloud.echo", and a timeout of -1.
        // Each is answered before sendRequest returns, so r is read without a wait.
        Object[][] bad = {{"", 1000}, {"wnscloud.echo", 1000}, {"test.echo", -1}};
        for (Object[] args : bad) {
            String cmd = (String) args[0];
            int timeout = (Integer) args[1];
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            assertEquals(-1, h.wns.sendRequest(cmd, timeout, new byte[] {1}, r::set));
            assertEquals(536, r.get().getWnsSubCode());
            assertThrows(IllegalArgumentException.class, () -> h.wns.sendRequest(cmd, timeout, new byte[] {1}, null));
        }
    }

    @Test
    public void largeBodiesComeBackWhole() throws Exception {
        // Bodies of 100000 and 500000 bytes. Seeding Random with the size gives the same body on
        // every run.
        for (int size : new int[] {100000, 500000}) {
            byte[] body = new byte[size];
            new Random(size).nextBytes(body);
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            h.wns.sendRequest("test.echo", 15000, body, r::set);
            IWnsResult.IWnsTransferResult answer = answer(r);
            assertEquals(0, answer.getWnsCode());
            assertArrayEquals(body, answer.getBusiBuffer());
        }
    }

    @Test
    public void cancelledRequestGetsNoAnswer() throws Exception {
        AtomicReference<IWnsResult.IWnsTransferResult> cancelled = new AtomicReference<>();
        AtomicReference<IWnsResult.IWnsTransferResult> next = new AtomicReference<>();
        AtomicReference<Boolean> cancelReturned = new AtomicReference<>(false);
        // An answer that came back before the cancel took effect is not counted.
        h.wns.cancelRequest(h.wns.sendRequest("test.echo", 15000, new byte[] {1},
                res -> { if (cancelReturned.get()) cancelled.set(res); }));
        // The flag is set only after cancelRequest has returned. A callback that fires after that
        // point counts as an answer the cancel did not stop.
        cancelReturned.set(true);
        // This second request is the marker; its answer shows the queue has moved past the
        // cancelled one.
        h.wns.sendRequest("test.echo", 15000, new byte[] {2}, next::set);
        // Requests go out and come back in order, so the cancelled one had its turn before this.
        assertArrayEquals(new byte[] {2}, answer(next).getBusiBuffer());
        assertNull(cancelled.get());
    }

    @Test
    public void bindAndUnbindReachTheServer() throws Exception {
        AtomicReference<IWnsResult.IWnsBaseResult> r = new AtomicReference<>();
        h.wns.bind("user-6", r::set);
        assertEquals(0, answer(r).getWnsSubCode());
        // getBoundUid gives the uid the server holds as bound; after unbind it becomes the empty
        // string.
        assertEquals("user-6", h.server.getBoundUid());
        h.wns.unbind("user-6", r::set);
        assertEquals(0, answer(r).getWnsSubCode());
        assertEquals("", h.server.getBoundUid());

        // An empty uid is rejected on bind only.
        h.wns.bind("", r::set);
        // No await here, because the rejection arrives inside the bind call. The empty unbind, by
        // contrast, goes to the server and is awaited.
        assertEquals(536, r.getAndSet(null).getWnsSubCode());
        assertThrows(IllegalArgumentException.class, () -> h.wns.bind("", null));
        h.wns.unbind("", r::set);
        assertEquals(0, answer(r).getWnsSubCode());
    }

    @Test
    public void thirdPartyPushTakesXiaomiWithAToken() throws Exception {
        AtomicReference<IWnsResult.IWnsRegPushResult> r = new AtomicReference<>();
        h.wns.setThirdPartyPush(WnsService.PushTokenType.Xiaomi, "xiaomi-token-6", r::set);
        assertEquals(0, answer(r).getWnsSubCode());
        // An empty token, and on the next call a null type, are each refused with 536 before the
        // call returns, so the reference is read and cleared without waiting.
        h.wns.setThirdPartyPush(WnsService.PushTokenType.Xiaomi, "", r::set);
        assertEquals(536, r.getAndSet(null).getWnsSubCode());
        h.wns.setThirdPartyPush(null, "xiaomi-token-6", r::set);
        assertEquals(536, r.getAndSet(null).getWnsSubCode());
    }

    @Test
    public void pushReachesTheAppAsItsIntent() throws Exception {
        roundTrip();
        assertTrue(h.server.sendPush("tag-6", new byte[] {6, 0, 6}));
        // The push arrives as a broadcast whose action is this prefix plus the package name.
        // Robolectric keeps every sent broadcast, so each poll scans that list for the first
        // match.
        String action = "wns.push.to." + h.app.getPackageName();
        AtomicReference<Intent> push = new AtomicReference<>();
        AppHarness.await("push intent", () -> {
            shadowOf(h.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                    .findFirst().ifPresent(push::set);
            return push.get() != null;
        });
        // fromIntent unpacks the pushes carried by the intent. The single push sent gives an array
        // of length 1 holding its bytes and its tag.
        PushData[] data = PushData.fromIntent(push.get());
        assertEquals(1, data.length);
        assertArrayEquals(new byte[] {6, 0, 6}, data[0].getData());
        assertEquals("tag-6", data[0].getMsgTag());
    }

    @Test
    public void queriesAnswerFromTheRunningService() throws Exception {
        roundTrip();
        // The wid is read only after roundTrip, at which point a value above 0 is expected.
        long wid = h.wns.getWid();
        assertTrue(wid > 0);
        // The status text is the service's account line, which starts with the wid.
        assertTrue(h.wns.getStatus(), h.wns.getStatus().startsWith(wid + ";"));
        // Under Robolectric the service runs in the test's own process, so its pid equals
        // Process.myPid().
        assertEquals(Process.myPid(), h.wns.getWnsServicePid());
    }

    @Test
    public void debugIpPortMustBeInRange() {
        // -1 and 65536 lie just outside the port range of 0 to 65535, one past each end, and both
        // must throw.
        assertThrows(IllegalArgumentException.class, () -> h.wns.setDebugIp("127.0.0.1", -1));
        assertThrows(IllegalArgumentException.class, () -> h.wns.setDebugIp("127.0.0.1", 65536));
    }
}
