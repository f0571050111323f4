/*
 * Encodes a push ack. msgId (tag 0) and onOff (tag 2) are always written; content (tag 1) and
 * pushToken (tag 3) are written only when non-null. Only msgId is required on read, so an ack with
 * just tag 0 decodes, and the other fields keep their current values.
 */
package PUSHAPI;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the push ack. msgId is the push time, content the push's ackInfo, onOff 1 or 0.
 */
public final class PushRsp extends JceStruct {
	/**
	 * msgId is a long, the same type as Push.pushTime, so the push time passes through without
	 * narrowing.
	 */
	public long msgId;
	public String content;
	/**
	 * onOff is a byte, and the no-arg constructor starts it at 0.
	 */
	public byte onOff;
	public String pushToken;

	public PushRsp() {
		this.msgId = 0L;
		this.content = "";
		this.onOff = 0;
		this.pushToken = "";
	}

	public PushRsp(final long msgId, final String content, final byte onOff,
			final String pushToken) {
		this.msgId = msgId;
		this.content = content;
		this.onOff = onOff;
		this.pushToken = pushToken;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.msgId, 0);
		if (null != this.content) {
			jceOutputStream.write(this.content, 1);
		}
		jceOutputStream.write(this.onOff, 2);
		if (null != this.pushToken) {
			jceOutputStream.write(this.pushToken, 3);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.msgId = jceInputStream.read(this.msgId, 0, true);
		this.content = jceInputStream.readString(1, false);
		this.onOff = jceInputStream.read(this.onOff, 2, false);
		this.pushToken = jceInputStream.readString(3, false);
	}
}
