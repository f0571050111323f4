/*
 * Serializes an outgoing request. encodeRequest builds a QmfUpstream and WUP-encodes it,
 * optionally zip-compressing the business data first, and records the encoded size. pack writes
 * the header around the payload and patches in the total length. pack reads encodedLength through
 * writeExtras, so encodeRequest must run first for that field to be filled.
 */
package ralraro.request;

import CYTARO.QmfClientIpInfo;
import CYTARO.QmfTokenInfo;
import CYTARO.QmfUpstream;
import CYTARO.UserAgent;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.CommandMap;
import com.tencent.wns.service.WnsGlobal;

import ralraro.buffer.ByteCodec;
import ralraro.compress.Codec;
import ralraro.compress.CompressionFactory;
import ralraro.log.Log2;
import ralraro.proto.WupCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Builds the upstream frame: magic, total length, flag, version, flags, SDK version, uin,
 * length-prefixed body, flag-dependent extras, then the encoded request as payload.
 */
public class UpStreamPacket extends PacketStream {
	private static String TAG = "UpStream";
	/**
	 * Set only by encodeRequest. It stays 0 until then and keeps its old value if encoding throws.
	 */
	private int encodedLength = 0;

	byte[] pack() {
		try {
			if (null == this.payload) {
				Log2.info(TAG, "null == upstream || null == crt");
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(this.magicBytes);
			// Placeholder for the total length, which is unknown until the whole buffer is built.
			baos.write(new byte[] { 0, 0, 0, 0 });
			baos.write(this.flag);
			baos.write(this.version);
			baos.write(ByteCodec.intToBytes(this.flags));
			baos.write(ByteCodec.intToBytes(sdkVersion));
			baos.write(ByteCodec.longToBytes(this.uin));
			if (null != this.body) {
				baos.write(ByteCodec.shortToBytes((short) this.body.length));
				baos.write(this.body);
			} else {
				baos.write(ByteCodec.shortToBytes((short) 0));
			}
			writeExtras(this.flag, baos);
			if (null != this.payload)
				baos.write(this.payload);
			byte[] buffer = baos.toByteArray();
			// patch the total packet length into bytes 4..7
			byte[] b = ByteCodec.intToBytes(buffer.length);
			buffer[4] = b[0];
			buffer[5] = b[1];
			buffer[6] = b[2];
			buffer[7] = b[3];
			return buffer;
		} catch (IOException e) {
			Log2.error(TAG, "pack : pack failed", e);
		}
		// Reached only when a write fails; callers get null in that case.
		return null;
	}

	/**
	 * Flags 3 and 4 append the encoded length and the sequence number (8 bytes). Flag 2 appends
	 * only the length (4 bytes). Any other flag appends nothing.
	 */
	private void writeExtras(char flag, ByteArrayOutputStream baos)
			throws IOException {
		switch (flag) {
		case 4:
		case 3:
			baos.write(ByteCodec.intToBytes(this.encodedLength));
			baos.write(ByteCodec.intToBytes(getSeqNo()));
			return;
		case 2:
			baos.write(ByteCodec.intToBytes(this.encodedLength));
		}
	}

	public byte[] encodeRequest(byte[] buffer, boolean isCompress,
			UniAttribute attr, String uin, long sessionId, boolean sessionIdChanged,
			QmfTokenInfo tokenInfo, String appKey, String random,
			boolean useImei) {
		if (null == buffer) {
			Log2.error(TAG, "NO BUSI DATA BYE!");
			return null;
		}
		attr.setEncodeName("UTF-8");
		String deviceToken = "";
		UserAgent userAgent = new UserAgent();

		// A new or changed session, or a sessionId of 0, sends the device identity: IMEI, device
		// id, client type 2 and the device token.
		if ((sessionIdChanged == true) || (sessionId == 0)) {
			Log2.warn(TAG, "sessionIdChanged=" + sessionIdChanged + ", sessionId="
					+ sessionId);

			final Client phoneClient = WnsGlobal.getClient();
			if (phoneClient != null) {
				userAgent.imei = phoneClient.getImei();

				userAgent.deviceId = phoneClient.getDeviceId();

				userAgent.clientType = 2;
			}
			deviceToken = RequestInfo.getDeviceToken();
		} else {
            // On an unchanged session the uin string is blanked and the token is replaced by an
            // EMPTY-type token with two zero bytes and an empty map.
            uin = "";
            tokenInfo = new QmfTokenInfo(
                    TokenType.EMPTY.value(),
                    new byte[] { 0, 0 },
                    new HashMap(0));
		}
		String realCommand = this.tag;

		// When mapping is enabled, the tag is sent under its mapped name.
		if (CommandMap.getInstance().isEnabled()) {
			realCommand = CommandMap.getInstance().getMappedName(this.tag);
		}
		if (isCompress) {
			Codec codec = CompressionFactory
					.getCodec(CompressionFactory.CompressionType.ZIP);
			if (null == codec) {
				Log2.error(TAG, "NO COMPRESS METHOD!");
				return null;
			}
			buffer = codec.compress(buffer);
			// A failed compression aborts the request with null rather than sending the data
			// uncompressed.
			if (null == buffer) {
				Log2.error(TAG, "I AM SO SORRY,MAY BE NO MEMORY!");
				return null;
			}
		}
		long requestFlag = 0;
		// Bit 0 of the request flag marks that the IMEI is used.
		if (useImei)
			requestFlag |= 1L;
		QmfUpstream upstream = new QmfUpstream(this.seqNo,
				RequestInfo.getAppId(), this.uin, deviceToken,
				realCommand, uin, tokenInfo, new QmfClientIpInfo((byte) 0,
						(short) 0, 0, null),

				buffer, attr.encode(), requestFlag, sessionId,
				appKey, userAgent);
		
		byte[] wupData = null;
		try {
			wupData=WupCodec.encode(upstream);
			this.encodedLength = wupData != null ? wupData.length : 0;
		} catch (Exception e) {
			// On an encoding failure the upstream's field dump is logged, and null is returned.
			StringBuilder displayBuffer=new StringBuilder();
			upstream.display(displayBuffer, 1);
			String wupStr=displayBuffer.toString();
			
			Log2.error(TAG, "encode wup fail = "+wupStr, e);
		}
		return wupData;
	}
}
