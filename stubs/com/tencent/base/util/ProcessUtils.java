// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import java.util.List;

public final class ProcessUtils {
    private ProcessUtils() {}

    /** True when the current process is the app's main one, whose name is the package name. */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(processName(context));
    }

    private static String processName(Context context) {
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
        if (name != null) return name;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am == null ? null : am.getRunningAppProcesses();
        if (running == null) return null;
        for (ActivityManager.RunningAppProcessInfo info : running) {
            if (info.pid == Process.myPid()) return info.processName;
        }
        return null;
    }
}
