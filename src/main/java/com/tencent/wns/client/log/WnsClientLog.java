/*
 * Process-wide logger built on BaseTracer. The static level methods and packLogs all forward to
 * the one instance that getInstance creates on first use. That instance writes through a
 * TraceWriter set up with the client configuration. pack bundles archived service and client logs
 * into a single zip file. Constructing an instance also registers it as the BaseTracer instance.
 */
package com.tencent.wns.client.log;

import ralraro.log.BaseTracer;
import ralraro.trace.LogArchiver;
import ralraro.trace.TraceWriter;

import com.tencent.base.util.FileUtils;

import java.io.File;

public class WnsClientLog extends BaseTracer {

	public static volatile WnsClientLog instance = null;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * constructing an instance; volatile keeps the other from seeing it half built.
	 */
	public static WnsClientLog getInstance() {
		if (null == instance) {
			synchronized (WnsClientLog.class) {
				if (null == instance) {
					instance = new WnsClientLog();
				}
			}
		}
		return instance;
	}

	/**
	 * Level numbers double at each step: v=1, d=2, i=4, w=8, e=16. The two-argument overloads pass
	 * a null Throwable, and the three-argument ones pass theirs through.
	 */
	public static final void v(String tag, String msg) {
		getInstance().trace(1, tag, msg, null);
	}

	public static final void v(String tag, String msg, Throwable tr) {
		getInstance().trace(1, tag, msg, tr);
	}

	public static final void d(String tag, String msg) {
		getInstance().trace(2, tag, msg, null);
	}

	public static final void d(String tag, String msg, Throwable tr) {
		getInstance().trace(2, tag, msg, tr);
	}

	public static final void i(String tag, String msg) {
		getInstance().trace(4, tag, msg, null);
	}

	public static final void i(String tag, String msg, Throwable tr) {
		getInstance().trace(4, tag, msg, tr);
	}

	public static final void w(String tag, String msg) {
		getInstance().trace(8, tag, msg, null);
	}

	public static final void w(String tag, String msg, Throwable tr) {
		getInstance().trace(8, tag, msg, tr);
	}

	public static final void e(String tag, String msg) {
		getInstance().trace(16, tag, msg, null);
	}

	public static final void e(String tag, String msg, Throwable tr) {
		getInstance().trace(16, tag, msg, tr);
	}

	public static boolean packLogs(long marginTime, File baseDir, File zip) {
		return getInstance().pack(marginTime, baseDir, zip);
	}

	public static void ensureLogsToFile() {
		getInstance().flush();
	}

	/**
	 * fileTracer is assigned before setInstance, so the registered tracer already has its writer.
	 * The preference-change handler is then called once with null arguments. Calling this public
	 * constructor directly also re-registers the new object with BaseTracer.
	 */
	public WnsClientLog() {
		super();
		this.fileTracer = new TraceWriter(CLIENT_CONFIG);
		BaseTracer.setInstance(this);
		this.onSharedPreferenceChanged(null, null);
	}

	/**
	 * The service logs are archived first, then the client logs, both with the same marginTime and
	 * baseDir and with false as the third argument. The result is what FileUtils.zip returns for
	 * the two archive files.
	 */
	public boolean pack(long marginTime, File baseDir, File zip) {
		LogArchiver logArchiver = new LogArchiver(SERVICE_CONFIG);
		File serviceLog = logArchiver.archiveForTime(marginTime, baseDir, false);
		logArchiver = new LogArchiver(CLIENT_CONFIG);
		File clientLog = logArchiver.archiveForTime(marginTime, baseDir, false);
		File[] logs = new File[] { serviceLog, clientLog };
		return FileUtils.zip(logs, zip);
	}
}
