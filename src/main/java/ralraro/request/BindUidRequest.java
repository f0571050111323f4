/*
 * Sends a bind command with an empty body and records its life in TraceLog under the request's
 * sequence number. The constructor opens the trace entry, and describe, onDownstream and onFailure
 * append to it. A response reports code 0 through the listener's onResult. A failure forwards its
 * error code and message to onError.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import ralraro.log.Log2;
import ralraro.log.TraceLog;

public class BindUidRequest extends Request {

	public BindUidRequest(long uin, String uid, String cmd, int timeout) {
		super(uin);
		setCmd(cmd);
		this.uid = uid;
		setTimeout(timeout);

		// Opens the trace entry that later appends write to. It reads super.timeout after
		// setTimeout, so the logged value is the one just set.
		TraceLog.getInstance().begin(getSeqNo(), "seq=" + getSeqNo() + ",cmd=" + cmd + ",timeout=" + super.timeout + ",", true);
	}

	@Override
	void onDownstream(QmfDownstream downStream) {
		// A null response ends here without a trace result or a listener call.
		if (null == downStream) {
			return;
		}

		Log2.info(
				"BindUidRequest",
				String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "BindUidRequest" + " Success  ,cmd="
						+ getCmd());
		TraceLog.getInstance().append(getSeqNo(), ", Result[WnsCode=" + downStream.wnsCode + ", bizCode=" + downStream.bizCode + ",errMs=" + downStream.errMsg + "]");

		if (null != listener) {
			listener.onResult(this.getRequestId(), 0, null, false);
		}
	}

	@Override
	void onFailure(int errorCode, String errMsg) {
		Log2.error(
				"BindUidRequest",
				String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "BindUidRequest" + " Request Failed errCode = "
						+ errorCode + ", cmd=" + getCmd());
		TraceLog.getInstance().append(getSeqNo(), ", Result[requestFailed errCode =" + errorCode + ", errMsg=" + errMsg + "]");

		if (null != listener) {
			listener.onError(this.getRequestId(), errorCode, errMsg);
		}
	}

	@Override
	byte[] buildBusiData() {
		Log2.info("BindUidRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "BindUidRequest"
				+ " buildBusiData ,cmd=" + getCmd());

		return new byte[0];
	}

	@Override
	public String describe() {
		String desc = super.describe();
		TraceLog.getInstance().append(getSeqNo(), desc);
		return desc;
	}
}
