/*
 * Coordinates sessions and requests through a singleton whose handler thread owns the queue, the
 * opening list and the master. Public methods only post work to that thread; sessions report back
 * through notifySessionOpened, notifySessionFailed and notifySessionError, and answered requests
 * come back through postRequest. open starts tentative sessions, notifySessionOpened promotes one
 * and flushes the queue, and sessionFailed or openFailed move on to further servers or fail the
 * queue. A scan that runs every second drives the sessions' timeout checks and retries the flush.
 */
package ralraro.server;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.wns.client.data.PushData;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ralraro.common.TaskExecutor;
import ralraro.config.ConfigManager;
import ralraro.log.Log2;
import ralraro.network.NetworkUtil;
import ralraro.network.Radio;
import ralraro.request.PushResponseAck;
import ralraro.request.Request;
import ralraro.request.ResponseCallback;
import ralraro.request.ResponseManager;
import ralraro.request.TransferRequest;

/**
 * The session manager of the service process. Requests wait in a queue until a master session is
 * open. Sessions are opened on the endpoints the server selector gives; the first one to finish
 * its handshake becomes the master and the other tentative ones are closed. A failed one makes
 * way for the selector's next servers. All of this runs on one handler thread, which also finishes
 * requests through ResponseManager, so the lists below are touched by that thread only.
 */
public class PushDispatcher {
	private static final String TAG = "PushDispatcher";

	/**
	 * Message codes of the handler; runnables posted by the public methods share the same looper
	 * queue, so both kinds run in the order they were sent.
	 */
	private static final int MSG_REQUEST_COMPLETE = 0;
	private static final int MSG_TLV_DATA = 1;
	private static final int MSG_TIMEOUT_SCAN = 2;
	// SessionStatistics.beginTracking posts this one; it reports an open that takes over 30 s.
	private static final int MSG_SLOW_OPEN = 11;
	/**
	 * The timeout scan reschedules itself at this interval for as long as the thread runs; the
	 * constructor sends the first one.
	 */
	private static final long SCAN_INTERVAL = 1000L;

	// App state codes of event 6, as WnsServiceImpl maps them.
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Created lazily under the class lock; the first getInstance call starts the handler thread.
	 */
	private static PushDispatcher instance = null;

	public synchronized static PushDispatcher getInstance() {
		if (null == instance) {
			instance = new PushDispatcher();
		}
		return instance;
	}

	private final ResponseManager responseManager = new ResponseManager();
	private final List<Request> queue = new ArrayList<Request>();
	private final List<Session> opening = new ArrayList<Session>();
	// Read by getServerType from other threads.
	private volatile Session master = null;
	/**
	 * Replaced by setDebugServer; open and sessionFailed always ask whichever selector is current.
	 */
	private ServerSelector selector = MutiServerManager.getInstance();
	private String debugServer = null;
	/**
	 * The uin of the last open, reused when an error or a debug server change reopens with no
	 * request at hand.
	 */
	private long uin = 0;
	/**
	 * Set only by open, so redirects and next-server retries do not restart it; the cost reported
	 * on success or failure is measured from it.
	 */
	private long openStartTime = 0;
	/**
	 * Changed only through setState, which announces only a real change.
	 */
	private int state = STATE_DISCONNECTED;
	/**
	 * Counts logouts sent and not yet answered; atomic because logout increments it on the
	 * caller's thread while logoutDone decrements it on the handler thread.
	 */
	private final AtomicInteger logoutsPending = new AtomicInteger();
	private final Handler handler;

	private PushDispatcher() {
		HandlerThread thread = new HandlerThread("PushDispatcher");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REQUEST_COMPLETE:
					responseManager.requestComplete((Request) msg.obj);
					// The answered request has left the master's map, so the next ones may go.
					doFlush();
					break;
				case MSG_TLV_DATA:
					TlvResponse tlv = (TlvResponse) msg.obj;
					// Streamed chunks reach ResponseManager on this thread, in the order the
					// sessions posted them.
					responseManager.onData(tlv.getRequest(), tlv.isValid(), tlv.getData());
					break;
				case MSG_TIMEOUT_SCAN:
					// Each session checks its own timeouts; the flush that follows retries
					// requests that queued while the master could not receive.
					if (master != null) {
						master.postTimeoutCheck();
					}
					for (Session s : opening) {
						s.postTimeoutCheck();
					}
					doFlush();
					sendEmptyMessageDelayed(MSG_TIMEOUT_SCAN, SCAN_INTERVAL);
					break;
				case MSG_SLOW_OPEN:
					// Inside this anonymous class, this is the Handler itself, not the dispatcher.
					SessionStatistics.getInstance().reportSlowOpen(this, opening);
					break;
				default:
					break;
				}
			}
		};
		// Starts the scan loop; without this first message no timeout check would ever run.
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT_SCAN, SCAN_INTERVAL);
	}

	/**
	 * Queues the request and sends it at once when the master session can send, opening sessions
	 * for its uin when there are none. False only when the dispatcher thread takes no more work.
	 */
	public boolean submit(final Request request) {
		return handler.post(() -> {
			// The request is always queued first; only doFlush moves it to the master.
			queue.add(request);
			if (master != null) {
				if (master.canSend()) {
					doFlush();
				}
			} else if (opening.isEmpty()) {
				// While sessions are still opening nothing more is started; the request goes out
				// once one of them becomes master.
				open(request.getUin());
			}
		});
	}

	/**
	 * A business request (BizServant asks for requestType 1, the B2 key). The request keeps no
	 * compress flag nor HTTP type, so needCompress and httpType go no further.
	 */
	public boolean transfer(long uin, byte[] busiData, String command, boolean tlvFlag, boolean needCompress,
			int requestType, int timeout, byte priority, int httpType, ResponseCallback callback, byte[] token) {
		TransferRequest request = new TransferRequest(uin, busiData, command, tlvFlag, true, requestType, timeout,
				0, callback, token);
		request.setPriority(priority);
		return submit(request);
	}

	/**
	 * Closes the sessions, after telling the server with "wnscloud.logout" when tellServer is set.
	 * Callers always pass true as the third argument; nothing here depends on it. Telling the
	 * server returns once the logout was answered or failed (its timeout at most), so a kill of
	 * this process that follows cannot cut it off.
	 */
	public void logout(long uin, boolean tellServer, boolean always) {
		// Without tellServer the sessions close on the handler thread and the caller does not
		// wait.
		if (!tellServer) {
			handler.post(this::closeAll);
			return;
		}
		// The same timeout, read from config with a 60000 ms default, bounds both the request and
		// the wait below, so the caller is held at most that long.
		int timeout = (int) ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout", 60000L);
		// Counted before the request is submitted, so a reply can never decrement the counter
		// first.
		logoutsPending.incrementAndGet();
		final CountDownLatch finished = new CountDownLatch(1);
		submit(new TransferRequest(uin, new byte[0], "wnscloud.logout", false, true, 1, timeout, 0,
				new ResponseCallback() {
					@Override
					public void onResult(long uin, int code, Object data, boolean flag) {
						// logoutDone goes through the handler because closeAll touches the
						// thread's lists; the latch is released whether the logout succeeded or
						// failed.
						handler.post(PushDispatcher.this::logoutDone);
						finished.countDown();
					}

					@Override
					public void onError(long uin, int code, String msg) {
						handler.post(PushDispatcher.this::logoutDone);
						finished.countDown();
					}

					@Override
					public void onData(long uin, boolean readEnough, byte[] data) {
					}
				}, null));
		try {
			// If the wait ends first, nothing closes here; the sessions close whenever the
			// callback finally runs.
			finished.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public void sendPushAck(long uin, PushResponseAck.PushPayload ack, String pushToken) {
		submit(new PushResponseAck(uin, ack, pushToken, true));
	}

	public void postRequest(Request request, int what) {
		handler.obtainMessage(MSG_REQUEST_COMPLETE, request).sendToTarget();
	}

	public void postTlvResponse(TlvResponse response, int what) {
		handler.obtainMessage(MSG_TLV_DATA, response).sendToTarget();
	}

	/**
	 * A request the lost session did not finish waits for the next master. The session reports
	 * its loss next, and that reopens.
	 */
	public void requeue(final Request request) {
		handler.post(() -> {
			// No flush is tried here; the request goes out with the next flush once a master is
			// open.
			queue.add(request);
			if (master == null && opening.isEmpty()) {
				open(request.getUin());
			}
		});
	}

	/**
	 * The type of the master's server, which heartbeats send as their ip principle; while none is
	 * open, 4, the heartbeat's own default.
	 */
	public byte getServerType() {
		// Read once into a local, because the handler thread may clear master between a test and
		// the call.
		Session session = master;
		return session == null ? (byte) 4 : (byte) session.getServerProfile().getType();
	}

	public void flush() {
		handler.post(this::doFlush);
	}

	/**
	 * The debug server of the app ("host:port" or a JSON server map), or null for the normal
	 * servers. A change drops the sessions and opens them again on the new selector.
	 */
	public void setDebugServer(final String debugIp) {
		handler.post(() -> {
			// TextUtils.equals treats two nulls as equal, so repeating the current setting does
			// nothing.
			if (TextUtils.equals(debugIp, debugServer)) {
				return;
			}
			debugServer = debugIp;
			selector = debugIp == null ? MutiServerManager.getInstance() : new TestServerManager(debugIp);
			// Taken before closeAll clears the sessions; sessions reopen only when something was
			// open or requests wait, so an idle dispatcher stays idle.
			boolean active = master != null || !opening.isEmpty();
			closeAll();
			if (active || !queue.isEmpty()) {
				open(uin);
			}
		});
	}

	/**
	 * The server asked for a reconnect: the master is dropped and sessions open again.
	 */
	public void reconnect(final long uin) {
		handler.post(() -> {
			if (master != null) {
				master.close();
				master = null;
			}
			// If sessions are already opening, they are left to finish, and one of them becomes
			// master.
			if (opening.isEmpty()) {
				open(uin);
			}
		});
	}

	public void notifySessionOpened(final Session session, final int redirect) {
		handler.post(() -> {
			// A session no longer in opening, because it was closed or another came first, is
			// ignored; running on this thread keeps the check and the promotion below from
			// interleaving with other events.
			if (!opening.remove(session)) {
				return;
			}
			// The redirect target is started with retryable false, in place of the session that
			// named it.
			if (redirect == 1 && session.getRedirectProfile() != null) {
				// The handshake named another server: this one gives way to it.
				session.close();
				startSession(session.getRedirectProfile(), false);
				return;
			}
			// A session that finishes its handshake after a master was chosen is closed.
			if (master != null) {
				session.close();
				return;
			}
			master = session;
			SessionStatistics.getInstance().recordSuccess(session);
			SessionStatistics.getInstance().reportSessionOpen(session.getServerProfile(),
					System.currentTimeMillis() - openStartTime, handler);
			selector.saveRecentServer(session.getServerProfile());
			// The remaining tentative sessions are closed, so only the master stays connected.
			for (Session other : opening) {
				other.close();
			}
			opening.clear();
			setState(STATE_CONNECTED);
			// Requests queued during the open go out on the new master.
			doFlush();
		});
	}

	public void notifySessionFailed(final Session session, final int reason) {
		handler.post(() -> {
			// Reports from sessions already promoted or dropped are ignored; trouble on the master
			// arrives through notifySessionError.
			if (opening.contains(session)) {
				sessionFailed(session, reason);
			}
		});
	}

	/**
	 * 562 comes from a tentative session whose connection did not start; the other codes from the
	 * master, which is then closed and opened again.
	 */
	public void notifySessionError(final Session session, final int code) {
		handler.post(() -> {
			Log2.warn(TAG, "session " + session.getSessionNo() + " error " + code);
			// The master reopens with the uin of the last open, since no request is at hand.
			if (session == master) {
				master = null;
				session.close();
				setState(STATE_DISCONNECTED);
				open(uin);
			} else if (opening.contains(session)) {
				// Handled as a connect failure, reason 1, which moves on to the selector's next
				// servers.
				sessionFailed(session, 1);
			}
		});
	}

	/**
	 * The attachment of a push goes to the app as push data tagged with the push's command.
	 */
	public void dispatchPush(long uin, String serviceCmd, int seq, long timeSec, String attach) {
		PushData data = PushData.create();
		// Seconds to milliseconds: 1700 becomes 1700000.
		data.setTime(timeSec * 1000);
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		data.setData(attach == null ? null : attach.getBytes());
		data.setMsgTag(serviceCmd);
		WnsNotifier.sendPushData(new PushData[] { data });
	}

	public void notifyCommand(String serviceCmd) {
		WnsNotifier.sendEvent(5, 0, serviceCmd);
	}

	public void notifyDownloadRequired(int code, String msg, String url) {
		WnsNotifier.sendEvent(11, code, msg, url);
	}

	private void open(long uin) {
		// Remembered for later reopens that have no request at hand.
		this.uin = uin;
		SessionStatistics.getInstance().beginTracking(handler);
		openStartTime = System.currentTimeMillis();
		setState(STATE_CONNECTING);
		// The flag passed is true when the app is not in the foreground.
		ProxyEndpoint[] servers = selector.getServers(!WnsGlobal.isForeground());
		if (servers != null) {
			for (ProxyEndpoint server : servers) {
				if (server != null) {
					startSession(server, true);
				}
			}
		}
		// When the selector gave no server, or only nulls, the open fails at once with reason 1.
		if (opening.isEmpty()) {
			openFailed(null, 1);
		}
	}

	private void startSession(ProxyEndpoint server, boolean retryable) {
		Session session = new Session();
		// Added before start, so that any report the session posts finds it listed.
		opening.add(session);
		session.start(uin, server, retryable);
	}

	/**
	 * reason is the session's 1 connect, 2 handshake, 3 pack; SessionStatistics counts from 0.
	 */
	private void sessionFailed(Session session, int reason) {
		opening.remove(session);
		session.close();
		// Example: a handshake failure, reason 2, is recorded as 1.
		SessionStatistics.getInstance().recordFailure(session, reason - 1);
		// The selector picks successors from the failed server and the reason, and each one
		// becomes a new tentative session.
		ProxyEndpoint[] next = selector.getNextServers(session.getServerProfile(), reason);
		if (next != null) {
			for (ProxyEndpoint server : next) {
				if (server != null) {
					startSession(server, true);
				}
			}
		}
		// The open fails only when nothing is left trying and no master exists.
		if (opening.isEmpty() && master == null) {
			openFailed(session.getServerProfile(), reason);
		}
	}

	/**
	 * No server could be opened: the queued requests fail, and the next submit tries again.
	 */
	private void openFailed(final ProxyEndpoint server, final int reason) {
		setState(STATE_DISCONNECTED);
		// Measured from the first open: started at 1000 ms and failed at 4500 ms gives 3500.
		final long cost = System.currentTimeMillis() - openStartTime;
		// Captured now, on this thread, so the report sees the state as it was at the moment of
		// failure.
		final WnsGlobal.RuntimeState runtimeState = WnsGlobal.getRuntimeState();
		// The failure report probes a download and blocks, so it runs off this thread.
		TaskExecutor.getInstance().execute(() -> SessionStatistics.getInstance().reportOpenResult(server, reason,
				cost, handler, runtimeState, null));
		// On Wi-Fi, a network that sends the phone to a sign-in page is told to the client as 580.
		if (NetworkUtil.isWifi()) {
			final String source = String.valueOf(uin);
			TaskExecutor.getInstance().execute(() -> {
				if (WifiAuthProbe.detectWifiAuth(3, source, Radio.getSsid(), Radio.getBssid())) {
					WnsNotifier.sendEvent(9, 580, WnsError.getErrorMessage(580));
				}
			});
		}
		// The queue is copied and cleared before the loop, so it is already empty when the
		// failures are reported.
		List<Request> failed = new ArrayList<Request>(queue);
		queue.clear();
		for (Request request : failed) {
			request.fail(520, "wns not ready");
		}
	}

	/**
	 * Sends the queue on the master once it has written all it was given, the same test the
	 * session makes before it asks for a flush.
	 */
	private void doFlush() {
		// Without a connected master that can receive, the requests stay queued for a later flush.
		if (master == null || !master.isConnectedState() || !master.canReceive()) {
			return;
		}
		// Every queued request is handed to the master in queue order.
		List<Request> sending = new ArrayList<Request>(queue);
		queue.clear();
		for (Request request : sending) {
			master.handleRequest(request);
		}
	}

	/** The sessions close when the last logout sent is answered, so no later one is cut off. */
	private void logoutDone() {
		// Example: with two logouts pending, the first reply leaves 1 and closes nothing, and the
		// second leaves 0 and closes all.
		if (logoutsPending.decrementAndGet() == 0) {
			closeAll();
		}
	}

	private void closeAll() {
		// After this the opening list is empty and master is null, and the state becomes
		// disconnected, announced only if it changed.
		for (Session session : opening) {
			session.close();
		}
		opening.clear();
		if (master != null) {
			master.close();
			master = null;
		}
		setState(STATE_DISCONNECTED);
	}

	private void setState(int newState) {
		if (newState != state) {
			int oldState = state;
			state = newState;
			// Event 6 carries the old state as its code and the new one as its argument, for
			// example 1 then 2 after a successful open.
			WnsNotifier.sendEvent(6, oldState, Integer.valueOf(newState));
		}
	}
}
