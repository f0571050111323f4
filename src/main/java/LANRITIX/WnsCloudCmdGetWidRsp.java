/*
 * Carries the getwid reply. The long a (tag 0) is always written and required on read. b (tag 1)
 * and c (tag 2) are byte arrays, written only when non-null and optional on read.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the getwid reply. a is the uin, b the server's public key, c the encoded
 * WnsCloudCmdGetB2Rsp (sealed with the agreed key when b is present).
 */
public final class WnsCloudCmdGetWidRsp extends JceStruct {
	/**
	 * These one-byte arrays only select the byte-array overload of read.
	 */
	static byte[] cache_b;
	static byte[] cache_c;

	public long a;
	public byte[] b;
	/**
	 * c stays as raw bytes. Unsealing it and decoding it into a WnsCloudCmdGetB2Rsp happens
	 * outside this class.
	 */
	public byte[] c;

	public WnsCloudCmdGetWidRsp() {
		this.a = 0L;
		this.b = null;
		this.c = null;
	}

	public WnsCloudCmdGetWidRsp(final long a, final byte[] b, final byte[] c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.a, 0);
		if (null != this.b) {
			jceOutputStream.write(this.b, 1);
		}
		if (null != this.c) {
			jceOutputStream.write(this.c, 2);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.a = jceInputStream.read(this.a, 0, true);
		this.b = jceInputStream.read(WnsCloudCmdGetWidRsp.cache_b, 1, false);
		this.c = jceInputStream.read(WnsCloudCmdGetWidRsp.cache_c, 2, false);
	}

	static {
		(WnsCloudCmdGetWidRsp.cache_b = new byte[1])[0] = 0;
		(WnsCloudCmdGetWidRsp.cache_c = new byte[1])[0] = 0;
	}
}
