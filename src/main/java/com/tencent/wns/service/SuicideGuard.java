/*
 * Ends the service process once it has been up longer than a limit. After setEnabled starts it, a
 * 30-second clock calls isSuicideDue. When that returns true, the client is sent an event, or the
 * process exits if the event cannot be delivered.
 */
package com.tencent.wns.service;

import ralraro.log.Log2;

import com.tencent.base.os.clock.Clock;
import com.tencent.base.os.clock.OnClockListener;
import com.tencent.base.os.clock.SimpleClock;

public class SuicideGuard {
	private static boolean enabled = true;
	/**
	 * 12 hours in milliseconds: 12*60*60*1000 = 43,200,000.
	 */
	private static long maxUptime = 1 * 12 * 60 * 60 * 1000L;
	private static SimpleClock suicideClock = null;
	private static OnClockListener suicideCheck = new OnClockListener() {
		@Override
		public boolean onClockArrived(Clock clock) {
			if (SuicideGuard.isSuicideDue()) {
				// exit directly when the client cannot be notified
				if(!WnsNotifier.sendEvent(4, android.os.Process.myPid())){
					System.exit(0);
				}
				return true;
			}
			return true;
		}
	};

	public static final void setEnabled(boolean yes) {
		enabled = yes;

		// Any running clock is stopped first, so at most one runs. Note that enabled starts out
		// true, but no clock runs until this method is called.
		if (suicideClock != null) {
			SimpleClock.stop(suicideClock);
		}
		if (enabled) {
			suicideClock = SimpleClock.start(1000 * 30, 1000 * 30, suicideCheck);
			Log2.verbose("WnsBinder", "Suicide Clock Enabled :) ");
		}
	}

	public static final void setMaxUptime(long uptime) {
		maxUptime = uptime;
	}

	public static boolean isSuicideDue() {
		if (!enabled)
			return false;
		if (WnsGlobal.getUptime() > maxUptime && WnsGlobal.isSuicideAllowed()) {
			return true;
		} else {
			return false;
		}
	}
}
