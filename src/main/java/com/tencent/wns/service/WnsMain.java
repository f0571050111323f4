/*
 * Android Service hosting the SDK. onCreate sets up the global context, creates the binder host,
 * publishes it through WnsServiceHost.instance and enables SuicideGuard. Every bind returns that
 * same host object.
 */
package com.tencent.wns.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.base.Global;

/**
 * The SDK's background Service, in its own process. The client starts and binds it by name; its
 * binder is the service-side WnsServiceHost.
 */
public class WnsMain extends Service {

    private WnsServiceHost host;

    @Override
    public void onCreate() {
        super.onCreate();
        // WnsNotifier, Session and the wake lock read Global's context.
        Global.init(getApplication());
        host = new WnsServiceHost();
        WnsServiceHost.instance = host;
        SuicideGuard.setEnabled(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return host;
    }

    /**
     * Returns the start mode the client put in "onStartCommandReturn". After a sticky restart the
     * intent is null and the mode stays sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart redelivers no intent, so no extra can be read. An intent without the
        // extra also gets START_STICKY.
        if (intent == null) {
            return START_STICKY;
        }
        return intent.getIntExtra("onStartCommandReturn", START_STICKY);
    }
}
