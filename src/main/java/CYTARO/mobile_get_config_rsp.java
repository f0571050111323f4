/*
 * Carries the config reply in three tags. configName (tag 0) is optional on read. version (tag 1)
 * is always written and required. The map from section name to raw bytes (tag 2) is written only
 * when non-null and is optional on read.
 */
package CYTARO;

import java.util.HashMap;
import java.util.Map;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the config a heartbeat reply carries. Each section value is an encoded
 * UniAttribute.
 */
public final class mobile_get_config_rsp extends JceStruct {
	/**
	 * This prototype map is filled once in the static block and shared by every read. Its one
	 * entry gives the reader of tag 2 a String key type and a byte-array value type.
	 */
	static Map<String, byte[]> cache_sections;

	public String configName;
	public int version;
	/**
	 * Section values stay as encoded bytes; nothing in this class decodes them.
	 */
	public Map<String, byte[]> sections;

	public mobile_get_config_rsp() {
		this.configName = "";
		this.version = 0;
		this.sections = null;
	}

	public mobile_get_config_rsp(final String configName, final int version,
			final Map<String, byte[]> sections) {
		this.configName = configName;
		this.version = version;
		this.sections = sections;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		if (null != this.configName) {
			jceOutputStream.write(this.configName, 0);
		}
		jceOutputStream.write(this.version, 1);
		if (null != this.sections) {
			jceOutputStream.write(this.sections, 2);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.configName = jceInputStream.readString(0, false);
		this.version = jceInputStream.read(this.version, 1, true);
		// The cast is unchecked, so entries of other types on the wire would fail only when a
		// value is used as a byte[].
		this.sections = (Map<String, byte[]>) jceInputStream.read(
				mobile_get_config_rsp.cache_sections, 2, false);
	}

	static {
		mobile_get_config_rsp.cache_sections = new HashMap<String, byte[]>();
		byte[] cache_value = new byte[1];
		cache_value[0] = 0;
		mobile_get_config_rsp.cache_sections.put("", cache_value);
	}
}
