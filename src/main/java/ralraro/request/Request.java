/*
 * Base of outgoing requests. It holds one request's identity (a seq from a process-wide counter,
 * the uin and the command), its timing and delivery settings, and it turns its business body into
 * an encrypted upstream frame. encode builds the body once through buildBusiData, wraps it with
 * the token and app key in a WUP request, and encrypts it with the B2 session key or the zero-key
 * cipher. It then packs the result, with the cipher type and ticket signature, into the packet.
 * Outcomes flow back through onRequestSuccess and onRequestFailed to the subclass hooks, and
 * reportInternal turns timing and server details into a ConfigManager record.
 */
package ralraro.request;

import CYTARO.QmfDownstream;
import CYTARO.QmfTokenInfo;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ralraro.bizservant.BizGlobals;
import ralraro.log.Log2;
import ralraro.params.ConfigManager;
import ralraro.params.RequestParams;
import ralraro.proto.WupCodec;
import ralraro.ticket.TicketManager;
import ralraro.crypto.AbstractCipher;
import ralraro.crypto.KeyedCipher;
import ralraro.crypto.ZeroKeyCipher;

/**
 * 请求基类。The command is the packet tag and the seq is the packet seqNo. Subclasses supply the
 * body (buildBusiData) and the outcome hooks (onDownstream, onFailure); callers finish a request
 * through onRequestSuccess / onRequestFailed.
 */
public abstract class Request extends UpStreamPacket {
	private static final String TAG = "Request";

	/**
	 * Shared by all requests in the process. The first seq handed out is 1, and after
	 * Integer.MAX_VALUE the counter wraps to negative numbers.
	 */
	private static final AtomicInteger seqFactory = new AtomicInteger(0);

	protected ResponseCallback listener = null;
	protected int sessionNo = 0;
	/**
	 * Callers set the configured "RequestTimeout"; this is the default they fall back to.
	 */
	protected int timeout = 60000;
	/**
	 * The token sent with the request: an encoded QmfTokenInfo, or null for an empty token.
	 */
	protected byte[] extra = null;
	protected String uid = null;
	protected String anonyId = null;
	/**
	 * Set once streamed data reached the caller; passed as the flag of the success callback.
	 */
	protected boolean dataReceived = false;
	protected B2Ticket sessionTicket = null;
	protected A2Ticket loginTicket = null;

	/**
	 * Taken when the object is built, not when it is sent; isTimeout and the elapsed time in
	 * reportInternal both count from here.
	 */
	private long startTime = System.currentTimeMillis();
	private boolean timeoutExtended = false;
	private boolean needAck = true;
	private boolean persist = false;
	private boolean retryEnabled = false;
	private byte priority = 0;
	private byte stage = 0;

	private String serverIp = null;
	private int serverPort = 0;
	private int connectionType = 0;
	private long sendTime = 0;
	private long receiveTime = 0;
	private long handleTime = 0;
	private long endTime = 0;
	private long refreshTime = 0;
	private long keepAliveTime = 0;
	private boolean keptAlive = false;
	private boolean waitingAck = false;
	private int responseSize = 0;

	private QmfDownstream response = null;
	private Object result = null;
	private byte[] requestData = null;

	public Request(long uin) {
		// Every request gets a fresh seq at construction, so no two requests in the process share
		// one until the counter wraps.
		setSeqNo(nextSeq());
		setUin(uin);
	}

	public static int nextSeq() {
		return seqFactory.incrementAndGet();
	}

	/**
	 * The app part of the session-id hash.
	 */
	public static String getAppInfo() {
		// Appends the app id as decimal text to getSdkName; while no client is known, the id part
		// is "0".
		return getSdkName() + RequestInfo.getAppId();
	}

	public int getRequestSeq() {
		return getSeqNo();
	}

	public long getRequestId() {
		return getUin();
	}

	/**
	 * The command is stored as the packet tag, which getCommand, getCmd and getServiceCmd all read
	 * back.
	 */
	public void setCmd(String cmd) {
		setTag(cmd);
	}

	public String getCommand() {
		return getTag();
	}

	public String getCmd() {
		return getCommand();
	}

	public String getServiceCmd() {
		return getCommand();
	}

	public void setCallback(ResponseCallback callback) {
		this.listener = callback;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isTimeout() {
		// For example, built at time t with the default 60000 ms, this is true from t+60001
		// onward; extendTimeout moves that point later.
		return System.currentTimeMillis() - startTime > timeout;
	}

	public void extendTimeout(long ms) {
		// For example, the default 60000 extended by 30000 gives 90000 ms; the long is narrowed to
		// int by the compound assignment.
		timeout += ms;
	}

	public boolean isTimeoutExtended() {
		return timeoutExtended;
	}

	public void setTimeoutExtended(boolean extended) {
		this.timeoutExtended = extended;
	}

	public void setNeedAck(boolean needAck) {
		this.needAck = needAck;
	}

	/**
	 * True unless setNeedAck(false) was called.
	 */
	public boolean needsResponse() {
		return needAck;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	public void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public void setStage(byte stage) {
		this.stage = stage;
	}

	public void setSessionNo(int sessionNo) {
		this.sessionNo = sessionNo;
	}

	public int getSessionNo() {
		return sessionNo;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * Both this method and getType return the value given to setConnectionType.
	 */
	public int getProtocol() {
		return connectionType;
	}

	public int getType() {
		return connectionType;
	}

	public void setWaitingAck(boolean waitingAck) {
		this.waitingAck = waitingAck;
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}

	public void setHandleTime(long handleTime) {
		this.handleTime = handleTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setResponse(QmfDownstream response) {
		this.response = response;
	}

	public QmfDownstream getResponse() {
		return response;
	}

	public void setResponseSize(int responseSize) {
		this.responseSize = responseSize;
	}

	public void markDataReceived() {
		this.dataReceived = true;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public void setKeptAlive(boolean keptAlive) {
		this.keptAlive = keptAlive;
	}

	/**
	 * Done once the connection has written the whole request.
	 */
	public boolean isDone() {
		// Reads the flag that setKeptAlive sets.
		return keptAlive;
	}

	public void setResult(int code) {
		// The int is boxed, so any code, 0 included, makes hasResult true.
		this.result = code;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean hasResult() {
		return result != null;
	}

	/**
	 * The business body, built once and kept, so the session-id hash and the frame see the same
	 * bytes.
	 */
	public byte[] getRequestData() {
		// Null doubles as the "not yet built" marker, so a body that buildBusiData returns as null
		// is built again on the next call.
		if (null == requestData) {
			requestData = buildBusiData();
		}
		return requestData;
	}

	/**
	 * Builds the whole upstream frame, or null when the body, the encoding or the cipher fails.
	 */
	public byte[] encode(long sessionId, boolean isEntrySession) {
		// A subclass that returns a ping frame skips the body, token and cipher path entirely; the
		// base returns null, so the normal path runs.
		byte[] ping = buildPingPacket(getUin(), false);
		if (null != ping) {
			return ping;
		}

		byte[] busiData = getRequestData();
		UniAttribute attr = new UniAttribute();
		// Hook for subclasses to add WUP attributes; the base adds none.
		putConfigRequest(attr);

		QmfTokenInfo tokenInfo = null;
		// When the stored bytes decode to null, the empty token is used, exactly as when no token
		// was set.
		if (null != extra) {
			tokenInfo = (QmfTokenInfo) WupCodec.decode(QmfTokenInfo.class, extra);
		}
		if (null == tokenInfo) {
			tokenInfo = new QmfTokenInfo(TokenType.EMPTY.value(), new byte[0], new HashMap<Integer, byte[]>());
		}

		// uid, when set, names the user; otherwise the uin's decimal text does, so uin 12345 gives
		// "12345".
		byte[] wupData = encodeRequest(busiData, false, attr, null != uid ? uid : String.valueOf(getUin()), sessionId, isEntrySession,
				tokenInfo, BizGlobals.appKey, null, false);
		// A failed encoding yields null, just as a failed encryption does below.
		if (null == wupData) {
			return null;
		}

		// createCipher also stores sessionTicket, which the body choice below reads.
		AbstractCipher cipher = createCipher();
		byte[] encrypted = cipher.encrypt(wupData);
		if (null == encrypted) {
			Log2.error(TAG, String.format("[S:%d] ", getSeqNo()) + "encrypt fail, cmd = " + getCmd());
			return null;
		}
		setPayload(encrypted);
		// The crypt byte is the cipher actually used, which may have fallen back to the zero key.
		setVersion(cipher.getType());
		setFlag((char) 3);
		// The ticket's signature key goes with the frame only when the cipher reports type 1, the
		// type KeyedCipher is built with here; otherwise the body is empty.
		if (cipher.getType() == 1 && null != sessionTicket) {
			setBody(sessionTicket.getSigKey());
		} else {
			setBody(new byte[0]);
		}
		return pack();
	}

	/**
	 * Both fail and reportError route through onRequestFailed to the onFailure hook.
	 */
	public void fail(int code, String msg) {
		onRequestFailed(code, msg);
	}

	public void reportError(int code, String msg) {
		onRequestFailed(code, msg);
	}

	public String describe() {
		// For example: seq=7,cmd=x,uin=100,timeout=60000.
		return "seq=" + getSeqNo() + ",cmd=" + getCmd() + ",uin=" + getUin() + ",timeout=" + timeout;
	}

	void onRequestSuccess(QmfDownstream downstream) {
		onDownstream(downstream);
	}

	void onRequestFailed(int errCode, String errMsg) {
		onFailure(errCode, errMsg);
	}

	/**
	 * Passes a piece of response data to the callback with the uin as its id; with no callback it
	 * does nothing.
	 */
	void onDataReceived(boolean valid, byte[] data) {
		if (null != listener) {
			listener.onData(getUin(), valid, data);
		}
	}

	/**
	 * Subclass hooks; the base ignores both outcomes.
	 */
	void onDownstream(QmfDownstream downstream) {
	}

	void onFailure(int errCode, String errMsg) {
	}

	/**
	 * Called through getRequestData, at most once per non-null result.
	 */
	abstract byte[] buildBusiData();

	public byte[] buildPingPacket(long uin, boolean isAck) {
		return null;
	}

	/**
	 * The session key of the uin's B2 ticket, or the zero key when there is none.
	 */
	protected AbstractCipher createCipher() {
		// The ticket is read afresh on each encode, so a ticket renewed between encodes takes
		// effect.
		sessionTicket = TicketManager.getB2Ticket(getUin());
		// A ticket without a session key stays in sessionTicket, but the zero-key cipher is
		// chosen.
		if (null != sessionTicket && null != sessionTicket.getSessionKey()) {
			return new KeyedCipher((byte) 1, sessionTicket.getSessionKey());
		}
		return new ZeroKeyCipher();
	}

	protected void putConfigRequest(UniAttribute attr) {
	}

	protected void reportInternal(String cmd, QmfDownstream downstream, String msg) {
		RequestParams params = ConfigManager.getInstance().newRequestParams();
		params.setValue(10, cmd);
		params.setValue(9, getUin());
		params.setValue(18, getSeqNo());
		// Milliseconds since construction; a request built at 1000 and reported at 1450 gives 450.
		params.setValue(12, System.currentTimeMillis() - startTime);
		params.setValue(15, serverIp);
		params.setValue(16, serverPort);
		// With no downstream, slot 11 gets 0 and slot 25 is left unset.
		params.setValue(11, null == downstream ? 0 : downstream.wnsCode);
		if (null != downstream) {
			params.setValue(25, downstream.bizCode);
		}
		params.setValue(17, msg);
		ConfigManager.getInstance().report(params);
	}

	/**
	 * Same record as the overload above, but with a plain code in slot 11 and slot 25 never set.
	 */
	protected void reportInternal(String cmd, int code, String msg) {
		RequestParams params = ConfigManager.getInstance().newRequestParams();
		params.setValue(10, cmd);
		params.setValue(9, getUin());
		params.setValue(18, getSeqNo());
		params.setValue(12, System.currentTimeMillis() - startTime);
		params.setValue(15, serverIp);
		params.setValue(16, serverPort);
		params.setValue(11, code);
		params.setValue(17, msg);
		ConfigManager.getInstance().report(params);
	}
}
