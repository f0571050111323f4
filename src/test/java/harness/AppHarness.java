/*
 * Sets up a Robolectric test as both host and client app. host() starts the StandInServer and
 * registers a created WnsMain service's binder as what bindService returns for that component.
 * appInfo() points the debug address at the server's port, and start() runs host(), then
 * initAndStartWns, then waits for a service pid. Binder results arrive on the main looper, so
 * await idles that looper in a loop instead of only sleeping. stop() only ends the server; the
 * started SDK and the bound service stay as they are.
 */
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.client.inte.WnsClientFactory;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.service.WnsMain;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Plays the host and the app for a test, as the example does: the stand-in server on a free
 * loopback port, WnsMain's binder handed to bindService, and the SDK started with the debug
 * server on the stand-in. Each test class runs in its own JVM, so it starts the SDK once.
 */
public final class AppHarness {
    public final StandInServer server = new StandInServer();
    public final Application app = RuntimeEnvironment.getApplication();
    public WnsService wns;

    /** Starts the stand-in and binds WnsMain, without starting the SDK. */
    public AppHarness host() throws Exception {
        server.start();
        // buildService(...).create() runs onCreate before onBind is called, so the binder handed
        // to bindService comes from a created service.
        WnsMain service = Robolectric.buildService(WnsMain.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WnsMain.class), service.onBind(new Intent(app, WnsMain.class)));
        return this;
    }

    public WnsAppInfo appInfo() {
        WnsAppInfo info = new WnsAppInfo();
        info.setAppId(1000);
        info.setAppVersion("1.0");
        info.setChannelId("test");
        info.setDebugIp("127.0.0.1");
        // The port is read from the server on each call, so appInfo should be called after host()
        // has started it.
        info.setPort(server.getPort());
        return info;
    }

    /** host(), then initAndStartWns with appInfo(), waiting until the service answers. */
    public AppHarness start() throws Exception {
        host();
        wns = WnsClientFactory.getThirdPartyWnsService();
        wns.initAndStartWns(app, appInfo());
        // A pid of 0 or more is taken as the service being bound; await keeps the looper running
        // so the bind result can be delivered.
        await("service bound", () -> wns.getWnsServicePid() >= 0);
        return this;
    }

    /** Idles the main looper (where binder results arrive) until the condition holds, 30 s at most. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep between idles lets background threads make progress. The deadline is
            // checked before each idle, so a condition that never holds fails with its message
            // instead of hanging.
            Thread.sleep(20);
        }
    }

    public void stop() {
        server.stop();
    }
}
