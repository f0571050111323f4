/*
 * Reads the current Wi-Fi connection from WifiManager on each call, through the application
 * context of Global's context. From it come the SSID, the BSSID, a 0-to-4 signal level and a
 * one-line report string. Each getter fetches a fresh WifiInfo, so getWifiInfo's fields come from
 * one snapshot except the BSSID, which getBssid fetches again.
 */
package ralraro.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.base.Global;

/**
 * The Wi-Fi radio: the connected access point and its signal.
 */
@SuppressWarnings("deprecation")
public class Radio {

    /** What the platform reports in place of a BSSID the app may not see. */
    private static final String HIDDEN_BSSID = "02:00:00:00:00:00";

    /**
     * Null when there is no context, no Wi-Fi service or no connection info; every getter turns
     * that into null or -1.
     */
    private static WifiInfo getConnection() {
        Context context = Global.getContext();
        if (context == null) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * BSSID of the connected access point; null when unknown or hidden.
     */
    public static String getBssid() {
        WifiInfo info = getConnection();
        String bssid = info == null ? null : info.getBSSID();
        // The placeholder counts as unknown, so callers get null both for a missing BSSID and for
        // a hidden one.
        return HIDDEN_BSSID.equals(bssid) ? null : bssid;
    }

    /**
     * SSID of the connected network, or null.
     */
    public static String getSsid() {
        WifiInfo info = getConnection();
        // Returned exactly as the platform gives it, which may include surrounding quotes.
        return info == null ? null : info.getSSID();
    }

    /**
     * Wi-Fi signal level, 0 to 4; -1 when unknown.
     */
    public static int getSignalStrength() {
        WifiInfo info = getConnection();
        // calculateSignalLevel with 5 levels maps the RSSI in dBm onto 0 to 4. For example, a
        // strong RSSI near -50 lands at or near 4.
        return info == null ? -1 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }

    /**
     * A short description of the Wi-Fi connection for reports, or null.
     */
    public static String getWifiInfo() {
        WifiInfo info = getConnection();
        if (info == null) {
            return null;
        }
        // Gives, for example, [ssid="x",bssid=null,rssi=-60,speed=72] when the BSSID is hidden;
        // speed is the link speed WifiInfo reports.
        return "[ssid=" + info.getSSID() + ",bssid=" + getBssid() + ",rssi=" + info.getRssi()
                + ",speed=" + info.getLinkSpeed() + "]";
    }
}
