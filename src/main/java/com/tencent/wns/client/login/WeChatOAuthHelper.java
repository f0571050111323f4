/*
 * A singleton AuthHelper whose auth hands the CHAT sign-in service, the WECHAT_OAUTH type and its
 * log tag to the shared signIn flow and returns that call's result as is.
 */
package com.tencent.wns.client.login;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.login.inte.WnsLoginService;

import standin.signin.SignInService;

/**
 * Sign-in through the chat app's OAuth service.
 */
public class WeChatOAuthHelper extends AuthHelper {

	public static final String TAG = "ChatOAuthHelper";

	/**
	 * Built once at class load; the private constructor allows no other instance.
	 */
	private static WeChatOAuthHelper instance = new WeChatOAuthHelper();

	public static WeChatOAuthHelper getInstance() {
		return instance;
	}

	private WeChatOAuthHelper() {
	}

	@Override
	public int auth(IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator) {
		return signIn(SignInService.CHAT, WnsLoginService.OauthType.WECHAT_OAUTH, TAG, authCallback, decorator);
	}
}
