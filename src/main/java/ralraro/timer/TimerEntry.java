/*
 * Plain data record of one timer whose fields are package-private, open to classes of the same
 * package. The fixed serialVersionUID lets entries saved earlier still deserialize after the class
 * is recompiled.
 */
package ralraro.timer;

import java.io.Serializable;

/**
 * One timer of TimerCenter, persisted with its map through Java serialization.
 */
public class TimerEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The cookie the timer was added under, passed back when it fires. */
	String name;
	/** Absolute time (ms) from which the timer fires. */
	long startTime;
	/** Absolute time (ms) after which the timer is removed. */
	long endTime;
	/** Passed back to the app when the timer fires. */
	boolean flag;

	public TimerEntry(String name, long startTime, long endTime, boolean flag) {
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.flag = flag;
	}
}
