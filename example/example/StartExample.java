/*
 * Runs the SDK end to end inside a JUnit test. A StandInServer listens on a local port,
 * Robolectric supplies the Application and the WnsMain service, and the third-party WnsService
 * client is started against that port. The request's callback stores its result in an
 * AtomicReference, and the test polls that reference while idling the main looper so that anything
 * posted to the main thread gets to run. The server must be started before WnsAppInfo is filled
 * in, because its port goes into the info. The finally block stops the server whether the test
 * passes or fails.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.client.inte.WnsClientFactory;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.service.WnsMain;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start, as an app does it: Robolectric is the Android host, the stand-in server the server.
 * The app starts the SDK from its Application with the debug server on the stand-in, sends one
 * request and prints what came back. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        // start() returns the port the server listens on, and setPort below hands that port to the
        // client.
        int port = server.start();
        try {
            // The host's part: Android binds the SDK's service for the app.
            Application app = RuntimeEnvironment.getApplication();
            // The shadow is told that a bindService for the WnsMain component gets this service's
            // binder, so the client's bind reaches this instance.
            WnsMain service = Robolectric.buildService(WnsMain.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, WnsMain.class), service.onBind(new Intent(app, WnsMain.class)));

            // The app's part: Application.onCreate starts the SDK.
            WnsAppInfo info = new WnsAppInfo();
            info.setAppId(1000);
            info.setAppVersion("1.0");
            info.setChannelId("example");
            // The debug IP and port send the client to the local StandInServer started above.
            info.setDebugIp("127.0.0.1");
            info.setPort(port);
            WnsService wns = WnsClientFactory.getThirdPartyWnsService();
            wns.initAndStartWns(app, info);

            // The text can be set with -Dexample.text; otherwise the default string is sent,
            // encoded as UTF-8.
            String text = System.getProperty("example.text", "hello over the channel");
            AtomicReference<IWnsResult.IWnsTransferResult> answer = new AtomicReference<>();
            // answer::set stores whatever result the callback receives, and the loop below reads
            // it.
            wns.sendRequest("example.echo", 15000, text.getBytes("UTF-8"), answer::set);
            // Waits at most 30 s. Each pass idles the main looper, then sleeps 20 ms so the loop
            // does not spin.
            long deadline = System.currentTimeMillis() + 30000;
            while (answer.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            IWnsResult.IWnsTransferResult result = answer.get();
            // A null result after the deadline means the callback never ran. The AssertionError
            // fails the test, and finally still stops the server.
            if (result == null) {
                throw new AssertionError("no answer within 30 s");
            }
            System.out.println("sent:     " + text);
            System.out.println("wnsCode:  " + result.getWnsCode() + ", bizCode: " + result.getBizCode());
            // getBusiBuffer may be null; in that case null is printed instead of being decoded.
            System.out.println("answer:   " + (result.getBusiBuffer() == null ? null : new String(result.getBusiBuffer(), "UTF-8")));
            System.out.println("wid:      " + wns.getWid());
            // This line runs only on success; on failure only the server is stopped.
            wns.stopWnsService();
        } finally {
            server.stop();
        }
    }
}
