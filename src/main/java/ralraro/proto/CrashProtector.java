/*
 * Measures how long the app has kept failing, counting only time spent in the foreground, and
 * keeps the totals in SharedPreferences. firstFailTime and lastFailTime mark when the current
 * foreground stretch of failure began. The two sustain fields hold the totals from earlier
 * stretches. onEnterBackground adds the current stretch to the stored totals, onEnterForeground
 * reloads them and restarts the clocks, and recordSuccess clears everything.
 */
package ralraro.proto;

import android.content.Context;
import android.content.SharedPreferences;

import ralraro.log.Log2;

import com.tencent.base.Global;

public class CrashProtector {
	private static String TAG = "WnsCrashProtectUtil";
	private static long failWindowMs = 5 * 60 * 1000; // 5min

	private static long firstSustainTime = 0;
	private static long lastSustainTime = 0;
	private static long firstFailTime = 0;
	private static long lastFailTime = 0;

	/**
	 * The stored first total is loaded only once per process. The first crash starts
	 * firstFailTime. Any later crash restarts lastFailTime and sets the stored last total to zero,
	 * so that measure counts only from the newest crash.
	 */
	public static void recordCrash() {
		SharedPreferences sp = Global.getContext().getSharedPreferences(
				"WNS_FAIL_FLAG", Context.MODE_PRIVATE);
		if (firstSustainTime == 0) {
			firstSustainTime = sp.getLong("WNS_FIRST_FAIL_SUSTAIN_TIME", 0);
		}
		if (firstSustainTime <= 0 && firstFailTime <= 0) {
			firstFailTime = System.currentTimeMillis();
		} else {
			lastFailTime = System.currentTimeMillis();
			sp.edit().putLong("WNS_LAST_FAIL_SYSTEM_TIME", 0).commit();
			lastSustainTime = 0;
		}
		Log2.debug(
				TAG,
				"crashRecord ,fistFailTime:" + firstFailTime + ",lastFailTime:"
						+ lastFailTime + ",lastSustainTime:" + lastSustainTime
						+ ",fistSustainTime:" + firstSustainTime);
	}

	public static void recordSuccess() {
		SharedPreferences sp = Global.getContext().getSharedPreferences(
				"WNS_FAIL_FLAG", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putLong("WNS_FIRST_FAIL_SUSTAIN_TIME", 0);
		editor.putLong("WNS_LAST_FAIL_SYSTEM_TIME", 0);
		editor.commit();
		firstFailTime = 0;
		lastFailTime = 0;
		firstSustainTime = 0;
		lastSustainTime = 0;
		Log2.debug(
				TAG,
				"sucessRecord ,fistFailTime:" + firstFailTime + ",lastFailTime:"
						+ lastFailTime + ",lastSustainTime:" + lastSustainTime
						+ ",fistSustainTime:" + firstSustainTime);
	}

	/**
	 * Example: with firstFailTime = 1000, no earlier total and the app going to the background at
	 * 4000, the stored first total becomes 3000. The clocks are then zeroed, so a second call in a
	 * row writes nothing.
	 */
	public static void onEnterBackground() {
		SharedPreferences sp = Global.getContext().getSharedPreferences(
				"WNS_FAIL_FLAG", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (firstFailTime > 0) {
			editor.putLong("WNS_FIRST_FAIL_SUSTAIN_TIME", firstSustainTime
					+ (System.currentTimeMillis() - firstFailTime));
		}
		if (lastFailTime > 0) {
			editor.putLong("WNS_LAST_FAIL_SYSTEM_TIME", lastSustainTime
					+ (System.currentTimeMillis() - lastFailTime));
		}
		editor.commit();
		firstFailTime = 0;
		lastFailTime = 0;
		Log2.debug(
				TAG,
				"turnToBackgroudRecord ,fistFailTime:" + firstFailTime
						+ ",lastFailTime:" + lastFailTime + ",lastSustainTime:"
						+ lastSustainTime + ",fistSustainTime:"
						+ firstSustainTime);
	}

	/**
	 * Example: a stored total of 3000 restarts firstFailTime at the current time, so the next trip
	 * to the background, 2000 ms later, stores 5000. A total of zero leaves its clock stopped.
	 */
	public static void onEnterForeground() {
		SharedPreferences sp = Global.getContext().getSharedPreferences(
				"WNS_FAIL_FLAG", Context.MODE_PRIVATE);
		firstSustainTime = sp.getLong("WNS_FIRST_FAIL_SUSTAIN_TIME", 0);
		lastSustainTime = sp.getLong("WNS_LAST_FAIL_SYSTEM_TIME", 0);
		if (firstSustainTime > 0) {
			firstFailTime = System.currentTimeMillis();
		}
		if (lastSustainTime > 0) {
			lastFailTime = System.currentTimeMillis();
		}
		Log2.debug(
				TAG,
				"turnToFrontRecord ,fistFailTime:" + firstFailTime
						+ ",lastFailTime:" + lastFailTime + ",lastSustainTime:"
						+ lastSustainTime + ",fistSustainTime:"
						+ firstSustainTime);
	}

}
