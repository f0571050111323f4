/*
 * Holds one upstream request header as a Jce struct and converts it to and from the tagged Jce
 * wire form. writeTo emits fields by tag number: 0 through 11 every time, and 14 and 16 only when
 * set. readFrom reads the same tags back, requiring 0 through 9 and treating the rest as optional.
 * Nested structs and byte arrays are read through static template objects that all instances
 * share. Those templates are created on the first read that needs them.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class QmfUpstream extends JceStruct {
	static byte[] cache_sign;
	static byte[] cache_ticket;

	public int appType;
	public String appVersion;
	public byte[] sign;
	public byte[] ticket;
	public String deviceId;
	public String guid;
	public long expireTime;
	public QmfClientIpInfo clientIpInfo;
	public int platform;
	public String token;
	public UserAgent userAgent;
	public long timestamp;
	public long uin;
	public QmfTokenInfo tokenInfo;
	/**
	 * appVersion starts empty rather than null, so writeTo emits tag 14 unless it is later set to
	 * null. userAgent starts null, so tag 16 is left out by default.
	 */
	public QmfUpstream() {
		this.appType = 0;
		this.platform = 0;
		this.uin = 0L;
		this.token = "";
		this.guid = "";
		this.deviceId = "";
		this.tokenInfo = null;
		this.clientIpInfo = null;
		this.sign = null;
		this.ticket = null;
		this.expireTime = 0L;
		this.timestamp = 0L;
		this.appVersion = "";
		this.userAgent = null;
	}

	/**
	 * Stores each argument as given; the arrays are kept by reference, not copied, and nothing is
	 * checked for null.
	 */
	public QmfUpstream(final int appType, final int platform, final long uin,
			final String token, final String guid, final String deviceId,
			final QmfTokenInfo tokenInfo, final QmfClientIpInfo clientIpInfo,
			final byte[] sign, final byte[] ticket, final long expireTime,
			final long timestamp, final String appVersion,
			final UserAgent userAgent) {
		this.appType = appType;
		this.platform = platform;
		this.uin = uin;
		this.token = token;
		this.guid = guid;
		this.deviceId = deviceId;
		this.tokenInfo = tokenInfo;
		this.clientIpInfo = clientIpInfo;
		this.sign = sign;
		this.ticket = ticket;
		this.expireTime = expireTime;
		this.timestamp = timestamp;
		this.appVersion = appVersion;
		this.userAgent = userAgent;
	}

	@Override
	public void writeTo(final JceOutputStream jceOutputStream) {
		// The second argument is the wire tag. readFrom must use the same number for each field,
		// and it is the tag, not the declaration order, that fixes the format.
		jceOutputStream.write(this.appType, 0);
		jceOutputStream.write(this.platform, 1);
		jceOutputStream.write(this.uin, 2);
		jceOutputStream.write(this.token, 3);
		jceOutputStream.write(this.guid, 4);
		jceOutputStream.write(this.deviceId, 5);
		jceOutputStream.write(this.tokenInfo, 6);
		jceOutputStream.write(this.clientIpInfo, 7);
		jceOutputStream.write(this.sign, 8);
		jceOutputStream.write(this.ticket, 9);
		jceOutputStream.write(this.expireTime, 10);
		jceOutputStream.write(this.timestamp, 11);
		// Only the last two fields are skipped when null; tags 12, 13 and 15 are never written by
		// this struct.
		if (null != this.appVersion) {
			jceOutputStream.write(this.appVersion, 14);
		}
		if (null != this.userAgent) {
			jceOutputStream.write(this.userAgent, 16);
		}
	}

	@Override
	public void readFrom(final JceInputStream jceInputStream) {
		// Tags 0 through 9 are read as required, and tags 10, 11, 14 and 16 as optional; each
		// primitive read is passed the current field value along with its tag.
		this.appType = jceInputStream.read(this.appType, 0, true);
		this.platform = jceInputStream.read(this.platform, 1, true);
		this.uin = jceInputStream.read(this.uin, 2, true);
		this.token = jceInputStream.readString(3, true);
		this.guid = jceInputStream.readString(4, true);
		this.deviceId = jceInputStream.readString(5, true);
		// The template objects are static, so one instance is created on the first read and then
		// shared by every instance and every thread that reads.
		if (null == QmfUpstream.cache_tokenInfo) {
			QmfUpstream.cache_tokenInfo = new QmfTokenInfo();
		}
		this.tokenInfo = (QmfTokenInfo) jceInputStream.read(
				QmfUpstream.cache_tokenInfo, 6, true);
		if (null == QmfUpstream.cache_clientIpInfo) {
			QmfUpstream.cache_clientIpInfo = new QmfClientIpInfo();
		}
		this.clientIpInfo = (QmfClientIpInfo) jceInputStream.read(
				QmfUpstream.cache_clientIpInfo, 7, true);

		// A one-element array serves as the template handed to the stream for a byte-array tag.
		if (null == QmfUpstream.cache_sign) {
			QmfUpstream.cache_sign = new byte[1];
			QmfUpstream.cache_sign[0] = 0;
		}
		this.sign = jceInputStream.read(QmfUpstream.cache_sign, 8, true);

		if (null == QmfUpstream.cache_ticket) {
			QmfUpstream.cache_ticket = new byte[1];
			QmfUpstream.cache_ticket[0] = 0;
		}
		this.ticket = jceInputStream.read(QmfUpstream.cache_ticket, 9, true);

		this.expireTime = jceInputStream.read(this.expireTime, 10, false);

		this.timestamp = jceInputStream.read(this.timestamp, 11, false);
		this.appVersion = jceInputStream.readString(14, false);
		if (null == QmfUpstream.cache_userAgent) {
			QmfUpstream.cache_userAgent = new UserAgent();
		}
		this.userAgent = (UserAgent) jceInputStream.read(
				QmfUpstream.cache_userAgent, 16, false);
	}

	/**
	 * Static, so these exist before any instance is read even though they are declared after
	 * readFrom; each stays null until the first readFrom creates it.
	 */
	static QmfTokenInfo cache_tokenInfo;
	static QmfClientIpInfo cache_clientIpInfo;
	static UserAgent cache_userAgent;
}
