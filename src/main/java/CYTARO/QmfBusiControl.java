/*
 * Encodes one int, compFlag, under Jce tag 0. writeTo and readFrom must use the same tag, and the
 * field is required on read, so an encoding without tag 0 fails to decode.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: how busiBuff is compressed (0 none, 1 zlib, 2 gzip). Sent in a downstream's extra
 * under "busiCompCtl".
 */
public final class QmfBusiControl extends JceStruct {
	public int compFlag;

	public QmfBusiControl() {
		this.compFlag = 0;
	}

	public QmfBusiControl(final int compFlag) {
		this.compFlag = compFlag;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.compFlag, 0);
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.compFlag = jceInputStream.read(this.compFlag, 0, true);
	}
}
