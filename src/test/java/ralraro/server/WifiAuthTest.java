/*
 * Checks the Wi-Fi sign-in probe end to end, with Robolectric reporting an active, connected Wi-Fi
 * network. A loopback HttpServer is set as the JVM's HTTP proxy and answers every request with
 * either a small PNG or an HTML page, depending on answerType. After the harness server is
 * stopped, each failOneRequest call drives one request to failure, and the status callback
 * collects every new status. The first phase must leave the list without NeedAuthWifi and the
 * second must add it. The callback is registered before the harness is stopped, so statuses from
 * the stop onward are all recorded.
 */
package ralraro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsService.WnsSDKStatus;

import harness.AppHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * On Wi-Fi with no server reachable, the service probes for a sign-in page and the app's status
 * listener hears NeedAuthWifi only when the probe's image download ends on a page instead.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiAuthTest {

    @Test
    public void signInPageOnWifiGivesNeedAuthWifiAndTheImageDoesNot() throws Exception {
        // As on a device, a page does not decode as an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The probe's image address is reached through the JVM's HTTP proxy: a loopback server.
        AtomicReference<String> answerType = new AtomicReference<>("image/png");
        // Counts every request the loopback server receives, so the test can wait until the probe
        // has fetched at least once.
        AtomicInteger probes = new AtomicInteger();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2 by 2 RGB image encoded as PNG; with invalid image data disallowed, only real image
        // bytes like these decode.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        HttpServer probeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probeServer.createContext("/", exchange -> {
            probes.incrementAndGet();
            // The body follows answerType at the moment of each request, so switching it later
            // changes every following probe without restarting the server.
            byte[] body = answerType.get().equals("image/png") ? png.toByteArray()
                    : "<html><body>Sign in to this Wi-Fi</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", answerType.get());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        probeServer.start();
        // With these system properties, plain HTTP requests made through java.net in this JVM go
        // to the loopback server as their proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(probeServer.getAddress().getPort()));

        AppHarness h = new AppHarness().start();
        try {
            ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            List<WnsSDKStatus> states = new CopyOnWriteArrayList<>();
            // Only the new status is kept. The list is a CopyOnWriteArrayList because the callback
            // may run on another thread while the test reads it.
            h.wns.setStatusCallback((oldStatus, newStatus) -> states.add(newStatus));
            h.stop(); // no server reachable

            // The image comes: the network is open, and no NeedAuthWifi follows.
            failOneRequest(h);
            AppHarness.await("image probe", () -> probes.get() >= 1);
            // The deadline is fixed once, so this await only lets about a second pass. A
            // NeedAuthWifi arriving late from the image phase would then show up before the
            // assertion.
            long until = System.currentTimeMillis() + 1000;
            AppHarness.await("quiet", () -> System.currentTimeMillis() > until);
            // The list goes into the message so that a failure shows which statuses came.
            assertFalse(states.toString(), states.contains(WnsSDKStatus.NeedAuthWifi));

            // A sign-in page comes instead, on every try.
            answerType.set("text/html");
            failOneRequest(h);
            // No check on probes here: the status can only appear after a page was fetched and did
            // not decode as an image.
            AppHarness.await("NeedAuthWifi", () -> states.contains(WnsSDKStatus.NeedAuthWifi));
        } finally {
            probeServer.stop(0);
        }
    }

    /**
     * Sends one request while no server is reachable and blocks until its result arrives. The test
     * requires sub-code 520 as that failure result.
     */
    private static void failOneRequest(AppHarness h) throws InterruptedException {
        AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
        h.wns.sendRequest("test.echo", 15000, new byte[] {1}, r::set);
        AppHarness.await("failure", () -> r.get() != null);
        assertEquals(520, r.get().getWnsSubCode());
    }
}
