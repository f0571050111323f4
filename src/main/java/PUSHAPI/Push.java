/*
 * Holds a push under tags 0–3. msgList (tag 0) and pushTime (tag 1) are required on read; ackInfo
 * and ackExtra are optional. writeTo skips a null msgList, so a Push from the no-arg constructor
 * cannot be decoded again until msgList is set, even to an empty list.
 */
package PUSHAPI;

import java.util.ArrayList;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: a server push (its messages, its time, and what the ack must carry back).
 */
public final class Push extends JceStruct {
	/**
	 * This prototype list holds one STMsg and is built on the first read, then reused. Its element
	 * tells the reader each entry is an STMsg.
	 */
	static ArrayList<STMsg> cache_msgList;

	public ArrayList<STMsg> msgList;
	public long pushTime;
	/**
	 * ackInfo is the value that PushRsp.content carries back in the ack.
	 */
	public String ackInfo;
	public String ackExtra;

	public Push() {
		this.msgList = null;
		this.pushTime = 0L;
		this.ackInfo = "";
		this.ackExtra = "";
	}

	public Push(final ArrayList<STMsg> msgList, final long pushTime,
			final String ackInfo, final String ackExtra) {
		this.msgList = msgList;
		this.pushTime = pushTime;
		this.ackInfo = ackInfo;
		this.ackExtra = ackExtra;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.msgList) {
			jceOutputStream.write(this.msgList, 0);
		}
		jceOutputStream.write(this.pushTime, 1);
		if (null != this.ackInfo) {
			jceOutputStream.write(this.ackInfo, 2);
		}
		if (null != this.ackExtra) {
			jceOutputStream.write(this.ackExtra, 3);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		if (null == Push.cache_msgList) {
			Push.cache_msgList = new ArrayList<STMsg>();
			Push.cache_msgList.add(new STMsg());
		}
		// The cast is unchecked. Tag 0 is required, so a push with no message list throws here.
		this.msgList = (ArrayList<STMsg>) jceInputStream.read(Push.cache_msgList,
				0, true);
		this.pushTime = jceInputStream.read(this.pushTime, 1, true);
		this.ackInfo = jceInputStream.readString(2, false);
		this.ackExtra = jceInputStream.readString(3, false);
	}
}
