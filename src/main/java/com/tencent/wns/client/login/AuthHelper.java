/*
 * Base for OAuth login helpers. A subclass implements auth and can run the shared signIn flow.
 * signIn calls the sign-in service, stores a successful client in AuthManager and answers the
 * callback. On failure it logs the error and may upload the last day of logs through
 * uploadFailLog. generateCodeId turns a tag into the report code that the failure log is tagged
 * with.
 */
package com.tencent.wns.client.login;

import ralraro.config.ConfigManager;
import ralraro.upload.TraceSender;

import com.tencent.base.Global;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.client.login.data.ConcreteOAuthInfo;
import com.tencent.wns.client.login.data.OAuthInfo;
import com.tencent.wns.client.login.data.OAuthToken;
import com.tencent.wns.client.login.inte.WnsLoginService;

import java.util.Random;
import java.util.UUID;

import standin.signin.SignInService;

public abstract class AuthHelper {

	public static final String TAG = "AuthHelper";

	abstract public int auth(IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator);

	/**
	 * Uses the absolute hash of the tag and adds 20000 to values below 20000. A null tag gives
	 * 0+20000=20000, a hash of 12345 gives 32345, and a hash of 50000 stays 50000.
	 */
	static public long generateCodeId(String tag) {
		int codeId = Math.abs((tag == null) ? 0 : tag.hashCode());
		if (codeId < 20000) {
			codeId += 20000;
		}
		return codeId;
	}

	protected void uploadFailLog(long codeId) {
		// 上报1/100000的日志
		if (random.nextInt(100000) == 0) {
			long endTime = System.currentTimeMillis();
			// The window spans the 24 hours before now: 24*60*60*1000 = 86,400,000 ms. Note that
			// endTime is passed to the upload call before startTime.
			long startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;

			// The server host comes from the "ReportLogServer" config entry, with a built-in
			// default, and is reached over http on port 80.
			String ip = (String) ConfigManager.getInstance().getConfigStore().get("ReportLogServer", "203.0.113.10");
			String serveraddr = "http://" + ip + ":80";

			TraceSender.uploadWithCallback(codeId, serveraddr, null, endTime, startTime, 0, "", "", 0,
					"wns-login-fail", 0, "", null);
		}
	}

	/**
	 * Asks the sign-in service for this app's open id and a refresh token, stores the client
	 * under the uid the decorator gives (the open id without a decorator) and answers the
	 * callback. Returns 0 when signed in, else the service's error code.
	 */
	protected int signIn(SignInService service, WnsLoginService.OauthType type, String tag,
			IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator) {
		long codeId = generateCodeId(tag);
		// A fresh random UUID is generated for each call and passed as the second argument.
		SignInService.Answer answer = service.authorize(Global.getPackageName(), UUID.randomUUID().toString());

		WnsResult.WnsLoginResult result = new WnsResult.WnsLoginResult();
		// On failure the service's code becomes the biz code, and the result's uid and extra stay
		// null.
		if (answer.errCode != SignInService.OK) {
			WnsClientLog.w(tag, "auth failed, code=" + answer.errCode + ", codeId=" + codeId);
			uploadFailLog(codeId);
			result.setBizCode(answer.errCode);
			result.setErrMsg("sign-in failed");
		} else {
			OAuthInfo info = new ConcreteOAuthInfo(type);
			info.setOpenId(answer.openId);
			// The expiry is stored as absolute milliseconds. For example, expiresIn 7200 gives now
			// + 7,200,000.
			info.setRefToken(new OAuthToken(answer.refreshToken, System.currentTimeMillis() + answer.expiresIn * 1000));
			String uid = (decorator == null) ? answer.openId : decorator.getUid(type, answer.openId);
			info.setUid(uid);
			AuthManager.getInstance().addClient(uid, info);
			WnsClientLog.i(tag, "auth succeed, client=" + info.toSimpleString());
			result.setUid(uid);
			result.setExtra(info);
		}

		// The callback is optional; the returned code is the same whether or not one is given.
		if (authCallback != null) {
			authCallback.onLoginFinished(result);
		}
		return answer.errCode;
	}

	/**
	 * Each helper has its own generator, seeded with its construction time.
	 */
	private Random random = new Random(System.currentTimeMillis());
}
