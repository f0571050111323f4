/*
 * Encodes the handshake reply under tags 0–3. uprinciple and crossOpr are always written; ipList
 * and clientinfo are written only when non-null. On read, uprinciple and ipList are both required.
 * Every reply must therefore carry an ipList, empty when there is no server to redirect to; a
 * reply written with a null ipList cannot be read back.
 */
package LANRITIX;

import java.util.ArrayList;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Jce struct: the handshake reply. A non-empty ipList names the server to redirect to;
 * clientinfo is "info/.../port"; crossOpr is 1 when client and server are on different operators.
 */
public final class WnsCmdHandShakeRsp extends JceStruct {
	/**
	 * This prototype list holds one WnsIpInfo and is created on the first read, then reused. Its
	 * element tells the reader the type of each list entry.
	 */
	static ArrayList<WnsIpInfo> cache_ipList;

	public int uprinciple;
	public ArrayList<WnsIpInfo> ipList;
	public String clientinfo;
	public int crossOpr;

	public WnsCmdHandShakeRsp() {
		this.uprinciple = 0;
		this.ipList = null;
		this.clientinfo = "";
		this.crossOpr = 0;
	}

	public WnsCmdHandShakeRsp(final int uprinciple,
			final ArrayList<WnsIpInfo> ipList, final String clientinfo,
			final int crossOpr) {
		this.uprinciple = uprinciple;
		this.ipList = ipList;
		this.clientinfo = clientinfo;
		this.crossOpr = crossOpr;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		jceOutputStream.write(this.uprinciple, 0);
		if (null != this.ipList) {
			jceOutputStream.write(this.ipList, 1);
		}
		if (null != this.clientinfo) {
			jceOutputStream.write(this.clientinfo, 2);
		}
		jceOutputStream.write(this.crossOpr, 3);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		this.uprinciple = jceInputStream.read(this.uprinciple, 0, true);
		if (null == WnsCmdHandShakeRsp.cache_ipList) {
			WnsCmdHandShakeRsp.cache_ipList = new ArrayList<WnsIpInfo>();
			WnsCmdHandShakeRsp.cache_ipList.add(new WnsIpInfo());
		}
		// The cast is unchecked, and tag 1 is required, so a reply with no ipList throws here.
		this.ipList = (ArrayList<WnsIpInfo>) jceInputStream.read(
				WnsCmdHandShakeRsp.cache_ipList, 1, true);
		this.clientinfo = jceInputStream.readString(2, false);
		// A reply without tag 3 leaves crossOpr at the value the instance already held, which is 0
		// for a new one.
		this.crossOpr = jceInputStream.read(this.crossOpr, 3, false);
	}
}
