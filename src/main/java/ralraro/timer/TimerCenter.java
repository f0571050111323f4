/*
 * Keeps named timers in one shared map, each active from a start time to an end time, and persists
 * them across restarts. The single instance loads the map from the "WnsTimerCenter" option when
 * created. Every add, and every removal that changes the map, rewrites that option with the whole
 * map serialized and encoded as a string, or removes the option when the map is empty.
 * notifyExpired reports each active timer, and drops and reports timers past their end.
 */
package ralraro.timer;

import android.text.TextUtils;

import com.tencent.base.util.SerializeUtil;
import com.tencent.wns.client.data.Option;

import java.io.IOException;
import java.io.OptionalDataException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ralraro.buffer.ByteCodec;
import ralraro.log.Log2;

/**
 * 定时器管理中心，用于应用管理定时任务。
 * 
 * 
 */
public class TimerCenter {
	/**
	 * Created eagerly on class load, so the persisted timers are read the first time the class is
	 * used.
	 */
	private static TimerCenter instance = new TimerCenter();

	public static TimerCenter getInstance() {
		return instance;
	}

	private TimerCenter() {
		loadConfig();
	}

	private void loadConfig() {
		String str = Option.getString("WnsTimerCenter", "");
		if (!TextUtils.isEmpty(str)) {
			deserialize(str);
		}
	}

	private void saveConfig() {
		String str = serialize();
		// An empty map serializes to null, which deletes the stored option instead of writing an
		// empty value.
		if (!TextUtils.isEmpty(str)) {
			Option.putString("WnsTimerCenter", str).commit();
		} else {
			Option.remove("WnsTimerCenter").commit();
		}
	}

	private String serialize() {
		if (timers.isEmpty()) {
			return null;
		}
		try {
			byte[] buf = SerializeUtil.serialize(timers);
			if (buf == null) {
				return null;
			}
			return ByteCodec.encode(buf);
		} catch (IOException e) {
			Log2.warn("WnsTimerCenter", "", e);
		}
		return null;
	}

	private void deserialize(String str) {
		try {
			byte[] buf = ByteCodec.decode(str);
			if (buf != null) {
				@SuppressWarnings("unchecked")
				ConcurrentHashMap<String, TimerEntry> _timers = (ConcurrentHashMap<String, TimerEntry>) SerializeUtil
						.deserialize(buf);
				// An empty or unreadable stored map leaves the initial empty map in place; read
				// errors are logged, not thrown.
				if (_timers != null && _timers.size() > 0) {
					timers = _timers;
				}
			}
		} catch (OptionalDataException e) {
			Log2.warn("WnsTimerCenter", "", e);
		} catch (ClassNotFoundException e) {
			Log2.warn("WnsTimerCenter", "", e);
		} catch (IOException e) {
			Log2.warn("WnsTimerCenter", "", e);
		}
	}

	/**
	 * 添加定时器
	 * 
	 * @param cookie
	 *            定时器描述符，用于标识在发生定时时通知应用的cookie
	 * @param startTime
	 *            开始计时的起始绝对时间，可以为首次定时的时间
	 * @param endTime
	 *            定时截至时间，计时到此时移除定时器
	 * @param flag
	 *            定时器标志，通知时回传给应用
	 * @return 0表示添加定时器成功，-1表示失败。
	 */
	public synchronized int addTimer(String cookie, long startTime,
			long endTime, boolean flag) {
		// Rejects an empty cookie, an empty or inverted window (startTime 1000 with endTime 1000
		// fails) and any window that has already ended.
		if (TextUtils.isEmpty(cookie)) {
			return -1;
		}

		if (startTime >= endTime) {
			return -1;
		}

		long now = System.currentTimeMillis();
		if (endTime <= now) {
			return -1;
		}

		TimerEntry entry = new TimerEntry(cookie, startTime, endTime, flag);
		// An existing timer with the same cookie is replaced.
		timers.put(cookie, entry);

		saveConfig();

		return 0;
	}

	/**
	 * 移除定时器
	 * 
	 * @param cookie
	 *            定时器描述符，以*结尾时按前缀匹配
	 * @return 如果定时器存在，移除后返回0；否则返回-1。以*结尾时返回移除的定时器个数。
	 */
	public synchronized int removeTimer(String cookie) {
		int ret = -1;
		// An empty cookie returns 0 here, not -1 as an unknown cookie does.
		if (TextUtils.isEmpty(cookie)) {
			return 0;
		}

		// "push*" removes every timer whose cookie starts with "push"; this path returns the
		// count, so no match gives 0 instead of -1.
		if (cookie.endsWith("*")) {
			String prefix = cookie.substring(0, cookie.length() - 1);
			ret = removeByPrefix(prefix);
		} else {
			TimerEntry entry = timers.remove(cookie);
			ret = entry == null ? -1 : 0;
			if (ret == 0) {
				saveConfig();
			}
		}

		return ret;
	}

	public synchronized int removeByPrefix(String prefix) {
		int count = 0;
		if (TextUtils.isEmpty(prefix)) {
			return count;
		}
		Set<String> keysSet = timers.keySet();
		// ConcurrentHashMap iterators tolerate removal during the loop, so keys can be removed
		// while walking keySet.
		for (String key : keysSet) {
			if (key.startsWith(prefix)) {
				TimerEntry entry = timers.remove(key);
				if (entry != null) {
					count++;
				}
			}
		}

		// Persists only when something was actually removed.
		if (count > 0) {
			saveConfig();
		}
		return count;
	}

	/**
	 * 通知定时器
	 * 
	 * @param listener
	 *            通知定时器的回调接口，通过此接口传递参数cookie和flag
	 * @return -1表示失败，其他值为本次通知的定时器个数，包括过期的定时器，逐个调用回调函数通知应用。
	 */
	public synchronized int notifyExpired(TimerListener listener) {
		if (listener == null) {
			return -1;
		}

		long now = System.currentTimeMillis();
		boolean modified = false;
		int count = 0;
		for (TimerEntry entry : timers.values()) {
			// Both bounds count as active: with start 1000 and end 2000, now 2000 fires with
			// remove false, 2001 removes and fires with remove true, and 999 is skipped and not
			// counted.
			if (now >= entry.startTime && now <= entry.endTime) {
				listener.onTimerFired(entry.name, false, entry.flag);
				count++;
			} else if (now > entry.endTime) {
				// The entry is removed before the listener runs, so a listener calling hasTimer
				// for that cookie sees false.
				timers.remove(entry.name);
				modified = true;
				listener.onTimerFired(entry.name, true, entry.flag);
				count++;
			}
		}

		if (modified == true) {
			saveConfig();
		}

		return count;
	}

	/**
	 * 查询定时器
	 * 
	 * @param cookie
	 *            定时器描述符，以*结尾时按前缀匹配
	 * @return true表示定时器存在，false表示定时器不存在。
	 */
	public synchronized boolean hasTimer(String cookie) {
		if (TextUtils.isEmpty(cookie)) {
			return false;
		}
		// A lone "*" gives an empty prefix, which every key starts with, so it reports whether any
		// timer exists, unlike removeTimer, where "*" removes nothing.
		if (cookie.endsWith("*")) {
			String prefix = cookie.substring(0, cookie.length() - 1);
			return matchesPrefix(prefix);
		} else {
			return containsTimer(cookie);
		}
	}

	private boolean matchesPrefix(String prefix) {
		Set<String> keysSet = timers.keySet();
		for (String key : keysSet) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsTimer(String cookie) {
		if (timers.containsKey(cookie)) {
			return true;
		} else
			return false;
	}

	/**
	 * Field initializers run before the constructor body, so this map exists when loadConfig runs
	 * even though it is declared last; deserialize may replace it.
	 */
	private ConcurrentHashMap<String, TimerEntry> timers = new ConcurrentHashMap<String, TimerEntry>();

	/**
	 * 定时器回调接口定义，所有与到发的定时都会回调到这个接口上。
	 * 
	 * 
	 */
	public interface TimerListener {
		/**
		 * remove is true when the timer was past its end and has been dropped; flag is the value
		 * given to addTimer.
		 */
		void onTimerFired(String cookie, boolean remove, boolean flag);
	}
}
