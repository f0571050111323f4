/*
 * Looks up a Host-header address in the comma-separated table, reading it from the configuration
 * store on every call so a configuration update takes effect at once.
 */
package ralraro.http;

import android.text.TextUtils;

import ralraro.config.ConfigManager;

/**
 * Maps an IPv4 address found in a Host header back to the host (and port) the app meant. The
 * table is part of the server configuration: the value of "HostMapping", entries of the form
 * "ip=host" or "ip=host:port" separated by ','.
 */
public class HostMapping {

    private static final String CONFIG_KEY = "HostMapping";

    /**
     * The host, or host:port, mapped to the address; null when the configuration has none.
     */
    public static String lookup(String ip) {
        Object table = ConfigManager.getInstance().getConfigStore().get(CONFIG_KEY, null);
        if (!(table instanceof String) || TextUtils.isEmpty(ip)) {
            return null;
        }
        // Entries and their parts are trimmed but ip is not; the first matching entry wins.
        // Entries without '=', or that start with it, are skipped. With table "a=x:81,b=y",
        // lookup("b") gives "y".
        String[] entries = ((String) table).split(",");
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            if (eq > 0 && ip.equals(entry.substring(0, eq).trim())) {
                return entry.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
