/*
 * Mutable host and port pair; getIp returns the host field as it is, whether it holds a name or an
 * address.
 */
package ralraro.config;

/**
 * One server address: a host name or dotted IPv4 text, and a port.
 */
public class HostInfo {

    public String host;

    public int port;

    public HostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getIp() {
        return host;
    }
}
