/*
 * Builds the handshake body from the redirect flag and the connection info (ipPrinciple, apnType,
 * background) and reports the outcome under wnscloud.internal.handshake. On a response the
 * listener gets the raw downstream first; the body is then decoded only to describe the first
 * redirect address in the report. On failure the listener gets the error. Code 526 also adds
 * WupCodec's last error to the report and saves and flushes the configuration.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import LANRITIX.SdkConnMgrInfo;
import LANRITIX.WnsCmdHandShakeReq;
import LANRITIX.WnsCmdHandShakeRsp;
import LANRITIX.WnsIpInfo;

import ralraro.buffer.ByteCodec;
import ralraro.crypto.AbstractCipher;
import ralraro.crypto.ZeroKeyCipher;
import ralraro.config.NetworkType;
import ralraro.log.Log2;
import ralraro.params.ConfigManager;
import ralraro.proto.WupCodec;

public class HandShakeRequest extends Request {

	boolean needRedirect = false;
	private byte ipPrinciple = 4;
	private byte apnType = NetworkType.Unknown.getCode();
	private byte background = 0;

	public HandShakeRequest(long uin, boolean redirect, ResponseCallback listener, byte ipPrinciple, byte apn, byte background) {
		super(uin);
		setCmd("wnscloud.handshake");
		setCallback(listener);
		needRedirect = redirect;
		this.ipPrinciple = ipPrinciple;
		this.apnType = apn;
		this.background = background;
	}

	@Override
	void onDownstream(QmfDownstream downStream) {
		if (null == downStream) {
			return;
		}

		Log2.info("HandShakeRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "HandShakeRequest success");

		if (null != listener) {
			// The listener receives the whole downstream before any decoding, so a body that fails
			// to decode still counts as success for the caller.
			listener.onResult(this.getRequestId(), 0, downStream, false);
		}

		byte[] busiBuffer = downStream.busiBuff;
		if (null != busiBuffer && 0 < busiBuffer.length) {
			WnsCmdHandShakeRsp handShakeRsp = (WnsCmdHandShakeRsp) WupCodec.decode(WnsCmdHandShakeRsp.class, busiBuffer);
			if (null != handShakeRsp && handShakeRsp.ipList != null && handShakeRsp.ipList.size() > 0) {
				// Only the first entry is reported. Field a is turned into dotted text through
				// intToIp and ipToString, and field b is logged as the port.
				WnsIpInfo dst = handShakeRsp.ipList.get(0);
				reportInternal("wnscloud.internal.handshake", downStream, "need redirect ip = " + ByteCodec.ipToString(ByteCodec.intToIp(dst.a))
						+ ",port = " + dst.b);
			} else {
				reportInternal("wnscloud.internal.handshake", downStream, "no need redirect");
			}
		} else {
			reportInternal("wnscloud.internal.handshake", downStream, "no need redirect");
		}

	}

	@Override
	protected AbstractCipher createCipher() {
		return new ZeroKeyCipher();
	}

	byte[] buildBusiData() {
		Log2.info("HandShakeRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "getBusiData needRedirect = "
				+ needRedirect + ",ipPrinciple = " + ipPrinciple + ",apnType =" + apnType + ",isBackground = " + background);
		// The boolean is sent as an int, 1 or 0.
		WnsCmdHandShakeReq handShakeReq = new WnsCmdHandShakeReq(needRedirect ? 1 : 0, new SdkConnMgrInfo(ipPrinciple, apnType, background));

		return WupCodec.encode(handShakeReq);
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Log2.error("HandShakeRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "HandShakeRequest Failed errCode = "
				+ errCode);

		if (null != listener) {
			listener.onError(this.getRequestId(), errCode, errMsg);
		}

		// For 526 the last codec error is taken and attached, then the configuration is saved and
		// flushed. Other codes get the plain message.
		if (errCode == 526) {
			reportInternal("wnscloud.internal.handshake", errCode, "no need redirect" + " current errMessage = "
					+ WupCodec.takeLastError());
			ConfigManager.getInstance().save();
			ConfigManager.getInstance().flush();
		} else {
			reportInternal("wnscloud.internal.handshake", errCode, "no need redirect");
		}
	}

}
