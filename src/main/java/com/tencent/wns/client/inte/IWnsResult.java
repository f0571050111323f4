/*
 * Groups the typed results: every kind shares the four accessors of IWnsBaseResult, and only a
 * transfer (which adds the returned buffer) and a push registration (which adds a wns id) carry
 * more.
 */
package com.tencent.wns.client.inte;

/**
 * Results handed to the app's callbacks. The main code (getWnsCode) is derived from the sub code.
 */
public interface IWnsResult {

	public interface IWnsBaseResult {
		public int getWnsCode();

		public int getWnsSubCode();

		public int getBizCode();

		public String getErrMsg();
	}

	public interface IWnsTransferResult extends IWnsBaseResult {
		public byte[] getBusiBuffer();
	}

	public interface IWnsBindResult extends IWnsBaseResult {
	}

	public interface IWnsUnbindResult extends IWnsBaseResult {
	}

	public interface IWnsRegPushResult extends IWnsBaseResult {
		public long getWnsId();
	}

	public interface IWnsLoginResult extends IWnsBaseResult {
	}
}
