/*
 * Encodes a single string, pushId, at tag 0. It is written only when non-null and is optional on
 * read, so an encoding without it still decodes.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the push registration reply, carrying the push id the server assigned.
 */
public final class WnsCmdPushRegisterRsp extends JceStruct {
	public String pushId;

	public WnsCmdPushRegisterRsp() {
		// pushId starts as an empty string, which writeTo does send, unlike null.
		this.pushId = "";
	}

	public WnsCmdPushRegisterRsp(final String pushId) {
		this.pushId = pushId;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.pushId) {
			jceOutputStream.write(this.pushId, 0);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.pushId = jceInputStream.readString(0, false);
	}
}
