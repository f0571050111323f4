/*
 * Serializable holder of one TCP server, one HTTP server and an update time, stored per network by
 * RecentServerStore. Both servers stay null, and the time 0, until they are set.
 */
package ralraro.server;

import java.io.Serializable;

/**
 * The last good TCP and HTTP servers of one network.
 */
public class RecentServerRecord implements Serializable {
    private ProxyEndpoint tcpServer;
    private ProxyEndpoint httpServer;
    private long updateTime;

    public ProxyEndpoint getTcpServer() {
        return tcpServer;
    }

    public void setTcpServer(ProxyEndpoint tcpServer) {
        this.tcpServer = tcpServer;
    }

    public ProxyEndpoint getHttpServer() {
        return httpServer;
    }

    public void setHttpServer(ProxyEndpoint httpServer) {
        this.httpServer = httpServer;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
