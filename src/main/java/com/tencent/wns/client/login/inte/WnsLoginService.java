/*
 * Declares the sign-in types and the callback through which the app maps an open id to its own
 * user id.
 */
package com.tencent.wns.client.login.inte;

/**
 * Types of the third-party sign-in.
 */
public interface WnsLoginService {

	/**
	 * The ordinal is persisted with each stored client (OAuthInfo.toString), so the order is
	 * fixed.
	 */
	public enum OauthType {
		WECHAT_OAUTH,
		QQ_OAUTH;

		public static OauthType fromOrdinal(int ordinal) {
			// An ordinal outside 0 to 1 throws ArrayIndexOutOfBoundsException.
			return values()[ordinal];
		}
	}

	/**
	 * The app's part of a sign-in: gives the app's user id for the open id the sign-in service
	 * answered. The stored client is kept under that uid.
	 */
	public interface IBizFunction {
		public String getUid(OauthType type, String openId);
	}
}
