/*
 * Serializes a client address as four Jce tags. ipType, port and ipv4 (tags 0–2) are always
 * written and required on read. ipv6 (tag 3) is written only when non-null and is optional on
 * read.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the client's address as the client sees it (type, port, IPv4 and IPv6).
 */
public final class QmfClientIpInfo extends JceStruct {
	/**
	 * This one-byte array is passed to the reader only so that the byte-array overload of read is
	 * chosen; its content plays no part.
	 */
	static byte[] cache_ipv6;

	public byte ipType;
	/**
	 * port is a signed short, so ports above 32767 are held as negative values: 65535 is stored as
	 * -1.
	 */
	public short port;
	public int ipv4;
	public byte[] ipv6;

	public QmfClientIpInfo() {
		this.ipType = 0;
		this.port = 0;
		this.ipv4 = 0;
		this.ipv6 = null;
	}

	public QmfClientIpInfo(final byte ipType, final short port, final int ipv4,
			final byte[] ipv6) {
		this.ipType = ipType;
		this.port = port;
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.ipType, 0);
		jceOutputStream.write(this.port, 1);
		jceOutputStream.write(this.ipv4, 2);
		if (null != this.ipv6) {
			jceOutputStream.write(this.ipv6, 3);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.ipType = jceInputStream.read(this.ipType, 0, true);
		this.port = jceInputStream.read(this.port, 1, true);
		this.ipv4 = jceInputStream.read(this.ipv4, 2, true);
		this.ipv6 = jceInputStream.read(QmfClientIpInfo.cache_ipv6, 3, false);
	}

	static {
		(QmfClientIpInfo.cache_ipv6 = new byte[1])[0] = 0;
	}
}
