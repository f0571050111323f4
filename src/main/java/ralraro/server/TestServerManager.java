/*
 * Supplies debug proxy endpoints chosen by the current network instead of a real server list. The
 * constructor takes either a plain "host:port" string used for every network or a JSON object with
 * wifi, per-carrier mobile and default entries. getServers picks the entry for Wi-Fi or the
 * carrier, parses it and reloads the probe port list. After that, getNextServers walks that list,
 * retrying the last host on each port in turn. Nothing is persisted, and shouldUpdate always
 * reports false.
 */
package ralraro.server;

import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import ralraro.buffer.ByteCodec;
import ralraro.config.ConfigManager;
import ralraro.network.Carrier;
import ralraro.network.NetworkUtil;
import ralraro.log.Log2;

/**
 * 获取debug server，包括 wifi、移动、联通、电信以及default的服务器
 *
 */
public class TestServerManager extends ServerSelector {
    /**
     * Raw "host:port" strings per network; a null entry makes getServers return null on that
     * network.
     */
    String wifiServer;
    String cmccServer;
    String unicomServer;
    String telecomServer;
    String defaultServer;

    String host;
    int port;

    // 端口自动探测
    private int[] ports = null;
    /**
     * Next position in ports for getNextServers; each loadPorts call resets it to 0.
     */
    private int portIndex = 0;
    private boolean tryPort;

    public TestServerManager(String debugip) {
        // Only input starting with "{" is parsed as JSON; anything else, including null, is copied
        // as is into all five fields.
        if (debugip != null && debugip.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(debugip);
                String wifi = json.getString("wifi");
                JSONObject mobile = json.getJSONObject("mobile");
                String cmcc = mobile.getString("cmcc");
                String unicom = mobile.getString("unicom");
                String telecom = mobile.getString("telecom");
                String def = json.getString("default");

                // Save a good format
                wifiServer = wifi;
                cmccServer = cmcc;
                unicomServer = unicom;
                telecomServer = telecom;
                defaultServer = def;

                // Port probing is on when try_port is absent. Outside this JSON branch tryPort
                // stays false, so getNextServers never probes.
                tryPort = json.has("try_port") ? json.getBoolean("try_port") : true;

            } catch (JSONException e) {
                // Clearing matters here because a non-boolean try_port throws after the servers
                // were assigned; a failing getString throws before any assignment.
                wifiServer = null;
                cmccServer = null;
                unicomServer = null;
                telecomServer = null;
                defaultServer = null;
                Log2.warn("TestServerManager", "Debug IP Format Error : ", e);
            } catch (Exception e) {
                Log2.warn("TestServerManager", "Debug IP Format Error : ", e);
            }
        } else {
            wifiServer = debugip;
            cmccServer = debugip;
            unicomServer = debugip;
            telecomServer = debugip;
            defaultServer = debugip;
        }
    }

    @Override
    public ProxyEndpoint[] getNextServers(ProxyEndpoint last, int failReason) {
        Log2.info("TestServerManager", "getNext");

        // Requires getServers to have run first, since ports is filled by loadPorts there. With
        // the default list, four calls return last's host on ports 80, 443, 8080 and 14000, and
        // the fifth returns null.
        if (last != null && tryPort && portIndex < this.ports.length) {

            // Host, protocol and type are carried over from the failed endpoint; only the port
            // changes, and failReason is not consulted.
            ProxyEndpoint newServer = new ProxyEndpoint(last.getHost(), this.ports[portIndex], last.getProtocol(), last.getType());
            portIndex++;

            ProxyEndpoint[] result = new ProxyEndpoint[1];
            result[0] = newServer;

            return result;

        } else {
            return null;
        }
    }


    @Override
    public boolean saveRecentServer(ProxyEndpoint server) {
        // Nothing is stored; the call only logs and reports success.
        Log2.info("TestServerManager", "save");
        return true;
    }

    /**
     * 根据当前网络获取一个合适的服务器
     */
    @Override
    public ProxyEndpoint[] getServers(boolean inBackground) {

        // Runs on every call, so each getServers restarts port probing from the first port.
        this.loadPorts();

        String svr = null;

        // Wi-Fi takes precedence over the carrier; an unrecognised carrier falls back to
        // defaultServer.
        if (NetworkUtil.isWifi()) {
            svr = wifiServer;
        } else {
            Carrier carrirt = NetworkUtil.getCarrier();
            switch (carrirt) {
                case CHINA_MOBILE:
                    svr = cmccServer;
                    break;

                case CHINA_TELECOM:
                    svr = telecomServer;
                    break;

                case CHINA_UNICOM:
                    svr = unicomServer;
                    break;
                default:
                    svr = defaultServer;

            }
        }

        if (svr == null) {
            return null;
        }

        try {
            String[] hostAndPort = svr.split(":");
            if (hostAndPort != null && hostAndPort.length > 1) {
                this.host = hostAndPort[0].trim();
                this.port = ByteCodec.parseInt(hostAndPort[1].trim(), 0);

            } else {
                // Without a colon the host becomes null and the port 0, yet an endpoint is still
                // built and returned below.
                Log2.warn("TestServerManager", "Server Format Error, Change to Null Server");
                this.host = null;
                this.port = 0;
            }
        } catch (NullPointerException e) {
            Log2.info("TestServerManager", "reset NullPointerException", e);
            // Cant find debug ip
            return null;
        } catch (PatternSyntaxException e) {
            // Error IP Format
            Log2.info("TestServerManager", "reset NullPointerException", e);
            return null;
        }

        ProxyEndpoint[] result = new ProxyEndpoint[1];

        // The third and fourth arguments fill the same slots that getNextServers copies from
        // getProtocol and getType.
        result[0] = new ProxyEndpoint(host, port, 1
                , 7);

        Log2.info("TestServerManager", "reset " + result[0]);

        return result;
    }

    @Override
    public boolean shouldUpdate() {
        // Always false; the debug list is fixed at construction.
        return false;
    }

    // Will load ports from ConfigStore
    private void loadPorts() {
        this.portIndex = 0;
        // Expects a comma-separated list under accPort, such as "80,443", which gives [80, 443].
        String portsJson = (String) ConfigManager.getInstance().getConfigStore().get("accPort", null);

        boolean format_ok = true;

        // When accPort is absent, ports keeps the list from the previous call; only on the first
        // call does it then fall to the defaults below.
        if (portsJson != null) {

            String[] ss = null;

            try {
                ss = portsJson.split(",");
            } catch (PatternSyntaxException e) {
                format_ok = false;
            }

            if (ss != null) {
                int index = 0;
                ports = new int[ss.length];

                for (String s : ss) {
                    try {
                        // Integer.parseInt does not trim, so "80, 443" fails on " 443" and the
                        // whole list is replaced by the defaults.
                        ports[index++] = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        format_ok = false;
                        break;
                    }
                }
            }
        }

        // Any bad entry discards the parsed list, including an empty accPort value, which splits
        // into one empty string; a partly filled array is never kept.
        if (ports == null || ports.length <= 0 || !format_ok) {
            ports = new int[]{80, 443, 8080, 14000};
        }
    }

}
