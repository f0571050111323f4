/*
 * Adds one sendRequest overload whose uid and token arguments sit around the usual command,
 * timeout and buffer, before the callback.
 */
package com.tencent.wns.client.inte;

/**
 * The internal interface: a full WnsService that can also send a request on behalf of a user id
 * with its token.
 */
public interface InternalWnsService extends WnsService {

	public int sendRequest(String uid, String cmd, int timeout, byte[] buff, byte[] token, IWnsCallback.WnsTransferCallback callback);
}
