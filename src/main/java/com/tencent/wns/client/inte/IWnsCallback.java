/*
 * Declares one single-method listener per kind of request, each receiving the matching result type
 * from IWnsResult, so an app can pass a lambda or anonymous class for just the reply it needs.
 */
package com.tencent.wns.client.inte;

/**
 * Callbacks the app passes to WnsService; each is called once per request.
 */
public interface IWnsCallback {

	public interface WnsTransferCallback {
		public void onTransferFinished(IWnsResult.IWnsTransferResult result);
	}

	public interface WnsBindCallback {
		public void onBindFinished(IWnsResult.IWnsBindResult result);
	}

	public interface WnsUnbindCallback {
		public void onUnbindFinished(IWnsResult.IWnsUnbindResult result);
	}

	public interface WnsRegPushCallback {
		public void onRegPushFinished(IWnsResult.IWnsRegPushResult result);
	}

	public interface WnsLoginCallback {
		public void onLoginFinished(IWnsResult.IWnsLoginResult result);
	}
}
