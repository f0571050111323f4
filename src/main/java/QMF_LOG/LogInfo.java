/*
 * Encodes one log chunk under tags 0–6. logId, logLevel, logFlag and logType are always written
 * and required on read. logTag and data are written only when non-null. offset is always written
 * but is optional on read.
 */
package QMF_LOG;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: one chunk of a log file; offset is where the chunk starts in the file.
 */
public final class LogInfo extends JceStruct {
	/**
	 * This one-byte array only selects the byte-array overload of read.
	 */
	static byte[] cache_data;

	public long logId;
	public int logLevel;
	public int logFlag;
	public int logType;
	public String logTag;
	public byte[] data;
	/**
	 * offset is an int, so a chunk can start at most 2147483647 bytes into a file.
	 */
	public int offset;

	public LogInfo() {
		this.logId = 0L;
		this.logLevel = 0;
		this.logFlag = 0;
		this.logType = 0;
		this.logTag = "";
		this.data = null;
		this.offset = 0;
	}

	public LogInfo(final long logId, final int logLevel, final int logFlag,
			final int logType, final String logTag, final byte[] data,
			final int offset) {
		this.logId = logId;
		this.logLevel = logLevel;
		this.logFlag = logFlag;
		this.logType = logType;
		this.logTag = logTag;
		this.data = data;
		this.offset = offset;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.logId, 0);
		jceOutputStream.write(this.logLevel, 1);
		jceOutputStream.write(this.logFlag, 2);
		jceOutputStream.write(this.logType, 3);
		if (null != this.logTag) {
			jceOutputStream.write(this.logTag, 4);
		}
		if (null != this.data) {
			jceOutputStream.write(this.data, 5);
		}
		jceOutputStream.write(this.offset, 6);
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.logId = jceInputStream.read(this.logId, 0, true);
		this.logLevel = jceInputStream.read(this.logLevel, 1, true);
		this.logFlag = jceInputStream.read(this.logFlag, 2, true);
		this.logType = jceInputStream.read(this.logType, 3, true);
		this.logTag = jceInputStream.readString(4, false);
		this.data = jceInputStream.read(LogInfo.cache_data, 5, false);
		// A chunk without tag 6 keeps the offset the instance held, 0 for a new one, so it reads
		// as the start of the file.
		this.offset = jceInputStream.read(this.offset, 6, false);
	}

	static {
		(LogInfo.cache_data = new byte[1])[0] = 0;
	}
}
