package com.tencent.wns.client.login;

import ralraro.config.ConfigManager;
import ralraro.upload.TraceSender;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.login.inte.WnsLoginService;

import java.util.Random;

public abstract class AuthHelper {

	public static final String TAG = "AuthHelper";

	abstract public int auth(IWnsCallback.WnsLoginCallback authCallback, WnsLoginService.IBizFunction decorator);

	/**
	 * A null tag gives 20000. Hashes below 20000 are raised by 20000, e.g. 150 becomes 20150.
	 * Math.abs leaves Integer.MIN_VALUE negative, so that hash yields Integer.MIN_VALUE + 20000.
	 */
	static public long generateCodeId(String tag) {
		int codeId = Math.abs((tag == null) ? 0 : tag.hashCode());
		if (codeId < 20000) {
			codeId += 20000;
		}
		return codeId;
	}

	/**
	 * About one call in 100000 uploads the last 24 hours of logs (86,400,000 ms), sent to the
	 * configured report server on port 80.
	 */
	protected void uploadFailLog(long codeId) {
		// 上报1/100000的日志
		if (random.nextInt(100000) == 0) {
			long endTime = System.currentTimeMillis();
			long startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;

			String ip = (String) ConfigManager.getInstance().getConfigStore().get("ReportLogServer", "203.0.113.10");
			String serveraddr = "http://" + ip + ":80";

			TraceSender.uploadWithCallback(codeId, serveraddr, null, endTime, startTime, 0, "", "", 0,
					"wns-login-fail", 0, "", null);
		}
	}

	private Random random = new Random(System.currentTimeMillis());
}
