/*
 * Sends a log buffer supplied by the caller, unchanged, as the body under wnscloud.reportlog, with
 * persist and needAck chosen by the caller. Both outcomes are only logged and no listener is
 * called.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import ralraro.log.Log2;

/**
 * 日志上报请求
 * 
 */
public class LogReportRequest extends Request {

	byte[] busiData = null;

	public LogReportRequest(long uin, byte[] buffer, boolean persist, boolean needAck) {
		super(uin);
		this.setPersist(persist);
		this.setNeedAck(needAck);
		this.setCmd("wnscloud.reportlog");
		busiData = buffer;
	}

	@Override
	void onDownstream(QmfDownstream downStream) {

		Log2.info("LogReportRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "LogReportRequest success");
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Log2.error("LogReportRequest", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "LogReportRequest Failed errCode = "
				+ errCode);
	}

	@Override
	byte[] buildBusiData() {
		// Returns the constructor's array itself, so later changes the caller makes to it show up
		// in the sent body.
		return busiData;
	}
}
