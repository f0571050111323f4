/*
 * Client side of an Android bound service: it starts and binds the WnsMain service, which runs in
 * a separate process, registers client info and a notifier messenger with it, and forwards
 * requests to it over AIDL. initialize must run before connect, because it creates the three
 * BizInvoker threads and the pending set. The notifier thread relays service messages to
 * Observers, the invoker thread runs every remote call in posting order, and the timeout thread
 * fires request timeouts and restarts after disconnects. RequestTask is both the Binder callback
 * the service answers and the Runnable that reports errors, and it shares the pending set with
 * cancelAll and cancelSent. Foreground and background changes are pushed to the service as an
 * extra parameter.
 */
package ralraro.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import ralraro.config.ConfigStore;
import ralraro.http.WnsStatsReporter;
import ralraro.params.ConfigManager;
import ralraro.params.RequestParams;
import ralraro.proto.CrashProtector;
import ralraro.thread.BizInvoker;
import ralraro.trace.PerfLogger;

import com.tencent.base.Global;
import com.tencent.wns.client.data.Option;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.IpcArgs;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.WnsCallbacks;
import com.tencent.wns.ipc.WnsService2;
import com.tencent.wns.service.ServiceTerminator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WnsServiceHost extends Observable implements ServiceConnection {

    /**
     * Only used in log lines; toString returns the label.
     */
    private static enum StopReason {
        UserCall("用户调用"), Restart("断开后重连"), Disconnect("服务主动断开"),
        ClientError("发生错误断开"), RemoteDead("服务挂了"), SystemFatal("服务启动失败");

        private String label;

        private StopReason(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------
    protected void initialize(Client client) {
        long start = System.currentTimeMillis();
        ConfigManager.getInstance().setClient(client);
        setClientInfo(client);
        // The notifier thread's Handler callback is eventCallback, whose messenger
        // onServiceConnected hands to the service.
        notifierThread = new BizInvoker("Wns.Event.Notifier", true, 10, eventCallback);
        invokerThread = new BizInvoker("Wns.Service.Invoker", true, 0, invokerCallback);
        timeoutThread = new BizInvoker("Wns.Timeout.Monitor", true, 0, timeoutCallback);
        pendingTasks = new HashSet();
        addObserver(optionsListener);
        // Set last, so checkInitialized in connect passes only once the threads, the pending set
        // and the observer exist.
        initialized = true;
        long end = System.currentTimeMillis();
        PerfLogger.log("WnsServiceHost init cost=" + (end-start));
    }

    // ----------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------
    private volatile int servicePid = Integer.MIN_VALUE;
    /**
     * service null means not bound. servicePid holds what sendData returned at registration, with
     * Integer.MIN_VALUE marking failure. connecting stops overlapping binds in startService.
     * bindLock is notified by onServiceConnected to wake getServiceOrBind. autoRestart is cleared
     * by a user stop so that disconnects don't rebind.
     */
    private volatile WnsService2 service;
    private volatile boolean connecting = false;
    private volatile Object bindLock = new Object();
    private volatile boolean autoRestart = true;

    // ----------------------------------------------------------------------
    // Client Info
    // ----------------------------------------------------------------------
    private Client clientInfo;

    public Client getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(Client clientInfo) {
        this.clientInfo = clientInfo;
    }

    // ----------------------------------------------------------------------
    // Notifier Thread
    // ----------------------------------------------------------------------

    private BizInvoker notifierThread;
    /**
     * Stats messages go to ConfigManager only, and all other messages go to Observers such as
     * optionsListener. setChanged is required because Observable.notifyObservers does nothing
     * unless the changed flag is set.
     */
    private Handler.Callback eventCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            boolean handled = handleStatsMessage(msg);
            if (handled) return false;
            {
                setChanged();
                notifyObservers(msg);
            }
            return false;
        }
    };

    // ----------------------------------------------------------------------
    // Invoker Thread
    // ----------------------------------------------------------------------

    private BizInvoker invokerThread;
    /**
     * Work reaches this thread as posted Runnables, which the Handler runs directly, so messages
     * need no handling.
     */
    private Handler.Callback invokerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            return false;
        }
    };

    // ----------------------------------------------------------------------
    // Timeout Monitor Thread
    // ----------------------------------------------------------------------

    private BizInvoker timeoutThread;
    /**
     * Timeouts and restarts are posted as Runnables, so this callback does nothing.
     */
    private Handler.Callback timeoutCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            return false;
        }
    };

    // ----------------------------------------------------------------------
    // Pending Tasks
    // ----------------------------------------------------------------------

    private HashSet pendingTasks;

    // ----------------------------------------------------------------------
    // Debug Server
    // ----------------------------------------------------------------------
    private volatile int disconnectCount = 0;
    /**
     * debugIp is sent to the service as wns.debug.ip on each successful registration, so a change
     * takes effect at the next connect. disconnectCount counts disconnects since the last send()
     * and limits auto-restart.
     */
    private String debugIp = null;
    /**
     * Passed to the service as the onStartCommandReturn extra by prepareService.
     */
    private int startCommandFlag;


    /**
     * Returning true for what 12 tells eventCallback not to broadcast the message to Observers.
     */
    protected boolean handleStatsMessage(final Message msg) {
        if (msg.what == 12) {
            ConfigManager.getInstance().onNotify(msg.arg1);
            return true;
        }
        return false;
    }

    /**
     * Starting the service before binding keeps it running independently of the binding. Failures
     * are only logged, so startService still tries to bind.
     */
    private void prepareService() {
        try {
            Intent intent = new Intent();
            WnsClientLog.v("WnsClient", "Service Prepared Flag = " + intent.getFlags());
            intent.putExtra("onStartCommandReturn", startCommandFlag);
            intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
            ComponentName compName = Global.startService(intent);
            WnsClientLog.v("WnsClient", "Service Prepared as <" + compName + "> with flag = "
                    + intent.getFlags());
            WnsClientLog.i("WnsClient", "Service prepared by startService(), and componentName is "
                    + compName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------
    // API
    // ----------------------------------------------------------------------

    public interface ResultCallback {
        public void onResult(ConnectResult result);
    }

    /**
     * Throws IllegalStateException if initialize has not run; no result callback is passed.
     */
    public boolean connect() {
        checkInitialized();
        return connectAndNotify(false, null);
    }

    /**
     * An exception from startService counts as failure. success is also true when a bind is
     * already in progress, because startService returns true in that case.
     */
    private boolean connectAndNotify(boolean disconnectBefore, ResultCallback cb) {
        boolean success = false;
        long startTime = System.currentTimeMillis();
        WnsStatsReporter.getInstance().markStart(startTime);
        try {
            success = startService(StopReason.UserCall);
        } catch (Exception e) {
            WnsClientLog.e("WnsClient",
                    "startService(Reason.Restart) exception  :" + e.getMessage());
        }
        if (cb != null) {
            cb.onResult(success ? ConnectResult.Success : ConnectResult.SystemError);
        }
        long endTime = System.currentTimeMillis();
        PerfLogger.log("startService  cost=" + (endTime-startTime));
        return success;
    }

    /**
     * Reports the logout to the server, then unbinds and kills the service process.
     */
    public void logout() {
        stopByUser(true);
    }

    private void stopByUser(boolean logout) {
        stopAndMaybeKill(true, logout);
    }

    /**
     * The logout request only queues its call on the invoker thread, so clearing autoRestart,
     * unbinding and the kill follow it there: the logout reaches the running service, and no
     * rebind for it comes after the unbind. autoRestart false keeps onServiceDisconnected from
     * rebinding.
     */
    private void stopAndMaybeKill(boolean reportToServer, final boolean terminate) {
        WnsClientLog.d("WnsClient",
                "Stop Service By User [ Logout = " + reportToServer + ", Kill = " + terminate
                        + " ]");
        if (reportToServer)
            sendLogoutRequest(new IpcArgs.LoginArgs(-1L, null, true, true), null);
        postToInvoker(new Runnable() {
            @Override
            public void run() {
                autoRestart = false;
                stopBinding(StopReason.UserCall);
                if (terminate)
                    killService();
            }
        });
    }

    /**
     * Synchronized with onServiceConnected and stopBinding, so the connecting flag and the bind
     * call stay consistent. While a bind is pending it returns true without binding again, which
     * getServiceOrBind reads as "bind started, wait on bindLock".
     */
    private boolean startService(StopReason reason) {
        synchronized (this) {
            WnsClientLog.w("WnsClient", "Service START for " + reason);
            if (connecting) {
                WnsClientLog.w("WnsClient", "I'm Connecting now, Take it Easy, Man?");
                return true;
            }
            // Re-enabled here, so only a later user stop suppresses restarts after disconnects.
            autoRestart = true;
            prepareService();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
            // Binding is tried twice, 100 ms apart.
            boolean result = Global.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!result) {
                WnsClientLog.i("WnsClient","bindService() first time failed!!");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                result = Global.bindService(intent, this, Context.BIND_AUTO_CREATE);
                if (!result) {
                    WnsClientLog.i("WnsClient","bindService() second time failed too!!");
                    // After both attempts fail, the service is torn down, and 200 ms later
                    // onServiceConnected runs with a null binder. asInterface(null) yields null,
                    // so the connection path falls into its catch, unbinds and notifies bindLock,
                    // which wakes any waiter.
                    stopBinding(StopReason.SystemFatal);
                    new Handler(Global.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WnsClientLog.i("WnsClient",
                                    "bindService() twice failed , then inform the client by called onServiceConnected()");
                            onServiceConnected(new ComponentName(Global.getContext(),
                                    "com.tencent.wns.service.WnsMain"), null);
                        }
                    }, 200);
                    return false;
                }
            }
            WnsClientLog.i("WnsClient","bindService() success!!");

            // Cleared again in onServiceConnected or unbindAndStop.
            if (result)
                connecting = true;
            return result;
        }
    }

    /**
     * The pid is the one the service reported at registration.
     */
    private void killService() {
        WnsClientLog.e("WnsClient", "Service[" + servicePid + "] will be Terminated");
        ServiceTerminator.beforeTerminate();
        Process.killProcess(servicePid);
    }

    /**
     * Returns -1 while unbound, even if an earlier pid is still stored.
     */
    public int getServicePid() {
        if (service != null)
            return servicePid;
        return -1;
    }

    /**
     * Returns 0 when unbound or when the remote call throws.
     */
    public long getWid() {
        try {
            return service == null ? 0 : service.getTimestamp();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Returns "" when unbound or when the remote call throws.
     */
    public String getStatus() {
        try {
            return service == null ? "" : service.getVersion();
        } catch (RemoteException e) {
            return "";
        }
    }

    // ----------------------------------------------------------------------
    // Service Peer : onServiceConnected/onServiceDisconnected
    // ----------------------------------------------------------------------

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Steps in order: clear connecting, wrap the binder, ping with isReady, register the
        // client info and the notifier messenger through sendData (which returns the service pid),
        // then push the debug IP and any known background state.
        synchronized (this) {
            try {
                WnsClientLog.e("WnsClient", "onServiceConnected, service=" + binder);
                if (connecting) {
                    connecting = false;
                }
                service = WnsService2.Stub.asInterface(binder);

                boolean isAlive = service.isReady();
                if (!isAlive) {
                    WnsClientLog.w("WnsClient", "ping failed");
                    stopBinding(StopReason.ClientError);
                }
                Bundle reg = new Bundle();
                reg.putParcelable("ipc.client.info", getClientInfo());
                reg.putParcelable("ipc.client.notifier", notifierThread.getMessenger());
                servicePid = service.sendData(reg);
                // Integer.MIN_VALUE from sendData marks failed registration, and the binding is
                // dropped.
                if (servicePid == Integer.MIN_VALUE) {
                    WnsClientLog.w("WnsClient", "setClientInfo failed");
                    stopBinding(StopReason.ClientError);
                } else {
                    WnsClientLog.i("WnsClient","Set Debug Server => " + debugIp);
                    service.setConfig("wns.debug.ip", debugIp);
                    // null means no foreground or background change has been reported yet, so
                    // nothing is replayed. setExtraParam only queues the call on the invoker
                    // thread.
                    if (inBackground != null) {
                        WnsClientLog.i("WnsClient","Set background => " + inBackground);
                        setExtraParam("idle.timespan", String.valueOf(inBackground));
                    }
                }
            } catch (Exception e) {
                WnsClientLog.w("WnsClient", "", e);
                stopBinding(StopReason.ClientError);
            }
            if (service != null) {
                WnsClientLog.e("WnsClient", "onServiceConnected got a binder");
            }
            // bindLock is notified whether registration succeeded or failed, so a 20 s wait in
            // getServiceOrBind ends as soon as this callback runs.
            synchronized (bindLock) {
                bindLock.notifyAll();
            }
        }
    }

    /**
     * Locking this again is allowed from the synchronized callers because Java monitors are
     * reentrant. Exceptions are only printed.
     */
    private void stopBinding(StopReason reason) {
        synchronized (this) {
            try {
                WnsClientLog.w("WnsClient", "Service STOP for " + reason);
                unbindAndStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unbinding and stopping together release both the binding and the started state of the
     * service. Setting service to null last is what isConnected and getServiceOrBind test.
     */
    private void unbindAndStop() {
        WnsClientLog.w("WnsClient", "stopAndUnbindService now");
        connecting = false;
        try {
            Global.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(Global.getContext(), "com.tencent.wns.service.WnsMain"));
            Global.stopService(intent);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        service = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service is torn down first. If autoRestart is still set, a restart goes to the front
        // of the timeout queue: sent requests fail with 528, the thread waits 500 ms, then rebinds
        // only while disconnectCount < 3. Example with no send() in between: the first disconnect
        // makes the count 1 and restarts, the second makes it 2 and restarts, the third makes it 3
        // and does not restart.
        synchronized (this) {
            disconnectCount++;
            stopBinding(StopReason.Disconnect);
            if (autoRestart)
                timeoutThread.getHandler().postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        cancelSent(528);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        if (disconnectCount < 3)
                            try {
                                startService(StopReason.Restart);
                            } catch (Exception e) {
                                WnsClientLog.e("WnsClient",
                                        "startService(Reason.Restart) exception  :" + e.getMessage());
                            }
                    }
                });
        }
    }

    // ----------------------------------------------------------------------
    // Commands : interface to client
    // ----------------------------------------------------------------------

    public boolean isConnected() {
        return service != null;
    }

    /**
     * Maps requestId to RequestTask; only sendTransferRequest registers here, so
     * cancelPendingRequest only works for those ids.
     */
    private ConcurrentHashMap requestsById;
    /**
     * Static, so ids are unique across hosts in one process; incrementAndGet makes the first id 1.
     */
    private static AtomicInteger requestIdSeq = new AtomicInteger();
    private volatile boolean initialized = false;
    WnsServiceHost() {
        requestsById = new ConcurrentHashMap<Integer, RequestTask>();
    }

    /**
     * Called by connect only; other entry points don't check.
     */
    private void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException(
                    "call WnsService.initWnsWithAppInfo(...) to initialize wns first");
    }

    /**
     * Merged from server map events by optionsListener.
     */
    private ConfigStore serverConfig = new ConfigStore();
    /**
     * Defaults of 20 s and 120 s; both are reloaded from Option each time a bind loop starts.
     */
    private long minBindWaitMs = 20000;
    private long maxBindWaitMs = 2 * 60 * 1000;
    /**
     * Blocks the caller until a binder arrives or the loop gives up. A startService that begins a
     * bind is followed by a wait of up to 20 s on bindLock; otherwise the loop sleeps 1 s, or 5 s
     * after an exception. There are at most 100 attempts. Each unanswered wait subtracts 20 s from
     * the current window. When a window runs out, the service is unbound and stopped and the next
     * window is 20 s longer. With the defaults, windows of 20, 40, 60, 80 and 100 s each end in an
     * unbind, and once the 120 s window ends the cleanup below is scheduled and the loop breaks.
     */
    public WnsService2 getServiceOrBind() {
        if (service == null) {
            int times = 0;
            // Read before Option refreshes minBindWaitMs, so the first window uses the previously
            // loaded value.
            long leftWaitTime = minBindWaitMs;
            long totalWaitTime = leftWaitTime;
            long starttime = System.currentTimeMillis();

            minBindWaitMs = Option.getLong("BindWaitTimeMin", 20 * 1000);
            maxBindWaitMs = Option.getLong("BindWaitTimeMax", 2 * 60 * 1000);

            boolean needStop = false;
            while (service == null && times++ < 100) {
                try {
                    if (needStop) {
                        leftWaitTime -= 20000;
                        if (leftWaitTime <= 0) {
                            // Waited past the maximum bind time: force stop the app or ask for a reboot
                            if (totalWaitTime >= maxBindWaitMs
                                    && maxBindWaitMs >= minBindWaitMs) {
                                WnsClientLog.w("WnsClient", "post delay to clean app user data");
                                // Runs 10 s later on the main thread, after this loop has
                                // returned.
                                mainHandler.postDelayed(new Runnable() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void run() {
                                        // clearApplicationUserData wipes all of the app's data and
                                        // kills the app; before KitKat the user is only shown a
                                        // dialog.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            WnsClientLog.w("WnsClient", "clean app user data to force stop app");
                                            ((ActivityManager)Global.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                                        } else {
                                            WnsClientLog.w("WnsClient", "warn user to restart device");
                                            Global.getGlobalListener().showDialog("提示", "异常情况导致应用无法正常启动，请尝试重启手机解决问题");
                                        }
                                    }
                                }, 10000);
                                break;
                            }
                            WnsClientLog.w("WnsClient", "stop and unbind service ,wait time = "
                                    + totalWaitTime);
                            unbindAndStop();
                            leftWaitTime = totalWaitTime + 20000;
                            totalWaitTime = leftWaitTime;
                        }
                    }
                    needStop = startService(StopReason.Restart);
                    if (needStop) {
                        synchronized (bindLock) {
                            try {
                                // 20s绑定失败撤回重新bind
                                bindLock.wait(20000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } else {
                        SystemClock.sleep(1000);
                    }
                } catch (Exception e) {
                    WnsClientLog.e("WnsClient",
                            "startService(Reason.Restart) exception  :" + e.getMessage());
                    SystemClock.sleep(5000);
                }
            }
            long endtime = System.currentTimeMillis();

            // Ends as the key of the last entry iterated from the session map, or 10000 if that
            // map is null or empty.
            long timeoutTime = 10000;
            Map sessionMap = getStatusMap();
            if (sessionMap != null) {
                for (Object o : sessionMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    timeoutTime = (Long) entry.getKey();
                }
            }
            RequestParams params = ConfigManager.getInstance().newRequestParams();
            // 上报绑定服务失败
            params.setValue(9, Long.valueOf(timeoutTime));
            params.setValue(10, "wns.bind.fail");
            params.setValue(12, Long.valueOf(endtime - starttime));

            // Reported every time this path runs. The code is 0 if a binder was obtained, 602 if
            // it was not and the app is in the background or its state is unknown, and 603 if it
            // was not and the app is known to be in the foreground.
            int exceptionCode = 0;
            if (service == null) {
                if (inBackground == null || inBackground) {
                    exceptionCode = 602;
                } else {
                    exceptionCode = 603;
                }
            }
            params.setValue(11, Integer.valueOf(exceptionCode));
            ConfigManager.getInstance().report(params);
            WnsClientLog.i("WnsClient", "wns.bind.fail report to mm , errCode = " + exceptionCode);
        }
        return service;
    }

    /**
     * Every remote call goes through this one thread, so calls reach the service in posting order.
     */
    protected void postToInvoker(Runnable run) {
        invokerThread.getHandler().post(run);
    }

    // ----------------------------------------------------------------------
    // RemoteCallTask
    // ----------------------------------------------------------------------

    protected abstract class RemoteCallTask implements Runnable {

        /**
         * Called on the invoker thread by run.
         */
        public abstract void execute() throws RemoteException;

        @Override
        public void run() {
            try {
                execute();
            } catch (DeadObjectException e) {
                // A dead binder is dropped and the task reruns. On the rerun, getServiceOrBind
                // rebinds, and each further DeadObjectException repeats this recursion.
                stopBinding(StopReason.RemoteDead);
                run();
            } catch (RemoteException e) {
                WnsClientLog.e("WnsClient", "Remote Code Exception : ", e);
            }
        }
    }

    // ----------------------------------------------------------------------
    // RequestTask
    // ----------------------------------------------------------------------

    private void addPending(RequestTask task) {
        // A timeout is armed only above 1 ms. The task is its own token, so removeCallbacks(task,
        // task) disarms it, and firing it runs run(), which reports resultCode through onError.
        if (task.getTimeoutMs() > 1)
            timeoutThread.getHandler().postAtTime(task, task,
                    SystemClock.uptimeMillis() + task.getTimeoutMs());
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * Disarms the timeout and forgets the task under the same lock that addPending and the cancel
     * methods use.
     */
    private void removePending(RequestTask task) {
        synchronized (pendingTasks) {
            timeoutThread.getHandler().removeCallbacks(task, task);
            pendingTasks.remove(task);
        }
    }

    /**
     * The set is copied and cleared under the lock, and the tasks are failed outside it, so
     * callbacks don't run while the lock is held. Each task's run() calls setCancelled, which
     * tries removePending again and finds nothing.
     */
    public void cancelAll(int code) {
        Set canceled = null;
        synchronized (pendingTasks) {
            canceled = new HashSet(pendingTasks);
            pendingTasks.clear();
        }
        if (canceled != null)
            for (Iterator i = canceled.iterator(); i.hasNext(); ) {
                RequestTask pt = (RequestTask) i.next();
                timeoutThread.getHandler().removeCallbacks(pt, pt);
                pt.resultCode = code;
                pt.run();
            }
    }

    /**
     * Only tasks with sent set are failed: send sets it once sendRequest has returned, so
     * requests handed to a service that then died fail now. Tasks not yet sent stay pending.
     */
    private void cancelSent(int code) {
        Set canceled = null;
        synchronized (pendingTasks) {
            canceled = new HashSet();
            for (Iterator i = pendingTasks.iterator(); i.hasNext(); ) {
                RequestTask pt = (RequestTask) i.next();
                if (pt.isSent()) {
                    canceled.add(pt);
                    i.remove();
                }
            }
        }
        if (canceled != null)
            for (Iterator i = canceled.iterator(); i.hasNext(); ) {
                RequestTask pt = (RequestTask) i.next();
                timeoutThread.getHandler().removeCallbacks(pt, pt);
                pt.resultCode = code;
                pt.run();
            }
    }

    /**
     * Passed to the service as its Binder callback for results, and posted as the timeout Runnable
     * for errors. The cancelled flag ensures at most one onError: setCancelled(true) unregisters
     * the task and drops the callback, so any later result or timeout finds no callback.
     */
    protected class RequestTask extends RemoteCallback.Stub implements Runnable {
        private IpcArgs request;
        private WnsCallbacks.Callback callback;
        private int requestType;
        /**
         * Default of 150 s, used by the three-argument constructor.
         */
        private long timeoutMs = 150 * 1000;
        protected volatile boolean cancelled = false;
        protected volatile boolean sent = false;
        /**
         * Error code passed to onError by run(); 528 unless cancelAll or cancelSent set
         * another.
         */
        public int resultCode = 528;
        int requestId = requestIdSeq.incrementAndGet();

        public RequestTask(int requestType, IpcArgs request, WnsCallbacks.Callback callback, long timeoutMs) {
            setRequestType(requestType);
            setRequest(request);
            setCallback(callback);
            setTimeoutMs(timeoutMs);
            setCancelled(false);
            // The request carries requestId as its sequence number, the same id
            // sendTransferRequest returns and cancelPendingRequest takes.
            if (request != null)
                request.setSeqNo(requestId);
        }

        public RequestTask(int requestType, IpcArgs request, WnsCallbacks.Callback callback) {
            this(requestType, request, callback, 150 * 1000);
        }

        /**
         * Resets the auto-restart budget, so any activity allows up to three more restarts. Only
         * tasks with a callback are tracked as pending and timed.
         */
        public void send() {
            disconnectCount = 0;
            if (getCallback() != null) {
                addPending(this);
            }
            postToInvoker(new RemoteCallTask() {
                @Override
                public void execute() throws RemoteException {
                    // If the task was cancelled before the invoker thread ran it, nothing is sent.
                    if (!isCancelled()) {
                        WnsService2 svc = getServiceOrBind();
                        if (svc != null) {
                            // sent brackets the IPC, so cancelSent only fails tasks the
                            // service has already received.
                            setSent(false);
                            svc.sendRequest(requestType, getRequest().getBundle(), RequestTask.this);
                            setSent(true);
                        } else {
                            // If no service is obtained, run() reports resultCode (528 by default)
                            // to the callback.
                            timeoutThread.getHandler().removeCallbacks(this, this);
                            RequestTask.this.run();
                        }
                    }
                }
            });
        }

        /**
         * Runs on a Binder thread, so it locks the task against run(). The callback returns
         * whether the task is finished; false keeps it open for further results. Exceptions are
         * logged so they don't go back across Binder.
         */
        @Override
        public void onResult(Bundle bundle) {
            try {
                synchronized (this) {
                    WnsCallbacks.Callback cb = getCallback();
                    if (cb != null && !isCancelled()) {
                        setCancelled(cb.onResult(request, bundle));
                    }
                }
            } catch (Exception e) {
                WnsClientLog.e("Binder", "Remote Exception Protection : ", e);
            }
        }

        /**
         * Marks the task cancelled before calling onError, which unregisters it, so a second
         * timeout or cancel finds no callback.
         */
        @Override
        public void run() {
            synchronized (this) {
                WnsCallbacks.Callback cb = getCallback();
                if (cb != null && !isCancelled()) {
                    setCancelled(true);
                    cb.onError(request, resultCode);
                }
            }
        }

        public final IpcArgs getRequest() {
            return request;
        }

        public final void setRequest(IpcArgs request) {
            this.request = request;
        }

        public final WnsCallbacks.Callback getCallback() {
            return callback;
        }

        public final void setCallback(WnsCallbacks.Callback callback) {
            this.callback = callback;
        }

        public final void setRequestType(int requestType) {
            this.requestType = requestType;
        }

        public void setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public long getTimeoutMs() {
            return timeoutMs;
        }

        public boolean isCancelled() {
            boolean result;
            synchronized (this) {
                result = cancelled;
            }
            return result;
        }

        /**
         * Returns early when the value is unchanged, so the unregistering runs only on the first
         * transition to true. The callback is dropped last, after the task leaves the pending set
         * and the id map.
         */
        public void setCancelled(boolean cancelled) {
            if (this.cancelled == cancelled) {
                return;
            }
            synchronized (this) {
                this.cancelled = cancelled;
            }
            if (cancelled) {
                removePending(this);
                removeRequest(this.requestId);
            }
            if (cancelled) {
                setCallback(null);
            }
        }

        public boolean isSent() {
            return sent;
        }

        public void setSent(boolean sent) {
            this.sent = sent;
        }
    }

    protected void removeRequest(int requestId) {
        requestsById.remove(requestId);
    }

    /**
     * Uses the three-argument constructor, so the timeout is 150 s.
     */
    public void sendBindRequest(IpcArgs.BindArgs request, WnsCallbacks.Callback callback) {
        new RequestTask(12, request, callback).send();
    }


    /**
     * The timeout is 90 s plus the request's own timeout; for example, 30000 ms gives 120000 ms.
     * The task is put into requestsById after send() queues it.
     */
    protected int sendTransferRequest(IpcArgs.TransferArgs request, WnsCallbacks.TransferCallback callback) {
        RequestTask task = new RequestTask(5, request, callback, 90 * 1000L
                + request.getTimeout());
        task.send();
        int requestId = task.requestId;
        requestsById.put(requestId, task);
        return requestId;
    }

    /**
     * Cancels silently: the task is unregistered and its callback dropped, and onError is not
     * called. Unknown ids are ignored.
     */
    protected void cancelPendingRequest(int requestId) {
        RequestTask task = (RequestTask) requestsById.get(requestId);
        if (task != null)
            task.setCancelled(true);
    }

    // ----------------------------------------------------------------------
    // Command : LogReport
    // ----------------------------------------------------------------------

    public void sendReportLogRequest(IpcArgs.ReportLogArgs request, WnsCallbacks.ErrorCallback callback) {
        new RequestTask(8, request, callback).send();
    }

    // ----------------------------------------------------------------------
    // Command : sendLogoutRequest
    // ----------------------------------------------------------------------

    public void sendLogoutRequest(IpcArgs.LoginArgs request, WnsCallbacks.ProgressCallback callback) {
        // All pending requests fail with 583 before the logout is queued.
        WnsClientLog.w("WnsClient", "Clear All Pendin' Request For LOGOUT");
        cancelAll(583);
        // 15 s, or 20 s when the server is to be told.
        long timeout = 15 * 1000;
        if (request.isTellServer()) {
            timeout = 20 * 1000;
        }
        new RequestTask(6, request, callback, timeout).send();
    }

    /**
     * Returns null when unbound, when the remote call throws, or when the result is not a Map.
     */
    public Map getStatusMap() {
        if (isConnected()) {
            try {
                return service.getSessionMap();
            } catch (RemoteException e) {
                return null;
            } catch (ClassCastException e) {
                WnsClientLog.e("WnsClient", "Cannot use the Map", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Asynchronous; the logged cost covers only queueing the task.
     */
    public void setExtraParam(final String key, final String value) {
        long start = System.currentTimeMillis();
        postToInvoker(new SetExtraParamTask(this, key, value));
        long end = System.currentTimeMillis();
        PerfLogger.log("setExtraParams cost=" + (end-start));
    }

    /**
     * Does nothing for a null or empty debugIp. Toast needs a thread with a Looper, so
     * setDebugServer is bound by the same requirement.
     */
    private void showTestEnvToast() {
        if (TextUtils.isEmpty(debugIp))
            return;
        Context context = Global.getContext();
        String message = "正在使用测试环境";
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 10);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The new IP reaches the service only at the next onServiceConnected.
     */
    public void setDebugServer(String ip) {
        this.debugIp = ip;
        showTestEnvToast();
    }

    /**
     * Uses the three-argument constructor, so the timeout is 150 s.
     */
    protected void sendPushRequest(IpcArgs.PushArgs request, WnsCallbacks.Callback callback) {
        new RequestTask(11, request, callback).send();
    }

    /**
     * Registered in initialize. Only onMapEvent does anything; the other callbacks are empty.
     */
    WnsEventObserver optionsListener = new WnsEventObserver() {
        @Override
        public void onMapEvent(Map map) {
            // Server config sections are merged and the bind wait limits persisted, so the next
            // getServiceOrBind uses them.
            serverConfig.update(map);
            Option.putLong("BindWaitTimeMin",
                    serverConfig.getLong("BindWaitTimeMin", 20000L));
            Option.putLong("BindWaitTimeMax",
                    serverConfig.getLong("BindWaitTimeMax", 2 * 60 * 1000L));
            Option.commit();
        }

        @Override
        public void onEventWithTime(long time, int code, String message) {
        }

        @Override
        public void onErrorCode(int code, String message) {
        }

        @Override
        public void onIntEvent(int value) {
        }

        @Override
        public void onLongEvent(long value, int code) {
        }

        @Override
        public void onRawMessage(Message message) {
        }

        @Override
        public void onStateChanged(int oldState, int newState) {
        }

        @Override
        public void onStringEvent(String value, int code) {
        }

        @Override
        public void onStringPairEvent(int code, String first, String second) {
        }

        @Override
        public void onSync() {
        }

        @Override
        public void onTimestamp(long timestamp) {
        }

        @Override
        public void onValueEvent(int code, long value) {
        }
    };

    /**
     * connectAndNotify only ever produces Success or SystemError.
     */
    public enum ConnectResult {
        Success, SystemError, NativeDownloadFailed, NativeUnzipFailed, NativeLoadFailed,
    }

    /**
     * null until the first foreground or background change; onServiceConnected and
     * getServiceOrBind treat null separately.
     */
    protected Boolean inBackground = null;
    protected boolean lifecycleTracked = false;
    protected boolean changingConfig = false;

    // ----------------------------------------------------------------------
    // foreground/background
    // ----------------------------------------------------------------------

    private int foregroundCount = 0;

    /**
     * Counts started minus stopped activities, and dispatches only when the count goes from 0 to 1
     * or from 1 to 0, unless restored is set. Example: two activities started make the count 2;
     * stopping one gives 1 with no dispatch, and stopping the second gives 0 and dispatches
     * background. Restored changes still move the count.
     */
    protected void onForegroundChanged(boolean foreground, boolean restored) {
        if (foreground) {
            int startCount = foregroundCount++;
            if (startCount == 0 && !restored) {
                dispatchForeground();
            }
        } else {
            if (--foregroundCount == 0 && !restored) {
                dispatchBackground();
            }
        }
    }

    private void dispatchForeground() {
        WnsClientLog.w("WnsClient", "dispatchApplicationEnterForeground");
        setBackgroundState(false);

        CrashProtector.onEnterForeground();
    }

    private void dispatchBackground() {
        WnsClientLog.w("WnsClient", "dispatchApplicationEnterBackground");
        setBackgroundState(true);

        CrashProtector.onEnterBackground();
    }

    /**
     * Stored so onServiceConnected can replay it after a reconnect, and sent to the service now as
     * idle.timespan true or false.
     */
    protected void setBackgroundState(boolean in) {
        inBackground = in;
        setExtraParam("idle.timespan", String.valueOf(in));
    }

    /**
     * Before Honeycomb, a nonzero getChangingConfigurations is treated as a configuration change.
     */
    protected boolean isActivityChangingConfig(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return activity.isChangingConfigurations();
        else
            return activity.getChangingConfigurations() != 0;
    }

    /**
     * Bound to the main looper; used for the delayed cleanup in getServiceOrBind.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
}
