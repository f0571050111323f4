/*
 * Exposes two layers of outcome: the channel's main and sub codes with its message, and the HTTP
 * status, headers and body.
 */
package com.tencent.wns.client.inte;

import java.util.Map;

/**
 * The answer to a WnsAsyncHttpRequest: the channel's codes and the HTTP response it carried.
 */
public interface WnsAsyncHttpResponse {

	public int getWnsCode();

	public int getWnsSubCode();

	public int getHttpResponseCode();

	public int getContentLength();

	public byte[] getContent();

	public String getWnsMessage();

	public String getHeaderField(String name);

	public Map getHeaderFields();
}
