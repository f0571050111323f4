/*
 * Sends one HTTP request per call through HttpURLConnection and reduces the outcome to a status
 * code, with -1 for any failure. The caller chooses per call whether to go direct or through the
 * system proxy by passing ProxyConfig or null. TransportMode names these choices, but nothing in
 * this class reads it.
 */
package ralraro.common;

import ralraro.log.Log2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * Plain HTTP requests outside the channel (the log upload posts its frames with it), sent directly
 * or through the network's default proxy.
 */
public class HttpUtil {

    /**
     * How a request reaches its server: not found out yet, directly, or through the default proxy.
     */
    public enum TransportMode {
        NeverTry, Direct, ViaProxy
    }

    /**
     * The system's default proxy (the carrier's WAP gateway on such networks). Host and port are
     * asked of the platform on each call, so a changed setting is seen.
     */
    public static class ProxyConfig {

        public static final ProxyConfig DEFAULT = new ProxyConfig();

        private ProxyConfig() {
        }

        @SuppressWarnings("deprecation")
        public String getHost() {
            return android.net.Proxy.getDefaultHost();
        }

        @SuppressWarnings("deprecation")
        public int getPort() {
            return android.net.Proxy.getDefaultPort();
        }
    }

    /**
     * Sends body (none when null or empty) to url with method and returns the HTTP status, or -1
     * when no answer came. proxy null means direct; hostname, when given, is sent as the Host
     * header. Every caller passes false for the flag, and nothing here depends on it.
     */
    public static int request(String url, String method, byte[] body, boolean flag, ProxyConfig proxy,
                              int connectTimeout, int readTimeout, String hostname) {
        HttpURLConnection connection = null;
        try {
            if (proxy == null) {
                connection = (HttpURLConnection) new URL(url).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection(new java.net.Proxy(
                        java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Set only when given; otherwise the Host derived from the URL is used.
            if (hostname != null) {
                connection.setRequestProperty("Host", hostname);
            }
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                // Fixed-length mode sends a Content-Length and streams the body without buffering
                // it again.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            // Sends the request if it is not yet sent and waits for the status line. Non-2xx
            // statuses are returned, not thrown.
            int code = connection.getResponseCode();
            Log2.info("HttpUtil", method + " " + url + (proxy == null ? "" : " via proxy") + " => " + code);
            return code;
        } catch (Exception e) {
            Log2.warn("HttpUtil", method + " " + url + (proxy == null ? "" : " via proxy") + " failed", e);
            return -1;
        } finally {
            if (connection != null) {
                // Runs on every path, releasing the connection, since the response body is never
                // read.
                connection.disconnect();
            }
        }
    }

    /**
     * A 2xx status.
     */
    public static boolean isSuccess(int code) {
        // For example, 204 counts, while 304 and -1 do not.
        return code >= 200 && code < 300;
    }
}
