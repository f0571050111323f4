/*
 * Hands out the shared service objects. getThirdPartyWnsService returns what thirdPartyHolder
 * gives, created as a WnsServiceImpl. getInternalWnsService returns what internalHolder gives,
 * created as a WnsRequestService. Each holder's create override is what builds the concrete
 * object.
 */
package com.tencent.wns.client.inte;

import ralraro.service.WnsRequestService;
import ralraro.service.WnsServiceImpl;

import com.tencent.base.util.Singleton;

/**
 * 对外接口的生成工厂
 * 
 */
public class WnsClientFactory {

	/**
	 * 获得第三方接口的WnsService
	 * 
	 * @return WnsService
	 */
	public static WnsService getThirdPartyWnsService() {
		return thirdPartyHolder.get();
	}

	/**
	 * 获得内部接口的InternalWnsService
	 * 
	 * @return InternalWnsService
	 */
	public static InternalWnsService getInternalWnsService() {
		return internalHolder.get();
	}

	private static final Singleton<WnsService> thirdPartyHolder = new Singleton<WnsService>() {

		@Override
		protected WnsService create() {
			return new WnsServiceImpl();
		}
	};

	private static final Singleton<InternalWnsService> internalHolder = new Singleton<InternalWnsService>() {

		@Override
		protected InternalWnsService create() {
			return new WnsRequestService();
		}
	};
}
