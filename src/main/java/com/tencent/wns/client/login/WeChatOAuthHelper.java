package com.tencent.wns.client.login;

import com.tencent.base.Global;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.client.login.data.ConcreteOAuthInfo;
import com.tencent.wns.client.login.data.OAuthInfo;
import com.tencent.wns.client.login.data.OAuthToken;
import com.tencent.wns.client.login.inte.WnsLoginService;

import java.util.UUID;

import standin.signin.ChatSignIn;

/**
 * Sign-in through the chat app's OAuth service.
 */
public class WeChatOAuthHelper extends AuthHelper {

	public static final String TAG = "ChatOAuthHelper";

	private static WeChatOAuthHelper instance = new WeChatOAuthHelper();

	public static WeChatOAuthHelper getInstance() {
		return instance;
	}

	private WeChatOAuthHelper() {
	}

	/**
	 * Asks the sign-in service for this app's open id and a refresh token, stores the client
	 * under the uid the decorator gives (the open id without a decorator) and answers the
	 * callback. Returns 0 when signed in, else the service's error code.
	 */
	@Override
	public int auth(IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator) {
		long codeId = generateCodeId(TAG);
		ChatSignIn.Answer answer = ChatSignIn.authorize(Global.getPackageName(), UUID.randomUUID().toString());

		WnsResult.WnsLoginResult result = new WnsResult.WnsLoginResult();
		if (answer.errCode != ChatSignIn.OK) {
			WnsClientLog.w(TAG, "auth failed, code=" + answer.errCode + ", codeId=" + codeId);
			uploadFailLog(codeId);
			result.setBizCode(answer.errCode);
			result.setErrMsg("sign-in failed");
		} else {
			OAuthInfo info = new ConcreteOAuthInfo(WnsLoginService.OauthType.WECHAT_OAUTH);
			info.setOpenId(answer.openId);
			info.setRefToken(new OAuthToken(answer.refreshToken, System.currentTimeMillis() + answer.expiresIn * 1000));
			String uid = (decorator == null) ? answer.openId
					: decorator.getUid(WnsLoginService.OauthType.WECHAT_OAUTH, answer.openId);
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
