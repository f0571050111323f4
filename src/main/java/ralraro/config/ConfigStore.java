/*
 * Merges the attributes of all configuration sections into one synchronized map and reads them
 * back; getLong converts numbers and numeric text and falls back to the built-in defaults. Updates
 * only add or overwrite keys, so a key the server stops sending keeps its last value.
 */
package ralraro.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Server configuration as flat key -> value: update() takes the attributes of every section, so
 * a key is read without naming its section. Values are the decoded ones (numbers or text).
 *
 * <p>Keys read through getLong(String) have the built-in defaults below, used until the server
 * sends a value. Times are in milliseconds.
 */
public class ConfigStore {

    private static final Map DEFAULTS = new HashMap();

    static {
        // server selection
        DEFAULTS.put("TcpParallelConnCount", 2L);
        DEFAULTS.put("HttpParallelConnCount", 2L);
        // Each default is stored as a Long, which the cast in getLong relies on; 5 * 60 * 1000L is
        // 300000 ms.
        DEFAULTS.put("NoneTcpRetryInterval", 5 * 60 * 1000L);
        DEFAULTS.put("UpdateOptimumIpInterval", 30 * 60 * 1000L);
        DEFAULTS.put("CdnPort", 80L);
        // connection and timeouts
        DEFAULTS.put("HandshakeTimeout", 20000L);
        DEFAULTS.put("ConnectTimeout", 20000L);
        DEFAULTS.put("TimeoutRetryThreshold", 3L);
        DEFAULTS.put("RequestTimeout", 60000L);
        DEFAULTS.put("DNSTimeout", 10000L);
    }

    private final Map values = new HashMap();

    public ConfigStore() {
    }

    /**
     * Takes a map of section name -> attribute map; every attribute is stored under its own key.
     */
    public void update(Map sections) {
        // Each section is merged under its own lock, so a reader may see some sections of an
        // update applied and others not yet. When a key is repeated across sections, the section
        // iterated last wins.
        Iterator it = sections.values().iterator();
        while (it.hasNext()) {
            putAll((Map) it.next());
        }
    }

    public synchronized void putAll(Map map) {
        values.putAll(map);
    }

    public synchronized Object get(String key, Object defValue) {
        // A key stored with a null value reads as absent and gives defValue.
        Object value = values.get(key);
        return value != null ? value : defValue;
    }

    /**
     * The built-in default of the key, or 0 for a key without one.
     */
    public long getLong(String key) {
        Long defValue = (Long) DEFAULTS.get(key);
        return getLong(key, defValue != null ? defValue : 0L);
    }

    /**
     * A number is taken as is and text is parsed; anything else, or text that is not a number,
     * gives defValue.
     */
    public long getLong(String key, long defValue) {
        Object value = get(key, null);
        // A Double 4.9 truncates to 4. Text " 42 " parses to 42 after trim, while "4.5" gives
        // defValue.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }
}
