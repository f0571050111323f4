/*
 * Builds the HTTP entry points that carry requests over the WnsService channel instead of real
 * sockets. These are an Apache HttpClient wired to WnsSocketFactory, URLs opened through
 * ProtocolStreamHandler, and async requests. Each call makes a new client, factory, URL or
 * request; nothing is cached in this class.
 */
package ralraro.http;

import ralraro.httpsocket.WnsSocketFactory;

import com.tencent.wns.client.inte.WnsAsyncHttpRequest;
import com.tencent.wns.client.inte.WnsClientFactory;
import com.tencent.wns.client.log.WnsClientLog;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Creates the HTTP front-ends whose traffic goes through the channel of the third-party
 * WnsService.
 */
public class WnsHttpFactory {

    private static final String TAG = "WnsHttpFactory";

    /**
     * An Apache client whose sockets are WnsSockets. A WnsSocket carries one exchange and rejects
     * "Expect:" and "Transfer-Encoding:", so expect-continue is off, connections are never reused,
     * and request entities must have a known length. TLS is done by the server: https uses the
     * same factory and is marked with the "wns-https-flag" header, the only way WnsSocket learns
     * of it. Nothing is dialed, so target hosts are not resolved either.
     */
    public static HttpClient getHttpClient() {
        SocketFactory factory = getSocketFactory();
        SchemeRegistry registry = new SchemeRegistry();
        // Both schemes use the same WnsSocketFactory; 80 and 443 are only the default ports for
        // URLs that name none.
        registry.register(new Scheme("http", factory, 80));
        registry.register(new Scheme("https", factory, 443));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);

        // The operator's host lookup is replaced so no DNS query is made. getByAddress throws only
        // when the address has the wrong length, so four bytes always succeed, and the target's
        // name is kept in the InetAddress for the socket layer.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry) {
            @Override
            protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemes) {
                return new DefaultClientConnectionOperator(schemes) {
                    @Override
                    protected InetAddress[] resolveHostname(String host) throws UnknownHostException {
                        return new InetAddress[] { InetAddress.getByAddress(host, new byte[4]) };
                    }
                };
            }
        };

        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        // Without this, a keep-alive response would let the connection manager hand the used
        // WnsSocket to the next request.
        client.setReuseStrategy(new NoConnectionReuseStrategy());
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                // The interceptor runs for each request after the target host is in the context; a
                // request whose context has no target gets no flag.
                HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                if (target != null && "https".equalsIgnoreCase(target.getSchemeName())) {
                    request.addHeader("wns-https-flag", "1");
                }
            }
        });
        return client;
    }

    /**
     * A URL whose openConnection gives a WnsHttpUrlConnection (WnsHttpsUrlConnection for https);
     * null when the spec is malformed.
     */
    public static URL getUrl(String spec) {
        try {
            // With a null context URL the spec must be absolute, and the given handler opens its
            // connections in place of the platform's handler for that protocol.
            return new URL(null, spec, ProtocolStreamHandler.getInstance());
        } catch (MalformedURLException e) {
            WnsClientLog.e(TAG, "getUrl failed, url=" + spec, e);
            return null;
        }
    }

    /**
     * method 0 is GET and 1 is POST; null when the url is malformed.
     */
    public static WnsAsyncHttpRequest createAsyncRequest(int method, String url) {
        try {
            // The method code is passed to AsyncHttpRequestImpl unchecked; only a malformed url is
            // caught here.
            return new AsyncHttpRequestImpl(method, url);
        } catch (MalformedURLException e) {
            WnsClientLog.e(TAG, "createAsyncRequest failed, url=" + url, e);
            return null;
        }
    }

    public static SocketFactory getSocketFactory() {
        // A new factory on every call, bound to whichever third-party service WnsClientFactory
        // returns at that moment.
        return new WnsSocketFactory(WnsClientFactory.getThirdPartyWnsService());
    }
}
