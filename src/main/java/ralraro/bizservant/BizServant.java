/*
 * Keeps one account's session with the push service. It queues bind, unbind and push-registration
 * requests onto a single invoker thread and makes sure a B2 ticket exists before each request is
 * sent. It also passes transfer calls through to the dispatcher and forwards pushed messages to
 * the client. Public entry points post a Message (what 0, 1 or 2) or a Runnable to the invoker's
 * handler, and messageCallback then calls login, doPushRegister or sendCommand. Results go back
 * through WnsServiceHost.notifyResult or the RemoteCallback, and state is saved with
 * wnsService.persistState as the semicolon line that toString writes and recover/restore read
 * back.
 */
package ralraro.bizservant;

import PUSHAPI.STMsg;

import CYTARO.QmfDownstream;

import LANRITIX.WnsCmdPushRegisterRsp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import ralraro.config.ConfigManager;
import ralraro.log.Log2;
import ralraro.login.LoginManager;
import ralraro.proto.WupCodec;
import ralraro.request.BindUidRequest;
import ralraro.request.GetWidRequest;
import ralraro.request.PushRegisterRequest;
import ralraro.request.ResponseCallback;
import ralraro.server.PushDispatcher;
import ralraro.thread.BizInvoker;
import ralraro.ticket.TicketManager;

import com.tencent.wns.client.data.PushData;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.DataConstants;
import com.tencent.wns.ipc.IpcArgs;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsNotifier;
import com.tencent.wns.service.WnsServiceHost;

import java.util.List;

public class BizServant {

    /**
     * Progress marker held in state; in the code here only a successful push registration changes
     * it, to Success.
     */
    private enum TaskState {
        NotDone, Doing, Success, Failed;
    }

    protected String logTag = "Biz.X";
    
    protected WnsServiceHost wnsService;
    protected BizInvoker invoker;

    /**
     * Set from the constructor, from a restored line or by a finished push registration;
     * pushMessages drops every message while it is false.
     */
    protected volatile boolean online = false;

    protected long accountId = 0;
    /**
     * False when built from an account id, or when restore rejects the saved line, for example
     * because the account id is zero or negative.
     */
    protected volatile boolean valid = false;
    /**
     * Written by onB2LoginEnd and read by ensureLoggedIn under loginLock, so a result that arrives
     * before the wait starts is not missed.
     */
    protected volatile boolean b2LoginDone = false;

    protected volatile TaskState state = TaskState.NotDone;

    /**
     * Monitor that ensureLoggedIn waits on and onB2LoginEnd notifies.
     */
    protected final Object loginLock = new Object();
    
    /**
     * Single-flight guard for bind and unbind: it is set before a request goes out and cleared on
     * every exit path, so a second call made meanwhile is answered with 605 at once.
     */
    private volatile boolean requestPending;
    /**
     * Same guard for push registration, cleared by both response callbacks and by each early
     * failure.
     */
    private volatile boolean pushRegistering;
    
    /**
     * Starts one minute in the past, so the first requestB2Login never waits; only an onError with
     * code 2103 moves it forward.
     */
    private volatile long lastB2FailTime = -1000 * 60;
    
    /**
     * Dispatches the invoker's messages: 0 comes from postLoginCheck, 1 from postPushRegister with
     * the PushArgs bundle and callback, and 2 from sendBindCommand with cmd and uid in the bundle.
     */
    protected Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // An account that already holds its B2 ticket logs in now; otherwise getwid brings
                // one and WnsServiceHost.refresh logs in.
                if (TicketManager.hasB2Ticket(String.valueOf(getAccountId()), getAccountId())) {
                    login();
                } else {
                    ensureLoggedIn();
                }
                break;
            case 1:
                doPushRegister(msg.getData(), (RemoteCallback) msg.obj);
                break;
            // The Bundle keys must match the ones sendBindCommand writes: "cmd" and "uid".
            case 2:
                sendCommand(msg.getData().getString("cmd"), msg.getData().getString("uid"), (RemoteCallback) msg.obj);
                break;
            default:
                //pass
            }
            // Returning false lets the Handler's own handleMessage run after this callback, as
            // Android's Handler.Callback contract defines.
            return false;
        }
    };

    /**
     * Builds a servant for a fresh account; valid stays false.
     */
    public BizServant(WnsServiceHost wnsService, long accountId, boolean online) {
        this(wnsService, accountId, online, false);
    }

    /**
     * Rebuilds a servant from a saved line split into fields; restore decides valid and logs its
     * own failures instead of throwing.
     */
    public BizServant(WnsServiceHost wnsService, String[] fields) {
        this.invoker = new BizInvoker("Wns.Account.Invoker", false, 0, messageCallback);
        setWnsService(wnsService);
        valid = restore(fields);
        start();
    }

    private BizServant(WnsServiceHost wnsService, long accountId, boolean online, boolean valid) {
        this.invoker = new BizInvoker("Wns.Account.Invoker", false, 0, messageCallback);
        setWnsService(wnsService);
        setAccountId(accountId);
        this.online = online;
        this.valid = valid;
        start();
    }

    /**
     * Both constructors end here, so every new servant queues message 0 and checks its login on
     * the invoker thread.
     */
    private void start() {
        postLoginCheck();
    }
    
    /**
     * 通过IPC发送绑定或解绑指令
     * @param uid
     * @param bind
     * @param callback
     */
    public void sendBindCommand (String uid, boolean bind, final RemoteCallback callback) {
        // The command name travels in the bundle and is checked again in sendCommand to decide
        // whether BizGlobals.bindUid is set or cleared.
        Bundle data = new Bundle();
        data.putString("cmd", (bind ? "wnscloud.bind" : "wnscloud.unbind") );
        data.putString("uid", uid);
        Message msg = invoker.getHandler().obtainMessage(2, callback);
        msg.setData(data);
        msg.sendToTarget();
    }
    
    /**
     * 内部使用指令发送解绑和绑定请求
     * @param cmd
     * @param uid
     * @param callback
     */
    private void sendCommand(final String cmd, final String uid,  final RemoteCallback callback) {
        
        // Runs only from message 2; ensureLoggedIn below may block this thread for up to 90
        // seconds while a B2 ticket is fetched.
        checkInvokerThread();
        
        if(requestPending) {
            WnsServiceHost.notifyResult(new IpcArgs.BindResult(), 
                    605, 0, WnsError.getErrorMessage(605), callback);
            return;
        }
        requestPending = true;
        // Without a B2 ticket the request is never built; the flag is cleared and the caller
        // receives 520.
        if (ensureLoggedIn()) {
            //发送过程
            final int defTimeout = (int) (ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout",
                    60000L));
           
            // Timeout comes from the "RequestTimeout" config entry, falling back to 60000 ms when
            // the entry is absent.
            BindUidRequest request = new BindUidRequest(getAccountId(), uid, cmd, defTimeout);
            request.setPriority((byte) 5);

            // The global uid is changed and persisted as soon as the request is submitted, before
            // the server has replied; a cmd other than these two leaves it unchanged.
            if ("wnscloud.bind".equals(cmd)) {
                BizGlobals.bindUid = uid;
            } else if ("wnscloud.unbind".equals(cmd)) {
                BizGlobals.bindUid = "";
            }
            wnsService.persistState();
            
            request.setCallback(new ResponseCallback() {
                @Override
                public void onResult(long accountId, int code, Object data, boolean dropped) {
                    try {
                        // The finally block clears the guard even if notifyResult throws, so the
                        // next bind is not refused forever.
                        WnsServiceHost.notifyResult(new IpcArgs.BindResult(), code, 0, "", callback);
                    } finally {
                        requestPending = false;
                    }
                }

                @Override
                public void onError(long accountId, int code, String msg) {
                    try {
                        WnsServiceHost.notifyResult(new IpcArgs.BindResult(), code, 0, msg, callback);
                    } finally {
                        requestPending = false;
                    }
                }

                @Override
                public void onData(long accountId, boolean readEnough, byte[] buff) {

                }
                
            });
            
            // A refused submission means no callback will ever run, so the guard is cleared and
            // 605 is reported here.
            boolean submitted = PushDispatcher.getInstance().submit(request);
            if(!submitted) {
                requestPending = false;
                WnsServiceHost.notifyResult(new IpcArgs.BindResult(), 
                        605, 0, WnsError.getErrorMessage(605), callback);
                return;
            }
        } else {
            requestPending = false;
            WnsServiceHost.notifyResult(new IpcArgs.BindResult(), 
                    520, 0, WnsError.getErrorMessage(520), callback);
        }
    }
    
    /**
     * 投递推送注册请求
     * @param args
     * @param callback
     */
    public void postPushRegister(final IpcArgs.PushArgs args, final RemoteCallback callback) {
        Message msg = invoker.getHandler().obtainMessage(1, callback);
        msg.setData(args.getBundle());
        msg.sendToTarget();
    }
            
    /**
     * 注册推送开启和关闭过程
     * @param data
     * @param callback
     */
    private void doPushRegister(Bundle data, final RemoteCallback callback) {
        
        checkInvokerThread();
        
        // Unpacks the bundle that postPushRegister copied from the caller's PushArgs.
        IpcArgs.PushArgs args = new IpcArgs.PushArgs(data);
        
        final boolean pushEnable = args.isPushEnable();
        
        if(pushRegistering) {
            WnsServiceHost.notifyResult(new IpcArgs.RegPushResult(), 
                    605, 0, WnsError.getErrorMessage(605), callback);
            return;
        }
        pushRegistering = true;
        if (ensureLoggedIn()) {
            //发送过程
            final int defTimeout = (int) (ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout",
                    60000L));
                                    
            // Sends the current global bind uid with the Xiaomi id and Huawei token taken from the
            // caller's arguments.
            PushRegisterRequest request = new PushRegisterRequest(getAccountId(), pushEnable, 0, null, (short) 0, 
                    BizGlobals.bindUid, args.getXiaomiId(), args.getHuaweiToken());
            request.setTimeout(defTimeout);
            
            request.setPriority((byte) 5);
            request.setCallback(new ResponseCallback() {
                @Override
                public void onResult(long accountId, int code, Object data, boolean dropped) {
                    // Cleared before the null-data check, so a response with no payload still
                    // frees the next registration.
                    pushRegistering = false;
                    if (null == data) {
                        return;
                    }
                    QmfDownstream qmfDownstream = (QmfDownstream) data;
                    // A push id is decoded only when enabling push and the reply carries a
                    // non-empty business buffer with bizCode 0; a decode that fails or gives an
                    // empty id keeps the old BizGlobals.pushId.
                    if (pushEnable
                            && qmfDownstream.busiBuff != null
                            && qmfDownstream.busiBuff.length != 0
                            && 0 == qmfDownstream.bizCode) {
                        WnsCmdPushRegisterRsp push = (WnsCmdPushRegisterRsp) WupCodec.decode(
                                WnsCmdPushRegisterRsp.class, qmfDownstream.busiBuff);
                        if (null == push || TextUtils.isEmpty(push.pushId)) {
                            Log2.error(logTag, "decode push register rsp error.");
                        } else {
                            BizGlobals.pushId = push.pushId;
                        }
                    }
                    
                    // Online follows the requested switch, so a successful disable turns
                    // pushMessages off, and the new state is saved before the caller hears the
                    // result.
                    state = TaskState.Success;
                    setOnline(pushEnable, 0);
                    wnsService.persistState();
                    WnsServiceHost.notifyResult(new IpcArgs.RegPushResult(), code, 0, "", callback);
                }

                @Override
                public void onError(long accountId, int code, String msg) {
                    pushRegistering = false;
                    WnsServiceHost.notifyResult(new IpcArgs.RegPushResult(), code, 0, msg, callback);
                }

                @Override
                public void onData(long accountId, boolean readEnough, byte[] buff) {

                }
                
            });
            
            boolean submitted = PushDispatcher.getInstance().submit(request);
            if(!submitted) {
                pushRegistering = false;
                WnsServiceHost.notifyResult(new IpcArgs.RegPushResult(), 
                        605, 0, WnsError.getErrorMessage(605), callback);
                return;
            }
        } else {
            pushRegistering = false;
            WnsServiceHost.notifyResult(new IpcArgs.RegPushResult(), 
                    520, 0, WnsError.getErrorMessage(520), callback);
        }
        
    }

    /**
     * 透传
     * @param info
     * @param callback
     */
    public void sendTransfer(final IpcArgs.TransferArgs info, final RemoteCallback callback) {
        // Runs on the invoker thread, so the ensureLoggedIn check below passes and transfers are
        // handled one at a time with the other queued work.
        invoker.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(disposed) {
                    return;
                }
                // shouldRelogin always returns false here, so each transfer first makes sure a B2
                // ticket exists.
                if (!shouldRelogin()) {
                    ensureLoggedIn();
                }
                // The ticket is checked again after ensureLoggedIn because a login that failed or
                // timed out leaves none; the caller then gets sub-code 520 without anything being
                // sent.
                if (!TicketManager.hasB2Ticket(String.valueOf(getAccountId()), getAccountId())) {
                    if (null != callback) {
                        try {
                            IpcArgs.TransferResult result = new IpcArgs.TransferResult();
                            result.setWnsSubCode(520);
                            result.setErrMsg("尚未建立安全通道");
                            
                            Log2.info(logTag, "END Transfer(V) => " + result);
                            
                            callback.onResult(result.getBundle());
                        } catch (RemoteException e) {
                            Log2.warn(logTag, "透传回调远端异常", e);
                        }
                    }
                } else {
                    // All transfer options come from the caller's TransferArgs; the constant 1 is
                    // passed to the dispatcher unchanged.
                    PushDispatcher.getInstance().transfer(getAccountId(), info.getBusiData(), info.getCommand(), info.isTlvFlag(), info.isNeedCompress(), 1,
                            info.getTimeout(),
                            info.getPriority(),
                            info.getHttpType(),
                            new ResponseCallback() {
                        @Override
                        public void onResult(long accountId, int code, Object data, boolean dropped) {
                            if (null != callback) {
                                try {
                                    // A success that carries no QmfDownstream is turned into an
                                    // error with code 539 through this same callback's onError.
                                    QmfDownstream rsp = (QmfDownstream) data;
                                    if (null != rsp) {
                                        IpcArgs.TransferResult result = new IpcArgs.TransferResult();
                                        result.setWnsSubCode(rsp.wnsCode);
                                        result.setBizBuffer(rsp.busiBuff);
                                        result.setBizCode(rsp.bizCode);
                                        result.setErrMsg(rsp.errMsg);
                                        // The dispatcher's dropped flag is copied into both
                                        // hasNext and tlv of the final result.
                                        result.setHasNext(dropped);
                                        result.setTlv(dropped);
                                        Log2.info(logTag, "END Transfer(S) => " + result +
                                                "wid:" + rsp.uin + 
                                                "seq:" + rsp.seq + 
                                                "uid:" + rsp.uid);
                                        callback.onResult(result.getBundle());
                                    } else {
                                        onError(accountId, 539, "Success But No Data !?");
                                    }
                                } catch (RemoteException e) {
                                    Log2.warn(logTag, "透传回调远端异常", e);
                                }
                            }
                        }

                        // Handles each streamed chunk: sub-code and bizCode are 0, tlv is true,
                        // and hasNext carries readEnough, so a caller can get several results for
                        // one transfer.
                        @Override
                        public void onData(long accountId, boolean readEnough, byte[] buff) {
                            if (null != callback) {
                                try {
                                    IpcArgs.TransferResult result = new IpcArgs.TransferResult();
                                    result.setWnsSubCode(0);
                                    result.setBizBuffer(buff);
                                    result.setBizCode(0);
                                    result.setErrMsg(null);
                                    result.setHasNext(readEnough);
                                    result.setTlv(true);
                                    
                                    Log2.info(logTag, "END Transfer(V) => " + result);
                                    
                                    callback.onResult(result.getBundle());
                                } catch (RemoteException e) {
                                    Log2.warn(logTag, "透传回调远端异常", e);
                                }
                            }
                        }

                        // The failure result carries the dispatcher's code as the sub-code and has
                        // no buffer and no further parts.
                        @Override
                        public void onError(long accountId, int code, String msg) {
                            if (null != callback) {
                                try {
                                    IpcArgs.TransferResult result = new IpcArgs.TransferResult();
                                    result.setWnsSubCode(code);
                                    result.setBizBuffer(null);
                                    result.setBizCode(0);
                                    result.setErrMsg(msg);
                                    result.setHasNext(false);
                                    result.setTlv(false);
                                    
                                    Log2.warn(logTag, "END Transfer(F) => " + result);
                                    
                                    callback.onResult(result.getBundle());
                                } catch (RemoteException e) {
                                    Log2.warn(logTag, "透传回调远端异常", e);
                                }
                            }
                        }
                    }, info.getToken());
                }
            }
        });
    }
    
    /**
     * Static, so it is shared by every servant in the process: only the first login that reads it
     * sees false.
     */
    public static volatile boolean sUsedOnce = false; 
    
    public boolean login() {
        boolean usedBefore;//首次登录用类型1，之后用类型2
        // Reading and setting under the class lock means exactly one caller gets type 1, even when
        // two servants log in at once.
        synchronized (BizServant.class) {
            usedBefore = sUsedOnce;
            sUsedOnce = true;
        }
        return loginWithType(usedBefore ? (byte) 2 : (byte) 1);
    }

    public boolean loginWithType(byte type) {
        if(disposed) {
            return false;
        }
        // The invoker's handler is handed to LoginManager along with this servant; once the
        // servant is disposed nothing is sent and false is returned.
        return LoginManager.getInstance().execute(type, invoker.getHandler(), this);
    }

    public void logout(boolean active) {
        DataConstants.ConnectType connectType = WnsGlobal.getInstance().getBusinessType();
        Log2.info(logTag, "Logout of " + getAccountId() + ", " + ("tellServer" + " = " + active) + ", " + ("businessType" + "=" + connectType));
        // The business type must be set globally before logout; a null value throws instead of
        // silently skipping the server logout.
        if (connectType == null) {
            throw new RuntimeException("must set businessType");
        }
        // IM and SIMPLE take the same path; the active flag is passed through as the dispatcher's
        // tell-server argument.
        switch (connectType) {
        case IM:
            PushDispatcher.getInstance().logout(getAccountId(), active, true);
            break;
        case SIMPLE:   
            PushDispatcher.getInstance().logout(getAccountId(), active, true);
            break;
        default:
            Log2.error(logTag, "unknown business type");
        }
    }

    /**
     * 在Invoker线程上检查登录状态
     */
    public void postLoginCheck() {
        // Message 0 goes through messageCallback, which logs in directly when a ticket exists and
        // otherwise calls ensureLoggedIn.
        invoker.getHandler().sendEmptyMessage(0);
    }

    /**
     * Blocks the calling invoker thread while fetching a B2 ticket, then reports whether a ticket
     * exists now. The result is a fresh check, not the login's result code, so a timeout, an error
     * or a refused submission all give false.
     */
    public boolean ensureLoggedIn() {
        if(disposed) {
            return false;
        }
        checkInvokerThread();
        boolean hasTicket = TicketManager.hasB2Ticket(String.valueOf(getAccountId()), getAccountId());
        if (!hasTicket) {
            Log2.warn(logTag, "BEGIN B2Login for <" + accountId + "> ...");
            
            // Reset before the request so that a callback arriving during requestB2Login can be
            // told apart from one left over from an earlier login.
            b2LoginDone = false;
            requestB2Login(getAccountId());
            if (!b2LoginDone) {
                // The flag is checked again inside the lock because onB2LoginEnd sets it before
                // taking the lock; without this check a notify sent just before the wait would be
                // missed and the thread would sleep the full 90 seconds.
                synchronized (loginLock) {
                    try {
                        if (!b2LoginDone) {
                            loginLock.wait(90 * 1000);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                Log2.warn(logTag, "B2Login Lock Detected, Callback got before Call");
            }
        }

        return TicketManager.hasB2Ticket(String.valueOf(getAccountId()), getAccountId());
    }

    private void requestB2Login(final long accountId) {
        
        checkInvokerThread();
        
        // 上次获取失败后一分钟内不再重试
        if(System.currentTimeMillis() - lastB2FailTime < 60000L) {
            // Sleeps out the rest of the minute on the invoker thread: after a 2103 failure at
            // time T, a call at T+20 s waits about 40 s before sending.
            try {
                Thread.sleep(60000L - System.currentTimeMillis() + lastB2FailTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        final int defTimeout = (int) (ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout",
                60000L));
        
        // The callback's onResult trusts the dispatcher to deliver a B2Ticket as data and takes
        // the account id from the reply, which may replace the id this servant had.
        GetWidRequest request = new GetWidRequest(accountId, null);
        request.setTimeout(defTimeout);
        request.setCallback(new ResponseCallback() {
            @Override
            public void onResult(long accountId, int code, Object data, boolean dropped) {
                // setAccountId also changes logTag, so later log lines use the id the server
                // returned.
                setAccountId(accountId);
                TicketManager.setB2Ticket(accountId, (B2Ticket) data, true);
                onB2LoginEnd(code);
                wnsService.persistState();
            }

            @Override
            public void onData(long accountId, boolean readEnough, byte[] buff) {
            }

            @Override
            public void onError(long accountId, int code, String msg) {
                // Only code 2103 starts the one-minute back-off; every error still ends the wait
                // through onB2LoginEnd.
                if(code == 2103) {
                    lastB2FailTime = System.currentTimeMillis();
                    Log2.error(logTag, "set " + lastB2FailTime);
                }
                onB2LoginEnd(code);
            }

        });
        
        // If the dispatcher refuses the request, no callback will run, so the login ends here.
        if (!PushDispatcher.getInstance().submit(request)) {
            onB2LoginEnd(605);
        }
    }

    /**
     * Guards the methods that touch the single-flight flags or block on the login wait; calling
     * them from any other thread logs and throws IllegalStateException.
     */
    private void checkInvokerThread() {
        if(Thread.currentThread() != invoker.getThread()) {
            IllegalStateException exception = new IllegalStateException("must run on bizInvoker thread");
            Log2.warn(logTag, "", exception);
            throw exception;
        }
    }
    
    /**
     * Apart from the disposed check this method does nothing with the event code or type.
     */
    public void onEvent(int code, byte type) {
        if(disposed) {
            return;
        }      
    }

    /**
     * The heartbeat methods reuse loginWithType with a fixed type byte, so they are skipped once
     * the servant is disposed.
     */
    public void sendLoginHeartbeat() {
        Log2.info(logTag, "heartbeat to update login state");
        loginWithType((byte) 7);
    }

    public void sendForegroundHeartbeat() {
        Log2.info(logTag, "heartbeat to notify entering foreground");
        loginWithType((byte) 5);
    }

    public void sendBackgroundHeartbeat() {
        Log2.info(logTag, "heartbeat to notify entering background");
        loginWithType((byte) 6);
    }

    /**
     * Called from the GetWid callbacks or directly when submission is refused; it always returns
     * true and wakes every thread waiting on loginLock.
     */
    public boolean onB2LoginEnd(int code) { //异步完成
        if(disposed) {
            return true;
        }
        Log2.info(logTag, "END B2Login of " + getAccountId() + ", " + ("ret" + " = " + code));
        b2LoginDone = true;
        synchronized (loginLock) {
            loginLock.notifyAll();
        }
        return true;
    }

    /**
     * Returns false without notifying anyone when the servant is disposed or offline, or when the
     * list is null or empty; otherwise it sends one PushData per STMsg, in list order, with the
     * same data and msgTag.
     */
    public boolean pushMessages(List<STMsg> data) {
        if(disposed) {
            return false;
        }
        if(!isOnline()) {
            return false;
        }

        int msgNum = data == null ? 0 : data.size();
        if (msgNum < 1) {
            return false;
        }

        PushData[] pdata = new PushData[msgNum];
        for (int i = 0; i < msgNum; i++) {
            pdata[i] = PushData.create();
            pdata[i].setData(data.get(i).data);
            pdata[i].setMsgTag(data.get(i).msgTag);
        }
        WnsNotifier.sendPushData(pdata);

        return true;
    }
    
    /**
     * 已释放后不再处理任何请求
     */
    protected volatile boolean disposed = false;

    /**
     * Writes the persisted line "accountId;bindUid;online;pushId;" that recover parses; a null
     * bindUid becomes an empty field so the field positions stay fixed.
     */
    @Override
    public String toString() {
        
        StringBuilder builder = new StringBuilder(64);
        builder.append(accountId);
        builder.append(";");
        builder.append(BizGlobals.bindUid == null ? "" : BizGlobals.bindUid);
        builder.append(";");
        builder.append(online);
        builder.append(";");
        builder.append(BizGlobals.pushId);
        builder.append(";");
        return builder.toString();
    }

    /**
     * Accepts every line; recover and restore do the actual checking.
     */
    public static boolean isValidLine(String line) {
        return true;
    }

    /**
     * Returns null only if splitting or construction throws, for example on a null line; a line
     * with bad fields still yields a servant, with valid false.
     */
    public static BizServant recover(WnsServiceHost wnsService, String line) {
        BizServant servant = null;
        try {
            // String.split drops trailing empty fields, so "12345;user;true;abc;" gives four
            // fields and an empty push id gives three.
            String[] segs = line.split(";");
            servant = new BizServant(wnsService, segs);
        } catch (Exception e) {
            Log2.warn("AbstractBizServant", "BizServant Recovery Failed", e);
        }
        return servant;
    }

    public static BizServant create(WnsServiceHost wnsService, long accountId, boolean online) {
        return new BizServant(wnsService, accountId, online);
    }

    /**
     * Fields are read by position in the order toString writes them; too few fields or a
     * non-numeric id is caught and returns false.
     */
    public boolean restore(String[] fields) {
        boolean ok = true;
        try {
            setAccountId(Long.valueOf(fields[0]));
            BizGlobals.bindUid = fields[1];
            online = Boolean.valueOf(fields[2]);
            // A missing fourth field leaves BizGlobals.pushId as it was instead of clearing it.
            if (fields.length > 3)
                BizGlobals.pushId = fields[3];
            if (
                    getAccountId() <= 0  // invalid account, need relogin
                    ) {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
            Log2.warn(logTag, "BizServant Recovery Failed", e);
        }
        return ok;
    }

    public void setWnsService(WnsServiceHost wnsService) {
        this.wnsService = wnsService;
    }

    public boolean shouldRelogin() {
        return false;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Only online is stored; ret is accepted but not used here.
     */
    public void setOnline(boolean online, int ret) {
        synchronized (this) {
            this.online = online;
        }
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * Keeps logTag in step with the id, for example id 42 gives "Biz.42".
     */
    public void setAccountId(long accountId) {
        this.accountId = accountId;
        this.logTag = "Biz." + getAccountId();
    }
}
