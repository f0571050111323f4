/*
 * A singleton AuthHelper whose auth runs the shared signIn flow with the MESSENGER service, the
 * QQ_OAUTH type and its own log tag, returning signIn's result unchanged.
 */
package com.tencent.wns.client.login;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.login.inte.WnsLoginService;

import standin.signin.SignInService;

/**
 * Sign-in through the messenger's OAuth service.
 */
public class QQOAuthHelper extends AuthHelper {

	public static final String TAG = "MessengerOAuthHelper";

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static QQOAuthHelper instance = new QQOAuthHelper();

	public static QQOAuthHelper getInstance() {
		return instance;
	}

	private QQOAuthHelper() {
	}

	@Override
	public int auth(IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator) {
		return signIn(SignInService.MESSENGER, WnsLoginService.OauthType.QQ_OAUTH, TAG, authCallback, decorator);
	}
}
