/*
 * Encodes an upload request under tags 0–6. The three strings are written only when non-null; the
 * four numbers are always written. Every field is optional on read, so even an empty encoding
 * decodes into the defaults the instance already holds.
 */
package QMF_LOG;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: a server's request to upload the logs of a time window (milliseconds), with the
 * server address and its backup, the log type, the batch seqNo and a comment.
 */
public final class WnsCmdLogUploadReq extends JceStruct {
	public String serverAddr;
	public String backupAddr;
	/**
	 * startTime and endTime are milliseconds, so a one-hour window has endTime - startTime equal
	 * to 3600000.
	 */
	public long startTime;
	public long endTime;
	public int logType;
	public long seqNo;
	public String comment;

	public WnsCmdLogUploadReq() {
		// These empty strings are still written as tags 0, 1 and 6; only null values are left out.
		this.serverAddr = "";
		this.backupAddr = "";
		this.startTime = 0L;
		this.endTime = 0L;
		this.logType = 0;
		this.seqNo = 0L;
		this.comment = "";
	}

	public WnsCmdLogUploadReq(final String serverAddr, final String backupAddr,
			final long startTime, final long endTime, final int logType,
			final long seqNo, final String comment) {
		this.serverAddr = serverAddr;
		this.backupAddr = backupAddr;
		this.startTime = startTime;
		this.endTime = endTime;
		this.logType = logType;
		this.seqNo = seqNo;
		this.comment = comment;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.serverAddr) {
			jceOutputStream.write(this.serverAddr, 0);
		}
		if (null != this.backupAddr) {
			jceOutputStream.write(this.backupAddr, 1);
		}
		jceOutputStream.write(this.startTime, 2);
		jceOutputStream.write(this.endTime, 3);
		jceOutputStream.write(this.logType, 4);
		jceOutputStream.write(this.seqNo, 5);
		if (null != this.comment) {
			jceOutputStream.write(this.comment, 6);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.serverAddr = jceInputStream.readString(0, false);
		this.backupAddr = jceInputStream.readString(1, false);
		// A missing time keeps the prior value, 0 for a new instance. A request with neither tag 2
		// nor tag 3 therefore reads as the window from 0 to 0.
		this.startTime = jceInputStream.read(this.startTime, 2, false);
		this.endTime = jceInputStream.read(this.endTime, 3, false);
		this.logType = jceInputStream.read(this.logType, 4, false);
		this.seqNo = jceInputStream.read(this.seqNo, 5, false);
		this.comment = jceInputStream.readString(6, false);
	}
}
