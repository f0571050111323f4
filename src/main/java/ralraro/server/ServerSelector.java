/*
 * Abstract contract for endpoint choice: initial servers, follow-ups after a failure, remembering
 * a success, and whether the remembered best IP needs refreshing.
 */
package ralraro.server;

public abstract class ServerSelector {
    /**
     * 获取初始连接的server
     */
    public abstract ProxyEndpoint[] getServers(boolean inBackground);

    /**
     * 是否需要更新最优IP
     */
    public abstract boolean shouldUpdate();

    /**
     * 当连接失败后，获取下一个尝试连接的server
     */
    public abstract ProxyEndpoint[] getNextServers(ProxyEndpoint failServer, int failReason);

    /**
     * 当连接成功后，缓存最近成功连接的server信息
     */
    public abstract boolean saveRecentServer(ProxyEndpoint server);

}
