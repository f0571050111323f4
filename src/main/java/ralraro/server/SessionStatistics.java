/*
 * Collects connection-attempt details for one session-opening round and sends them as statistics
 * reports. beginTracking resets the shared state and arms a delayed handler message 11.
 * recordFailure and recordSuccess then append one numbered entry per attempt to detailLog and
 * capture DNS and first-success timings. One of reportSessionOpen, reportOpenResult or
 * reportSlowOpen closes the round: it builds RequestParams from that state and hands them to
 * ConfigManager.report. reportPowerSavingExit and reportServerSwitch are standalone reports that
 * read none of the tracking fields.
 */
package ralraro.server;

import android.os.Handler;
import android.os.SystemClock;

import ralraro.config.BusinessConfigStore;
import ralraro.log.Log2;
import ralraro.network.NetworkUtil;
import ralraro.network.Radio;
import ralraro.params.ConfigManager;
import ralraro.params.RequestParams;

import com.tencent.wns.network.DomainResolver;
import com.tencent.wns.service.WnsGlobal;

import java.io.IOException;
import java.util.List;

/**
 * session统计相关接口类
 * 
 * 
 */
public class SessionStatistics {

	private int stepCount = 0; // 记录建立网络连接的次数
	private long startTime = 0; // 记录开始建连时间
	private String detailLog = null; // 保存连接细节
	private long firstSuccessCost = 0; // 建立通道过程中，第一个成功的Session的耗时
	private long dnsTime = 0; // DNS耗时

	/**
	 * One process-wide instance carries the tracking fields between calls, so every caller shares
	 * one round of attempts.
	 */
	private static SessionStatistics instance = null;

	/**
	 * Creates the instance lazily; synchronized so two first calls cannot build two instances.
	 */
	public synchronized static SessionStatistics getInstance() {
		if (null == instance) {
			instance = new SessionStatistics();
		}
		return instance;
	}

	/**
	 * Must run before the record and report methods for a round. It clears all counters and
	 * re-arms message 11 on the handler 30000 ms ahead. reportSessionOpen and reportOpenResult
	 * cancel that message only when the open took under 30000 ms, while reportSlowOpen cancels it
	 * every time.
	 */
	public void beginTracking(Handler handler) {
		stepCount = 0;
		startTime = System.currentTimeMillis();
		detailLog = "";
		firstSuccessCost = 0;
		dnsTime = 0;
		handler.removeMessages(11);
		handler.sendEmptyMessageDelayed(
				11,
				30000L);
	}

	/**
	 * 记录失败握手详情
	 */
	private final static String[] reason = { "connect fail",
			"handshake fail", "wrong package" };

	/**
	 * Records one failed attempt; resultCode indexes the reason table, so it selects "connect
	 * fail", "handshake fail" or "wrong package".
	 */
	public void recordFailure(Session session, int resultCode) {
		// Codes above 2 have no reason text, so they are dropped without counting a step.
		if (null == session || resultCode > 2)
			return;
		ProxyEndpoint sp = session.getServerProfile();
		long timecost = session.getElapsedMs();
		// 统计dns_time
		if (null != sp && sp.getType() == 4 && dnsTime == 0) {
			// Only the first failed attempt against an endpoint of type 4 sets dnsTime, because
			// later ones see it non-zero.
			dnsTime = session.getConnectCostMs();
		}
		stepCount++;
		if (null == detailLog) {
			detailLog = "";
		}
		// Produces entries such as "No.3:<endpoint>,apn = ...;timecost:120ms;succ = 0,..."; a null
		// endpoint prints as "null".
		detailLog += "No." + stepCount + ":" + sp + ",apn = " + NetworkUtil.getApn()
				+ ";timecost:" + timecost + "ms;succ = 0,msg = "
				+ reason[resultCode] + ";Network available = "
				+ NetworkUtil.isNetworkAvailable() + "|\n";
	}

	/**
	 * Records one successful attempt and counts it as a step just like a failure.
	 */
	public void recordSuccess(Session session) {
		if (null == session)
			return;
		stepCount++;
		long timecost = session.getElapsedMs();
		ProxyEndpoint sp = session.getServerProfile();
		// Keeps the elapsed time of the earliest success only; reportSessionOpen later reports it
		// as the open time.
		if (firstSuccessCost == 0) {
			firstSuccessCost = timecost;
		}
		if (null == detailLog) {
			detailLog = "";
		}
		// A success against the configured default or CDN IP also fills dnsTime, unless a failure
		// has already set it.
		if (sp != null
				&& (BusinessConfigStore.getDefaultIp().equals(sp.getHost()) || BusinessConfigStore
						.getCdnIp().equals(sp.getHost())) && dnsTime == 0) {
			dnsTime = session.getConnectCostMs();
		}
		detailLog += "No." + stepCount + ":" + sp + ",APN = "
				+ NetworkUtil.getApn() + "; timecost:" + timecost
				+ "ms;succ = 1;Network available = " + NetworkUtil.isNetworkAvailable();
		detailLog += "|\n";
	}

	/**
	 * Closes a round that produced an open session; the caller supplies the endpoint and total
	 * cost.
	 */
	public void reportSessionOpen(final ProxyEndpoint sp, long costMS, Handler handler) {
		if (null == detailLog)
			detailLog = "";
		// Open time comes from firstSuccessCost rather than the wall clock, so with no recorded
		// success it is 0 and the timing report below is still sent.
		long openSessionTime = firstSuccessCost;
		String ip = "";
		int port = 0;
		if (sp != null) {
			ip = sp.getHost();
			port = sp.getPort();
		}
		// The description starts with DNS time and the link kind; when no link branch matches it
		// carries only the DNS part.
		String desc = "dnstime:" + dnsTime + "ms";
		if (NetworkUtil.isMobile()) {
			desc += "|signalStrength = " + NetworkUtil.getSignalStrength();
		} else if (NetworkUtil.isWifi()) {
			desc += "|wifi = " + Radio.getWifiInfo();
		} else if (NetworkUtil.isEthernet()) {
			desc += "|ethernet";
		}
		desc += "|cdn_test=1;";
		desc += detailLog;
		int errorCode = 0;
		// Endpoint types 1 to 6 map to codes 541 to 546; type 8, other types and a null endpoint
		// leave the code at 0.
		if (sp != null)
			switch (sp.getType()) {
			case 1:
				errorCode = 541;
				break;
			case 2:
				errorCode = 542;
				break;
			case 3:
				errorCode = 543;
				break;
			case 4:
				errorCode = 544;
				break;
			case 5:
				errorCode = 545;
				break;
			case 6:
				errorCode = 546;
				break;
			case 8: {
				int rraCode = 572;
				break;
			}
			default:
				break;
			}

		// The same field keys are used by every report here: 10 name, 15 resolved IP, 16 port, 9
		// cost, 12 open time, 11 code, 17 detail.
		RequestParams request = ConfigManager.getInstance().newRequestParams();
		request.setValue(10,
				"wnscloud.internal.opensession");
		request.setValue(15,
				DomainResolver.getInstance().getCachedIp(ip));
		request.setValue(16, port);
		request.setValue(9, costMS);
		request.setValue(12,
				openSessionTime);
		request.setValue(11, errorCode);
		request.setValue(17, desc);
		ConfigManager.getInstance().report(request);

		// A second report under the ".time" name goes out only for opens under 30000 ms, and the
		// pending message 11 is cancelled with it.
		if (openSessionTime < 30000L) {
			handler.removeMessages(11);
			RequestParams requestOpenSessionTime = ConfigManager.getInstance().newRequestParams();
			requestOpenSessionTime.setValue(
					10,
					"wnscloud.internal.opensession.time");
			requestOpenSessionTime.setValue(
					15,
					DomainResolver.getInstance().getCachedIp(ip));
			requestOpenSessionTime
					.setValue(16, port);
			requestOpenSessionTime.setValue(9,
					costMS);
			requestOpenSessionTime.setValue(
					12,
					openSessionTime);
			requestOpenSessionTime.setValue(
					11, errorCode);
			requestOpenSessionTime.setValue(
					17, desc);
			ConfigManager.getInstance().report(requestOpenSessionTime);

		}
		Log2.warn("SessionStatstic", desc);
	}

	/**
	 * Reports a round that is still open, with code -1; the open time is wall-clock time since
	 * beginTracking.
	 */
	public void reportSlowOpen(Handler handler, List sessions) {
		long openSessionTime = (System.currentTimeMillis() - startTime);
		handler.removeMessages(11);
		RequestParams request = ConfigManager.getInstance().newRequestParams();
		request.setValue(10,
				"wnscloud.internal.opensession.time");

		String ip = "";
		int port = 0;
		// Only the first session's endpoint is reported; an empty or null list leaves the IP empty
		// and the port 0.
		if (sessions != null && sessions.size() > 0) {
			ProxyEndpoint sp = ((Session) sessions.get(0))
					.getServerProfile();
			if (sp != null) {
				ip = sp.getHost();
				port = sp.getPort();
			}
		}
		request.setValue(15,
				DomainResolver.getInstance().getCachedIp(ip));
		request.setValue(16, port);
		request.setValue(12,
				openSessionTime);
		request.setValue(11,
				-1);

		request.setValue(17, detailLog);
		ConfigManager.getInstance().report(request);

		Log2.warn("SessionStatstic",
				"open Session timecost(" + openSessionTime
						+ "ms) is more than "
						+ 30000 + "ms," + detailLog);
	}

	/**
	 * 上报连接到互联网的结果
	 * 
	 * @param resultCode
	 * @param timeCost
	 */
	public void reportOpenResult(ProxyEndpoint sp, int resultCode, long timeCost,
			Handler handler, WnsGlobal.RuntimeState stat, SessionTask task) {
		if (null == detailLog)
			detailLog = "";
		// Open time is measured since beginTracking, so it assumes beginTracking ran for this
		// round.
		long openSessionTime = (System.currentTimeMillis() - startTime);
		String ip = "";
		int port = 0;
		if (null != sp) {
			ip = sp.getHost();
			port = sp.getPort();
		}
		String desc = "dnstime:" + dnsTime + "ms";
		if (NetworkUtil.isMobile()) {
			desc += "|signalStrength = " + NetworkUtil.getSignalStrength();
		} else if (NetworkUtil.isWifi()) {
			desc += "|wifi = " + Radio.getWifiInfo();
		} else if (NetworkUtil.isEthernet()) {
			desc += "|ethernet";
		}
		boolean isConnSuc = false;
		// statIp starts from the same DNS and link prefix and gains the cdn_test flag and log
		// below.
		String statIp = desc;
		// 上报使用追加本次结果之前的连接细节
		String reportLog = detailLog;
		// On success the passed code 0 is replaced by the endpoint-type code, for example type 3
		// gives 543.
		if (resultCode == 0) {
			isConnSuc = true;
			detailLog += "No." + (stepCount + 1) + ":" + sp + ",APN = "
					+ NetworkUtil.getApn() + "; timecost:" + openSessionTime
					+ "ms;succ = 1;Network available = " + NetworkUtil.isNetworkAvailable();
			detailLog += "|";
			// With a null endpoint the switch is skipped and the code stays 0.
			if (sp != null)
				switch (sp.getType()) {
				case 1:
					resultCode = 541;
					break;
				case 2:
					resultCode = 542;
					break;
				case 3:
					resultCode = 543;
					break;
				case 4:
					resultCode = 544;
					break;
				case 5:
					resultCode = 545;
					break;
				case 6:
					resultCode = 546;
					break;
				case 8: {
					int rraCode = 572;
					resultCode = 0;
					break;
				}

				default:
					resultCode = 0;
					break;
				}
			statIp += "|cdn_test=1;";
		} else {
			// Failure path: the code is rebuilt from network availability, the CDN image probe and
			// the runtime state.
			reportLog += "Open Session failed!";
			// 0:下载成功 1:下载失败 2:被重定向
			int cdnPicSt = 1;
			try {
				cdnPicSt = WifiAuthProbe.probeCdnPic();
			} catch (IOException e) {
				Log2.warn("SessionStatstic",
						"Unable to retrieve cdn pic", e);
			}
			Log2.error("SessionStatstic",
					"retrieve cdn pic result is " + cdnPicSt);
			// For example, with the network up, probe result 2, Wi-Fi and Background, the code
			// becomes 568 with cdn_test=0. A runtime state outside the three checked keeps the
			// caller's resultCode.
			if (NetworkUtil.isNetworkAvailable()) {
				if (cdnPicSt == 0) {
					if (stat == WnsGlobal.RuntimeState.Foreground) {
						resultCode = 559;
					} else if (stat == WnsGlobal.RuntimeState.Background) {
						resultCode = 560;
					} else if (stat == WnsGlobal.RuntimeState.PowerSaving) {
						resultCode = 561;
					}
					statIp += "|cdn_test=1;";

				} else if (cdnPicSt == 2) {
					if (NetworkUtil.isWifi() || NetworkUtil.isEthernet()) {
						if (stat == WnsGlobal.RuntimeState.Foreground) {
							resultCode = 567;
						} else if (stat == WnsGlobal.RuntimeState.Background) {
							resultCode = 568;
						} else if (stat == WnsGlobal.RuntimeState.PowerSaving) {
							resultCode = 569;
						}
					} else {
						if (stat == WnsGlobal.RuntimeState.Foreground) {
							resultCode = 564;
						} else if (stat == WnsGlobal.RuntimeState.Background) {
							resultCode = 565;
						} else if (stat == WnsGlobal.RuntimeState.PowerSaving) {
							resultCode = 566;
						}
					}
					statIp += "|cdn_test=0;";
				} else {
					if (stat == WnsGlobal.RuntimeState.Foreground) {
						resultCode = 564;
					} else if (stat == WnsGlobal.RuntimeState.Background) {
						resultCode = 565;
					} else if (stat == WnsGlobal.RuntimeState.PowerSaving) {
						resultCode = 566;
					}
					statIp += "|cdn_test=0;";
				}
			} else {
				// With no network the probe result is ignored and the code is 570.
				resultCode = 570;
				statIp += "|cdn_test=1;";
			}
		}
		statIp += reportLog;
		RequestParams request = ConfigManager.getInstance().newRequestParams();
		request.setValue(10,
				"wnscloud.internal.opensession");
		request.setValue(15,
				DomainResolver.getInstance().getCachedIp(ip));
		request.setValue(16, port);
		request.setValue(9, timeCost);
		request.setValue(12,
				openSessionTime);
		request.setValue(11, resultCode);
		request.setValue(17, statIp);
		ConfigManager.getInstance().report(request);

		// The timing report needs both a success and an open under 30000 ms; failures never cancel
		// message 11 here.
		if (openSessionTime < 30000L && isConnSuc) {
			handler.removeMessages(11);
			RequestParams requestOpenSessionTime = ConfigManager.getInstance().newRequestParams();
			requestOpenSessionTime.setValue(
					10,
					"wnscloud.internal.opensession.time");
			requestOpenSessionTime.setValue(
					15,
					DomainResolver.getInstance().getCachedIp(ip));
			requestOpenSessionTime
					.setValue(16, port);
			requestOpenSessionTime.setValue(9,
					timeCost);
			requestOpenSessionTime.setValue(
					12,
					openSessionTime);
			requestOpenSessionTime.setValue(
					11, resultCode);
			requestOpenSessionTime.setValue(
					17, statIp);
			ConfigManager.getInstance().report(requestOpenSessionTime);

		}
		Log2.warn("SessionStatstic", statIp
				+ ";total time cost = " + openSessionTime + "ms");
	}

	/**
	 * Reports how leaving power saving ended. The startTime parameter hides the field and is read
	 * against SystemClock.elapsedRealtime, so the caller must take it from that clock.
	 */
	public void reportPowerSavingExit(int errorCode, Session session, long timeCost,
			long startTime) {
		String ip = "";
		int port = 0;
		if (session != null) {
			ProxyEndpoint sp = session.getServerProfile();
			if (sp != null) {
				ip = sp.getHost();
				port = sp.getPort();
			}
		}
		long timeCostExit = SystemClock.elapsedRealtime() - startTime;
		String statExit = "";
		// Only codes 551, 552 and 553 have descriptions; any other code is still reported, as
		// "wrong error code".
		switch (errorCode) {
		case 551:
			statExit = "old session is available";
			break;
		case 552:
			statExit = "new session is available";
			break;
		case 553:
			statExit = "old session is unavailable";
			break;
		default:
			statExit = "wrong error code";
			break;
		}
		RequestParams request = ConfigManager.getInstance().newRequestParams();
		request.setValue(10,
				"wnscloud.internal.exitpowersaving");
		request.setValue(15,
				DomainResolver.getInstance().getCachedIp(ip));
		request.setValue(16, port);
		request.setValue(9, timeCost);
		request.setValue(12,
				timeCostExit);
		request.setValue(11, errorCode);
		request.setValue(17, statExit);
		ConfigManager.getInstance().report(request);

		Log2.warn("SessionStatstic",
				"exitPowerSavingStatistic:" + statExit + ",timeCost = "
						+ timeCostExit + "ms");
	}

	/**
	 * Reports a move from one server to another and does nothing if either one is null. Key 12 is
	 * left unset, and the IP and port are the old server's.
	 */
	public void reportServerSwitch(ProxyEndpoint oldServer, ProxyEndpoint newServer, long succ) {
		if (null == oldServer || null == newServer) {
			return;
		}
		String statInfo = "old server is " + oldServer + ",";
		statInfo += ("new server is" + newServer);

		RequestParams request = ConfigManager.getInstance().newRequestParams();
		request.setValue(10,
				"wnscloud.internal.crossopr");
		request.setValue(15,
				DomainResolver.getInstance().getCachedIp(oldServer.getHost()));
		request.setValue(16,
				oldServer.getPort());
		request.setValue(9, succ);

		request.setValue(11, 0);
		request.setValue(17, statInfo);
		ConfigManager.getInstance().report(request);
		// Flushes the reports and reloads the configuration right after reporting, so the switch
		// record is pushed at once.
		ConfigManager.getInstance().flush();
		ConfigManager.getInstance().reload();
	}
}
