/*
 * Sends a transfer through the inherited sendTransferRequest, packing uid, command, timeout,
 * payload and token into a TransferArgs. A non-null WnsTransferCallback is wrapped in a
 * ResultCallback whose onResponse passes on only the TransferResult. The four-argument sendRequest
 * always throws UnsupportedOperationException, so requests need the overload that takes a uid and
 * a token.
 */
package ralraro.service;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.InternalWnsService;
import com.tencent.wns.ipc.IpcArgs;
import com.tencent.wns.ipc.WnsCallbacks;

public class WnsRequestService extends WnsServiceImpl implements InternalWnsService {
	
	public int sendRequest(String uid, String cmd, int timeout, byte[] buff, byte[] token, final IWnsCallback.WnsTransferCallback callback) {
		final IpcArgs.TransferArgs args = new IpcArgs.TransferArgs();
		args.setUid(uid);
		args.setCommand(cmd);
		args.setTimeout(timeout);
		args.setBusiData(buff);
		args.setToken(token);
		WnsCallbacks.ResultCallback resultCallback = null;
		// A null callback stays null all the way to sendTransferRequest.
		if (callback != null) {
			resultCallback = new WnsCallbacks.ResultCallback() {
				
				@Override
				public void onResponse(IpcArgs.TransferArgs args, IpcArgs.TransferResult result) {
					callback.onTransferFinished(result);
				}
			};
		}
		return sendTransferRequest(args, resultCallback);
	}
	
	@Override
    public int sendRequest(String cmd, int timeout, byte[] buff, final IWnsCallback.WnsTransferCallback callback) {
		throw new UnsupportedOperationException("please use sendRequest(String uid, String cmd, int timeout_ms, byte[] buff, WnsTransferCallback callback) instead");
	}
	
}
