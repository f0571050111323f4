// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;

/** The application context and the context calls made through it. init must run first. */
public final class Global {
    /** The app's UI hook. Nothing in the tree supplies one, so the default only logs. */
    public interface Listener {
        void showDialog(String title, String message);
    }

    private static final Listener LOG_LISTENER = (title, message) -> Log.w("Global", title + ": " + message);
    private static volatile Context context;

    private Global() {}

    public static void init(Application app) { context = app; }

    /** Null before init. */
    public static Context getContext() { return context; }

    public static Context getApplicationContext() { return context; }

    public static String getPackageName() { return context == null ? null : context.getPackageName(); }

    public static boolean isDebug() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static ComponentName startService(Intent intent) { return context.startService(intent); }

    public static boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        return context.bindService(intent, conn, flags);
    }

    public static void unbindService(ServiceConnection conn) { context.unbindService(conn); }

    public static boolean stopService(Intent intent) { return context.stopService(intent); }

    public static void sendBroadcast(Intent intent) { context.sendBroadcast(intent); }

    public static Looper getMainLooper() { return Looper.getMainLooper(); }

    public static SharedPreferences getSharedPreferencesForWns() {
        return context.getSharedPreferences("wns_global", Context.MODE_PRIVATE);
    }

    /** Never null: the one caller calls straight through it. */
    public static Listener getGlobalListener() { return LOG_LISTENER; }
}
