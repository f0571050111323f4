/*
 * Exercises the HTTP routes the client offers over its channel against the StandInServer:
 * HttpURLConnection, an async request, an Apache HttpClient and a bare SocketFactory. The server
 * echoes the request line for a GET and the body for a POST. All tests share one AppHarness,
 * created lazily by sdk() and stopped after the class. Blocking calls go through blocking(), which
 * runs them on a worker thread while the test thread idles the main looper. Called directly on the
 * test thread, they would never see the binder results they wait for.
 */
package ralraro.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import harness.AppHarness;

import com.tencent.wns.client.inte.WnsAsyncHttpResponse;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP over the channel, from an app that started the SDK, answered by the stand-in's echo. The
 * first test to run starts the SDK; the others keep using it (binder results still arrive on the
 * main looper that await idles, though each test has its own Application).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpOverChannelTest {
    private static AppHarness h;

    /**
     * synchronized guards the lazy start, so one harness and one SDK start serve every test in the
     * class.
     */
    private static synchronized AppHarness sdk() throws Exception {
        if (h == null) {
            h = new AppHarness().start();
        }
        return h;
    }

    @AfterClass
    public static void stop() {
        if (h != null) {
            h.stop();
        }
    }

    /** Runs a blocking call on another thread while the main looper delivers binder results. */
    private static <T> T blocking(Callable<T> call) throws Exception {
        // A fresh single-thread pool is used per call. shutdownNow in finally interrupts the
        // worker if await timed out with the call still running.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = pool.submit(call);
            AppHarness.await("blocking call", result::isDone);
            // By now the future is done, so get returns at once or rethrows the call's exception
            // wrapped in an ExecutionException.
            return result.get();
        } finally {
            pool.shutdownNow();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) sdk().wns.getWnsHttpUrl(url).openConnection();
    }

    @Test
    public void urlConnectionGetPostAndRejection() throws Exception {
        HttpURLConnection get = open("http://h.example.com/a/b?x=1");
        // getResponseCode is the call that waits for the answer; the content type and input stream
        // read afterwards come from the response already received.
        assertEquals(200, (int) blocking(get::getResponseCode));
        assertEquals("text/plain", get.getContentType());
        assertEquals("GET /a/b?x=1", new String(get.getInputStream().readAllBytes()));

        HttpURLConnection post = open("http://h.example.com/post");
        post.setDoOutput(true); // GET turns into POST
        post.setRequestProperty("Content-Type", "text/x-mine");
        post.getOutputStream().write("hello body".getBytes());
        assertEquals(200, (int) blocking(post::getResponseCode));
        assertEquals("text/x-mine", post.getHeaderField("content-type"));
        // A Content-Length of 10 is the byte count of "hello body", so the echo returns a body of
        // the same size.
        assertEquals("10", post.getHeaderField("Content-Length"));
        assertEquals("hello body", new String(post.getInputStream().readAllBytes()));

        // 300000 random bytes from a fixed seed come back byte for byte, so a body below the 512
        // KiB limit that the next request exceeds goes through whole.
        byte[] large = new byte[300000];
        new Random(3).nextBytes(large);
        HttpURLConnection whole = open("http://h.example.com/large");
        whole.setDoOutput(true);
        whole.getOutputStream().write(large);
        assertEquals(200, (int) blocking(whole::getResponseCode));
        assertArrayEquals(large, whole.getInputStream().readAllBytes());

        HttpURLConnection big = open("http://h.example.com/big");
        big.setDoOutput(true);
        // 512 * 1024 + 1 is one byte past 524288, so this request is rejected. The 503 comes back
        // in under 5 s, with wns-http-result 5 and an empty body.
        big.getOutputStream().write(new byte[512 * 1024 + 1]);
        long start = System.currentTimeMillis();
        assertEquals(503, (int) blocking(big::getResponseCode));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals("5", big.getHeaderField("wns-http-result"));
        assertEquals(0, big.getContentLength());
    }

    @Test
    public void asyncRequestWithFormParams() throws Exception {
        var request = sdk().wns.createWnsAsyncHttpRequest(1, "http://h.example.com/form");
        request.setParams("k", "v w");
        AtomicReference<WnsAsyncHttpResponse> answer = new AtomicReference<>();
        // execute returns a positive id for a request that is sent. It returns -1 for one rejected
        // before sending, whose answer has already reached the callback when execute returns.
        int id = request.execute(answer::set);
        assertTrue("request id " + id, id > 0);
        AppHarness.await("async response", () -> answer.get() != null);
        assertEquals(200, answer.get().getHttpResponseCode());
        // The form param is URL-encoded into the body, with the space becoming + and each pair
        // ending in &; the echo returns it unchanged.
        assertEquals("k=v+w&", new String(answer.get().getContent()));
        // A request object runs only once; a second execute throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> request.execute(answer::set));

        // a rejected request answers at once with 503 and no content; there is no request id
        var rejected = sdk().wns.createWnsAsyncHttpRequest(0, "http://wnstest.example.com/x");
        // Cleared first, so the assertions below see only the rejected request's answer.
        answer.set(null);
        assertEquals(-1, rejected.execute(answer::set));
        assertEquals(503, answer.get().getHttpResponseCode());
        assertEquals(0, answer.get().getContentLength());
    }

    @Test
    public void httpClientThroughWnsSocket() throws Exception {
        HttpClient client = sdk().wns.getWnsHttpClient();
        HttpPost post = new HttpPost("http://h.example.com/hc");
        post.setHeader("Content-Type", "text/x-hc");
        post.setEntity(new ByteArrayEntity("hc body".getBytes()));
        HttpResponse response = blocking(() -> client.execute(post));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("text/x-hc", response.getFirstHeader("Content-Type").getValue());
        assertEquals("hc body", EntityUtils.toString(response.getEntity()));

        // https takes the same socket factory; the server does the TLS
        response = blocking(() -> client.execute(new HttpGet("https://h.example.com/s")));
        assertEquals("GET /s", EntityUtils.toString(response.getEntity()));

        // a rejected request becomes the socket's own 503 with wns-http-result
        HttpPost big = new HttpPost("http://h.example.com/big");
        big.setEntity(new ByteArrayEntity(new byte[512 * 1024 + 1]));
        response = blocking(() -> client.execute(big));
        assertEquals(503, response.getStatusLine().getStatusCode());
        assertEquals("5", response.getFirstHeader("wns-http-result").getValue());
    }

    @Test
    public void socketFactoryInAppsOwnRegistry() throws Exception {
        SocketFactory factory = sdk().wns.getWnsSocketFactory();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", factory, 80));
        BasicHttpParams params = new BasicHttpParams();
        DefaultHttpClient client = new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
        // The registry maps http to the client's factory, so DefaultHttpClient gets its connection
        // from that factory instead of opening a plain socket.
        HttpResponse response = blocking(() -> client.execute(new HttpGet("http://127.0.0.1/own")));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("GET /own", EntityUtils.toString(response.getEntity()));

        // a request flushed in parts goes out once it is whole
        Socket socket = factory.createSocket();
        socket.getOutputStream().write("GET /pa".getBytes());
        socket.getOutputStream().flush();
        socket.getOutputStream().write("rt HTTP/1.1\r\nHost: h.example.com\r\n\r\n".getBytes());
        socket.getOutputStream().flush();
        // readAllBytes reads until the socket's input ends, so it returns only once the whole
        // reply is in. The check expects the status line first and the echoed request line after
        // the blank line.
        String reply = blocking(() -> new String(socket.getInputStream().readAllBytes()));
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("\r\n\r\nGET /part"));
    }
}
