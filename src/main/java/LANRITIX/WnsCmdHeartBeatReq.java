/*
 * Encodes a heartbeat. pushTime (tag 0) and scene (tag 2) are always written; connMgrInfo (tag 1)
 * is written only when non-null. On read only pushTime is required, and a missing scene keeps the
 * value the instance held.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the heartbeat body (time of the last push seen, connection context, scene).
 */
public final class WnsCmdHeartBeatReq extends JceStruct {
	/**
	 * This prototype SdkConnMgrInfo is built on the first read and reused. It tells the reader
	 * which struct tag 1 holds.
	 */
	static SdkConnMgrInfo cache_connMgrInfo;

	/**
	 * pushTime is an int here, while Push.pushTime is a long, so a value above 2147483647 would
	 * not fit.
	 */
	public int pushTime;
	public SdkConnMgrInfo connMgrInfo;
	public byte scene;

	public WnsCmdHeartBeatReq() {
		this.pushTime = 0;
		this.connMgrInfo = null;
		this.scene = 0;
	}

	public WnsCmdHeartBeatReq(final int pushTime,
			final SdkConnMgrInfo connMgrInfo, final byte scene) {
		this.pushTime = pushTime;
		this.connMgrInfo = connMgrInfo;
		this.scene = scene;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.pushTime, 0);
		if (null != this.connMgrInfo) {
			jceOutputStream.write(this.connMgrInfo, 1);
		}
		jceOutputStream.write(this.scene, 2);
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.pushTime = jceInputStream.read(this.pushTime, 0, true);
		if (null == WnsCmdHeartBeatReq.cache_connMgrInfo) {
			WnsCmdHeartBeatReq.cache_connMgrInfo = new SdkConnMgrInfo();
		}
		this.connMgrInfo = (SdkConnMgrInfo) jceInputStream.read(
				WnsCmdHeartBeatReq.cache_connMgrInfo, 1, false);
		this.scene = jceInputStream.read(this.scene, 2, false);
	}
}
