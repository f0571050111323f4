/*
 * Carries a token in three tags. type (tag 0) is always written and required on read. The key
 * bytes (tag 1) and the Integer-to-bytes ext map (tag 2) are written only when non-null and are
 * optional on read.
 */
package CYTARO;

import java.util.HashMap;
import java.util.Map;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the sign-in token carried by every upstream (type, key and extra entries).
 */
public final class QmfTokenInfo extends JceStruct {
	static byte[] cache_key;
	/**
	 * This prototype map is built once in the static block and shared by every read. Its single
	 * entry, 0 mapped to cache_key, gives the reader of tag 2 an Integer key type and a byte-array
	 * value type to follow.
	 */
	static Map<Integer, byte[]> cache_ext;

	public int type;
	public byte[] key;
	public Map<Integer, byte[]> ext;

	public QmfTokenInfo() {
		this.type = 0;
		this.key = null;
		this.ext = null;
	}

	public QmfTokenInfo(final int type, final byte[] key,
			final Map<Integer, byte[]> ext) {
		this.type = type;
		this.key = key;
		this.ext = ext;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.type, 0);
		if (null != this.key) {
			jceOutputStream.write(this.key, 1);
		}
		if (null != this.ext) {
			jceOutputStream.write(this.ext, 2);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.type = jceInputStream.read(this.type, 0, true);
		this.key = jceInputStream.read(QmfTokenInfo.cache_key, 1, false);
		// The cast is unchecked, so a map of other types on the wire would surface only when ext's
		// entries are used.
		this.ext = (Map<Integer, byte[]>) jceInputStream.read(
				QmfTokenInfo.cache_ext, 2, false);
	}

	static {
		(QmfTokenInfo.cache_key = new byte[1])[0] = 0;
		QmfTokenInfo.cache_ext = new HashMap<Integer, byte[]>();
		QmfTokenInfo.cache_ext.put(0, QmfTokenInfo.cache_key);
	}
}
