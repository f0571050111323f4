package com.tencent.wns.client.login;

import com.tencent.base.Global;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.client.login.data.ConcreteOAuthInfo;
import com.tencent.wns.client.login.data.OAuthInfo;
import com.tencent.wns.client.login.data.OAuthToken;
import com.tencent.wns.client.login.inte.WnsLoginService;

import java.util.UUID;

import standin.signin.MessengerSignIn;

/**
 * Sign-in through the messenger's OAuth service.
 */
public class QQOAuthHelper extends AuthHelper {

	public static final String TAG = "MessengerOAuthHelper";

	private static QQOAuthHelper instance = new QQOAuthHelper();

	public static QQOAuthHelper getInstance() {
		return instance;
	}

	private QQOAuthHelper() {
	}

	/**
	 * Asks the sign-in service for this app's open id and a refresh token, stores the client
	 * under the uid the decorator gives (the open id without a decorator) and answers the
	 * callback. Returns 0 when signed in, else the service's error code.
	 */
	@Override
	public int auth(IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator) {
		long codeId = generateCodeId(TAG);
		MessengerSignIn.Answer answer = MessengerSignIn.authorize(Global.getPackageName(), UUID.randomUUID().toString());

		WnsResult.WnsLoginResult result = new WnsResult.WnsLoginResult();
		if (answer.errCode != MessengerSignIn.OK) {
			WnsClientLog.w(TAG, "auth failed, code=" + answer.errCode + ", codeId=" + codeId);
			uploadFailLog(codeId);
			result.setBizCode(answer.errCode);
			result.setErrMsg("sign-in failed");
		} else {
			OAuthInfo info = new ConcreteOAuthInfo(WnsLoginService.OauthType.QQ_OAUTH);
			info.setOpenId(answer.openId);
			info.setRefToken(new OAuthToken(answer.refreshToken, System.currentTimeMillis() + answer.expiresIn * 1000));
			String uid = (decorator == null) ? answer.openId
					: decorator.getUid(WnsLoginService.OauthType.QQ_OAUTH, answer.openId);
			info.setUid(uid);
			AuthManager.getInstance().addClient(uid, info);
			WnsClientLog.i(TAG, "auth succeed, client=" + info.toSimpleString());
			result.setUid(uid);
			result.setExtra(info);
		}

		if (authCallback != null) {
			authCallback.onLoginFinished(result);
		}
		return answer.errCode;
	}
}
