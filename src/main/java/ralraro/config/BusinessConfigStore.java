/*
 * Holds the TCP, HTTP and Wi-Fi server addresses taken from configuration sections, along with the
 * built-in host names, for other threads to read. update walks every section, parses each of the
 * three keys with parseHost, and replaces only the hosts that parse; each getter returns whatever
 * was last stored, or null before any update. The host fields are volatile, so a reader always
 * sees a whole HostInfo from the latest assignment, but the three hosts are not replaced as one
 * step.
 */
package ralraro.config;

import LANRITIX.WnsIpInfo;

import ralraro.buffer.ByteCodec;

import java.util.Iterator;
import java.util.Map;

/**
 * Server addresses for the business channel.
 *
 * <p>The default and CDN hosts are built in; they are the only hosts that go through domain
 * resolution. Both are reserved names that never resolve, so nothing is dialled until the server
 * list comes from configuration or a debug server is set.
 *
 * <p>update() reads, from any section, "TcpHost", "HttpHost" and "WifiHost" as "host:port" text
 * (a value without a port gives port 0). A host not configured reads as null.
 */
public class BusinessConfigStore {

    private static final String DEFAULT_HOST = "default-server.invalid";
    private static final String CDN_HOST = "cdn-server.invalid";

    private volatile HostInfo tcpHost = null;
    private volatile HostInfo httpHost = null;
    private volatile HostInfo wifiHost = null;

    /**
     * The last port taken from a handshake's client info.
     */
    private volatile int recentPort = 0;

    public static String getDefaultIp() {
        return DEFAULT_HOST;
    }

    public static String getCdnIp() {
        return CDN_HOST;
    }

    /**
     * The IPv4 int becomes dotted text. The second argument is taken in the caller's form;
     * HostInfo has no place for it.
     */
    public static HostInfo toHostInfo(WnsIpInfo ipInfo, int type) {
        // ByteCodec does the conversion and decides its byte order; the port is b, unchanged.
        return new HostInfo(ByteCodec.ipToString(ByteCodec.intToIp(ipInfo.a)), ipInfo.b);
    }

    /**
     * Takes a map of section name -> attribute map. Hosts absent from the update keep their
     * previous value.
     */
    public void update(Map sections) {
        // Sections are visited in the map's iteration order, so when two sections carry the same
        // key the last one visited wins.
        Iterator it = sections.values().iterator();
        while (it.hasNext()) {
            Map attrs = (Map) it.next();
            HostInfo host = parseHost(attrs.get("TcpHost"));
            if (host != null) {
                tcpHost = host;
            }
            host = parseHost(attrs.get("HttpHost"));
            if (host != null) {
                httpHost = host;
            }
            host = parseHost(attrs.get("WifiHost"));
            if (host != null) {
                wifiHost = host;
            }
        }
    }

    /**
     * Splits at the last colon, so "a:b:80" gives host "a:b" and port 80. "name:x" keeps the whole
     * text as the host with port 0. ":80" also stays a host with port 0, because a colon at index
     * 0 is not used as a split. A null, empty or blank value gives null.
     */
    private static HostInfo parseHost(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        int colon = text.lastIndexOf(':');
        if (colon > 0) {
            try {
                return new HostInfo(text.substring(0, colon),
                        Integer.parseInt(text.substring(colon + 1).trim()));
            } catch (NumberFormatException e) {
                // not a port: the whole text is the host
            }
        }
        return new HostInfo(text, 0);
    }

    public HostInfo getTcpHost() {
        return tcpHost;
    }

    public HostInfo getHttpHost() {
        return httpHost;
    }

    public HostInfo getWifiHost() {
        return wifiHost;
    }

    public void setRecentPort(int port) {
        this.recentPort = port;
    }
}
