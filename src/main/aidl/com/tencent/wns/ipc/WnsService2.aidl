package com.tencent.wns.ipc;

import android.os.Bundle;
import com.tencent.wns.ipc.RemoteCallback;

/**
 * The binder interface the client host calls on the service process.
 */
interface WnsService2 {
    /** Liveness ping: true once the service host is up. */
    boolean isReady();

    /** Registers the client info and notifier Messenger; answers the service pid. */
    int sendData(in Bundle registration);

    /** Applies one setting, e.g. "wns.debug.ip" or "idle.timespan". */
    void setConfig(String key, String value);

    /** Dispatches a request by type; results come back through the callback. */
    void sendRequest(int type, in Bundle args, RemoteCallback callback);

    /** The wid the server assigned, or 0. */
    long getTimestamp();

    /** A short status text of the service. */
    String getVersion();

    /** The account lines, keyed by account id (Long). */
    Map getSessionMap();
}
