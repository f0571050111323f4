/*
 * Shares one partial wake lock among callers and releases it on a timer. Each acquire takes the
 * lock and posts a delayed message to the main looper, with a fresh sequence number as its what.
 * When that message fires, handleMessage releases the lock. Calling release(seq) first instead
 * removes the message and releases the lock early. A returned -1 means no lock could be made.
 */
package com.tencent.wns.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import ralraro.log.Log2;

import java.util.concurrent.atomic.AtomicInteger;

public class WakeLockManager implements Handler.Callback {
    private Handler handler;
    private volatile PowerManager.WakeLock wakeLock;
    /**
     * incrementAndGet makes the first sequence number 1, so -1 stays free as the failure marker.
     */
    private AtomicInteger seqCounter = new AtomicInteger(0);
    private static WakeLockManager instance = new WakeLockManager();

    private WakeLockManager() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
    }

    public static WakeLockManager getInstance() {
        return instance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // acquire never posts -1, so this branch only passes on messages it did not send.
        if (msg.what != -1) {
            realRelease();
            Log2.info("WakeLockManager", "wakeLock seq=" + msg.what + " released");
            return true;
        } else {
            return false;
        }
    }
    
    public int acquire(Context context,long delayMillis) {
    	createWakeLock(context);
        if (wakeLock != null) {
            // Wake locks count references by default. Each acquire is balanced by exactly one
            // realRelease, from either the timer or release(seq).
            wakeLock.acquire();
            int curSeq = seqCounter.incrementAndGet();
            handler.sendEmptyMessageDelayed(curSeq, delayMillis);
            Log2.info("WakeLockManager", "wakeLock seq=" + curSeq + " acquired");
            return curSeq;
        } else {
            return -1;
        }
    }
    
    public int acquire(Context context) {
        // The default hold time is 1000 ms.
        return acquire(context,1000L);
    }

    public void release(int seq) {
        if (seq == -1) {
            return;
        }
        // The hasMessages check makes repeat calls do nothing. Once the timer has fired or the seq
        // was already released, this skips, so one seq never releases twice.
        if (handler.hasMessages(seq)) {
            handler.removeMessages(seq);
            realRelease();
            Log2.info("WakeLockManager", "wakeLock seq=" + seq + " released");
        }
    }
    
    private void realRelease() {
        // If release throws, the lock is dropped so the next acquire builds a new one through
        // createWakeLock.
        if (wakeLock != null && wakeLock.isHeld()) {
            try{
                wakeLock.release();
            }
            catch(Exception e){
                Log2.error("WakeLockManager", "wakeLock realRelease failed",e);
                wakeLock = null;
            }
        }
    }

    /**
     * Synchronized so that concurrent first acquires create only one lock. Built from the
     * application context. A null context leaves wakeLock unset, and acquire then returns -1.
     */
    private synchronized void createWakeLock(Context context) {
    	try{
	        if (context != null && wakeLock == null) {
	            PowerManager powerMgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
	            wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockManager");
	        }
    	}
    	catch(Exception e){
    		Log2.error("WakeLockManager", "instance exception", e);
    		wakeLock = null;
    	}
    }
}
