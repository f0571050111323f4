/*
 * Results passed to login callbacks. The base class holds a WNS sub-code, a business code and a
 * message, and it derives the main WNS code from the sub-code. The login result adds a uid and an
 * untyped extra. On success, AuthHelper.signIn stores the OAuthInfo in that extra.
 */
package com.tencent.wns.client.login;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsResult;

public final class WnsResult {
	public static class WnsBaseResult implements IWnsResult.IWnsBaseResult {

		@Override
		public int getWnsCode() {
			// Recomputed on each call from the stored sub-code by WnsError.
			return WnsError.convertToMainErrorCode(wnsSubCode);
		}

		@Override
		public int getWnsSubCode() {
			return wnsSubCode;
		}

		@Override
		public int getBizCode() {
			return bizCode;
		}

		@Override
		public String getErrMsg() {
			return errMsg;
		}

		/**
		 * Despite its name, this setter stores the sub-code; getWnsCode returns the converted main
		 * code, not this value.
		 */
		public void setWnsCode(int wnsSubCode) {
			this.wnsSubCode = wnsSubCode;
		}

		public void setBizCode(int bizCode) {
			this.bizCode = bizCode;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		private int wnsSubCode;
		private int bizCode;
		private String errMsg;
	}

	public static final class WnsLoginResult extends WnsBaseResult implements IWnsResult.IWnsLoginResult {

		public String getUid() {
			return uid;
		}

		public Object getExtra() {
			return extra;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public void setExtra(Object extra) {
			this.extra = extra;
		}

		private String uid;
		private Object extra;
	}
}
