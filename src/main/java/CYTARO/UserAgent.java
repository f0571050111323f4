/*
 * Encodes a device description. imei and deviceId (tags 0 and 1) are skipped when null, and
 * clientType (tag 2) is always written. Every field is optional on read, so even an empty encoding
 * decodes. When tag 2 is absent, clientType falls back to the value the instance already held.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the device that sends the upstream.
 */
public final class UserAgent extends JceStruct {
	public String imei;
	public String deviceId;
	public int clientType;

	public UserAgent() {
		this.imei = "";
		this.deviceId = "";
		this.clientType = 0;
	}

	public UserAgent(final String imei, final String deviceId,
			final int clientType) {
		this.imei = imei;
		this.deviceId = deviceId;
		this.clientType = clientType;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.imei) {
			jceOutputStream.write(this.imei, 0);
		}
		if (null != this.deviceId) {
			jceOutputStream.write(this.deviceId, 1);
		}
		jceOutputStream.write(this.clientType, 2);
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.imei = jceInputStream.readString(0, false);
		this.deviceId = jceInputStream.readString(1, false);
		this.clientType = jceInputStream.read(this.clientType, 2, false);
	}
}
