/*
 * Sends wnscloud.ping with no business body and supplies its own fixed ping packet. Success does
 * nothing. Only failures reach the listener, and the log line adds the message from WnsError.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import com.tencent.wns.client.data.WnsError;

import ralraro.log.Log2;

/**
 * Ping心跳请求
 * 
 */
public class PingRequest extends Request {


	public PingRequest(long uin) {
		super(uin);
		this.setCmd("wnscloud.ping");
	}

	@Override
	byte[] buildBusiData() {

		return null;
	}

	@Override
	public byte[] buildPingPacket(long uin, boolean isAck) {
	    // The same fixed bytes are returned on every call; uin and isAck do not change them.
	    return new byte[] { 'w', 'n', 's', 0x00, 0x00, 0x00, 0x00, 0x20, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
	                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	}

	@Override
	void onDownstream(QmfDownstream downStream) {

	}

	@Override
	void onFailure(int errCode, String errMsg) {

		String cmd = getCmd();
		Log2.error("PingRequest",
				 String.format("[S:%d] ", getSeqNo()) + String.format("[C:%s] ", cmd) + "requestFailed errCode = " + errCode
						+ WnsError.getErrorMessage(errCode));

		if (null != listener) {
			listener.onError(this.getRequestId(), errCode, errMsg);
		}

	}


}
