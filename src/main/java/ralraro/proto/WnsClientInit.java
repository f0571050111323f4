package ralraro.proto;

import android.content.Context;

import com.tencent.wns.data.Client;

/**
 * Start-up hook of the app process, run after Global.init and before the client is published.
 */
public class WnsClientInit {

    /**
     * Nothing in the app process needs preparing from the context and client yet.
     */
    public static void init(Context context, Client client) {
    }
}
