/*
 * Sends the keep-alive packet and processes what comes back with it. buildBusiData packs the push
 * time, connection info and scene, and putConfigRequest adds a config query whose name depends on
 * the scene. onDownstream hands a non-empty body to BusinessPush, decodes the extra block for a
 * config response and a reconnect flag, reports under wnscloud.internal.heartbeat, and ends with
 * an onResult of code 0. Two ConfigManager classes are in use: the imported ralraro.config one
 * gives version and name, and ralraro.params, written out in full, does save and flush.
 */
package ralraro.request;

import CYTARO.QmfDownstream;
import CYTARO.mobile_get_config_req;
import CYTARO.mobile_get_config_rsp;

import LANRITIX.SdkConnMgrInfo;
import LANRITIX.WnsCmdHeartBeatReq;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.util.BitUtils;

import ralraro.buffer.ByteCodec;
import ralraro.compress.Codec;
import ralraro.compress.CompressionFactory;
import ralraro.config.ConfigManager;
import ralraro.config.NetworkType;
import ralraro.log.Log2;
import ralraro.proto.WupCodec;
import ralraro.push.BusinessPush;
import ralraro.server.PushDispatcher;

/**
 * 心跳/保活请求
 * 
 * 
 */
public class HeartBeatRequest extends Request {
	byte[] uidBytes = null;
	private byte ipPrinciple = 4;
	private byte apnType = NetworkType.Unknown.getCode();
	private byte background = 0;
	private boolean isShamHeartBeat = false;
	/**
	 * Scene value sent in both the heartbeat body and the config query. It also picks which
	 * config-version flag putConfigRequest tests.
	 */
	private byte scene;

	/**
	 * 心跳构造函数
	 * 
	 * @param scene
	 *            额外的参数，用于下发查询后台参数下发查询
	 * */
	public HeartBeatRequest(long uin, byte ipPrinciple, byte apn, byte background, boolean isShamHeartBeat, byte scene) {
		super(uin);
		// The account id 999 (the anonymous account) selects the anonymous heartbeat command; any
		// other account uses the normal one.
		this.setCmd(uin == 999L ? "wnscloud.anony.heartbeat" : "wnscloud.heartbeat");
		this.ipPrinciple = ipPrinciple;
		this.apnType = apn;
		this.background = background;
		this.isShamHeartBeat = isShamHeartBeat;
		this.scene = scene;
	}

	

	@Override
	void onDownstream(QmfDownstream downStream) {
		
		if (null == downStream) {
			return;
		}

		Log2.info("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "HeartBeatReqeust success");

		byte[] busiBuffer = downStream.busiBuff;
		if (null != busiBuffer && 0 < busiBuffer.length) {
			// Pushed business data is handled only when a listener is set. With no listener the
			// body is ignored.
			if (null != listener) {
				BusinessPush.getInstance().handlePush(downStream);
			}
		}
		
		byte[] extraBuffer = downStream.extra;
		if (null != extraBuffer && 0 < extraBuffer.length) {
			UniAttribute uni = new UniAttribute();
			uni.decode(extraBuffer);

			mobile_get_config_rsp getConfigRsp = null;
			// The config response comes in three encodings. If conf_info_rsp_len is present and
			// non-zero, conf_info_rsp holds ZIP-compressed bytes that are decompressed and then
			// decoded. If the length is present and zero, the bytes are decoded as they are. If
			// there is no length key, conf_info_rsp is read directly as a decoded object. If no
			// ZIP codec is available, the response stays null.
			if (uni.containsKey("conf_info_rsp_len")) {
				int len = (Integer) uni.get("conf_info_rsp_len");
				byte[] data = (byte[]) uni.get("conf_info_rsp");
				if (len != 0) {
					Codec decoder = CompressionFactory.getCodec(CompressionFactory.CompressionType.ZIP);
					if (null != decoder) {
						byte[] decompressed = decoder.decompress(data);
						getConfigRsp = (mobile_get_config_rsp) WupCodec.decode(mobile_get_config_rsp.class, decompressed);
					}
				} else {
					getConfigRsp = (mobile_get_config_rsp) WupCodec.decode(mobile_get_config_rsp.class, data);
				}

			} else {
				getConfigRsp = (mobile_get_config_rsp) uni.get("conf_info_rsp");
			}

			if (null != getConfigRsp && null != listener) {
				// The config response is delivered with result code 548, apart from the code 0
				// call at the end, so a listener can get two onResult calls for one heartbeat.
				listener.onResult(this.getRequestId(), 548, getConfigRsp, false);
			}
			
			int reconnectFlag = 0;
			if(uni.containsKey("reconnect") ){
				reconnectFlag = (Integer) uni.get("reconnect");
			}			
			Log2.warn("HeartBeatReqeust", "get extra reconnect_flag = " + reconnectFlag);
			//收到重连通知
			if(1 == reconnectFlag){
				PushDispatcher.getInstance().reconnect(this.getUin());
			}
		}
		
		
		
		String resultMessage = "protocol = " + this.getProtocol();

		this.reportInternal("wnscloud.internal.heartbeat", downStream, resultMessage);

		if (null != listener) {
			listener.onResult(this.getRequestId(), 0, null, false);
		}
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Log2.error("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "HeartBeatReqeust Failed errCode = "
				+ errCode);

		// Code 526 reports WupCodec's last error instead of the protocol, and saves and flushes
		// the params configuration before the listener hears of the failure.
		if (errCode == 526) {
			this.reportInternal("wnscloud.internal.heartbeat", errCode, WupCodec.takeLastError() );
			ralraro.params.ConfigManager.getInstance().save();
			ralraro.params.ConfigManager.getInstance().flush();
		} else {
			String resultMessage = "protocol = " + this.getProtocol();
			this.reportInternal("wnscloud.internal.heartbeat", errCode, resultMessage);
		}

		if (null != listener) {
			listener.onError(this.getRequestId(), errCode, errMsg);
		}
	}

	@Override
	byte[] buildBusiData() {

		long pushTime = BusinessPush.getInstance().getPushTime();

		// The long push time is cast to int, which keeps only its low 32 bits.
		WnsCmdHeartBeatReq heartBeatReq = new WnsCmdHeartBeatReq((int) pushTime, new SdkConnMgrInfo(ipPrinciple, apnType, background), scene);
		byte[] busiBuffer = WupCodec.encode(heartBeatReq);
		Log2.info("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", getSeqNo()) + "getBusiData UID = " + ByteCodec.toHex(uidBytes)
				+ ",mScene=" + scene + ",busi data len=" + busiBuffer.length);

		return busiBuffer;
	}

	/**
	 * 上报心跳时携带配置信息
	 * */
	@Override
	protected void putConfigRequest(UniAttribute uniAttribute) {
		mobile_get_config_req reqGetConfig = null;
		int configVersion = ConfigManager.getInstance().getConfigVersion();
		String configName = ConfigManager.getInstance().getConfigName();
		// Scenes 1 to 5 each test configVersion with BitUtils.Flags.has against 1, 2, 4, 8 and 16.
		// When the test passes, the name is sent as null. Any other scene always sends the current
		// name.
		switch (scene) {
		case 1: {
			configName = BitUtils.Flags.has(configVersion, 1) == true ? null : ConfigManager.getInstance().getConfigName();
		}
			break;
		case 2: {
			configName = BitUtils.Flags.has(configVersion, 2) == true ? null : ConfigManager.getInstance().getConfigName();
		}
			break;
		case 3: {
			configName = BitUtils.Flags.has(configVersion, 4) == true ? null : ConfigManager.getInstance().getConfigName();
		}
			break;
		case 4: {
			configName = BitUtils.Flags.has(configVersion, 8) == true ? null : ConfigManager.getInstance().getConfigName();
		}
			break;
		case 5: {
			configName = BitUtils.Flags.has(configVersion, 16) == true ? null : ConfigManager.getInstance().getConfigName();
		}
			break;
		default: {
			configName = ConfigManager.getInstance().getConfigName();
		}
			break;
		}

		// The query's sequence number comes from Request.nextSeq(), not from this request's
		// getSeqNo().
		reqGetConfig = new mobile_get_config_req(Request.nextSeq(), scene, configName);
		uniAttribute.put("conf_info_req", reqGetConfig);

	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append(" seqNO = " + getSeqNo());
		sb.append(" command = " + getCmd());
		sb.append(" isShamHeartBeat = " + isShamHeartBeat);
		return sb.toString();
	}
}
