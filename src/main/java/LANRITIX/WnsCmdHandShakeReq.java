/*
 * Encodes a handshake. redirect (tag 0) is always written and required on read. connMgrInfo (tag
 * 1) is a nested SdkConnMgrInfo, written only when non-null and optional on read.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the handshake body. redirect is 1 when the client accepts a redirect, else 0.
 */
public final class WnsCmdHandShakeReq extends JceStruct {
	/**
	 * This prototype is created on the first readFrom and kept for all later reads. It tells the
	 * reader which struct type tag 1 holds.
	 */
	static SdkConnMgrInfo cache_connMgrInfo;

	public int redirect;
	public SdkConnMgrInfo connMgrInfo;

	public WnsCmdHandShakeReq() {
		this.redirect = 0;
		this.connMgrInfo = null;
	}

	public WnsCmdHandShakeReq(final int redirect,
			final SdkConnMgrInfo connMgrInfo) {
		this.redirect = redirect;
		this.connMgrInfo = connMgrInfo;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.redirect, 0);
		if (null != this.connMgrInfo) {
			jceOutputStream.write(this.connMgrInfo, 1);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.redirect = jceInputStream.read(this.redirect, 0, true);
		if (null == WnsCmdHandShakeReq.cache_connMgrInfo) {
			WnsCmdHandShakeReq.cache_connMgrInfo = new SdkConnMgrInfo();
		}
		// The cast is needed because the struct read returns a JceStruct.
		this.connMgrInfo = (SdkConnMgrInfo) jceInputStream.read(
				WnsCmdHandShakeReq.cache_connMgrInfo, 1, false);
	}
}
