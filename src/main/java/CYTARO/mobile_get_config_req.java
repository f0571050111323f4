/*
 * Encodes a config query. seq (tag 0) and scene (tag 1) are always written and required on read;
 * configName (tag 2) is optional on read.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the config query a heartbeat carries under "conf_info_req". A null configName is
 * left out.
 */
public final class mobile_get_config_req extends JceStruct {
	public int seq;
	/**
	 * scene is a byte, so only values from -128 to 127 fit.
	 */
	public byte scene;
	public String configName;

	public mobile_get_config_req() {
		this.seq = 0;
		this.scene = 0;
		// This empty configName is still written as tag 2, unlike a null one.
		this.configName = "";
	}

	public mobile_get_config_req(final int seq, final byte scene,
			final String configName) {
		this.seq = seq;
		this.scene = scene;
		this.configName = configName;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.seq, 0);
		jceOutputStream.write(this.scene, 1);
		if (null != this.configName) {
			jceOutputStream.write(this.configName, 2);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.seq = jceInputStream.read(this.seq, 0, true);
		this.scene = jceInputStream.read(this.scene, 1, true);
		this.configName = jceInputStream.readString(2, false);
	}
}
