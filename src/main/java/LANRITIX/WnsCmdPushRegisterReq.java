/*
 * Holds a push-registration request as a Jce struct and converts it to and from the tagged wire
 * form. writeTo emits tags 0 through 12 in order, skipping each reference field that is null.
 * readFrom reads the same tags back, all of them as optional. The two byte-array templates are
 * built once in the static block at class load and shared by all instances.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdPushRegisterReq extends JceStruct {
	public String account;
	public String pushGroup;
	/**
	 * Shared one-byte templates, filled in by the static block at class load and passed to the
	 * stream when reading tags 0 and 1.
	 */
	static byte[] cache_data;
	static byte[] cache_extra;
	public byte[] data;
	public byte[] extra;
	public boolean needAck;
	public boolean persist;
	public short subCmd;
	public short cmdType;
	public String bizKey;
	public int msgType;
	public String topic;
	public short priority;
	public String deviceToken;

	/**
	 * Unlike most fields, needAck and persist default to true and msgType to 1. data and extra
	 * start null, so writeTo leaves tags 0 and 1 out until they are set.
	 */
	public WnsCmdPushRegisterReq() {
		this.data = null;
		this.extra = null;
		this.needAck = true;
		this.persist = true;
		this.subCmd = 0;
		this.cmdType = 0;
		this.bizKey = "";
		this.msgType = 1;
		this.topic = "";
		this.priority = 0;
		this.deviceToken = "";
		this.account = "";
		this.pushGroup = "";
	}

	/**
	 * Stores each argument as given; a null string or array only makes writeTo skip that tag.
	 */
	public WnsCmdPushRegisterReq(final byte[] data, final byte[] extra,
			final boolean needAck, final boolean persist, final short subCmd,
			final short cmdType, final String bizKey, final int msgType,
			final String topic, final short priority,
			final String deviceToken, final String account,
			final String pushGroup) {
		this.data = data;
		this.extra = extra;
		this.needAck = needAck;
		this.persist = persist;
		this.subCmd = subCmd;
		this.cmdType = cmdType;
		this.bizKey = bizKey;
		this.msgType = msgType;
		this.topic = topic;
		this.priority = priority;
		this.deviceToken = deviceToken;
		this.account = account;
		this.pushGroup = pushGroup;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		// Null checks guard only the reference fields; the booleans, shorts and msgType are
		// written on every call.
		if (null != this.data) {
			jceOutputStream.write(this.data, 0);
		}
		if (null != this.extra) {
			jceOutputStream.write(this.extra, 1);
		}
		jceOutputStream.write(this.needAck, 2);
		jceOutputStream.write(this.persist, 3);
		jceOutputStream.write(this.subCmd, 4);
		jceOutputStream.write(this.cmdType, 5);
		if (null != this.bizKey) {
			jceOutputStream.write(this.bizKey, 6);
		}
		jceOutputStream.write(this.msgType, 7);
		if (null != this.topic) {
			jceOutputStream.write(this.topic, 8);
		}
		jceOutputStream.write(this.priority, 9);
		if (null != this.deviceToken) {
			jceOutputStream.write(this.deviceToken, 10);
		}
		if (null != this.account) {
			jceOutputStream.write(this.account, 11);
		}
		if (null != this.pushGroup) {
			jceOutputStream.write(this.pushGroup, 12);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		// Every tag is read as optional, so a stream lacking one does not fail the read; each
		// primitive read is passed the current field value with its tag.
		this.data = jceInputStream.read(WnsCmdPushRegisterReq.cache_data, 0,
				false);
		this.extra = jceInputStream.read(WnsCmdPushRegisterReq.cache_extra, 1,
				false);
		this.needAck = jceInputStream.read(this.needAck, 2, false);

		this.persist = jceInputStream.read(this.persist, 3, false);

		this.subCmd = jceInputStream.read(this.subCmd, 4, false);

		this.cmdType = jceInputStream.read(this.cmdType, 5, false);

		this.bizKey = jceInputStream.readString(6, false);
		this.msgType = jceInputStream.read(this.msgType, 7, false);

		this.topic = jceInputStream.readString(8, false);

		this.priority = jceInputStream.read(this.priority, 9, false);

		this.deviceToken = jceInputStream.readString(10, false);

		this.account = jceInputStream.readString(11, false);

		this.pushGroup = jceInputStream.readString(12, false);

	}

	static {
		(WnsCmdPushRegisterReq.cache_data = new byte[1])[0] = 0;
		(WnsCmdPushRegisterReq.cache_extra = new byte[1])[0] = 0;
	}
}
