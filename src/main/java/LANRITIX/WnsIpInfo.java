/*
 * Encodes two ints, a at tag 0 and b at tag 1; both are always written and both are required on
 * read.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: one server address. a is the IPv4 address as a big-endian int, b the port.
 */
public final class WnsIpInfo extends JceStruct {
	public int a;
	public int b;

	public WnsIpInfo() {
		this.a = 0;
		this.b = 0;
	}

	public WnsIpInfo(final int a, final int b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.a, 0);
		jceOutputStream.write(this.b, 1);
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.a = jceInputStream.read(this.a, 0, true);
		this.b = jceInputStream.read(this.b, 1, true);
	}
}
