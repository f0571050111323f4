/*
 * Reads the DNS servers of the platform's active network through ConnectivityManager and joins
 * them into one string. Any missing link in that chain gives null: no context, no service, no
 * active network, or no link properties.
 */
package ralraro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.tencent.base.Global;

import java.net.InetAddress;

public class DnsInfo {

    /**
     * The DNS servers of the active network, comma-separated; null when unknown.
     */
    public static String getLocalDns() {
        Context context = Global.getContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (InetAddress address : properties.getDnsServers()) {
            // The comma goes before every address but the first, so servers a and b give "a,b". An
            // active network that lists no servers gives an empty string rather than null.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(address.getHostAddress());
        }
        return sb.toString();
    }
}
