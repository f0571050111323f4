/*
 * Holds one push message (a timestamp, a byte payload and a tag) and carries arrays of them
 * through Android Intent extras. The writers set "push.count", a "push.type" of 1 and, for each
 * item, keys made of a prefix plus the decimal index. fromIntent reads the same keys back.
 * Instances come only from create, which stamps the current time.
 */
package com.tencent.wns.client.data;

import android.content.Intent;

/**
 * Push数据
 * 
 */
public final class PushData {

	/**
	 * A missing count gives 0 and an empty array. Item 2 is read from "push.time2", "push.data2"
	 * and "push.msgtag2". An absent time becomes 0, which replaces create's timestamp, and an
	 * absent data or tag becomes null.
	 */
	public static PushData[] fromIntent(Intent intent) {
		PushData[] result = null;
		int count = intent.getIntExtra("push.count", 0);
		result = new PushData[count];
		for (int i = 0; i < count; ++i) {
			String num = String.valueOf(i);
			PushData pd = create();
			pd.setTime(intent.getLongExtra("push.time" + num, 0));
			pd.setData(intent.getByteArrayExtra("push.data" + num));
			pd.setMsgTag(intent.getStringExtra("push.msgtag" + num));
			result[i] = pd;
		}
		return result;
	}

	/**
	 * Writes the single item as index 0 with a count of 1, so fromIntent rebuilds a one-element
	 * array.
	 */
	public static void toIntent(Intent intent, PushData data) {
		intent.putExtra("push.count", 1);
		intent.putExtra("push.type", 1);
		intent.putExtra("push.time" + "0", data.getTime());
		intent.putExtra("push.data" + "0", data.getData());
		intent.putExtra("push.msgtag" + "0", data.getMsgTag());
	}

	/**
	 * A null intent or array leaves the intent unchanged. Items are written in array order, so
	 * index i here matches result[i] in fromIntent.
	 */
	public static void toIntent(Intent intent, PushData[] array) {
		if (null == intent || null == array) {
			return;
		}
		intent.putExtra("push.count", array.length);
		intent.putExtra("push.type", 1);
		int i = 0;
		for (PushData data : array) {
			String num = String.valueOf(i);
			intent.putExtra("push.time" + num, data.getTime());
			intent.putExtra("push.data" + num, data.getData());
			intent.putExtra("push.msgtag" + num, data.getMsgTag());
			++i;
		}
	}

	public static PushData create() {
		long time = System.currentTimeMillis();
		return new PushData(time);
	}

	private long time;
	private byte[] data;
	private String msgTag;

	private PushData(long time) {
		super();
		this.time = 0L;
		this.data = null;
		this.msgTag = "";
		setTime(time);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMsgTag() {
		return msgTag;
	}

	public void setMsgTag(String msgTag) {
		this.msgTag = msgTag;
	}
}
