/*
 * Holds static, per-process SDK state: the registered Client and the app's runtime state. Both are
 * volatile, so binder and worker threads see the latest write, and the other helpers derive from
 * them.
 */
package com.tencent.wns.service;

import com.tencent.wns.data.Client;
import com.tencent.wns.data.DataConstants;

/**
 * Process-wide state of the SDK. Each process holds its own copy: the app process only sets the
 * client, the service process sets the client and the runtime state.
 */
public class WnsGlobal {

    public enum RuntimeState {
        Foreground, Background, PowerSaving
    }

    private static final String SDK_NAME = "android-channel";

    /**
     * The instance exists only for getBusinessType, the one non-static method.
     */
    private static final WnsGlobal instance = new WnsGlobal();

    private static volatile Client client = null;

    /**
     * An unknown app state counts as background, the same rule the client side applies.
     */
    private static volatile RuntimeState runtimeState = RuntimeState.Background;

    public static WnsGlobal getInstance() {
        return instance;
    }

    public static Client getClient() {
        return client;
    }

    public static void setClient(Client newClient) {
        client = newClient;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static RuntimeState getRuntimeState() {
        return runtimeState;
    }

    public static void setRuntimeState(RuntimeState state) {
        runtimeState = state;
    }

    public static boolean isForeground() {
        return runtimeState == RuntimeState.Foreground;
    }

    /**
     * Milliseconds since this process started.
     */
    public static long getUptime() {
        // Both clocks count from boot, so the difference is the process age. For example, a start
        // at 10000 with now at 70000 gives 60000.
        return android.os.SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
    }

    /**
     * The process may end itself only while the app is not in the foreground.
     */
    public static boolean isSuicideAllowed() {
        return !isForeground();
    }

    /**
     * The connect type of the current client, or null while no client is set.
     */
    public DataConstants.ConnectType getBusinessType() {
        // Read once into a local, so a concurrent setClient cannot change it between the check and
        // the use.
        Client current = client;
        return current == null ? null : current.getConnectType();
    }
}
