/*
 * Packs three bytes at Jce tags 0, 1 and 2. All three are always written and all are required on
 * read, so an encoding missing any of them fails to decode. The no-arg constructor sets all three
 * to 0, and that is what writeTo sends for a new instance.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the connection's context sent with handshakes and heartbeats (endpoint type, access
 * network type, background flag).
 */
public final class SdkConnMgrInfo extends JceStruct {
	/**
	 * Each field is a byte, so only values from -128 to 127 can be carried.
	 */
	public byte ipPrinciple;
	public byte apnType;
	public byte background;

	public SdkConnMgrInfo() {
		this.ipPrinciple = 0;
		this.apnType = 0;
		this.background = 0;
	}

	public SdkConnMgrInfo(final byte ipPrinciple, final byte apnType,
			final byte background) {
		this.ipPrinciple = ipPrinciple;
		this.apnType = apnType;
		this.background = background;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.ipPrinciple, 0);
		jceOutputStream.write(this.apnType, 1);
		jceOutputStream.write(this.background, 2);
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.ipPrinciple = jceInputStream.read(this.ipPrinciple, 0, true);
		this.apnType = jceInputStream.read(this.apnType, 1, true);
		this.background = jceInputStream.read(this.background, 2, true);
	}
}
