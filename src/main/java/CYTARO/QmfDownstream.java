/*
 * Holds one downstream reply and maps it onto Jce tags 0–8 in declaration order. seq, uin, wnsCode
 * and bizCode are always written and required on read. The string and byte-array fields are
 * written only when non-null and are optional on read. As a result, an instance from the no-arg
 * constructor writes empty strings for serviceCmd, errMsg and uid, but writes no busiBuff or extra
 * at all.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the reply carried by every downstream frame. extra holds an encoded UniAttribute.
 */
public final class QmfDownstream extends JceStruct {
	/**
	 * These one-byte arrays are passed to the reader only so that the byte-array overload of read
	 * is chosen; their contents play no part.
	 */
	static byte[] cache_busiBuff;
	static byte[] cache_extra;

	public int seq;
	public long uin;
	public int wnsCode;
	public int bizCode;
	public String serviceCmd;
	public byte[] busiBuff;
	/**
	 * extra is kept as raw bytes; this class never decodes it into a UniAttribute or reads the
	 * busiCompCtl entry from it.
	 */
	public byte[] extra;
	public String errMsg;
	public String uid;

	public QmfDownstream() {
		this.seq = 0;
		this.uin = 0L;
		this.wnsCode = 0;
		this.bizCode = 0;
		this.serviceCmd = "";
		this.busiBuff = null;
		this.extra = null;
		this.errMsg = "";
		this.uid = "";
	}

	public QmfDownstream(final int seq, final long uin, final int wnsCode,
			final int bizCode, final String serviceCmd, final byte[] busiBuff,
			final byte[] extra, final String errMsg, final String uid) {
		this.seq = seq;
		this.uin = uin;
		this.wnsCode = wnsCode;
		this.bizCode = bizCode;
		this.serviceCmd = serviceCmd;
		this.busiBuff = busiBuff;
		this.extra = extra;
		this.errMsg = errMsg;
		this.uid = uid;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.seq, 0);
		jceOutputStream.write(this.uin, 1);
		jceOutputStream.write(this.wnsCode, 2);
		jceOutputStream.write(this.bizCode, 3);
		if (null != this.serviceCmd) {
			jceOutputStream.write(this.serviceCmd, 4);
		}
		if (null != this.busiBuff) {
			jceOutputStream.write(this.busiBuff, 5);
		}
		if (null != this.extra) {
			jceOutputStream.write(this.extra, 6);
		}
		if (null != this.errMsg) {
			jceOutputStream.write(this.errMsg, 7);
		}
		if (null != this.uid) {
			jceOutputStream.write(this.uid, 8);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		// Tags must match the numbers writeTo uses. If one side is renumbered, the other side
		// reads the wrong fields or fails on a missing required tag.
		this.seq = jceInputStream.read(this.seq, 0, true);
		this.uin = jceInputStream.read(this.uin, 1, true);
		this.wnsCode = jceInputStream.read(this.wnsCode, 2, true);
		this.bizCode = jceInputStream.read(this.bizCode, 3, true);
		this.serviceCmd = jceInputStream.readString(4, false);
		this.busiBuff = jceInputStream.read(QmfDownstream.cache_busiBuff, 5, false);
		this.extra = jceInputStream.read(QmfDownstream.cache_extra, 6, false);
		this.errMsg = jceInputStream.readString(7, false);
		this.uid = jceInputStream.readString(8, false);
	}

	static {
		(QmfDownstream.cache_busiBuff = new byte[1])[0] = 0;
		(QmfDownstream.cache_extra = new byte[1])[0] = 0;
	}
}
