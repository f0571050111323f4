package com.tencent.wns.ipc;

import android.os.Bundle;

/**
 * Carries request results from the service back to the client, once per result (a streamed
 * transfer sends several).
 */
interface RemoteCallback {
    void onResult(in Bundle result);
}
