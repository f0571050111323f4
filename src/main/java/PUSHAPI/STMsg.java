/*
 * Encodes one message under tags 0–4. addTime and flag are always written; cmd, data and msgTag
 * are written only when non-null. Only addTime is required on read, so an encoding without the
 * other fields decodes, and they keep their current values.
 */
package PUSHAPI;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: one pushed message. Bit 0 of flag lets it past the push-time deduplication.
 */
public final class STMsg extends JceStruct {
	/**
	 * This one-byte array only selects the byte-array overload of read.
	 */
	static byte[] cache_data;

	public long addTime;
	public String cmd;
	/**
	 * flag is tested bit by bit. For example, flag 3 has bit 0 set (3 & 1 == 1), while flag 2 does
	 * not (2 & 1 == 0).
	 */
	public int flag;
	public byte[] data;
	public String msgTag;

	public STMsg() {
		this.addTime = 0L;
		this.cmd = "";
		this.flag = 0;
		this.data = null;
		this.msgTag = "";
	}

	public STMsg(final long addTime, final String cmd, final int flag,
			final byte[] data, final String msgTag) {
		this.addTime = addTime;
		this.cmd = cmd;
		this.flag = flag;
		this.data = data;
		this.msgTag = msgTag;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.addTime, 0);
		if (null != this.cmd) {
			jceOutputStream.write(this.cmd, 1);
		}
		jceOutputStream.write(this.flag, 2);
		if (null != this.data) {
			jceOutputStream.write(this.data, 3);
		}
		if (null != this.msgTag) {
			jceOutputStream.write(this.msgTag, 4);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.addTime = jceInputStream.read(this.addTime, 0, true);
		this.cmd = jceInputStream.readString(1, false);
		// A message without tag 2 keeps the flag it held, which is 0 for a new instance, so bit 0
		// is clear.
		this.flag = jceInputStream.read(this.flag, 2, false);
		this.data = jceInputStream.read(STMsg.cache_data, 3, false);
		this.msgTag = jceInputStream.readString(4, false);
	}

	static {
		(STMsg.cache_data = new byte[1])[0] = 0;
	}
}
