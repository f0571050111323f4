/*
 * Declares the client API as one interface: start-up and shutdown, state queries, request sending
 * and cancelling, HTTP helpers, account binding, third-party push and a status listener.
 */
package com.tencent.wns.client.inte;

import android.app.Application;

import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SocketFactory;

/**
 * The SDK's public interface in the app's process. An app calls initAndStartWns from its
 * Application.onCreate, then sends requests through the channel.
 */
public interface WnsService {

	public enum PushTokenType {
		Xiaomi
	}

	/**
	 * Each change is reported to WnsSDKStatusListener with both the old and the new value.
	 */
	public enum WnsSDKStatus {
		Disconnected, Connecting, Connected, NeedAuthWifi
	}

	public interface WnsSDKStatusListener {
		public void onWnsStateUpdate(WnsSDKStatus oldStatus, WnsSDKStatus newStatus);
	}

	/**
	 * WnsAppInfo carries the same app id, version, channel, quick verification flag and DNS choice
	 * that initWnsWithAppInfo takes one by one, plus a debug IP and port.
	 */
	public void initAndStartWns(Application application, WnsAppInfo info);

	public void initWnsWithAppInfo(int appId, String appVersion, String channelId, boolean quickVerification);

	public void initWnsWithAppInfo(int appId, String appVersion, String channelId, boolean quickVerification, int whichDns);

	public void startWnsService();

	public void stopWnsService();

	public void reset();

	public int getWnsServicePid();

	public long getWid();

	public String getStatus();

	public int getWnsLastStatus();

	public void setBackgroundMode(boolean background);

	public void setDebugIp(String host, int port);

	public void enableDebugMode(boolean enable);

	public void reportDebugLog(String detail, long time, HashMap extra);

	/**
	 * The timeout is an int and the payload a raw byte array; the reply reaches the callback as an
	 * IWnsTransferResult, and the overload below only adds an int httpType.
	 */
	public int sendRequest(String cmd, int timeout, byte[] buff, IWnsCallback.WnsTransferCallback callback);

	public int sendRequest(String cmd, int timeout, byte[] buff, int httpType, IWnsCallback.WnsTransferCallback callback);

	public void cancelRequest(int requestId);

	public HttpClient getWnsHttpClient();

	public URL getWnsHttpUrl(String url);

	public WnsAsyncHttpRequest createWnsAsyncHttpRequest(int method, String url);

	public SocketFactory getWnsSocketFactory();

	public void bind(String uid, IWnsCallback.WnsBindCallback callback);

	public void unbind(String uid, IWnsCallback.WnsUnbindCallback callback);

	public void setThirdPartyPush(PushTokenType type, String token, IWnsCallback.WnsRegPushCallback callback);

	public void setStatusCallback(WnsSDKStatusListener listener);
}
