/*
 * A plain mutable holder with a getter and setter per field and no checks, so any value set, null
 * included, is passed on as it is.
 */
package com.tencent.wns.client.inte;

/**
 * What the app hands to initAndStartWns: its app id, version and channel id, the quick
 * verification flag, which DNS to use, and an optional debug server (an empty IP means none).
 */
public class WnsAppInfo {

	/**
	 * Until a setter runs, the ints read 0, the strings null and the flag false, so an unset
	 * debugIp is null rather than empty.
	 */
	private int appId;
	private String appVersion;
	private String channelId;
	private boolean quickVerification;
	/**
	 * Kept as a bare int; WnsService.initWnsWithAppInfo takes the same value as its fifth
	 * argument.
	 */
	private int whichDns;
	private String debugIp;
	private int port;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public boolean isQuickVerification() {
		return quickVerification;
	}

	public void setQuickVerification(boolean quickVerification) {
		this.quickVerification = quickVerification;
	}

	public int getWhichDns() {
		return whichDns;
	}

	public void setWhichDns(int whichDns) {
		this.whichDns = whichDns;
	}

	public String getDebugIp() {
		return debugIp;
	}

	public void setDebugIp(String debugIp) {
		this.debugIp = debugIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
