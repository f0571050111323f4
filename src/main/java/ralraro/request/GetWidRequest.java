/*
 * Requests a ticket through a key exchange. buildBusiData creates a key pair in OpenSSLNative and
 * sends the public key with the account id. It keeps the native object and the key in fields that
 * onDownstream needs later, so it must run first. onDownstream decodes the reply and, when either
 * side took part in the exchange, decrypts the embedded B2 response with a computed shared key. It
 * then builds a B2Ticket, hands it to the listener and refreshes the service host. Each decoding
 * failure goes through onFailure with code 526, which reports it and notifies the listener.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import LANRITIX.WnsCloudCmdGetB2Rsp;
import LANRITIX.WnsCloudCmdGetWidReq;
import LANRITIX.WnsCloudCmdGetWidRsp;

import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.openssl.OpenSSLNative;
import com.tencent.wns.service.WnsServiceHost;

import ralraro.crypto.AbstractCipher;
import ralraro.crypto.ZeroKeyCipher;
import ralraro.crypto.ByteCipher;
import ralraro.log.Log2;
import ralraro.params.ConfigManager;
import ralraro.proto.WupCodec;

public class GetWidRequest extends Request {

	private byte[] publicKey;
	OpenSSLNative sslNative;

	public GetWidRequest(long uin, String uid) {
		super(uin);
		this.setCmd("wnscloud.getwid");
	}

	@Override
	void onDownstream(QmfDownstream downStream) {
		if (null == downStream) {
			this.onFailure(526, "服务器回应读取失败,downStream为空");
			return;
		}

		long uin = 0;
		B2Ticket ticket = null;

		byte[] busiBuffer = null == downStream ? null : downStream.busiBuff;
		if (null != busiBuffer && 0 < busiBuffer.length) {
			Log2.info("GetWidRequest", String.format("[S:%d] ", getSeqNo()) + "GetWidRequest" + " success");
			WnsCloudCmdGetWidRsp getWidRsp = (WnsCloudCmdGetWidRsp) WupCodec.decode(WnsCloudCmdGetWidRsp.class, busiBuffer);
			if (null == getWidRsp) {
				this.onFailure(526, "服务器回应读取失败,getWidRsp解析失败");
				return;
			}

			byte[] serverKey = getWidRsp.b;
			byte[] encodedB2 = getWidRsp.c;
			uin = getWidRsp.a;

			WnsCloudCmdGetB2Rsp b2Rsp = null;
			// The plain decode runs only when the server sent no key and this side has none
			// either, for example when key creation threw in buildBusiData. If either side has a
			// key, the encrypted path runs and requires a server key.
			if (((serverKey == null || serverKey.length == 0) && publicKey == null)) {
				b2Rsp = (WnsCloudCmdGetB2Rsp) WupCodec.decode(WnsCloudCmdGetB2Rsp.class, encodedB2);
			} else {
				if (serverKey == null || serverKey.length == 0) {
					this.onFailure(526, "服务器回应读取失败,服务器公钥非法");
					return;
				}

				if (encodedB2 == null || encodedB2.length <= 0) {
					this.onFailure(526, "服务器回应读取失败,encodedB2非法");
					return;
				}

				try {
					byte[] sharedKey = sslNative.computeSharedKey(serverKey, "");
					if (sharedKey == null || sharedKey.length <= 0) {
						this.onFailure(526, "服务器回应读取失败,计算机共享密钥失败");
						return;
					}

					byte[] deEncodedB2 = ByteCipher.decrypt(encodedB2, 0, encodedB2.length, sharedKey);
					b2Rsp = (WnsCloudCmdGetB2Rsp) WupCodec.decode(WnsCloudCmdGetB2Rsp.class, deEncodedB2);
				} catch (Exception ex) {
					Log2.warn("GetWidRequest", "Key Agree Failed", ex);
					this.onFailure(526, "服务器回应读取失败,异常");
					return;
				}
			}

			if (null == b2Rsp) {
				this.onFailure(526, "服务器回应读取失败,b2Rsp为空");
				return;
			}
			// The ticket uses the account id from the reply, not the one this request was created
			// with.
			ticket = new B2Ticket(uin, b2Rsp.b, b2Rsp.a);

			if (null != listener) {
				listener.onResult(uin, 0, ticket, this.dataReceived);
			}

			if (null != WnsServiceHost.instance) {
				WnsServiceHost.instance.refresh();
			}

		} else {
			if (null != listener) {
				// An empty body is not routed through onFailure. It reaches the listener with
				// account id 0 and still falls through to the report and config save below.
				listener.onError(uin, 526, "服务器回应读取失败");
			}
		}

		String cmd = this.getCmd();
		String resultMessage = "protocol = " + this.getProtocol();
		this.reportInternal(cmd, downStream, resultMessage);

		ConfigManager.getInstance().save();
		ConfigManager.getInstance().flush();
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Log2.error("GetWidRequest", String.format("[S:%d] ", getSeqNo()) + "GetWidRequest" + " failed errCode = " + errCode + ", errMsg=" + errMsg);

		if (null != listener) {
			listener.onError(0, errCode, errMsg);
		}

		String cmd = this.getCmd();
		String resultMessage = "protocol = " + this.getProtocol();
		this.reportInternal(cmd, errCode, resultMessage);
	}

	@Override
	byte[] buildBusiData() {
		Log2.info("GetWidRequest", " getBusiData");

		// 生成一套公私钥对，并返回公钥
		try {
			sslNative = new OpenSSLNative();
			publicKey = sslNative.createPublicKey("");
		} catch (Throwable t) {
			Log2.debug("GetWidRequest", "getBusiData Faild", t);
			publicKey = null;
		}

		WnsCloudCmdGetWidReq getWidReq = new WnsCloudCmdGetWidReq();
		getWidReq.b = publicKey;
		getWidReq.a = this.getUin();
		return WupCodec.encode(getWidReq);
	}

	@Override
	protected AbstractCipher createCipher() {
		return new ZeroKeyCipher();
	}


}
