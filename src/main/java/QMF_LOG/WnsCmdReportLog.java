/*
 * Serializes and parses one log-report record in the Jce tagged format. writeTo emits tags 0 to 10
 * in ascending order and readFrom reads them back in the same order, so the tag numbers are the
 * contract with the peer and must not change. Object fields that are null are left out of the
 * output, while the three primitives and any non-null strings are always written.
 */
package QMF_LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: one log upload post (its chunks, what they belong to, and the batch timestamp in
 * seconds).
 */
public final class WnsCmdReportLog extends JceStruct {
	/**
	 * Shared prototypes, built lazily on the first readFrom; the Jce reader is handed them to
	 * learn the element types of tag 0 (a list holding one LogInfo) and tag 3 (a String-to-String
	 * map holding one empty entry).
	 */
	static ArrayList<LogInfo> cache_logInfos;
	static Map<String, String> cache_extraInfo;

	public ArrayList<LogInfo> logInfos;
	public int reportType;
	public int logInfoCount;
	public Map<String, String> extraInfo;
	public String encodedExtraInfo;
	public String bizType;
	public String bizKey;
	public String bizTag;
	public int fileLength;
	public String comment;
	public long timestamp;

	/**
	 * Lists and maps start null, so a default instance writes no tag 0 or 3; the strings start
	 * empty, so tags 4 to 7 and 9 are still written.
	 */
	public WnsCmdReportLog() {
		this.logInfos = null;
		this.reportType = 0;
		this.logInfoCount = 0;
		this.extraInfo = null;
		this.encodedExtraInfo = "";
		this.bizType = "";
		this.bizKey = "";
		this.bizTag = "";
		this.fileLength = 0;
		this.comment = "";
		this.timestamp = 0L;
	}

	public WnsCmdReportLog(final ArrayList<LogInfo> logInfos,
			final int reportType, final int logInfoCount,
			final Map<String, String> extraInfo, final String encodedExtraInfo,
			final String bizType, final String bizKey, final String bizTag,
			final int fileLength, final String comment, final long timestamp) {
		this.logInfos = logInfos;
		this.reportType = reportType;
		this.logInfoCount = logInfoCount;
		this.extraInfo = extraInfo;
		this.encodedExtraInfo = encodedExtraInfo;
		this.bizType = bizType;
		this.bizKey = bizKey;
		this.bizTag = bizTag;
		this.fileLength = fileLength;
		this.comment = comment;
		this.timestamp = timestamp;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.logInfos) {
			jceOutputStream.write(this.logInfos, 0);
		}
		jceOutputStream.write(this.reportType, 1);
		jceOutputStream.write(this.logInfoCount, 2);
		if (null != this.extraInfo) {
			jceOutputStream.write(this.extraInfo, 3);
		}
		if (null != this.encodedExtraInfo) {
			jceOutputStream.write(this.encodedExtraInfo, 4);
		}
		if (null != this.bizType) {
			jceOutputStream.write(this.bizType, 5);
		}
		if (null != this.bizKey) {
			jceOutputStream.write(this.bizKey, 6);
		}
		if (null != this.bizTag) {
			jceOutputStream.write(this.bizTag, 7);
		}
		jceOutputStream.write(this.fileLength, 8);
		if (null != this.comment) {
			jceOutputStream.write(this.comment, 9);
		}
		jceOutputStream.write(this.timestamp, 10);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		// Checking for null first means the prototype is created once and then reused by every
		// instance.
		if (null == WnsCmdReportLog.cache_logInfos) {
			WnsCmdReportLog.cache_logInfos = new ArrayList<LogInfo>();
			WnsCmdReportLog.cache_logInfos.add(new LogInfo());
		}
		this.logInfos = (ArrayList<LogInfo>) jceInputStream.read(
				WnsCmdReportLog.cache_logInfos, 0, false);
		// Tags 1 and 2 are read as required (the true argument); every other tag is optional, and
		// each primitive read is given the field's current value as its default.
		this.reportType = jceInputStream.read(this.reportType, 1, true);
		this.logInfoCount = jceInputStream.read(this.logInfoCount, 2, true);
		if (null == WnsCmdReportLog.cache_extraInfo) {
			WnsCmdReportLog.cache_extraInfo = new HashMap<String, String>();
			WnsCmdReportLog.cache_extraInfo.put("", "");
		}
		this.extraInfo = (Map<String, String>) jceInputStream.read(
				WnsCmdReportLog.cache_extraInfo, 3, false);
		this.encodedExtraInfo = jceInputStream.readString(4, false);
		this.bizType = jceInputStream.readString(5, false);
		this.bizKey = jceInputStream.readString(6, false);
		this.bizTag = jceInputStream.readString(7, false);
		this.fileLength = jceInputStream.read(this.fileLength, 8, false);
		this.comment = jceInputStream.readString(9, false);
		this.timestamp = jceInputStream.read(this.timestamp, 10, false);
	}
}
