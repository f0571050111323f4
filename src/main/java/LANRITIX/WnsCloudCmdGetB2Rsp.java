/*
 * Holds two byte arrays, a at tag 0 and b at tag 1. Each is written only when non-null and is
 * optional on read, so a null field simply has no tag in the encoding.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the B2 ticket. a is the session key, b the sig the server reads it back by.
 */
public final class WnsCloudCmdGetB2Rsp extends JceStruct {
	/**
	 * These one-byte arrays only select the byte-array overload of read.
	 */
	static byte[] cache_a;
	static byte[] cache_b;

	public byte[] a;
	public byte[] b;

	public WnsCloudCmdGetB2Rsp() {
		this.a = null;
		this.b = null;
	}

	public WnsCloudCmdGetB2Rsp(final byte[] a, final byte[] b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.a) {
			jceOutputStream.write(this.a, 0);
		}
		if (null != this.b) {
			jceOutputStream.write(this.b, 1);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		// Both tags are optional, so a reply missing a or b still decodes without error; callers
		// must not assume either one was present.
		this.a = jceInputStream.read(WnsCloudCmdGetB2Rsp.cache_a, 0, false);
		this.b = jceInputStream.read(WnsCloudCmdGetB2Rsp.cache_b, 1, false);
	}

	static {
		(WnsCloudCmdGetB2Rsp.cache_a = new byte[1])[0] = 0;
		(WnsCloudCmdGetB2Rsp.cache_b = new byte[1])[0] = 0;
	}
}
