/*
 * Carries messages from the service to its client. Events go through a Messenger installed by
 * setMessenger, and push payloads go out as intents on a package-specific action. All sendEvent
 * overloads funnel into the four-argument form. That form returns true only when the Messenger
 * accepted the message, and callers such as SuicideGuard act on a false result.
 */
package com.tencent.wns.service;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ralraro.log.Log2;

import com.tencent.base.Global;
import com.tencent.wns.client.data.PushData;

import java.io.Serializable;

public class WnsNotifier {
	
	/**
	 * For example, the package com.example.app gives the action "wns.push.to.com.example.app".
	 */
	public static final String pushAction = String.format("wns.push.to.%s", Global.getPackageName());
	private static Messenger messenger = null;
	public static final boolean sendEvent(int event) {
		return sendEvent(event, 0, null);
	}

	public static final boolean sendEvent(int event, int ext1) {
		return sendEvent(event, ext1, null);
	}

	public static final boolean sendEvent(int event, int ext1, Object obj) {
		return sendEvent(event, ext1, obj, null);
	}

	public static boolean sendEvent(int event, int ext1, Object obj, String ext) {
		Messenger messenger = getMessenger();
		if (messenger != null) {
			Message message = Message.obtain();
			message.what = event;
			message.arg1 = ext1;
			// String is tested before Serializable because String is itself Serializable. Integer
			// goes to arg2, not the bundle. Objects that match none of these types are dropped
			// silently.
			if (obj != null) {
				if (obj instanceof String) {
					message.getData().putString("event.extra", obj.toString());
				} else if (obj instanceof Integer) {
	                message.arg2 = ((Integer)obj).intValue();
                } else if (obj instanceof Long) {
	                message.getData().putLong("event.extra", (Long)obj);
				} else if (obj instanceof Serializable) {
					message.getData().putSerializable("event.extra", (Serializable) obj);
				}
			}
			if (ext != null) {
				// ext uses its own key, so it never overwrites the value stored under
				// "event.extra".
				message.getData().putString("event.extra2", ext);
			}
			try {
				messenger.send(message);
				return true;
			} catch (RemoteException e) {
				Log2.error("WnsNotify", "sendEvent failed", e);
			}
		}
		else{
			Log2.info("WnsNotify", "sendEvent messenger is null , event=" + event + ",arg1=" + ext1 + "obj=" + obj + ",ext=" + ext);
		}
		return false;
	}
	
	public static void sendPushData(PushData[] data) {
		Intent intent = new Intent(pushAction);
		intent.setPackage(Global.getPackageName());
		PushData.toIntent(intent, data);
		// The same intent is both started as a service and broadcast. setPackage keeps both
		// deliveries inside this app's package.
		Global.startService(intent);
		Global.sendBroadcast(intent);
	}
	
	public static void sendExpiredPush(String uin,
			boolean appOffline) {
		Intent intent = new Intent(pushAction);
		intent.setPackage(Global.getPackageName());
		intent.putExtra("push.type", 3);
		intent.putExtra("push.data", uin);
		intent.putExtra("push.expired", appOffline);
		// Unlike sendPushData, this one is only started as a service and never broadcast.
		Global.startService(intent);
	}
	
	/**
	 * Package-private. Until this is called, messenger is null and every sendEvent returns false.
	 */
	static void setMessenger(Messenger msger) {
		messenger = msger;
	}

	public static Messenger getMessenger() {
		return messenger;
	}
}
