/*
 * Chooses which proxy endpoints a connection layer should try. It builds ordered TCP and HTTP
 * candidate lists from the configured ports and host addresses, then hands them out through two
 * cursors. getServers rebuilds both lists on every call and reloads the last successful servers
 * from RecentServerStore when the network type or Wi‑Fi BSSID changes. It returns a remembered
 * server alone in the foreground, or a parallel batch otherwise. getNextServers advances the
 * cursors after a failure, and saveRecentServer persists a success under a key derived from the
 * current network. Only getInstance is synchronized; all other state in the single instance is
 * unguarded.
 */
package ralraro.server;

import ralraro.common.HttpUtil;
import ralraro.config.BusinessConfigStore;
import ralraro.config.ConfigManager;
import ralraro.config.HostInfo;
import ralraro.log.Log2;
import ralraro.network.Carrier;
import ralraro.network.NetworkType;
import ralraro.network.NetworkUtil;
import ralraro.network.Radio;
import com.tencent.wns.network.DomainResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class MutiServerManager extends ServerSelector {

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static MutiServerManager instance = null;

    /**
     * Filled by loadPorts; every host placed in a candidate list gets one entry per port, in this
     * array's order.
     */
    private int[] ports = null;
    /**
     * BSSID seen on the last Wi‑Fi check in getServers while the network type stayed the same; a
     * different non-null BSSID triggers a reload of the remembered servers.
     */
    private String lastNetworkKey = null;
    /**
     * Overwritten by loadPorts from the CdnPort setting, so this initial value only matters before
     * that runs.
     */
    private int cdnPort = 80;

    // 最近一次成功登录的tcp server信息
    private ProxyEndpoint recentTcpServer = null;
    // 最近一次成功登录的http server信息
    private ProxyEndpoint recentHttpServer = null;
    // 最优IP更新时间
    private long lastUpdateTime = 0;
    // 当前网络类型
    private String networkType = NetworkType.NONE.getName();

    // 尝试TCP服务器的并行连接个数
    private int tcpParallelCount = 2;

    // 尝试Http服务器的并行连接个数
    private int httpParallelCount = 2;

    // 业务后台默认IP
    private String defaultIp = null;
    // 业务server IP
    private String tcpIp = null;
    /**
     * When this differs from tcpIp, both candidate lists get an extra set of entries for it, one
     * per port.
     */
    private String httpIp = null;
    // CDN IP
    private String cdnIp = null;

    /**
     * Raw List of ProxyEndpoint, rebuilt by refreshTcpServers and consumed strictly in order
     * through tcpIndex.
     */
    private List tcpServers = null;
    private List httpServers = null;

    /**
     * Position of the next unread entry; it equals the list size once every entry has been handed
     * out, which is the exhaustion test used everywhere.
     */
    private int tcpIndex = 0;
    private int httpIndex = 0;

    /**
     * Flag passed to the last getServers call; saveRecentServer skips rewriting an unchanged
     * server only while this is false.
     */
    private boolean inBackground = false;

    /**
     * getServers reads this many entries from the head of each list; a slot past a list's end is
     * null, as in getNextServers' batches.
     */
    private MutiServerManager() {
        loadPorts();
        // The config values are longs cast to int, so they set how many list entries each batch
        // takes.
        tcpParallelCount = (int)ConfigManager.getInstance().getConfigStore().getLong("TcpParallelConnCount");
        httpParallelCount = (int)ConfigManager.getInstance().getConfigStore().getLong("HttpParallelConnCount");
        // Both lists start empty with cursors at 0, so nextTcpServer and nextHttpServer return
        // null until getServers refreshes them.
        tcpServers = new ArrayList();
        httpServers = new ArrayList();
        tcpIndex = 0;
        httpIndex = 0;
        defaultIp = BusinessConfigStore.getDefaultIp();
        HostInfo tcpHost = ConfigManager.getInstance().getBusinessStore().getTcpHost();
        // With no configured host, tcpIp and httpIp both fall back to the default IP, which makes
        // them equal and suppresses the extra httpIp entries.
        tcpIp = tcpHost == null ? BusinessConfigStore.getDefaultIp() : tcpHost.getIp();
        HostInfo httpHost = ConfigManager.getInstance().getBusinessStore().getHttpHost();
        httpIp = httpHost == null ? BusinessConfigStore.getDefaultIp() : httpHost.getIp();
        cdnIp = BusinessConfigStore.getCdnIp();
        recentTcpServer = null;
        recentHttpServer = null;
        inBackground = false;
    }

    /**
     * The synchronized static method keeps two threads from both seeing null and each creating an
     * instance.
     */
    synchronized static public ServerSelector getInstance() {
        if (null == instance) {
            instance = new MutiServerManager();
        }
        return instance;
    }

    // 协议类型：1 为 TCP，2 为 HTTP
    private void refreshTcpServers() {
        tcpServers.clear();
        // Resetting the cursor means each rebuild starts handing out from the head again.
        tcpIndex = 0;

        if (NetworkUtil.getCarrier().getCode() == Carrier.CHINA_MOBILE.getCode()
                || NetworkUtil.getCarrier().getCode() == Carrier.CHINA_UNICOM.getCode()
                || NetworkUtil.getCarrier().getCode() == Carrier.CHINA_TELECOM.getCode()) {
            for (int i = 0; i < ports.length; i++) {
                ProxyEndpoint server = new ProxyEndpoint(tcpIp, ports[i], 1, 1);
                tcpServers.add(server);
            }
        } else {
            // On another carrier without Wi‑Fi, nothing is added here and the list begins with the
            // defaultIp entries.
            if (NetworkUtil.isWifi()) {
                HostInfo hostInfo = ConfigManager.getInstance().getBusinessStore().getWifiHost();
                if (hostInfo != null) {
                    ProxyEndpoint server = new ProxyEndpoint(hostInfo.host, hostInfo.port, 1, 1);
                    tcpServers.add(server);
                }
            }
        }

        for (int i = 0; i < ports.length; i++) {
            ProxyEndpoint server = new ProxyEndpoint(defaultIp, ports[i], 1, 4);
            tcpServers.add(server);
        }

        if (httpIp != null && !httpIp.equals(tcpIp)) {
            for (int i = 0; i < ports.length; i++) {
                ProxyEndpoint server = new ProxyEndpoint(httpIp, ports[i], 1, 5);
                tcpServers.add(server);
            }
        }
    }

    /**
     * Same layout as refreshTcpServers but with protocol 2. It then ends with one CDN entry of
     * type 6 built from cdnIp and cdnPort. Example: a listed carrier, four ports and httpIp equal
     * to tcpIp gives 4 + 4 + 1 = 9 entries.
     */
    private void refreshHttpServers() {
        httpServers.clear();
        httpIndex = 0;

        if (NetworkUtil.getCarrier().getCode() == Carrier.CHINA_MOBILE.getCode()
                || NetworkUtil.getCarrier().getCode() == Carrier.CHINA_UNICOM.getCode()
                || NetworkUtil.getCarrier().getCode() == Carrier.CHINA_TELECOM.getCode()) {
            for (int i = 0; i < ports.length; i++) {
                ProxyEndpoint server = new ProxyEndpoint(tcpIp, ports[i], 2, 1);
                httpServers.add(server);
            }
        } else {
            if (NetworkUtil.isWifi()) {
                HostInfo hostInfo = ConfigManager.getInstance().getBusinessStore().getWifiHost();
                if (hostInfo != null) {
                    ProxyEndpoint server = new ProxyEndpoint(hostInfo.host, hostInfo.port, 2, 1);
                    httpServers.add(server);
                }
            }
        }

        for (int i = 0; i < ports.length; i++) {
            ProxyEndpoint server = new ProxyEndpoint(defaultIp, ports[i], 2, 4);
            httpServers.add(server);
        }

        if (httpIp != null && !httpIp.equals(tcpIp)) {
            for (int i = 0; i < ports.length; i++) {
                ProxyEndpoint server = new ProxyEndpoint(httpIp, ports[i], 2, 5);
                httpServers.add(server);
            }
        }

        ProxyEndpoint server = new ProxyEndpoint(cdnIp, cdnPort, 2, 6);
        httpServers.add(server);
    }

    /**
     * Drops the first list entry that isSameAs the remembered server of the matching protocol.
     * This way a batch handed out later does not retry the server that getServers already returned
     * on its own. Only one match per list is removed.
     */
    private void removeRecentServers()
    {
        if (recentTcpServer != null
                && recentTcpServer.getProtocol() == 1) {
            for (int i = 0; i < tcpServers.size(); i++) {
                if (recentTcpServer.isSameAs((ProxyEndpoint) tcpServers.get(i))) {
                    tcpServers.remove(i);
                    break;
                }
            }
        }

        if (recentHttpServer != null
                && recentHttpServer.getProtocol() == 2) {
            for (int i = 0; i < httpServers.size(); i++) {
                if (recentHttpServer.isSameAs((ProxyEndpoint) httpServers.get(i))) {
                    httpServers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * On return, the cursors sit past whatever the returned array consumed, ready for
     * getNextServers.
     */
    @Override
    public ProxyEndpoint[] getServers(boolean isBackground) {
        ProxyEndpoint[] server = null;

        String newNetwork = NetworkUtil.getNetworkType();
        // Comparison ignores case; the field starts at the NONE name, so the first call on a live
        // network always reloads.
        if (!networkType.equalsIgnoreCase(newNetwork)) {
            networkType = newNetwork;
            loadRecentServers();

            HostInfo tcpHost = ConfigManager.getInstance().getBusinessStore().getTcpHost();
            tcpIp = tcpHost == null ? BusinessConfigStore.getDefaultIp() : tcpHost.getIp();
            HostInfo httpHost = ConfigManager.getInstance().getBusinessStore().getHttpHost();
            httpIp = httpHost == null ? BusinessConfigStore.getDefaultIp() : httpHost.getIp();
        } else {
            // Same network type, but a Wi‑Fi access point change still needs its own remembered
            // servers; a null BSSID skips the reload.
            if (NetworkUtil.isWifi()) {
                String bssid = Radio.getBssid();
                if (bssid != null && !bssid.equals(lastNetworkKey)) {
                    lastNetworkKey = Radio.getBssid();
                    loadRecentServers();

                    HostInfo tcpHost = ConfigManager.getInstance().getBusinessStore().getTcpHost();
                    tcpIp = tcpHost == null ? BusinessConfigStore.getDefaultIp() : tcpHost.getIp();
                    HostInfo httpHost = ConfigManager.getInstance().getBusinessStore().getHttpHost();
                    httpIp = httpHost == null ? BusinessConfigStore.getDefaultIp() : httpHost.getIp();
                }
            }
        }
        // Ports and both lists are rebuilt on every call, whether or not the network changed, so
        // any earlier cursor progress is discarded.
        loadPorts();
        refreshTcpServers();
        refreshHttpServers();

        inBackground = isBackground;
        if (!inBackground) {
            // Removal happens before the early returns, so the remembered server is not offered
            // again by later getNextServers calls.
            removeRecentServers();
            // A remembered TCP server wins over a remembered HTTP one, and either is returned as a
            // one-element array.
            if (recentTcpServer != null) {
                server = new ProxyEndpoint[1];
                server[0] = recentTcpServer;
                Log2.info("MutiServerManager", "reset isBackGroud = " + isBackground + ",has recently tcp server" + server[0]);
                return server;
            } else if (recentHttpServer != null) {
                server = new ProxyEndpoint[1];
                server[0] = recentHttpServer;
                Log2.info("MutiServerManager", "reset isBackGroud = " + isBackground + ",has recently http server" + server[0]);
                return server;
            }
        }

        // Background calls, or calls with nothing remembered, try several at once. Example: counts
        // 2 and 2 give an array of 4, the first two TCP entries then the first two HTTP entries;
        // slots past a list's end hold null.
        server = new ProxyEndpoint[tcpParallelCount + httpParallelCount];
        for (int i = 0; i < tcpParallelCount; i++) {
            server[i] = nextTcpServer();
        }

        for (int i = 0; i < httpParallelCount; i++) {
            server[tcpParallelCount + i] = nextHttpServer();
        }
        for (int i = 0; i < server.length; i++) {
            Log2.info("MutiServerManager", "reset isBackGroud = " + isBackground + ",has no recently server, so try " + tcpParallelCount + "+" + httpParallelCount + ",server No." + i + ":" + server[i]);
        }
        return server;
    }

    @Override
    public boolean shouldUpdate() {
        if (recentTcpServer == null && recentHttpServer == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (recentTcpServer == null) {
            // 未连上TCP时，按配置的间隔重新尝试TCP连接
            if (now - lastUpdateTime < ConfigManager.getInstance().getConfigStore().getLong("NoneTcpRetryInterval")) {
                return false;
            }
        } else {
            if (now - lastUpdateTime < ConfigManager.getInstance().getConfigStore().getLong("UpdateOptimumIpInterval")) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ProxyEndpoint[] getNextServers(ProxyEndpoint serverProfile, int failReason) {
        ProxyEndpoint []server = null;

        if (serverProfile == null) {
            Log2.error("MutiServerManager", "getNext serverProfile == null!!!");
            return null;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            Log2.error("MutiServerManager", "getNext Network is not available!!!");
            return null;
        }

        Log2.info("MutiServerManager", "getNext failserver info:" + serverProfile + ",failReason = " + failReason);
        if (serverProfile.getProtocol() == 1) {

            // Types 3 and 8 take the batch branch below; type 3 is the type saveRecentServer gives
            // its copies.
            if (serverProfile.getType() != 3 && serverProfile.getType() != 8) {
                // Checked here so the caller gets null rather than a one-element array holding
                // null.
                if (tcpIndex == tcpServers.size()) {
                    Log2.info("MutiServerManager", "getNext no tcp server to try");
                    return null;
                }
                server = new ProxyEndpoint[1];
                server[0] = nextTcpServer();
                Log2.info("MutiServerManager", "getNext get tcp server,"+server[0]);
                return server;
            } else {
                // The batch holds tcpParallelCount fresh TCP entries with the remembered HTTP
                // server last. Example: tcpParallelCount 2 gives an array of 3.
                if (recentHttpServer != null) {
                    server = new ProxyEndpoint[tcpParallelCount + 1];
                    for (int i = 0; i < tcpParallelCount; i++) {
                        server[i] = nextTcpServer();
                    }
                    server[tcpParallelCount] = recentHttpServer;

                    for (int i = 0; i < server.length; i++) {
                        Log2.info("MutiServerManager", "getNext recently tcp failed,and has rencently http server,so try " + tcpParallelCount + "+1, server No." + i + ":" + server[i]);
                    }
                    return server;
                } else {
                    server = new ProxyEndpoint[tcpParallelCount + httpParallelCount];
                    for (int i = 0; i < tcpParallelCount; i++) {
                        server[i] = nextTcpServer();
                    }
                    for (int i = 0; i < httpParallelCount; i++) {
                        server[tcpParallelCount + i] = nextHttpServer();
                    }

                    for (int i = 0; i < server.length; i++) {
                        Log2.info("MutiServerManager", "getNext recently tcp failed,and has no rencently http server,so try " + tcpParallelCount + "+" + httpParallelCount + ", server No." + i + ":" + server[i]);
                    }
                    return server;
                }
            }
        } else if (serverProfile.getProtocol() == 2) {
            if (serverProfile.getType() != 3 && serverProfile.getType() != 8) {
                // On a WAP network, an HTTP server with no proxy set is retried once through the
                // default proxy. The passed-in object itself is modified and returned; if it fails
                // again its proxy host is set, so the next failure moves on to the list.
                if (NetworkUtil.isWapNetwork() && serverProfile.getProxyHost() == null) {
                    serverProfile.setProxyHost(HttpUtil.ProxyConfig.DEFAULT.getHost());
                    serverProfile.setProxyPort(HttpUtil.ProxyConfig.DEFAULT.getPort());
                    server = new ProxyEndpoint[1];
                    server[0] = serverProfile;
                    Log2.info("MutiServerManager", "getNext http server failed,and is wap network,so try  :" + serverProfile);
                    return server;
                } else {
                    if (httpIndex == httpServers.size()) {
                        Log2.info("MutiServerManager", "getNext no http server to try");
                        return null;
                    }
                    server = new ProxyEndpoint[1];
                    server[0] = nextHttpServer();
                    Log2.info("MutiServerManager", "getNext get http server,"+ server[0]);
                }
                return server;
            } else {
                // 最近使用的http server失败，从列表中并行尝试多个http server
                server = new ProxyEndpoint[httpParallelCount];
                // Each slot past the end of httpServers holds null.
                for (int i = 0; i < httpParallelCount; i++) {
                    server[i] = nextHttpServer();
                }
                for (int i = 0; i < server.length; i++) {
                    Log2.info("MutiServerManager", "getNext recently http failed,so try " + httpParallelCount + " http server, server No." + i + ":" + server[i]);
                }
                return server;
            }
        }

        return null;
    }

    /**
     * Builds the store key from the current connection: the subscriber ID on mobile, the BSSID on
     * Wi‑Fi, a fixed string on ethernet, and null otherwise.
     */
    private String getNetworkKey() {
        String key = null;
        if (NetworkUtil.isMobile()) {
            key = NetworkUtil.getSubscriberId();
        } else if (NetworkUtil.isWifi()) {
            key = Radio.getBssid();
        } else if (NetworkUtil.isEthernet()) {
            key = "ethernet";
        } else {
            Log2.info("MutiServerManager", "Network(" + NetworkUtil.getNetworkState() + ") is unkown,so donot save recently IP");
        }
        // That one placeholder value is mapped to null so it is never used as a store key.
        if ("00:00:00:00:00:00".equals(key)) {
            key = null;
        }
        return key;
    }

    @Override
    public boolean saveRecentServer(ProxyEndpoint server) {
        if (server == null || server.getType() == 7) {
            return false;
        }
        // The host is rewritten on the passed-in object itself, so the stored copy and the
        // foreground comparison both use the resolver's cached value.
        server.setHost(DomainResolver.getInstance().getCachedIp(server.getHost()));

        if (server.getProtocol() == 1) {
            // In the foreground, re-saving the server already remembered does nothing, so neither
            // the store nor lastUpdateTime changes; in the background it is always rewritten.
            if (!inBackground && recentTcpServer != null && recentTcpServer.isSameAs(server)) {
                return true;
            }

            // The copy is given type 3, which routes a later failure of it to the batch branch of
            // getNextServers.
            recentTcpServer = new ProxyEndpoint(server.getHost(), server.getPort(), server.getProxyHost(), server.getProxyPort(),
                    server.getProtocol(), 3);
        } else if (server.getProtocol() == 2) {
            if (!inBackground && recentHttpServer != null && recentHttpServer.isSameAs(server)) {
                return true;
            }

            recentHttpServer = new ProxyEndpoint(server.getHost(), server.getPort(), server.getProxyHost(), server.getProxyPort(),
                    server.getProtocol(), 3);
        } else {
            return false;
        }

        String key = getNetworkKey();
        if (key == null) {
            Log2.error("MutiServerManager", "save key == null!!!");
            return false;
        }

        Log2.info("MutiServerManager", "save key = " + key + ", server profile = " + server);
        RecentServerStore saver = new RecentServerStore();

        // Both remembered servers are written together, so saving a TCP success also keeps the
        // current HTTP one in the record.
        RecentServerRecord record = saver.load(key);
        if (record == null) {
            record = new RecentServerRecord();
        }

        record.setTcpServer(recentTcpServer);
        record.setHttpServer(recentHttpServer);
        record.setUpdateTime(System.currentTimeMillis());
        // Updating lastUpdateTime restarts the shouldUpdate interval.
        lastUpdateTime = record.getUpdateTime();
        saver.save(key, record);

        return true;
    }

    /**
     * Clears both fields first, so a missing key or record leaves nothing remembered. With no
     * record, lastUpdateTime keeps its previous value.
     */
    private void loadRecentServers() {
        recentTcpServer = null;
        recentHttpServer = null;
        String key = getNetworkKey();

        if (key == null) {
            Log2.error("MutiServerManager", "updateRecentlyServerProfile key == null!!!");
            return;
        }

        Log2.info("MutiServerManager", "updateRecentlyServerProfile key = " + key);
        RecentServerStore loader = new RecentServerStore();
        RecentServerRecord record = loader.load(key);
        if (record != null) {
            recentTcpServer = record.getTcpServer();
            recentHttpServer = record.getHttpServer();
            lastUpdateTime = record.getUpdateTime();
        }

    }

    /**
     * Parses the comma-separated accPort setting into ports, for example "80,443" into {80, 443}.
     * Any entry that is not an integer, such as in "80,x", makes the whole array fall back to the
     * four fixed defaults. If the setting is absent, the array from an earlier call is kept, or
     * the defaults are used when there is none yet.
     */
    private void loadPorts() {
        boolean isValidPorts = true;
        String sAccport = (String) ConfigManager.getInstance().getConfigStore().get("accPort", null);
        if (sAccport != null) {
            String[] arrPort = null;

            try {
                arrPort = sAccport.split(",");
            } catch (PatternSyntaxException e) {
                isValidPorts = false;
            }

            if (arrPort != null) {
                ports = new int[arrPort.length];

                int j = 0;
                for (String x : arrPort) {
                    try {
                        ports[j++] = Integer.parseInt(x);
                    } catch (final NumberFormatException numberFormatException) {

                        isValidPorts = false;
                        break;
                    }
                }
            }
        }

        // An empty setting also lands here, because splitting it yields one empty entry that fails
        // to parse.
        if ((ports == null || ports.length <= 0) || (isValidPorts == false)) {
            ports = new int[4];
            ports[0] = 80;
            ports[1] = 443;
            ports[2] = 8080;
            ports[3] = 14000;
        }

        // Re-read on each call, so a changed CdnPort setting applies at the next list rebuild.
        cdnPort = (int)ConfigManager.getInstance().getConfigStore().getLong("CdnPort");
    }

    /**
     * Each call consumes one entry; at the end it returns null without moving the cursor, so
     * repeated calls keep returning null.
     */
    private ProxyEndpoint nextTcpServer() {
        if (tcpIndex == tcpServers.size()) {
            return null;
        } else {
            return (ProxyEndpoint) tcpServers.get(tcpIndex++);
        }
    }

    private ProxyEndpoint nextHttpServer() {
        if (httpIndex == httpServers.size()) {
            return null;
        } else {
            return (ProxyEndpoint) httpServers.get(httpIndex++);
        }
    }
}
