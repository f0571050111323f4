/*
 * Handles a downstream push that carries a batch of messages. It decodes the batch and stores the
 * batch's push time in the "wns_data" preferences. Messages whose command has a registered handler
 * go to that handler. The rest are kept only if flagged or newer than the previously stored time,
 * and are passed to the listener. The batch is then acknowledged to the dispatcher. One shared
 * instance holds the handler map and the last push time.
 */
package ralraro.push;

import PUSHAPI.Push;
import PUSHAPI.STMsg;

import CYTARO.QmfDownstream;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ralraro.log.Log2;
import ralraro.proto.WupCodec;
import ralraro.request.PushResponseAck;
import ralraro.server.PushDispatcher;

import com.tencent.base.Global;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessPush implements PushReceiver {
	PushCallback pushListener = null;

	private long pushTime=0;
	
	private static BusinessPush instance=new BusinessPush();	
	
	public static BusinessPush getInstance()
	{
		return instance;
	}
	
	/**
	 * Instance field initializers run before this body, so handlers is already created even though
	 * it is declared below.
	 */
	BusinessPush(){
		handlers.put("wns.logupload", LogUploadHandler.getInstance());
	}
	
	private ConcurrentHashMap handlers = new ConcurrentHashMap();
	
	/**
	 * Synchronized, so batches and pushTime updates do not interleave. Every path returns false;
	 * the work is the listener call and the acknowledgement.
	 */
	public synchronized boolean handlePush(QmfDownstream push) {
		try {
			if (push == null) {
				Log2.info("BusinessPush", "Push's content is null");
				return false;
			}

			Push bigPush=null;
			if(null==push.busiBuff)
			{
				return false;
			}
			bigPush = (Push)WupCodec.decode(Push.class,push.busiBuff);
			if (null == bigPush) {
				Log2.error("BusinessPush", "Push null");
				return false;
			}
			this.pushTime = bigPush.pushTime;

			SharedPreferences sp = Global.getContext().getSharedPreferences(
					"wns_data", Context.MODE_PRIVATE);

			// The stored time is read before the new one is written, so filtering compares against
			// the previous push. With 100 stored, a message with addTime 100 is dropped and one
			// with 101 is kept.
			long lastPushTime = sp.getLong("pushTime", 0);
			android.content.SharedPreferences.Editor edit = sp.edit();
			edit.putLong("pushTime", pushTime);			
			edit.commit();
			// Without a listener the new time is still saved, but nothing is delivered or
			// acknowledged.
			if (pushListener == null)
				return false;
			boolean allDuplicates = true;
			ArrayList pushList = new ArrayList();
			for (Iterator<STMsg> iterator = bigPush.msgList.iterator(); iterator
					.hasNext();) {
				STMsg msg = iterator.next();
			
				
				MsgHandler msgHandler=null;
				if(!TextUtils.isEmpty(msg.cmd))
			    {
					msgHandler=(MsgHandler) handlers.get(msg.cmd);
			    }
				// Messages taken by a handler skip deduplication and leave allDuplicates
				// unchanged.
				if(msgHandler!=null)
				{ 
					msgHandler.handleMsg(msg, push.uin);					
					continue;
				}
				// bit 1 of the flag lets a message through even if it is older than the last push
				boolean ignoreDeduplication = (msg.flag & 1) != 0;
				if ((ignoreDeduplication)
						|| (lastPushTime < msg.addTime)) {
					Log2.info("BusinessPush", "AddTime = "+ msg.addTime +", ignoreDeduplication = " + ignoreDeduplication);
					pushList.add(msg);
					allDuplicates = false;
				}
			}
			// An acknowledgement is sent when nothing new was found, including an empty batch or
			// one consumed entirely by handlers, or when the listener returns true.
			if (allDuplicates || pushListener.onPush(push.uin, pushList)) {
				PushResponseAck.PushPayload ack = new PushResponseAck.PushPayload(
						bigPush.pushTime, bigPush.ackInfo);
				PushDispatcher.getInstance().sendPushAck(push.uin, ack, bigPush.ackExtra);
			}
		
		} catch (Exception e) {
			Log2.error("BusinessPush", "handlePush fail", e);
			return false;
		}
		return false;
	}
	 
	public void setPushListener(PushCallback listener) {
		this.pushListener = listener;
	}

	public long getPushTime() {
		Log2.info("BusinessPush", "getPushTime pushTime = " + this.pushTime);
		// Zero means no push has arrived in this process yet, so the persisted value is used.
		if (0L == this.pushTime) {
			SharedPreferences sp = Global.getContext().getSharedPreferences(
					"wns_data", Context.MODE_PRIVATE);
			this.pushTime = sp.getLong("pushTime", 0L);
		}
		return this.pushTime;
	}

	 
}
