/*
 * Acknowledges a received push under wnscloud.pushrsp with needAck turned off. The body carries
 * the message id and content from PushPayload, the on/off flag as 1 or 0, and the push token.
 * Responses and failures are only logged.
 */
package ralraro.request;

import PUSHAPI.PushRsp;

import CYTARO.QmfDownstream;

import ralraro.log.Log2;
import ralraro.proto.WupCodec;

public class PushResponseAck extends Request {

	String pushToken = null;

	boolean onOffFlag = false;

	PushPayload payload = null;
	

	/**
	 * Holds the message id and content. The outer class reads both private fields directly.
	 */
	public static class PushPayload {
		private long msgId = 0;
		private String content = "";

		public PushPayload(long msgId, String content) {
			this.setMsgId(msgId);
			this.setContent(content);
		}

		public void setMsgId(long msgId) {
			this.msgId = msgId;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}

	public PushResponseAck(long uin, PushPayload payload, String pushToken, boolean onOffFlag) {
		super(uin);
		setNeedAck(false);
		this.setCmd("wnscloud.pushrsp");
		this.payload = payload;
		this.onOffFlag = onOffFlag;
		this.pushToken = pushToken;
	}

	@Override
	void onDownstream(QmfDownstream downStream) {
		
		Log2.info("PushResponseAck", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "requestSuccess");


	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Log2.error("PushResponseAck", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "requestFailed errCode = " + errCode);

	}

	@Override
	byte[] buildBusiData() {
		// payload must be non-null when the body is built, because its fields are read without a
		// check.
		PushRsp rsp = new PushRsp(payload.msgId, payload.content, (byte) (onOffFlag ? 1: 0x00), pushToken);
		return WupCodec.encode(rsp);
	}


}
