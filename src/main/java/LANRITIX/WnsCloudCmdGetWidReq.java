/*
 * Encodes a getwid request. The long a (tag 0) is always written and required on read; the byte
 * array b (tag 1) is written only when non-null.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the getwid body. a is the uin, b the client's public key (null when the key pair
 * could not be made).
 */
public final class WnsCloudCmdGetWidReq extends JceStruct {
	/**
	 * This one-byte array only selects the byte-array overload of read.
	 */
	static byte[] cache_b;

	public long a;
	public byte[] b;

	public WnsCloudCmdGetWidReq() {
		this.a = 0L;
		this.b = null;
	}

	public WnsCloudCmdGetWidReq(final long a, final byte[] b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.a, 0);
		// Because b is skipped when null, the request can go out without a key, and the optional
		// read of tag 1 accepts that.
		if (null != this.b) {
			jceOutputStream.write(this.b, 1);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.a = jceInputStream.read(this.a, 0, true);
		this.b = jceInputStream.read(WnsCloudCmdGetWidReq.cache_b, 1, false);
	}

	static {
		(WnsCloudCmdGetWidReq.cache_b = new byte[1])[0] = 0;
	}
}
