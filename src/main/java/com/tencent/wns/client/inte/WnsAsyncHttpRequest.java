/*
 * Describes a request that is configured through its setters and output stream and then sent by
 * execute, which does not wait; the reply is handed to the Listener as a WnsAsyncHttpResponse.
 */
package com.tencent.wns.client.inte;

import java.io.OutputStream;

/**
 * An HTTP request sent through the channel without blocking; the answer comes to its Listener.
 */
public interface WnsAsyncHttpRequest {

	public interface Listener {
		public void onResponse(WnsAsyncHttpResponse response);
	}

	public void setTimeout(int timeoutMs);

	public void addRequestProperty(String field, String value);

	public String getRequestProperty(String field);

	public int getRequestMethod();

	public OutputStream getOutputStream();

	public void setParams(String name, String value);

	/** Sends the request; the result is the request id, or -1 when it could not be sent. */
	public int execute(Listener listener);
}
