/*
 * Answers questions about the current network, the SIM operator and the mobile radio by asking
 * ConnectivityManager and TelephonyManager on each call, through the context held by Global. A
 * missing context or service gives the "none" or unknown answer instead of an exception. typeOf is
 * the hub: it turns the active NetworkInfo into one of the shared NetworkType constants, and
 * getCurrentNetwork, getNetworkState, the is* checks and getApn all go through it. register
 * installs a connectivity broadcast receiver once; the receiver records the network and carrier in
 * volatile fields and calls the listeners when the network's kind changes.
 */
package ralraro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.base.Global;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The active network, the SIM's operator and the mobile radio, read from the platform when asked.
 */
@SuppressWarnings("deprecation")
public class NetworkUtil {

    /** The SIM card: its operator. */
    public static final class SimInfo {
        private final Carrier operator;

        SimInfo(Carrier operator) {
            this.operator = operator;
        }

        public Carrier getOperatorInfo() {
            return operator;
        }
    }

    /**
     * There is one shared instance per kind, so getApn can test by identity (type == MOBILE_2G)
     * and typeOf never allocates.
     */
    private static final NetworkType WIFI = new NetworkType(NetworkState.WIFI, "wifi");
    private static final NetworkType ETHERNET = new NetworkType(NetworkState.ETHERNET, "ethernet");
    private static final NetworkType MOBILE_2G = new NetworkType(NetworkState.MOBILE_2G, "2g");
    private static final NetworkType MOBILE_3G = new NetworkType(NetworkState.MOBILE_3G, "3g");
    private static final NetworkType MOBILE_4G = new NetworkType(NetworkState.MOBILE_4G, "4g");
    private static final NetworkType OTHER = new NetworkType(NetworkState.OTHER, "other");

    /**
     * Copy-on-write lets onConnectivityChange iterate on the broadcast thread while register adds
     * under its lock, without a ConcurrentModificationException.
     */
    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<NetworkChangeListener>();
    /**
     * Non-null once watching has begun. It is only assigned inside synchronized register, so the
     * receiver is created and registered at most once.
     */
    private static BroadcastReceiver receiver = null;
    /** The network and the SIM operator as of the last connectivity change seen. */
    private static volatile NetworkType lastNetwork = null;
    /**
     * Null until the first register that finds a context; until then getCarrier(true) falls back
     * to a fresh read.
     */
    private static volatile Carrier recentCarrier = null;

    /**
     * Null when the context, the connectivity service or an active network is missing; typeOf
     * turns that null into NONE.
     */
    private static NetworkInfo getActiveInfo() {
        Context context = Global.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static TelephonyManager getTelephony() {
        Context context = Global.getContext();
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Classifies in two steps. First comes the transport: Wi-Fi, Ethernet, or anything that is not
     * mobile as OTHER. Then, for mobile only, the radio subtype decides between 2G, 3G and 4G.
     */
    private static NetworkType typeOf(NetworkInfo info) {
        // A network that exists but is still connecting counts as NONE, the same as no network at
        // all.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile leaves this switch and goes on to the subtype check below.
                break;
            default:
                return OTHER;
        }
        // For example, a NETWORK_TYPE_HSPAP link gives MOBILE_3G, named "3g".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return MOBILE_3G;
            default:
                // LTE, and newer or unknown radio types.
                return MOBILE_4G;
        }
    }

    /**
     * Never null: a missing context or service gives NetworkType.NONE.
     */
    public static NetworkType getCurrentNetwork() {
        return typeOf(getActiveInfo());
    }

    public static NetworkState getNetworkState() {
        return getCurrentNetwork().getType();
    }

    public static String getNetworkType() {
        return getCurrentNetwork().getName();
    }

    /**
     * Uses the same test typeOf uses for NONE, without classifying, so any connected kind counts,
     * OTHER included.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        return getNetworkState() == NetworkState.WIFI;
    }

    public static boolean isEthernet() {
        return getNetworkState() == NetworkState.ETHERNET;
    }

    /**
     * Only the three mobile generations count; ETHERNET and OTHER do not.
     */
    public static boolean isMobile() {
        NetworkState state = getNetworkState();
        return state == NetworkState.MOBILE_2G || state == NetworkState.MOBILE_3G
                || state == NetworkState.MOBILE_4G;
    }

    /**
     * The access point name on mobile networks (lower case), otherwise the network's name.
     */
    public static String getApn() {
        // The NetworkInfo is read once and that same object is classified, so the mobile check and
        // getExtraInfo describe one snapshot.
        NetworkInfo info = getActiveInfo();
        NetworkType type = typeOf(info);
        if (type == MOBILE_2G || type == MOBILE_3G || type == MOBILE_4G) {
            // A mobile type implies typeOf saw a non-null, connected info, so info is not null
            // here.
            String apn = info.getExtraInfo();
            if (apn != null) {
                return apn.toLowerCase();
            }
        }
        // Mobile without extra info falls back to the generation name, such as "4g". Wi-Fi gives
        // "wifi" and no network gives "none".
        return type.getName();
    }

    public static boolean isWapNetwork() {
        // getApn never returns null, since it falls back to a type name, so contains always has a
        // string to search.
        return isMobile() && getApn().contains("wap");
    }

    /**
     * Signal level of the mobile radio, 0 to 4; -1 when unknown.
     */
    public static int getSignalStrength() {
        TelephonyManager tm = getTelephony();
        SignalStrength strength = tm == null ? null : tm.getSignalStrength();
        // No telephony service or no reported strength gives -1; otherwise the platform's level is
        // returned unchanged.
        return strength == null ? -1 : strength.getLevel();
    }

    public static SimInfo getSimInfo() {
        TelephonyManager tm = getTelephony();
        // A null operator string reaches Carrier.fromOperator, which maps it to UNKNOWN, so
        // SimInfo always holds a carrier.
        return new SimInfo(Carrier.fromOperator(tm == null ? null : tm.getSimOperator()));
    }

    /**
     * The SIM's operator now; never null.
     */
    public static Carrier getCarrier() {
        return getSimInfo().getOperatorInfo();
    }

    /**
     * @param recent true for the operator as of the last network change (the current one while
     *               none has been seen)
     */
    public static Carrier getCarrier(boolean recent) {
        // The volatile field is read once, so the null check and the return see the same value.
        Carrier carrier = recentCarrier;
        // With recent false the cached value is ignored and the SIM is read again.
        return recent && carrier != null ? carrier : getCarrier();
    }

    /**
     * The subscriber id, or null when the app may not read it.
     */
    public static String getSubscriberId() {
        TelephonyManager tm = getTelephony();
        // Without the phone-state permission the platform throws SecurityException, which is
        // turned into null here.
        try {
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Adds a listener for changes of the network kind. Watching starts with the first listener
     * registered while the context is set.
     */
    public static synchronized void register(NetworkChangeListener listener) {
        // The listener is added even when no context is set yet. It is only called once some later
        // register finds a context and starts the receiver.
        listeners.add(listener);
        Context context = Global.getContext();
        if (receiver == null && context != null) {
            // The last-seen values are seeded before the receiver exists. A broadcast that arrives
            // right after registration with an unchanged kind therefore compares equal and calls
            // no listener.
            lastNetwork = getCurrentNetwork();
            recentCarrier = getCarrier();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onConnectivityChange();
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // On TIRAMISU and later the receiver is registered as not exported, so other apps
            // cannot deliver to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Runs on the thread that delivers the broadcast. The carrier is refreshed on every broadcast,
     * but listeners hear only a change of NetworkState: Wi-Fi to 4G calls them, while 3G to 3G
     * does not.
     */
    private static void onConnectivityChange() {
        NetworkType newNet = getCurrentNetwork();
        NetworkType oldNet = lastNetwork;
        lastNetwork = newNet;
        recentCarrier = getCarrier();
        // oldNet is null only if no network was recorded before; in that case every listener is
        // told, whatever the new kind.
        if (oldNet == null || oldNet.getType() != newNet.getType()) {
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkChange(oldNet, newNet);
            }
        }
    }
}
