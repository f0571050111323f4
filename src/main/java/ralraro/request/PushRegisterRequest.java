/*
 * Registers for push under wnscloud.push.register, or the anonymous command for account 999. It
 * sends the on/off switch, flag, scene and the two device push ids along with BizGlobals.appKey.
 * The listener hears of success only when the response body is non-empty, and hears of every
 * failure through onError.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import LANRITIX.WnsCmdPushRegisterReq;

import ralraro.bizservant.BizGlobals;
import ralraro.log.Log2;
import ralraro.proto.WupCodec;

/**
 * 推送请求
 * 
 * 
 */
public class PushRegisterRequest extends Request {
	public boolean onOff = true;
	public int flag = 1;
	private short scene = 0;
	

	public String xiaomiId;
	public String huaweiId;

	public PushRegisterRequest(long uin, boolean onOff, int flag, byte[] busiData, short scene, String uid, String xiaomiId, String huaweiId) {
		super(uin);
		// The account id 999 (the anonymous account) selects the anonymous register command.
		this.setCmd(uin == 999L ? "wnscloud.anony.register" : "wnscloud.push.register");
		this.onOff = onOff;
		this.flag = flag;
		this.scene = scene;
		this.uid = uid;
		this.xiaomiId = xiaomiId;
		this.huaweiId = huaweiId;
		Log2.info("PushRegisterRequest", "PUSH-REGISTER init, with ON-OFF = " + this.onOff + " & flag = " + flag + ",scene=" + scene);
	}

	@Override
	void onDownstream(QmfDownstream downStream) {
		if (null == downStream) {
			return;
		}

		Log2.info("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "PushRegisterRequest Success");

		// An empty body counts as success in the log but produces no onResult call.
		if (null != downStream.busiBuff && 0 < downStream.busiBuff.length) {
			if (null != listener) {
				listener.onResult(this.getRequestId(), 0, downStream, false);
			}
		}
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Log2.error("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "PUSH-REGISTER Request Failed errCode = "
				+ errCode);

		if (null != listener) {
			listener.onError(this.getRequestId(), errCode, errMsg);
		}
	}

	@Override
	byte[] buildBusiData() {
		Log2.info("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo())
				+ "PUSH-REGISTER buildBusiData" + ",anonyId=" + this.anonyId + ",xiaomiId=" + xiaomiId + ",huaweiId=" + huaweiId);
		// appKey fills both the byte field and a string field. The numeric fields are sent as zero
		// and several string fields as empty.
		WnsCmdPushRegisterReq pushRegisterReq = new WnsCmdPushRegisterReq(BizGlobals.appKey.getBytes(), null, onOff, false, (short) 0, (short) 0, BizGlobals.appKey, flag, "",
				scene, "", xiaomiId, huaweiId);
		byte[] busiBuffer = WupCodec.encode(pushRegisterReq);
		// An empty encoding is replaced by a one-byte array, so this method never returns an empty
		// body.
		if (busiBuffer.length == 0) {
			return new byte[] { 0x20 };
		}
		return busiBuffer;
	}
}
