/*
 * Decodes a log-upload request, either from a whole downstream packet or from a single push
 * message, and forwards it with an id to the listener if one is set. The single instance is what
 * BusinessPush maps to "wns.logupload".
 */
package ralraro.push;

import PUSHAPI.STMsg;

import QMF_LOG.WnsCmdLogUploadReq;

import CYTARO.QmfDownstream;

import ralraro.log.Log2;
import ralraro.proto.WupCodec;

public class LogUploadHandler implements PushReceiver,MsgHandler {
	private static LogUploadHandler instance=new LogUploadHandler();	
	

	private static final String tag = LogUploadHandler.class.getName();
 
	public static LogUploadHandler getInstance()
	{
		return instance;		
	}
	private LogUploadHandler()
	{
		
	}

	LogUploadListener listener=null;
	
	/**
	 * Returns false on every path, even after the listener has been notified.
	 */
	public boolean handlePush(QmfDownstream downStream) {
 		if(null==downStream)
		{
			return false;
		}
		WnsCmdLogUploadReq log=(WnsCmdLogUploadReq)WupCodec.decode(WnsCmdLogUploadReq.class, downStream.busiBuff);
		if(null==log)
		{
			Log2.error(tag, "WnsCmdLogUploadReq == null");
			return false;
		}
		if(listener!=null)
			listener.onLogUploadRequest(downStream.uin, log);
		return false;
	}

	public void setListener(LogUploadListener listener) {
		this.listener = listener;
	}

	/**
	 * BusinessPush passes push.uin here. It reaches the listener in the same slot that handlePush
	 * fills with downStream.uin. Returns true only when decoding succeeds.
	 */
	public boolean handleMsg(STMsg msg, Long timestamp) {
		Log2.debug(tag, "handleSTMsg upload log.");
		
		if(msg==null)
		{
			return false;
		}
		WnsCmdLogUploadReq log=(WnsCmdLogUploadReq)WupCodec.decode(WnsCmdLogUploadReq.class, msg.data);
		if(null==log)
		{
			Log2.error(tag, "WnsCmdLogUploadReq == null");
			return false;
		}
		if(listener!=null)
			listener.onLogUploadRequest(timestamp, log);
		return true;
	}
}
