/*
 * Tests the service's session layer without the client. Before each test, a WnsServiceHost is
 * registered with a Client of uin 1000 and given the StandInServer's loopback address as the debug
 * server. Outcome collects a ResponseCallback answer and Result collects a RemoteCallback bundle
 * from host requests; both fail after TIMEOUT_MS. newAccount waits until getwid has given a
 * servant a wid and a B2 ticket, which transfers then use through PushDispatcher or a Session
 * started directly. The remaining tests cover bind, push registration and acknowledgement, failure
 * codes when the server goes away, and the server list.
 */
package ralraro.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CYTARO.QmfDownstream;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.base.Global;
import com.tencent.wns.client.data.PushData;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.IpcArgs;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.service.WnsNotifier;
import com.tencent.wns.service.WnsServiceHost;

import harness.AppHarness;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralraro.bizservant.BizGlobals;
import ralraro.bizservant.BizServant;
import ralraro.config.ConfigManager;
import ralraro.request.ResponseCallback;
import ralraro.request.TransferRequest;
import ralraro.ticket.TicketManager;

import standin.StandInServer;

/**
 * The session layer against the stand-in server on a loopback port, set as the debug server the
 * way the client does: accounts get a wid and a B2 ticket, and requests, pushes and failures go
 * through the dispatcher, the sessions and both kinds of connection.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLayerTest {
    /** The timeout of every request sent here, and the bound on waiting for its outcome. */
    private static final int TIMEOUT_MS = 10000;
    private static final byte[] BYTES = "session layer bytes".getBytes(StandardCharsets.UTF_8);

    private StandInServer standIn;
    private int port;
    private WnsServiceHost host;

    @Before
    public void startStandIn() throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        standIn = new StandInServer();
        port = standIn.start();
        host = new WnsServiceHost();
        Bundle registration = new Bundle();
        Client client = new Client();
        client.setUin(1000);
        registration.putParcelable("ipc.client.info", client);
        // The Client goes to the host under the key ipc.client.info before setConfig points the
        // debug address at the StandInServer's port.
        host.sendData(registration);
        host.setConfig("wns.debug.ip", "127.0.0.1:" + port);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** The outcome of one request, as its ResponseCallback hears it. */
    private static class Outcome implements ResponseCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * -1 means no outcome yet. volatile lets the test thread read what the callback thread
         * wrote.
         */
        volatile int code = -1;
        volatile Object data;

        @Override
        public void onResult(long uin, int code, Object data, boolean flag) {
            this.code = code;
            this.data = data;
            done.countDown();
        }

        @Override
        public void onError(long uin, int code, String msg) {
            // An error sets only the code; data stays as it was, which is null for a fresh
            // Outcome.
            this.code = code;
            done.countDown();
        }

        @Override
        public void onData(long uin, boolean readEnough, byte[] data) {
        }

        Outcome await() throws InterruptedException {
            assertTrue("no outcome within the request timeout", done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
            return this;
        }
    }

    /** A result handed back to the client across the service's binder interface. */
    private static class Result extends RemoteCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Bundle bundle;

        @Override
        public void onResult(Bundle result) {
            bundle = result;
            done.countDown();
        }

        int awaitCode() throws InterruptedException {
            assertTrue("no result within the request timeout", done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
            // The bundle is read as an error result, and the asserts below treat a sub-code of 0
            // as success.
            return new IpcArgs.WnsErrorResult(bundle).getWnsSubCode();
        }
    }

    /** A new account's servant, once getwid has given it a wid and a B2 ticket. */
    private BizServant newAccount() throws InterruptedException {
        BizServant servant = BizServant.create(host, 0L, true);
        // Transfers for the account can only be sent once there is both a positive account id and
        // a B2 ticket stored under that id's string.
        AppHarness.await("a wid and B2 ticket", () -> servant.getAccountId() > 0
                && TicketManager.hasB2Ticket(String.valueOf(servant.getAccountId()), servant.getAccountId()));
        return servant;
    }

    private static Outcome transfer(long wid) throws InterruptedException {
        Outcome outcome = new Outcome();
        PushDispatcher.getInstance().transfer(wid, BYTES, "test.echo", false, false, 1, TIMEOUT_MS, (byte) 0, 0,
                outcome, null);
        return outcome.await();
    }

    @Test
    public void newAccountGetsAWidAndATicketAndATransferComesBackOverTcp() throws Exception {
        long wid = newAccount().getAccountId();

        Outcome outcome = transfer(wid);
        assertEquals(0, outcome.code);
        assertArrayEquals(BYTES, ((QmfDownstream) outcome.data).busiBuff);
    }

    @Test
    public void transferComesBackOverHttp() throws Exception {
        long wid = newAccount().getAccountId();
        Session session = new Session();
        try {
            // The ProxyEndpoint points at the same loopback port. The test waits for
            // isConnectedState before handing over the request, because the handshake has to
            // finish first.
            session.start(wid, new ProxyEndpoint("127.0.0.1", port, 2, 7), false);
            AppHarness.await("the HTTP handshake", session::isConnectedState);

            Outcome outcome = new Outcome();
            session.handleRequest(new TransferRequest(wid, BYTES, "test.echo", false, true, 1, TIMEOUT_MS, 0,
                    outcome, null));
            outcome.await();
            assertEquals(0, outcome.code);
            assertArrayEquals(BYTES, ((QmfDownstream) outcome.data).busiBuff);
        } finally {
            // close runs in finally, so a failed assertion does not leave the session open.
            session.close();
        }
    }

    @Test
    public void bindReachesTheServer() throws Exception {
        IpcArgs.BindArgs bind = new IpcArgs.BindArgs();
        bind.setUid("uid-5");
        bind.setBind(true);
        Result result = new Result();
        host.sendRequest(12, bind.getBundle(), result);

        assertEquals(0, result.awaitCode());
        // The uid set above is checked on the StandInServer after the result, which shows that the
        // bind reached it.
        assertEquals("uid-5", standIn.getBoundUid());
    }

    @Test
    public void registeredAccountGetsAPushIdAndItsPushesReachTheAppAndAreAcknowledged() throws Exception {
        IpcArgs.PushArgs register = new IpcArgs.PushArgs();
        register.setPushEnable(true);
        Result result = new Result();
        host.sendRequest(11, register.getBundle(), result);
        assertEquals(0, result.awaitCode());
        // The push id must start with "push.", the host's timestamp and a dot; the id itself
        // serves as the failure message.
        assertTrue(BizGlobals.pushId, BizGlobals.pushId.startsWith("push." + host.getTimestamp() + "."));

        assertTrue(standIn.sendPush("tag.5", BYTES));
        // The ack is awaited before broadcasts are read. Of the recorded broadcasts, the last one
        // with WnsNotifier.pushAction is the one read.
        AppHarness.await("the push ack", () -> standIn.getAcks().size() == 1);
        Intent pushed = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WnsNotifier.pushAction.equals(intent.getAction())) {
                pushed = intent;
            }
        }
        PushData[] data = PushData.fromIntent(pushed);
        assertEquals(1, data.length);
        assertEquals("tag.5", data[0].getMsgTag());
        assertArrayEquals(BYTES, data[0].getData());
    }

    @Test
    public void stoppedServerFailsTheLoginAndTheTransferWith520() throws Exception {
        // The server is stopped before the request, so neither the login nor the transfer can
        // connect, and the result comes back with sub-code 520.
        standIn.stop();
        IpcArgs.TransferArgs args = new IpcArgs.TransferArgs();
        args.setCommand("test.echo");
        args.setBusiData(BYTES);
        args.setTimeout(TIMEOUT_MS);
        Result result = new Result();
        host.sendRequest(5, args.getBundle(), result);

        assertEquals(520, result.awaitCode());
    }

    @Test
    public void serverStoppingUnderAnOpenSessionFailsTheTransfer() throws Exception {
        // The account is set up first, so a session is already open when the server stops.
        long wid = newAccount().getAccountId();
        standIn.stop();

        // Which code depends on how far the request got when the loss was seen: 532 written
        // out, 515 aboard the session when it was closed, 520 waiting for a session that no
        // longer opens.
        int code = transfer(wid).code;
        assertTrue("code " + code, code == 532 || code == 515 || code == 520);
    }

    @Test
    public void oneConfiguredPortOffWifiGivesTheServersThereAre() {
        // Setting accPort to 80 gives one configured port; the finally clears it with null even if
        // getServers throws.
        ConfigManager.getInstance().getConfigStore().putAll(Collections.singletonMap("accPort", "80"));
        int servers = 0;
        try {
            // getServers(true) may hold null entries, and only the non-null ones are counted.
            for (ProxyEndpoint server : MutiServerManager.getInstance().getServers(true)) {
                servers += server == null ? 0 : 1;
            }
        } finally {
            ConfigManager.getInstance().getConfigStore().putAll(Collections.singletonMap("accPort", null));
        }
        // One TCP entry, the default host; two HTTP entries, the default host and the CDN.
        assertEquals(3, servers);
    }
}
