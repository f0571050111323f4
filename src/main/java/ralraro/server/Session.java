/*
 * Drives one client connection to a server endpoint through connect, handshake and request
 * traffic, and reports each outcome to PushDispatcher. start picks a TCP or HTTP NetworkConnection
 * and posts a connect message. postMessage hands messages to that connection together with this
 * session, and onMsgProc does the work for the four message kinds. A successful connect sends a
 * handshake, and its callback moves the session to the business state or marks it failed, possibly
 * leaving a redirect profile. Requests wait as pending in the RequestManager until MSG_PROC_SEND
 * packs and sends them; replies arrive through onRecv and the PacketReader callbacks, and timeouts
 * feed a counter that can force a reconnect.
 */
package ralraro.server;

import CYTARO.QmfDownstream;

import LANRITIX.WnsCmdHandShakeRsp;

import ralraro.config.BusinessConfigStore;
import ralraro.config.ConfigManager;
import ralraro.config.HostInfo;
import ralraro.config.NetworkType;
import ralraro.log.Log2;
import ralraro.log.TraceLog;
import ralraro.network.Carrier;
import ralraro.network.NetworkUtil;
import ralraro.network.Radio;
import ralraro.params.RequestParams;
import ralraro.proto.WupCodec;
import ralraro.request.HandShakeRequest;
import ralraro.request.Request;
import ralraro.request.RequestListener;
import ralraro.request.RequestManager;
import ralraro.request.ResponseCallback;

import com.tencent.base.Global;
import com.tencent.wns.network.ConnectionListener;
import com.tencent.wns.network.DomainResolver;
import com.tencent.wns.network.HttpConnection;
import com.tencent.wns.network.NetworkConnection;
import com.tencent.wns.network.TcpConnection;
import com.tencent.wns.service.WakeLockManager;
import com.tencent.wns.service.WnsGlobal;

import java.util.regex.PatternSyntaxException;

/**
 * The same object is handed to every connection it creates as the ConnectionListener. mState goes
 * from disconnected to connecting in start, to business on handshake success, and back to
 * disconnected on a connect or handshake failure, an error in business state, or a 514 timeout.
 */
public class Session implements SessionControl, ConnectionListener{
	/**
	 * Instance field initializers run before this body, so both anonymous callbacks already exist
	 * when they are passed to the request manager and the packet reader. No connection exists
	 * until start, so postMessage fails before then.
	 */
	public Session(){
		mConn = null;
		mServerProfile = null;
		mReadTimeoutCount = 0;
		// The number from WifiAuthProbe.nextId() prefixes every log line and is stamped on each
		// request this session handles.
		mSessionNo = WifiAuthProbe.nextId();
		mRequestQueue = new RequestManager(mClientSessionCallback);
		mPacketReader = new PacketReader(mWnsPacketCallback, 65536);
		mState = STATE_DISCONNECTED;
	}
	
	/**
	 * Any decoded packet or reply resets the read-timeout counter, so checkReadTimeout only reacts
	 * to timeouts with no traffic in between.
	 */
	private ProbeCallback mWnsPacketCallback = new ProbeCallback(){
		public boolean onPacket(byte[] sessionId){
			mReadTimeoutCount = 0;
			return mRequestQueue.onRecv(sessionId);
		}

		public boolean onReply(boolean bGzip, boolean bEnc, int cmdId, byte[] buffer) {
			mReadTimeoutCount = 0;
			return mRequestQueue.onTlvRecv(bGzip, bEnc, cmdId, buffer);
		}

		// The reader's code goes to onTimeout in the sequence position with reason 530, so the
		// request manager adjusts a timeout for that value instead of counting a timeout.
		public boolean onCode(int code) {
			return onTimeout(code, 530);
		}
	};	
	
	/**
	 * A sequence counts as alive only when a connection exists and reports that send as done. A
	 * request the manager marks invalid is resubmitted through handleRequest, and a reconnect
	 * request becomes onError with the given code.
	 */
	private RequestListener mClientSessionCallback = new RequestListener(){
		public boolean isSessionAlive(int seq){
			if(mConn != null){
				return mConn.isSendDone(seq);
			}
			return false;
		}

		public boolean onSessionInvalid(Request req) {
			return Session.this.handleRequest(req);
		}

		public int getSessionNo() {
			return mSessionNo;
		}

		public void reconnect(int code) {
			Session.this.onError(code);
		}
	};
	
	// protocol 1 is TCP, 2 is HTTP
	public boolean start(long uin, ProxyEndpoint serverProfile, boolean retryable){
		// Returns false only for a null profile or protocol 0, and true otherwise, even if the
		// connection did not start. Code 562 is reported only when a connection built without a
		// previous one (first start, or after close) fails to start.
		boolean ret = false;
		if(serverProfile == null || serverProfile.getProtocol() == 0)
			return false;
		mUin = uin;
		mRetryable = retryable;
		mReadTimeoutCount = 0; 
		// With an existing profile and the same protocol, the current connection is reused
		// unchanged. A protocol change stops it and builds a new one; after close (no connection)
		// a new one is built as on the first start.
		if(mServerProfile != null && mConn != null){
			if(mServerProfile.getProtocol() != serverProfile.getProtocol()){
				if(mConn != null)
					mConn.stop();
				if(serverProfile.getProtocol() == 1)
					mConn = new TcpConnection(this);
				else if(serverProfile.getProtocol() == 2)
					mConn = new HttpConnection(this);
				mServerProfile = serverProfile;
				try {
					mConn.start();
				} catch (Throwable t) {
					Log2.warn(TAG, "connection start failed", t);
				}				
			}				
		}else{
			if(serverProfile.getProtocol() == 1)
				mConn = new TcpConnection(this);
			else if(serverProfile.getProtocol() == 2)
				mConn = new HttpConnection(this);
			mServerProfile = serverProfile;
			try {
				ret = mConn.start();
			} catch (Throwable t) {
				Log2.warn(TAG, "connection start failed", t);
			}					
			if(!ret)
				PushDispatcher.getInstance().notifySessionError(this, 562);
		}
		// Stored again so that, when the protocol is unchanged and the connection is reused, the
		// new endpoint still replaces the old one for the connect message.
		mServerProfile = serverProfile;
		// Endpoint types 7 and 8 override the caller's flag; the value reaches the
		// HandShakeRequest built in sendHandshake.
		if(mServerProfile.getType() == 7 || mServerProfile.getType() == 8)
			mRetryable = false;
		// Connecting state is set even when the connection failed to start. The actual connect
		// runs later in MSG_PROC_CONNECT, and the post result is not checked here.
		mState = STATE_CONNECTING;
		postMessage(MSG_PROC_CONNECT, null, 0);
		return true;
	}
	
	/**
	 * Fails every tracked request with 515 and drops the handshake, but leaves the connection and
	 * mState untouched.
	 */
	public void forceTimeoutAll(){
		if(mRequestQueue != null){
			mRequestQueue.removeHandshake();
			mRequestQueue.forceAllTimeout(515,"forceAllTImeout");
		}
	}
	
	public void close(){
		// The connection goes first: a request the connection thread is packing right now then
		// either is in the map swept below or finds mConn null afterwards (see MSG_PROC_SEND).
		NetworkConnection conn = mConn;
		mConn = null;
		if(conn != null){
			conn.stop();
		}
		if(mRequestQueue != null){
			mRequestQueue.removeHandshake();
			mRequestQueue.forceAllTimeout(515,"close session");
		}
	}
	
	/**
	 * Same effect as close, but with a caller-chosen code. Here the requests are failed before the
	 * connection is stopped and cleared.
	 */
	public void closeWithCode(int nErrorCode){
		if(mRequestQueue != null){
			mRequestQueue.removeHandshake();
			mRequestQueue.forceAllTimeout(nErrorCode,"close session");
		}
		if(mConn != null){
			mConn.stop();
			mConn = null;
		}
	}
	
	/**
	 * Posted rather than called directly, so the connection's disconnect runs on its message
	 * thread. It does nothing when there is no connection.
	 */
	public void disconnect() {
		postMessage(MSG_PROC_DISCONNECT, null, 0);
	}
	
	public ProxyEndpoint getServerProfile() {
		return mServerProfile;
	}
	
	public ProxyEndpoint getRedirectProfile() {
		return mRedirectProfile;
	}
	
	/**
	 * An empty queue skips the post and counts as success; otherwise the result only says whether
	 * MSG_PROC_CHECK_TIMEOUTS was queued.
	 */
	public boolean postTimeoutCheck(){
		if(mRequestQueue.isEmpty())
			return true;
		return postMessage(MSG_PROC_CHECK_TIMEOUTS, null, 0);
	}
	
	/**
	 * Builds a stage-1 handshake and sends it through handleRequest like any other request. The
	 * network type byte is Unknown unless the device is on mobile, where it comes from the SIM
	 * operator code, or on wifi.
	 */
	private boolean sendHandshake(){
		Log2.debug(TAG, String.format("[Session No:%d] ", mSessionNo)+"sendHandShake");
		int nTimeout = (int)ConfigManager.getInstance().getConfigStore().getLong("HandshakeTimeout");
        byte type = NetworkType.Unknown.getCode();
        if (NetworkUtil.isMobile()) {
        	type = NetworkType.fromCode(NetworkUtil.getSimInfo().getOperatorInfo().getCode());
        }
        else if (NetworkUtil.isWifi()) {
        	type = NetworkType.WIFI.getCode();
		}
        HandShakeRequest handshakeReq = new HandShakeRequest(
                mUin,
                mRetryable,
                new HandshakeCallback(),
                (byte) mServerProfile.getType(),
                type,
                (byte) 0);
        handshakeReq.setTimeout(nTimeout);
        handshakeReq.setStage((byte) 1);
        // The manager's session id goes back to 0 before every handshake; the rebuild path in
        // MSG_PROC_SEND does the same.
        if (mRequestQueue != null) {
			mRequestQueue.setSessionId(0L);
		}
        String msg = "[会话][握手]["+mServerProfile.toDisplayString()+"]";
		TraceLog.getInstance().trace(msg);
        
        return handleRequest(handshakeReq);
	}
	
	/**
	 * A null response is ignored and leaves the session connecting. An empty business buffer
	 * counts as success with no redirect, and an undecodable buffer fails with
	 * CONNECT_ERROR_HANDSHAKE.
	 */
	private class HandshakeCallback implements ResponseCallback {

		@Override
		public void onData(long seq, boolean isLongLife, byte[] data) {
		}

		@Override
		public void onResult(long seq, int cmd, Object response,
				boolean hasReplyData) {
			if (null == response) {
				return;
			}
			QmfDownstream client = (QmfDownstream) response;
			if (client.busiBuff == null || client.busiBuff.length == 0) {
				onConnectSuccess(REDIRECT_SUCCESS);
				return;
			}
			WnsCmdHandShakeRsp handshakeResp = (WnsCmdHandShakeRsp)WupCodec.decode(WnsCmdHandShakeRsp.class, client.busiBuff);
			if (null == handshakeResp) {
				onConnectFail(CONNECT_ERROR_HANDSHAKE);
				return;
			}
	    	if (null != handshakeResp.clientinfo && handshakeResp.clientinfo.length() >= 1) {
	    		applyClientInfo(handshakeResp.clientinfo);
	    	}
	    	// Only a value of 1 sets the flag; any other value clears it for this session.
	    	mCrossOperator = 1 == handshakeResp.crossOpr;
	    	Log2.info(TAG, String.format("[Session No:%d] ", mSessionNo)
	                + String.format("[S:%d] ", client.seq)
	                + "HandShake success [clientinfo = " + handshakeResp.clientinfo
	                + ",uprinciple = " + handshakeResp.uprinciple
	                + ",cross_opr = " + handshakeResp.crossOpr + "]");
	    	
	    	// Only the first address in ipList is used, and the list is cleared afterwards. If its
	    	// host equals the current host, no redirect is needed. Otherwise a redirect profile
	    	// keeps the current proxy and protocol with type 2, and the session still turns
	    	// business before the dispatcher hears REDIRECT_NEEDED.
	    	if (handshakeResp.ipList.size() > 0) {
				HostInfo hostInfo = BusinessConfigStore.toHostInfo(handshakeResp.ipList.get(0), 0);
				handshakeResp.ipList.clear();
				if (mServerProfile.getHost().equals(hostInfo.host)) {
					onConnectSuccess(REDIRECT_SUCCESS);
				}
				else {
					Log2.warn(TAG, "HandShake need redirect ip = " + hostInfo.host+ ", port = "+hostInfo.port);
					mRedirectProfile = new ProxyEndpoint(
							hostInfo.host, 
							hostInfo.port, 
							mServerProfile.getProxyHost(), 
							mServerProfile.getProxyPort(), 
							mServerProfile.getProtocol(), 
							2);
					onConnectSuccess(REDIRECT_NEEDED);
				}
				
			} else {
				onConnectSuccess(REDIRECT_SUCCESS);
			}
		}

		@Override
		public void onError(long seq, int errorCode, String errorMsg) {
			// Every handshake error becomes CONNECT_ERROR_HANDSHAKE, whatever its code.
			onConnectFail(CONNECT_ERROR_HANDSHAKE);
		}
	}
	
	
	/**
	 * The request is added as pending and stamped with the session number before MSG_PROC_SEND is
	 * posted, so the send step can find it. If the post fails, the request fails with 520 and
	 * false is returned. wakeUp runs whenever a connection exists, even after a failed post.
	 */
	public boolean handleRequest(Request req) {
		if (req == null){
			Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
	                + "handleRequest request == null");
			return false;
		}
		Log2.debug(TAG, String.format("[Session No:%d] ", mSessionNo)
                + String.format("[S:%d] ", req.getSeqNo())
                + String.format("[C:%s] ", req.getCmd())
                + "handleRequest");
		// Records the time of queueing, not of the socket write; getLastActiveTime compares it
		// with the last receive.
		mLastSendTime = System.currentTimeMillis();
		mRequestQueue.addPending(req);
		req.setSessionNo(mSessionNo);
		boolean ret = postMessage(MSG_PROC_SEND, req, 0);
		if(!ret)
			req.fail(520, "wns not ready");
		if(mConn != null){
			mConn.wakeUp();
		}
		return ret;
	}
	
	public boolean isQueueEmpty() {
		return mRequestQueue.isEmpty();
	}

	public int getPendingCount() {
		return mRequestQueue.getRequestCount();
	}
	
	/**
	 * Sends are refused while connecting, allowed in business state only when the manager holds no
	 * requests, and allowed in the disconnected or any unknown state.
	 */
	public boolean canSend() {
		switch(mState){
		case Session.STATE_CONNECTING:
			return false;
		case Session.STATE_BUSINESS:
			if(mRequestQueue.getRequestCount() != 0)
				return false;
			return true;
		case Session.STATE_DISCONNECTED:
		default:
			return true;
		}
	}

	/**
	 * Mirrors canSend, except that business state requires allDone() on the manager instead of an
	 * empty count.
	 */
	public boolean canReceive() {
		switch(mState){
		case STATE_CONNECTING:
			return false;
		case Session.STATE_BUSINESS:
			if(!mRequestQueue.allDone())
				return false;
			return true;
		case Session.STATE_DISCONNECTED:
		default:
			return true;
		}
	}
	
	public boolean isConnectedState() {
		switch(mState){
		case Session.STATE_BUSINESS:
			return true;
		case Session.STATE_CONNECTING:
		case Session.STATE_DISCONNECTED:
		default:
			return false;
		}
	}
	
	public boolean isCrossOperator(){
		return mCrossOperator;
	} 
	
	/**
	 * The start time is set in MSG_PROC_CONNECT just before connect, and the end time on success
	 * or failure. Example: connect at 1000 ms and handshake success at 1350 ms gives 350 ms.
	 */
	public long getElapsedMs() {
		return mStateJustChangedTime - mConnectStartTime;
	}
	
	public long getConnectCostMs(){
		return mConnectCostMs;
	}
	
	/**
	 * Called by the handshake callback with REDIRECT_SUCCESS or REDIRECT_NEEDED; that value is
	 * passed on to the dispatcher unchanged.
	 */
	public void onConnectSuccess(int redirect) {
		mStateJustChangedTime = System.currentTimeMillis();
		mState = STATE_BUSINESS;
		String msg = "[会话][成功]["+mServerProfile.toDisplayString() +"] 重定向:"+redirect + " 耗时:"+getElapsedMs()+"ms";
		TraceLog.getInstance().trace(msg);
		PushDispatcher.getInstance().notifySessionOpened(this, redirect);
	}

	/**
	 * reason is one of the three CONNECT_ERROR values and is also turned into the traced message.
	 */
	public void onConnectFail(int reason) {
		mStateJustChangedTime = System.currentTimeMillis();
		mState = STATE_DISCONNECTED;
		String msg = "[会话][失败]["+mServerProfile.toDisplayString() + "] 信息:"+WifiAuthProbe.getErrorMessage(reason) +", 耗时:"+getElapsedMs()+"ms";
		TraceLog.getInstance().trace(msg);
		PushDispatcher.getInstance().notifySessionFailed(this, reason);
	}

	
	////////////////ConnectionListener//////////////////////////////
	public boolean updateThreadName() {
		if (mServerProfile!=null && mServerProfile.getProtocol() == 1) {
			Thread.currentThread().setName("TcpSession");
		}
		else if (mServerProfile!=null &&mServerProfile.getProtocol() == 2) {
			Thread.currentThread().setName("HttpSession");
		}
		return true;
	}
	
	/**
	 * The raw result is reported before branching. Success moves on to the handshake, whose
	 * callback decides the state; the return value of sendHandshake is not used. Failure ends with
	 * CONNECT_ERROR_CONNECT.
	 */
	public boolean onConnectResult(boolean success, int errorCode) {
		if(success){
			reportConnectResult(errorCode);
			sendHandshake();
		}else{
			reportConnectResult(errorCode);
			onConnectFail(CONNECT_ERROR_CONNECT);
		}
		return true;
	}
	
	/**
	 * Clears the reader's buffered state, drops the handshake and gives the remaining requests
	 * back through remainRequest. mState is not changed here.
	 */
	public boolean onDisconnect() {
		Log2.info(TAG, String.format("[Session No:%d] ", mSessionNo) + "OnDisconnect");
		mPacketReader.reset();
		if (mRequestQueue != null){
			mRequestQueue.removeHandshake();
			mRequestQueue.remainRequest();
		}
		return true;
	}

	/**
	 * While connecting, the handshake is dropped and the connect fails: 526 maps to
	 * CONNECT_ERROR_RESEND, and every other code to CONNECT_ERROR_HANDSHAKE. In business state the
	 * session turns disconnected, requests go back through remainRequest and the dispatcher gets
	 * the raw code. In the disconnected state the error is only logged.
	 */
	public boolean onError(int socketStatus) {
		Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                + "onError socketStatus " + socketStatus);
		switch(mState){
		case STATE_CONNECTING:
			mRequestQueue.removeHandshake();
			if (socketStatus == 526){
				onConnectFail(CONNECT_ERROR_RESEND);
			} else {
				onConnectFail(CONNECT_ERROR_HANDSHAKE);
			}
			break;
		case STATE_BUSINESS:
			mState = STATE_DISCONNECTED;
			mRequestQueue.remainRequest();
			PushDispatcher.getInstance().notifySessionError(this, socketStatus);
			break;
		default:
			Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                    + "onError wrong state = " + mState);
			break;
		}
		return true;
	}

	/**
	 * 514 tears the session down; 527 and 515 time out one request and count toward the reconnect
	 * threshold; 530 only adjusts a timeout. Any other reason is ignored, and true is always
	 * returned.
	 */
	public boolean onTimeout(int seq, int reason) {
		Log2.debug(TAG, String.format("[Session No:%d] ", mSessionNo)
                + "OnTimeOut seqNo = " + seq + ",reason = " + reason);
		if (reason == 514) {
			mState = STATE_DISCONNECTED;
			disconnect();
			PushDispatcher.getInstance().notifySessionError(this, 514);
		}
		else if (reason == 527 || reason == 515) {
			mRequestQueue.handleTimeout(seq);	
			mReadTimeoutCount++;
			checkReadTimeout();
		}
		else if (reason == 530) {
			mRequestQueue.adjustTimeout(seq);
		}
		return true;
	}

	public boolean onRecv(byte[] buf) {
		if(mPacketReader != null){
			int wakeLockId = -1;
			mLastRecvTime = System.currentTimeMillis();
			try{
				// A wake lock is held only in the background, for WakeLockOnRecvLife ms (1000 when
				// unset), while the buffer is parsed. finally releases it and passes -1 when none
				// was taken.
				if(!WnsGlobal.isForeground())
					wakeLockId = WakeLockManager.getInstance().acquire(
							Global.getContext(),
							ConfigManager
									.getInstance()
									.getConfigStore()
									.getLong("WakeLockOnRecvLife", 1000L));
				mPacketReader.read(buf);
			}catch(PacketException e){
				Log2.warn(TAG, String.format("[Session No:%d] ", mSessionNo)
                        + "OnRecv", e);
				disconnect();
				onError(e.errorCode);
				return false;
			}
			catch(Exception e){
				Log2.warn(TAG, String.format("[Session No:%d] ", mSessionNo)
                        + "OnRecv", e);
				return false;
			}
			finally{
				WakeLockManager.getInstance().release(wakeLockId);
			}
		}
		return true;
	}
	////////////////ConnectionListener//////////////////////////////

	@Override
	public boolean isRequestPending(int seqNo) {
		return mRequestQueue.refreshRequest(seqNo);
	}
	
	@Override
	public boolean onSendDone(int seqNo) {
		boolean ret = mRequestQueue.keepAlive(seqNo);
		if(canReceive())
			PushDispatcher.getInstance().flush();
		return ret;
	}	
	
	/**
	 * Runs for messages queued through postMessage, which the connection hands back together with
	 * this session.
	 */
	public void onMsgProc(int uMsg, Object param1, int param2) {
		switch (uMsg) {
		case MSG_PROC_CONNECT:
			if (mServerProfile == null) {
				Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                        + "OnMsgProc mServerProfile == null!!!");
				onConnectFail(CONNECT_ERROR_CONNECT);
				return;
			}
			String finalIP = null;
			long startMs = System.currentTimeMillis();
			// Only the hosts equal to getDefaultIp() or getCdnIp() are resolved through
			// DomainResolver, and a null result fails the connect. Any other host is used as
			// given.
			if (BusinessConfigStore.getDefaultIp().equals(mServerProfile.getHost())|| BusinessConfigStore.getCdnIp().equals(mServerProfile.getHost())) {
				finalIP = DomainResolver.getInstance().resolveDomainIp(mServerProfile.getHost());
				String msg = "[会话][开始]["+mServerProfile.toDisplayString() + "] [域名解析:"+ finalIP+"]";
				TraceLog.getInstance().trace(msg);
				if (finalIP == null) {
					onConnectFail(CONNECT_ERROR_CONNECT);
					return;
				}
			} else {
				finalIP = mServerProfile.getHost();
				String msg = "[会话][开始]["+mServerProfile.toDisplayString() + "]";
				TraceLog.getInstance().trace(msg);
			}
			Log2.info(TAG, String.format("[Session No:%d] ", mSessionNo)
                    + "connect " + mServerProfile);
			mConnectStartTime = System.currentTimeMillis();
			// Covers the time spent before connect, including resolution. Example: startMs 1000
			// and a connect start at 1120 gives 120 ms.
			mConnectCostMs = mConnectStartTime-startMs;
			int connectTimeout = (int)ConfigManager.getInstance().getConfigStore().getLong("ConnectTimeout");
			if (null != mConn) {	
				mConn.connect(finalIP, 
						mServerProfile.getPort(), 
						mServerProfile.getProxyHost(), 
						mServerProfile.getProxyPort(), 
						connectTimeout, 
						0);
			}
			break;
		case MSG_PROC_SEND:
			Request req = (Request) param1;
			if (null == req) {
				return;
			}
			// null means the request is no longer pending, so nothing is packed or sent for it.
			if(mRequestQueue.removePending(req) == null){
				return;
			}
			// Session ids are switched off for HTTP before packing; nothing here switches them
			// back on for TCP.
			if (mServerProfile != null &&  mServerProfile.getProtocol() == 2) {
				mRequestQueue.setSessionIdEnabled(false);
			}
			byte[] data = mRequestQueue.send(req);
			if(data == null){
				if ("wnscloud.handshake".equals(req.getCmd())) {
					// packing failed for a handshake: rebuild it and pack again
					int nTimeout = (int)ConfigManager.getInstance().getConfigStore().getLong("HandshakeTimeout");
			        byte type = NetworkType.Unknown.getCode();
			        if (NetworkUtil.isMobile()) {
			        	type = NetworkType.fromCode(NetworkUtil.getSimInfo().getOperatorInfo().getCode());
			        }
			        else if (NetworkUtil.isWifi()) {
			        	type = NetworkType.WIFI.getCode();
					}
			        HandShakeRequest handshakeReq = new HandShakeRequest(
			                mUin,
			                mRetryable,
			                new HandshakeCallback(),
			                (byte) mServerProfile.getType(),
			                type,
			                (byte) 0);
			        handshakeReq.setTimeout(nTimeout);
			        handshakeReq.setStage((byte) 1);
			        // The rebuilt handshake never went through handleRequest, so its session
			        // number is set here.
			        handshakeReq.setSessionNo(mSessionNo);
			        if (mRequestQueue != null) {
						mRequestQueue.setSessionId(0L);
					}
			        data = mRequestQueue.send(handshakeReq);
					if (data == null) {
						// If the rebuilt handshake cannot be packed either, the original request
						// fails with 526.
						req.fail(526, "wns package error");
						return;
					}
					// The rebuilt handshake is the one tracked now, so it is stamped and sent.
					req = handshakeReq;
				}
				else {
					req.fail(526, "wns package error");
					return;
				}
			}
			// close() on another thread may have swept the requests before this one was tracked:
			// then it fails here, with close's 515, unless the sweep already failed it.
			NetworkConnection conn = mConn;
			if (conn == null) {
				mRequestQueue.handleTimeout(req.getSeqNo());
				return;
			}
			// Stamped from the local snapshot conn, so all four values come from the same
			// connection that sends the data.
			req.setServerIp(conn.getServerIP());
			req.setServerPort(conn.getServerPort());
			req.setSendTime(System.currentTimeMillis());
			req.setConnectionType(conn.getConnectionType());
			conn.sendData(data, req.getSeqNo(), req.getSessionNo(), req.getType());
			break;
		case MSG_PROC_DISCONNECT:
			if (mConn != null)
				mConn.disconnect();
			break;
		case MSG_PROC_CHECK_TIMEOUTS:
			// checkTimeouts returns how many requests timed out, and that number is added to the
			// counter.
			mReadTimeoutCount += mRequestQueue.checkTimeouts();
			checkReadTimeout();
			break;
		default:
			Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                    + "OnMsgProc unknow uMsgID = " + uMsg);
			break;
		}
	}
	
	/**
	 * Returns false without a connection. A NullPointerException inside the connection's post also
	 * returns false, but skips the log line below.
	 */
	private boolean postMessage(int uMsg, Object param1, int param2) {
		if(null == mConn){
			Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                    + "postMessage " + uMsg + " mConn == null!!!!");
			return false;
		}
		boolean ret = false;
		try{
			ret = mConn.postMessage(uMsg, param1, param2, this);
		}catch(NullPointerException e){
			return ret;
		}
		if (!ret) {
			Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                    + "mMessage must be full!!!!uMsg = " + uMsg);
		}
		return ret;
	}
	
	/**
	 * Example: with TimeoutRetryThreshold 3, the third timeout with no traffic in between
	 * disconnects, requeues the requests, resets the count to 0 and reports 515.
	 */
	private void checkReadTimeout() {
		long threshold = ConfigManager.getInstance().getConfigStore().getLong("TimeoutRetryThreshold");
		if (mReadTimeoutCount >= threshold) {
			Log2.error(TAG, String.format("[Session No:%d] ", mSessionNo)
                    + "checkIsReadTimeOutTooMany mReadTimeoutCount = " + mReadTimeoutCount + ",force reconnect");
			disconnect();
			mRequestQueue.remainRequest();
			mReadTimeoutCount = 0;
			PushDispatcher.getInstance().notifySessionError(this, 515);
		}
	}
	
	private void reportConnectResult(int errorCode) {
		// Nothing is reported without a network, or for a failed HTTP connect.
		if (!NetworkUtil.isNetworkAvailable()) {
			return;
		}
		if (mServerProfile!=null && mServerProfile.getProtocol() == 2 && errorCode != 0)
			return;
		String infoString = "";
        if (NetworkUtil.isMobile()) {
        	infoString += "signalStrength = " + NetworkUtil.getSignalStrength();
        }
        else {
        	infoString += "signalStrength = " + Radio.getSignalStrength();
        }

		String resultString = "connect result:[" + mServerProfile + ", "
				+ (infoString);
		long costTime = System.currentTimeMillis() - mConnectStartTime;
		int opCode = errorCode;
		// A success becomes a code chosen by endpoint type: type 3 gives 543, type 8 gives 572,
		// and type 7 or an unlisted type gives 0.
		if (errorCode == 0) {
			// success code depends on the endpoint type
			switch (mServerProfile.getType()) {
			case 1:
				opCode = 541;
				break;
			case 2:
				opCode = 542;
				break;
			case 3:
				opCode = 543;
				break;
			case 4:
				opCode = 544;
				break;
			case 5:
				opCode = 545;
				break;
			case 6:
				opCode = 546;
				break;
			case 8:
				opCode = 572;
				break;
			default:
				opCode = 0;
				break;
			}
		} else {
			// A failure is replaced by a code for the app's runtime state: foreground 564,
			// background 565, power saving 566. Any other state keeps the raw error code.
			WnsGlobal.RuntimeState appState = WnsGlobal.getRuntimeState();
			if (appState == WnsGlobal.RuntimeState.Foreground) {
				opCode = 564;
			}
			else if (appState == WnsGlobal.RuntimeState.Background) {
				opCode = 565;
			}
			else if (appState == WnsGlobal.RuntimeState.PowerSaving) {
				opCode = 566;
			}			
		}
		String ip = "";
		int port = 0;
		if(mConn != null){
			ip = mConn.getServerIP();
			port = mConn.getServerPort();
		}
		RequestParams params = ralraro.params.ConfigManager.getInstance().newRequestParams();
		params.setValue(10, "wnscloud.internal.connect");
		params.setValue(15, ip);
		params.setValue(16, port);
		params.setValue(9, mUin);
		params.setValue(12, costTime);
		params.setValue(11, opCode);
		params.setValue(17, resultString);
		ralraro.params.ConfigManager.getInstance().report(params);
		//上报连接耗时
		if(WifiAuthProbe.tryStartDetect()){
			params = ralraro.params.ConfigManager.getInstance().newRequestParams();
			params.setValue(10, "wnscloud.internal.connect.first");
			params.setValue(15, ip);
			params.setValue(16, port);
			params.setValue(9, mUin);
			params.setValue(12, costTime);
			params.setValue(11, opCode);
			params.setValue(17, resultString);
			ralraro.params.ConfigManager.getInstance().report(params);
		}
		Log2.warn(TAG, String.format("[Session No:%d] ", mSessionNo) + resultString +",timecost = "+(costTime)+"ms,errorCode = "+opCode+"]");
	}
	
	/**
	 * The text is split on "/": the first item becomes the client info, and the last item is
	 * parsed as a port. Example: "abc/8" sets client info "abc" and port 8. A single item "abc"
	 * sets the client info, then fails to parse and returns before saving a port.
	 */
	private void applyClientInfo(String clientInfoUnion) {
		BusinessConfigStore configStore = ConfigManager.getInstance().getBusinessStore();
		if (null == configStore) {
			return;
		}

		String clientInfo;
		int port;
		String[] items = null;
		try {
			items = clientInfoUnion.split("/");
		} catch (PatternSyntaxException e) {
			return;
		}
		if (null == items || items.length < 1) {
			return;
		}
		clientInfo = items[0];
		ralraro.params.ConfigManager.getInstance().setClientInfo(clientInfo);
		try {
			port = Integer.parseInt(items[items.length - 1]);
		} catch (NumberFormatException e) {
			return;
		}
		// 记录本次连接使用端口
		configStore.setRecentPort(port);
		reportNetMatch(port);
	}
	
	/**
	 * Skipped on wifi. Ports 3, 5 and 8 map to three NetworkType codes; any other port leaves
	 * savedOp at 0.
	 */
	private void reportNetMatch(int port) {
		if (NetworkUtil.isWifi()) {
			return;
		}
		int savedOp = 0;
		if (port == 3) {
			savedOp = NetworkType.CMCT.getCode();
		} else if (port == 5) {
			savedOp = NetworkType.Unicom.getCode();
		} else if (port == 8) {
			savedOp = NetworkType.CMCC.getCode();
		}
		int curOp = this.carrierToCode(NetworkUtil.getCarrier());
		int recentOp = this.carrierToCode(NetworkUtil.getCarrier(true));
		byte curOpDiff = (byte)(savedOp == curOp ? 0 : 1);
		byte recentOpDiff = (byte)(savedOp == recentOp ? 0 : 1);
		// Bit 0 marks current and recent carriers that differ, bit 1 a difference between saved
		// and recent, bit 2 a difference between saved and current. Example: savedOp 0 with both
		// carriers at 1 gives 0 | 4 | 2 = 6.
		byte localOpDiff = (byte)(curOp == recentOp ? 0 : 1);
		localOpDiff |= (byte)(curOpDiff << 2);
		localOpDiff |= (byte)(recentOpDiff << 1);
		String netInfo = Radio.getBssid();
		RequestParams params = ralraro.params.ConfigManager.getInstance().newRequestParams();
		params.setValue(10, "wnscloud.internal.netmatchinfo");
		params.setValue(11, (int) localOpDiff);
		params.setValue(17, ""+savedOp + "|"+NetworkUtil.getApn()+"|" + netInfo);
		params.setValue(9, mUin);
		ralraro.params.ConfigManager.getInstance().report(params);
	}

	/**
	 * A null or unlisted carrier gives 0, the same value reportNetMatch uses for an unknown saved
	 * operator.
	 */
	private int carrierToCode(Carrier carrier) {
		if (carrier == null)
			return 0;
		else if (carrier == Carrier.CHINA_MOBILE) {
			return 1;
		} else if (carrier == Carrier.CHINA_UNICOM) {
			return 2;
		} else if (carrier == Carrier.CHINA_TELECOM) {
			return 3;
		}
		return 0;
	}
	
	private static final String TAG = "Session";
	private static final int CONNECT_ERROR_CONNECT = 1;
	private static final int CONNECT_ERROR_HANDSHAKE = 2;
	private static final int CONNECT_ERROR_RESEND = 3;
	
	private static final int REDIRECT_SUCCESS = 0;
	private static final int REDIRECT_NEEDED = 1;
	
	// Set to null by close() on the dispatcher thread, read on the connection thread.
	private volatile NetworkConnection mConn = null;
	/**
	 * Replaced on every successful start call, including when the existing connection is reused.
	 */
	private ProxyEndpoint mServerProfile = null;
	/**
	 * Set only by the handshake callback on a redirect; nothing here clears it, so it keeps the
	 * last redirect target.
	 */
	private ProxyEndpoint mRedirectProfile = null;
	private boolean mRetryable = true;	
	private RequestManager mRequestQueue = null;
	private PacketReader mPacketReader = null;
	private long mUin = 0;
	/**
	 * Raised by timeouts, reset by any received packet or reply, and checked against
	 * TimeoutRetryThreshold.
	 */
	private int mReadTimeoutCount = 0;
	private long mConnectStartTime = 0;
	private int mState = STATE_DISCONNECTED;
	private int mSessionNo = 0; 
	private long mStateJustChangedTime = 0;
	private long mConnectCostMs = 0;
	/**
	 * Read and written only through isPaused and setPaused.
	 */
	private boolean paused;
	private boolean mCrossOperator = false;
	private long mLastSendTime;
	private long mLastRecvTime;
	/*客户端会话状态*/
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_BUSINESS = 2;
	private static final int STATE_DISCONNECTED = 0;
	
    /**
     * Message ids dispatched by onMsgProc; any other id is logged as unknown.
     */
    private static final int MSG_PROC_CONNECT  = 1;
    private static final int MSG_PROC_SEND  = 2;
    private static final int MSG_PROC_CHECK_TIMEOUTS	= 3;
    private static final int MSG_PROC_DISCONNECT = 4;
	
	public int getSessionNo(){
		return mSessionNo;
	}
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public long getLastSendTime() {
		return this.mLastSendTime;
	}

	public long getLastRecvTime() {
		return this.mLastRecvTime;
	}	
	
	/**
	 * Returns the later of the two times; when they are equal the receive time is returned.
	 * Example: send 5000 and receive 7000 gives 7000.
	 */
	public long getLastActiveTime(){
		return getLastSendTime() > getLastRecvTime() ? getLastSendTime() : getLastRecvTime();
	}

}
