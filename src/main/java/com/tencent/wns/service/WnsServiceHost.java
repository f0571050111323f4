/*
 * Serves the client's binder calls in the service process and routes them to a single, lazily
 * created BizServant. Registration through sendData stores the Client and the notifier first.
 * setConfig and sendRequest then drive the servant, which is built on first need from the line
 * saved under SERVANT_KEY or made anew. The constructor wires push delivery, server log requests
 * and config changes into this host, TraceSender and the notifier. persistState saves the
 * servant's line on each refresh, so a restarted process resumes the same account.
 */
package com.tencent.wns.service;

import PUSHAPI.STMsg;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import ralraro.bizservant.BizGlobals;
import ralraro.bizservant.BizServant;
import ralraro.config.ConfigManager;
import ralraro.log.Log2;
import ralraro.push.BusinessPush;
import ralraro.push.LogUploadHandler;
import ralraro.push.PushCallback;
import ralraro.server.PushDispatcher;
import ralraro.upload.TraceSender;

import com.tencent.wns.client.data.Option;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.IpcArgs;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.WnsService2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The service side of WnsService2, in the service process (not the client's
 * ralraro.service.WnsServiceHost). It owns the account's BizServant, keeps its line in Option so a
 * restarted service recovers it, and dispatches the client's requests by type.
 */
public class WnsServiceHost extends WnsService2.Stub implements PushCallback {

    private static final String TAG = "WnsServiceHost";

    /**
     * Option key of the persisted BizServant line (accountId;bindUid;online;pushId;).
     */
    private static final String SERVANT_KEY = "WnsServiceHost.SERVANT";

    /**
     * Set by WnsMain.onCreate, so other service-side code can reach the host without going through
     * the binder.
     */
    public static volatile WnsServiceHost instance = null;

    /**
     * One account servant per process, since bindUid and pushId live in BizGlobals. It is
     * recovered or created on first use, after the client has registered and set the debug server,
     * because its login check starts at once.
     */
    private volatile BizServant servant = null;

    public WnsServiceHost() {
        // Pushes then arrive in onPush.
        BusinessPush.getInstance().setPushListener(this);
        // A server's request for logs is passed to TraceSender with the request's addresses,
        // window, type, seq and comment.
        LogUploadHandler.getInstance().setListener((targetId, req) -> TraceSender.upload(targetId, req.serverAddr,
                req.backupAddr, req.startTime, req.endTime, req.logType, req.seqNo, req.comment));
        // Configuration from the server reaches the client as event 1 (section -> attributes).
        ConfigManager.getInstance().addObserver((config, sections) -> WnsNotifier.sendEvent(1, 0, sections));
    }

    // ----------------------------------------------------------------------
    // WnsService2
    // ----------------------------------------------------------------------

    @Override
    public boolean isReady() throws RemoteException {
        return true;
    }

    /**
     * Registers the client: its Client info goes to WnsGlobal, its notifier Messenger to
     * WnsNotifier. Answers this process's pid, which the client kills on stop, or
     * Integer.MIN_VALUE when no client info came.
     */
    @Override
    public int sendData(Bundle registration) throws RemoteException {
        // Client is an app class, so the Bundle needs the app's loader before it is read.
        registration.setClassLoader(Client.class.getClassLoader());
        // Only a missing Client aborts. A null Messenger is still handed to WnsNotifier.
        Client client = registration.getParcelable("ipc.client.info");
        Messenger messenger = registration.getParcelable("ipc.client.notifier");
        if (client == null) {
            Log2.error(TAG, "sendData without client info");
            // MIN_VALUE can never be a pid, so the client can tell this failure apart.
            return Integer.MIN_VALUE;
        }
        WnsGlobal.setClient(client);
        // The push registration carries the app id as its app key.
        BizGlobals.appKey = String.valueOf(client.getUin());
        WnsNotifier.setMessenger(messenger);
        Log2.info(TAG, "client registered, appid=" + client.getUin());
        return Process.myPid();
    }

    /**
     * "wns.debug.ip" ("host:port", a JSON server map, or null) sets the debug server;
     * "idle.timespan" ("true" when the app went to the background) sets the runtime state and
     * sends the matching heartbeat. Other keys are ignored.
     */
    @Override
    public void setConfig(String key, String value) throws RemoteException {
        Log2.info(TAG, "setConfig " + key + " = " + value);
        // The comparisons call equals on the constants, so a null key matches neither branch.
        if ("wns.debug.ip".equals(key)) {
            PushDispatcher.getInstance().setDebugServer(value);
        } else if ("idle.timespan".equals(key)) {
            // parseBoolean ignores case and treats null or any text other than "true" as false, so
            // such values set Foreground.
            boolean background = Boolean.parseBoolean(value);
            WnsGlobal.setRuntimeState(background ? WnsGlobal.RuntimeState.Background
                    : WnsGlobal.RuntimeState.Foreground);
            // Either branch creates the servant if none exists yet.
            if (background) {
                getServant().sendBackgroundHeartbeat();
            } else {
                getServant().sendForegroundHeartbeat();
            }
        }
    }

    /**
     * Types 5 transfer, 6 logout, 8 log report, 11 push registration and 12 bind/unbind. Results go
     * back through callback.
     */
    @Override
    public void sendRequest(int type, Bundle args, RemoteCallback callback) throws RemoteException {
        // Types not listed are logged and dropped without calling callback, so the client gets no
        // answer for them.
        switch (type) {
        case 5:
            getServant().sendTransfer(new IpcArgs.TransferArgs(args), callback);
            break;
        case 6:
            // Logging out does not create an account that was never used.
            BizServant current = servant;
            if (current != null) {
                current.logout(new IpcArgs.LoginArgs(args).isTellServer());
            }
            // The client is answered with codes 0 and 0 even when there was no account.
            notifyResult(new IpcArgs.WnsErrorResult(), 0, 0, "", callback);
            break;
        case 8:
            // A log report answers no callback.
            reportLog(new IpcArgs.ReportLogArgs(args));
            break;
        case 11:
            getServant().postPushRegister(new IpcArgs.PushArgs(args), callback);
            break;
        case 12:
            IpcArgs.BindArgs bindArgs = new IpcArgs.BindArgs(args);
            getServant().sendBindCommand(bindArgs.getUid(), bindArgs.isBind(), callback);
            break;
        default:
            Log2.warn(TAG, "unknown request type " + type);
        }
    }

    /**
     * The wid: the account id the server gave through getwid, or 0 when there is none yet.
     */
    @Override
    public long getTimestamp() throws RemoteException {
        BizServant current = servant;
        return current == null ? 0 : current.getAccountId();
    }

    /**
     * The account line, or "" when there is no account yet.
     */
    @Override
    public String getVersion() throws RemoteException {
        BizServant current = servant;
        return current == null ? "" : current.toString();
    }

    /**
     * The account lines keyed by account id (Long keys, as the client reads them).
     */
    @Override
    public Map getSessionMap() throws RemoteException {
        // A new map on each call, holding at most one entry, or none while no servant exists.
        HashMap<Long, String> map = new HashMap<Long, String>();
        BizServant current = servant;
        if (current != null) {
            map.put(Long.valueOf(current.getAccountId()), current.toString());
        }
        return map;
    }

    // ----------------------------------------------------------------------
    // Service side
    // ----------------------------------------------------------------------

    /**
     * Writes the codes into the result and hands its Bundle to the client. code is the sub code;
     * the client derives the main code from it.
     */
    public static void notifyResult(IpcArgs.WnsErrorResult result, int code, int bizCode, String errMsg,
                                    RemoteCallback callback) {
        result.setWnsSubCode(code);
        result.setBizCode(bizCode);
        result.setErrMsg(errMsg);
        // A null callback only fills the result. A dead client yields a warning, not an exception
        // for the caller.
        if (callback != null) {
            try {
                callback.onResult(result.getBundle());
            } catch (RemoteException e) {
                Log2.warn(TAG, "notifyResult failed, " + result, e);
            }
        }
    }

    /**
     * Saves the account line so a restarted service can recover it.
     */
    public synchronized void persistState() {
        BizServant current = servant;
        if (current != null) {
            Option.putString(SERVANT_KEY, current.toString()).commit();
        }
    }

    /**
     * Called after getwid has brought a new wid and B2 ticket: the account logs in with it.
     */
    public void refresh() {
        // Saved before login, so the new line is kept even if the process dies during login.
        persistState();
        BizServant current = servant;
        if (current != null) {
            current.login();
        }
    }

    /**
     * Hands the new messages of a push to the account, which sends them to the app.
     */
    @Override
    public boolean onPush(Long targetId, ArrayList<STMsg> msgs) {
        BizServant current = servant;
        // With no account, the push is declined and false is returned.
        return current != null && current.pushMessages(msgs);
    }

    /**
     * Recovers the persisted account line, or creates a new account whose id getwid assigns.
     */
    private synchronized BizServant getServant() {
        // Synchronized, so concurrent binder calls create only one servant.
        if (servant == null) {
            String line = Option.getString(SERVANT_KEY, null);
            BizServant recovered = null;
            // A saved line that fails the check, or that recover turns into null, is dropped and a
            // new account is made.
            if (line != null && BizServant.isValidLine(line)) {
                recovered = BizServant.recover(this, line);
            }
            servant = recovered != null ? recovered : BizServant.create(this, 0L, true);
            Log2.info(TAG, "account " + servant);
        }
        return servant;
    }

    /**
     * Uploads the logs of the requested window to the report server, as the account.
     */
    private void reportLog(IpcArgs.ReportLogArgs args) {
        // The server comes from the config store, with a built-in fallback when the key is absent.
        String ip = (String) ConfigManager.getInstance().getConfigStore().get("ReportLogServer", "203.0.113.10");
        String serverAddr = "http://" + ip + (ip.contains(":") ? "" : ":80");
        BizServant current = servant;
        // With no account the trace id is 0, rather than creating an account just to report.
        long traceId = current == null ? 0 : current.getAccountId();
        TraceSender.upload(traceId, serverAddr, null, args.getStartTime(), args.getEndTime(), 0, 0, "");
    }
}
