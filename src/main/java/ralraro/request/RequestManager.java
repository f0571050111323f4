/*
 * Tracks in-flight requests by sequence number, encodes outgoing requests and routes parsed
 * replies. send encodes a request with the current session id and stores it in requestMap when it
 * expects a response. onRecv parses raw bytes through one shared DownstreamParser and hands the
 * result to handleResponse, which either matches a tracked request and posts it to PushDispatcher
 * or routes the packet to a push handler. onTlvRecv decrypts and decompresses the body for the
 * request named by that parser's current sequence number. Timeout, forced-failure and
 * remainRequest paths drain requestMap and pendingRequests, failing or requeueing each entry they
 * remove.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import android.text.TextUtils;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.Client;
import com.tencent.wns.service.WnsGlobal;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ralraro.buffer.ByteCodec;
import ralraro.compress.Codec;
import ralraro.compress.CompressionFactory;
import ralraro.config.ConfigManager;
import ralraro.crypto.AbstractCipher;
import ralraro.log.Log2;
import ralraro.proto.DeviceInfoProvider;
import ralraro.proto.DownstreamParser;
import ralraro.push.BusinessPush;
import ralraro.push.LogUploadHandler;
import ralraro.push.PushReceiver;
import ralraro.server.PushDispatcher;
import ralraro.server.TlvResponse;
import ralraro.ticket.TicketManager;

/**
 * 管理Request。负责请求发送，数据包编解码,Request池管理
 *
 */

public class RequestManager {
    /**
     * Requests awaiting a reply, keyed by request seq. Entries are added in send and removed on a
     * final reply, a timeout or a drain.
     */
    private ConcurrentHashMap requestMap = new ConcurrentHashMap();
    /**
     * Requests registered through addPending, keyed by seq. forceAllTimeout and remainRequest
     * empty it together with requestMap.
     */
    private ConcurrentHashMap pendingRequests = new ConcurrentHashMap();
    /**
     * Maps a service command to its PushReceiver. The constructor registers two commands; any
     * other command arriving with the push flag falls back to BusinessPush.
     */
    private ConcurrentHashMap pushHandlers = new ConcurrentHashMap();
    private RequestListener listener = null;
    private DownstreamParser decoder = new DownstreamParser();
    private boolean sessionIdEnabled = false;
    /**
     * Hash of the last request sent while session ids were enabled; it is reset to 0 whenever they
     * are disabled or the server rejects the hash.
     */
    private long sessionId = 0;

    private final String appDlUrlKey = "app_dl_url";

    private final String pushAttachKey = "PUSH_ATTACH";

    public RequestManager(RequestListener listener) {
        pushHandlers.put("wns.logupload", LogUploadHandler.getInstance());
        pushHandlers.put("wns.push", BusinessPush.getInstance());
        this.listener = listener;
    }

    /**
     * 单组包拼装
     *
     * @return 拼装好的数据包buffer
     */
    public byte[] send(Request request) {
        // A null request returns null and leaves requestMap untouched.
        if (null != request) {
            // 控制发送，返回结果
            byte[] sendBuf = null;
            // This stays true when session ids are disabled, so every packet is then encoded as an
            // entry session with sessionId 0.
            boolean isEntrySession = true;

            // Example: two sends whose hashes are both H. The first stores H and encodes as an
            // entry session; the second finds H equal to sessionId and encodes with isEntrySession
            // false.
            if (sessionIdEnabled) {
                long sid = computeRequestHash(request);
                if (sid != sessionId) {
                    sessionId = sid;
                } else {
                    isEntrySession = false;
                }
            }
            sendBuf = request.encode(sessionId, isEntrySession);
            // The request is tracked only after encoding succeeds, so a null buffer leaves nothing
            // in requestMap to time out.
            if (sendBuf != null) {
                // Requests that need no response are never tracked, so no reply matching or
                // timeout applies to them.
                if (request.needsResponse()) {
                    this.requestMap.put(request.getRequestSeq(), request);
                }
            } else {
                Log2.error("RequestManager", "sendBuf is NULL handle Request fail");
            }

            return sendBuf;
        }

        return null;
    }

    /**
     * A reply is handled as a response only if its seq is tracked, its command equals the
     * request's ignoring case (or is empty), and it is not a push. Everything else goes to the
     * push path.
     */
    public void handleResponse(long uin, boolean needAck, boolean resent, QmfDownstream resp, long rTime,
            boolean isPush) {
        // 处理返回包
        if (null != resp) {
            Log2.info("RequestManager", "" + String.format("[Session No:%d] ",
                            this.listener != null ?
                                    this.listener.getSessionNo() :
                                    0) + String.format("[S:%d] ", resp.seq) + String.format("[C:%s] ", resp.serviceCmd)
                    + "handleResponse [WnsCode = " + resp.wnsCode + "]");

            // A reply is matched only by seq; the command check below guards against a stale seq
            // that now belongs to another command.
            final Request request = (Request) this.requestMap.get(resp.seq);

            if (null != request && (request.getServiceCmd().equalsIgnoreCase(resp.serviceCmd)
                    || TextUtils.isEmpty(resp.serviceCmd))
                    && isPush == false) {
                // While an ack is still expected, the request stays in requestMap so that a later
                // packet with the same seq still matches it.
                if (needAck == false) {
                    this.requestMap.remove(resp.seq);
                }

                request.setWaitingAck(needAck);
                request.setReceiveTime(rTime);
                request.setHandleTime(System.currentTimeMillis());

                // The end time is set only on the final reply, not on one that still awaits an
                // ack.
                if (needAck == false) {
                    request.setEndTime(System.currentTimeMillis());
                }

                // For 1915 the server's errMsg, when present, replaces the default message, and a
                // download URL is read from extra if it is there. Processing then continues, so
                // the response is still posted below.
                if (resp.wnsCode == 1915) {
                    String appDlUrl = null;
                    String msgInfo = "对不起，您的QQ号码没有获得内测资格，请下载外网正式版使用。";
                    UniAttribute att = new UniAttribute();
                    att.decode(resp.extra);
                    if (!att.isEmpty() && att.containsKey(appDlUrlKey)) {
                        appDlUrl = (String) att.get(appDlUrlKey);
                    }
                    if (resp.errMsg != null) {
                        msgInfo = resp.errMsg;
                    }
                    PushDispatcher.getInstance().notifyDownloadRequired(resp.wnsCode, msgInfo, appDlUrl);
                }

                // SessionHash无效时重置sessionId并通知监听者
                if (resp.wnsCode == 1053) {
                    Log2.error("RequestManager",
                            "handleResponse WnsCode == Error.WNS_CODE_ACC_INVALID_SESSIONHASH");
                    setSessionId(0);
                    if (null != this.listener) {
                        this.listener.onSessionInvalid(request);
                    }
                    // Returning here skips the post to PushDispatcher; the request is only passed
                    // to the listener.
                    return;
                }

                // Reconnect is requested, but the response is still posted below. For 1065 the
                // ticket is cleared for the uin and sessionId is reset, also without returning.
                if (resp.wnsCode == 1062) {
                    Log2.warn("RequestManager",
                            "handleResponse WnsCode == " + resp.wnsCode + ", reconnect");
                    if (null != this.listener) {
                        this.listener.reconnect(resp.wnsCode);
                    }

                } else if (resp.wnsCode == 1065) {
                    setSessionId(0);
                    TicketManager.clearTicket(uin);
                }

                // The uin comes from the packet header passed in by onRecv, not from the request.
                if (request.needsResponse()) {
                    request.setUin(uin);
                    request.setResponse(resp);
                    PushDispatcher.getInstance().postRequest(request, 0);
                }
            } else {
                // Reached for an untracked seq, a command mismatch or any packet flagged as push.
                String cmd = resp.serviceCmd;

                if (cmd != null && cmd.length() > 0) {
                    PushReceiver pushReceiver = (PushReceiver) this.pushHandlers.get(resp.serviceCmd);

                    // An unregistered command without the push flag gets no handler and is logged
                    // as unknown.
                    if (pushReceiver == null && isPush) {
                        pushReceiver = BusinessPush.getInstance();
                    }

                    if (null != pushReceiver) {
                        Log2.warn("RequestManager", "is push message coming");

                        // handlePush always runs first; the attachment is dispatched only if it
                        // returns true and the packet is flagged as resent.
                        if (pushReceiver.handlePush(resp) && resent) {
                            handlePushMessage(resp);
                        }
                    } else {
                        Log2.error("RequestManager",
                                " got a unknown message1: cmd=" + resp.serviceCmd + ", seqNo=" + resp.seq);
                    }
                } else {
                    Log2.error("RequestManager",
                            " got a unknown message2: cmd=" + resp.serviceCmd + ", seqNo=" + resp.seq);
                }
            }
        } else {
            Log2.warn("RequestManager", "handleResponse : null QmfDownstream.");
        }
    }

    /**
     * PUSH包处理
     */
    private void handlePushMessage(QmfDownstream resp) {
        // msg stays null when extra has no PUSH_ATTACH entry.
        String msg = null;
        UniAttribute att = new UniAttribute();
        att.decode(resp.extra);

        if (!att.isEmpty() && att.containsKey(pushAttachKey)) {
            msg = (String) att.get(pushAttachKey);
        }

        // The timestamp is in whole seconds; for example, 12345 ms becomes 12.
        PushDispatcher.getInstance().dispatchPush(resp.uin, resp.serviceCmd, resp.seq,
                System.currentTimeMillis() / 1000, msg);
    }

    public void handleTimeout(int seqNo) {
        // The request is removed before it is failed, so a reply that arrives later finds no match
        // and takes the push path.
        Request req = (Request) requestMap.remove(seqNo);
        if (req != null) {
            req.onRequestFailed(515, "read time out");
        }
    }

    /**
     * Ensures a request has at least half the configured RequestTimeout left, and does so only
     * once per request. Example: timeout 30000 and elapsed 25000 leave 5000 remaining; a config
     * value of 20000 gives a minimum of 10000, so the timeout is extended by 5000.
     */
    public void adjustTimeout(int seqno) {
        Request req = (Request) requestMap.get(seqno);
        if (req != null && req.isTimeoutExtended() == false) {
            long timeout = req.getTimeout() - ((int) (System.currentTimeMillis() - req.getStartTime()));
            long minTimeout = ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout");
            minTimeout = minTimeout / 2;
            if (timeout < minTimeout) {
                req.extendTimeout(minTimeout - timeout);
                req.setTimeoutExtended(true);
            }
        }
    }

    public void setSessionIdEnabled(boolean enabled) {
        // The caller's value applies only when the EnableSessionId config is 1; otherwise session
        // ids are forced off.
        long enable =
                ConfigManager.getInstance().getConfigStore().getLong("EnableSessionId", 0L);

        if (enable == 1) {
            sessionIdEnabled = enabled;
        } else {
            sessionIdEnabled = false;
        }

        if (sessionIdEnabled == false) {
            // Resetting to 0 means the next enabled send compares its hash against 0 and so counts
            // as an entry session.
            setSessionId(0);
        }
    }

    public void setSessionId(long id) {
        sessionId = id;
    }

    /**
     * TCP BUFFER解析
     *
     * @param data 需要解包的数据
     * @return FALSE 表示未解析出回包。TRUE表示单组包解析成功
     */
    public boolean onRecv(byte[] data) {
        // A null buffer returns false without touching the parser's state.
        if (null == data)
            return false;

        // onTlvRecv reads getSeqNo from this same parser instance, so it refers to the packet
        // parsed most recently here.
        decoder.setRawData(data);
        QmfDownstream resp = null;

        try {
            // The receive time is taken before parsing, so it excludes the time spent parsing.
            final long rTime = System.currentTimeMillis();
            resp = decoder.parseDownstream();

            if (null != resp) {
                // Every parsed reply switches session ids on or off from bit 32, subject to the
                // config check.
                setSessionIdEnabled(decoder.isSessionIdEnabled());

                // Command notification is sent before the response is handled.
                if (decoder.isNotifyCommand()) {
                    PushDispatcher.getInstance().notifyCommand(resp.serviceCmd);
                }

                handleResponse(decoder.getUin(), decoder.isNeedAck(), decoder.isResent(), resp, rTime,
                        decoder.isPush());

                return true;
            } else {
                // ping包返回时移除对应的ping请求
                if (decoder.isPing()) {
                    // Only the first tracked request with the ping command is removed; the loop
                    // stops after one match.
                    Iterator it = requestMap.keySet().iterator();
                    Integer key = null;
                    while (it.hasNext()) {
                        key = (Integer) (it.next());
                        Request request = (Request) this.requestMap.get(key);
                        if (null != request && request.getServiceCmd() == "wnscloud.ping") {
                            this.requestMap.remove(key);
                            break;
                        }
                    }

                    // A ping reply is not counted as a parsed response.
                    return false;
                } else {
                    // Seq comes from decoder.getSeqNo(), so the matching in-flight request
                    // receives the 601 failure.
                    resp = new QmfDownstream();
                    resp.seq = decoder.getSeqNo();
                    resp.wnsCode = 601;
                    resp.errMsg = WnsError.getErrorMessage(resp.wnsCode);
                    handleResponse(decoder.getUin(), decoder.isNeedAck(), decoder.isResent(),
                            resp, rTime, decoder.isPush());
                }
            }
        } catch (IOException e) {
            Log2.debug("RequestManager", "OnRecv IOException");
        }

        return false;
    }

    /**
     * The request is found by decoder.getSeqNo(). An invalid packet keeps it tracked; a valid
     * one removes it and sets its end time. Decrypt, decompress and length failures (554, 555,
     * 556) remove it and return false without posting.
     */
    public boolean onTlvRecv(boolean comped, boolean valid, int uncompressLen, byte[] encryptedBuf) {
        Request request = (Request) this.requestMap.get(decoder.getSeqNo());

        if (null == request) {
            Log2.error("RequestManager", "onTlvRecv request == null");
            return false;
        }

        if (true == valid) {
            this.requestMap.remove(decoder.getSeqNo());
            request.setEndTime(System.currentTimeMillis());
        }

        // Requests that need no response skip decoding entirely and return true.
        if (request.needsResponse()) {
            // The response size is recorded as the encrypted length plus 9.
            request.setResponseSize(encryptedBuf.length + 9);

            byte[] uncompressBuf = null;

            // Decrypt
            AbstractCipher decryptor = null;
            if (null != decoder) {
                decryptor = decoder.getCurrentCryptor();
                // Unlike the 554–556 paths, this return sets no result and reports no error.
                if (null == decryptor) {
                    Log2.error("RequestManager", "onTlvRecv createCryptor fail");
                    return false;
                }
                uncompressBuf = decryptor.decrypt(encryptedBuf);
                if (null == uncompressBuf) {
                    this.requestMap.remove(decoder.getSeqNo());
                    request.setResult(554);
                    request.reportError(554, "onTlvRecv decrypt fail!");
                    return false;
                }
            }

            // Zip uncompress
            TlvResponse respData = null;

            // Decompression runs only when the packet is marked compressed and decryption produced
            // bytes; otherwise the decrypted bytes are posted as they are.
            if (null != uncompressBuf && true == comped) {
                Codec compressor =
                        CompressionFactory.getCodec(CompressionFactory.CompressionType.ZIP);

                if (null == compressor) {
                    Log2.error("RequestManager", "onTlvRecv createCompression fail");
                    return false;
                }
                uncompressBuf = compressor.decompress(uncompressBuf);

                if (null == uncompressBuf) {
                    this.requestMap.remove(decoder.getSeqNo());
                    request.setResult(555);
                    request.reportError(555,
                            "onTlvRecv decompress fail uncompressBuf = null!");
                    return false;
                }

                // 校验长度
                if (uncompressLen != uncompressBuf.length) {
                    this.requestMap.remove(decoder.getSeqNo());
                    request.setResult(556);
                    request.reportError(556,
                            "onTlvRecv decompress fail uncompressLen[" + uncompressLen
                                    + "] " + " != uncompressBuf.length[" + uncompressBuf.length + "]");
                    return false;
                }
                respData = new TlvResponse(request, valid,
                        uncompressBuf);

            } else {
                respData = new TlvResponse(request, valid, uncompressBuf);
            }
            // The request is marked as having received data before the response is posted with 1.
            request.markDataReceived();
            PushDispatcher.getInstance().postTlvResponse(respData, 1);

        }
        return true;
    }

    public int getRequestCount() {
        return this.requestMap.size();
    }

    /**
     * Works in two phases. Expired requests are first removed while iterating, which
     * ConcurrentHashMap allows; only then is each one reported, so no callback runs while it is
     * still tracked. Unlike handleTimeout, this path calls setResult and reportError with 515
     * rather than onRequestFailed. Returns how many requests were reported.
     */
    public int checkTimeouts() {
        ConcurrentLinkedQueue expiredRequests = new ConcurrentLinkedQueue();

        // 将超时请求放入临时队列
        Iterator it = this.requestMap.keySet().iterator();
        Integer key;
        Request request = null;

        while (it.hasNext()) {
            key = (Integer) (it.next());
            request = (Request) this.requestMap.get(key);

            if (request != null && request.isTimeout()) {
                this.requestMap.remove(key);
                expiredRequests.add(request);
            }
        }

        // 做超时处理
        Iterator it1 = expiredRequests.iterator();
        int count = 0;

        while (it1.hasNext()) {
            request = (Request) it1.next();
            Log2.error("RequestManager",
                    "Request read time out command = " + request.getServiceCmd() + " seqNo = "
                            + request.getRequestSeq());

            if (request != null) {
                request.setResult(515);
                request.reportError(515, "read time out");
                count++;
            }
        }

        expiredRequests.clear();

        return count;
    }

    /**
     * Drains requestMap and then pendingRequests into one queue, and fails each entry with the
     * caller's code only after both maps are emptied.
     */
    public void forceAllTimeout(int errCode, String errMsg) {
        ConcurrentLinkedQueue allRequests = new ConcurrentLinkedQueue();
        Iterator it = this.requestMap.keySet().iterator();

        while (it.hasNext()) {
            Integer key = (Integer) (it.next());
            if (null != key) {
                Request req = (Request) this.requestMap.remove(key);
                if (null != req) {
                    allRequests.add(req);
                    // Removing the request from pendingRequests here keeps the second loop from
                    // adding it again, so each request is failed once.
                    removePending(req);
                }
            }
        }

        Iterator it1 = this.pendingRequests.entrySet().iterator();

        while (it1.hasNext()) {
            Map.Entry entry = (Map.Entry) it1.next();
            Request pendReq = (Request) entry.getValue();

            if (pendReq != null) {
                removePending(pendReq);
                allRequests.add(pendReq);
            }
        }

        Iterator it2 = allRequests.iterator();

        while (it2.hasNext()) {
            Request req = (Request) it2.next();
            if (req != null) {
                Log2.error("RequestManager",
                        "forceAllTimeout requestMap request = " + req.getServiceCmd() + " error code = "
                                + errCode);
                req.onRequestFailed(errCode, errMsg);
            }
        }

        allRequests.clear();
    }

    public boolean isEmpty() {
        return this.requestMap.isEmpty();
    }

    /**
     * Empties requestMap. A request is failed with 532 when there is no listener or when the
     * listener says its seq's session is alive; otherwise it is requeued through PushDispatcher.
     * Every pending request is then requeued.
     */
    public void remainRequest() {
        Iterator it1 = this.requestMap.keySet().iterator();

        while (it1.hasNext()) {
            Integer key = (Integer) (it1.next());
            Request request = (Request) this.requestMap.remove(key);
            if (request != null) {
                if (listener == null || listener.isSessionAlive(key)) {
                    Log2.error("RequestManager",
                            "remainRequest timeout  request = " + request.getServiceCmd() + ",seqNo = "
                                    + request.getRequestSeq());

                    request.onRequestFailed(532, "send done but network broken");
                } else {
                    Log2.error("RequestManager",
                            "remainRequest remain  request = " + request.getServiceCmd() + ",seqNo = "
                                    + request.getRequestSeq());
                    PushDispatcher.getInstance().requeue(request);
                }
                // The request is dropped from pendingRequests so that the loop below does not
                // requeue it a second time.
                removePending(request);
            }
        }

        Iterator it2 = this.pendingRequests.entrySet().iterator();

        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it2.next();
            Request pendReq = (Request) entry.getValue();

            removePending(pendReq);
            PushDispatcher.getInstance().requeue(pendReq);
        }
    }

    /**
     * Returns true when every tracked request reports done, and also when requestMap is empty.
     */
    public boolean allDone() {
        Iterator it = this.requestMap.keySet().iterator();

        while (it.hasNext()) {
            Integer key = (Integer) (it.next());
            Request req = (Request) this.requestMap.get(key);

            if (req != null && req.isDone() == false) {
                return false;
            }
        }

        return true;
    }

    public boolean refreshRequest(int seqNo) {
        // Returns true whenever the seq is tracked, even if its entry disappears before the get
        // below.
        if (requestMap.containsKey(seqNo) == false) {
            return false;
        }

        Request req = (Request) this.requestMap.get(seqNo);

        if (req != null) {
            req.setRefreshTime(System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Same lookup rule as refreshRequest; it also marks the request as kept alive.
     */
    public boolean keepAlive(int seqNo) {
        if (requestMap.containsKey(seqNo) == false) {
            return false;
        }

        Request req = (Request) this.requestMap.get(seqNo);

        if (req != null) {
            req.setKeepAliveTime(System.currentTimeMillis());
            req.setKeptAlive(true);
        }

        return true;
    }

    /**
     * Removes at most one tracked handshake request.
     */
    public void removeHandshake() {
        Iterator it2 = requestMap.keySet().iterator();

        while (it2.hasNext()) {
            Integer key = (Integer) (it2.next());
            Request request = (Request) this.requestMap.get(key);

            if (request != null && request.getServiceCmd() == "wnscloud.handshake") {
                this.requestMap.remove(key);
                break;
            }
        }
    }

    public void addPending(Request request) {
        if (request != null) {
            // A second request with the same seq replaces the first one.
            this.pendingRequests.put(request.getRequestSeq(), request);
        }
    }

    public Request removePending(Request request) {
        if (request != null) {
            // Returns the removed entry, or null if the seq was not pending.
            return (Request) (this.pendingRequests.remove(request.getRequestSeq()));
        }

        return null;
    }

    /**
     * Concatenates the request data as a string with the device info, the app info and the
     * client's uin, IMEI, IMSI and device id (an empty string when there is no client). The result
     * is String.hashCode widened to long, so it lies within int range; equal hashes do not prove
     * equal inputs.
     */
    private long computeRequestHash(Request request) {
        byte[] reqData = request.getRequestData();

        String deviceInfoSub = DeviceInfoProvider.getInstance().getInfo(false);
        String appInfoSub = Request.getAppInfo();
        Client client = WnsGlobal.getClient();
        String bearer = (client == null) ?
                "" :
                client.getUin() + client.getImei() + client.getImsi() + client.getDeviceId();

        return (ByteCodec.bytesToString(reqData) + deviceInfoSub + appInfoSub + bearer).hashCode();
    }
}
