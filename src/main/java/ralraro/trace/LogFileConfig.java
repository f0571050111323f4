/*
 * Holds the settings of a file tracer and maps them onto the disk layout: one directory per day
 * under the root, named by date, holding files named by a number plus the suffix. currentFile
 * resolves today's directory, creating it if needed. rotateAndPick then returns the
 * highest-numbered file there, moving on to the next number when that file is over the size limit.
 * It also deletes the lowest-numbered files beyond the count limit. deleteExpired removes whole
 * day directories older than the maximum age. Both filters and the sort depend on parseIndex and
 * parseDateMillis.
 */
package ralraro.trace;

import com.tencent.base.Global;
import com.tencent.base.util.DateFormats;
import com.tencent.base.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LogFileConfig {

	/**
	 * Accepts only directories whose name parses as a yyyy-MM-dd date giving a positive time.
	 */
	private static FileFilter logDirFilter = new FileFilter() {
		public boolean accept(File file) {
			if (!file.isDirectory())
				return false;

			return parseDateMillis(file) > 0;
		}
	};

	/**
	 * Returns -1 when the name does not parse as a date; for example, a directory named backup
	 * gives -1.
	 */
	public static long parseDateMillis(File file) {
		long time = -1;
		try {
			Date date = DateFormats.get("yyyy-MM-dd").parse(file.getName());
			time = date.getTime();
		} catch (Exception e) {
		}
		return time;
	}

	private String filePrefix = "Tracer.File";
	/**
	 * These defaults impose no practical limit, and the constructor overwrites every field anyway.
	 */
	private int maxFileBytes = Integer.MAX_VALUE;
	private int maxFileCount = Integer.MAX_VALUE;
	private int bufferSize = 1024 * 4;
	private long flushIntervalMs = 10000;
	private File rootDir;
	private int threadPriority = 10;
	private String fileSuffix = ".log";
	private long maxAgeMs = Long.MAX_VALUE;

	public LogFileConfig(File rootDir, int maxFileCount, int maxFileBytes,
			int bufferSize, String prefix, final long flushIntervalMs,
			int threadPriority, String fileSuffix, long maxAgeMs) {
		super();

		setRootDir(rootDir);
		setMaxFileCount(maxFileCount);
		setMaxFileBytes(maxFileBytes);
		setBufferSize(bufferSize);
		setFilePrefix(prefix);
		setFlushIntervalMs(flushIntervalMs);
		setThreadPriority(threadPriority);
		setFileSuffix(fileSuffix);
		setMaxAgeMs(maxAgeMs);

	}

	/**
	 * Each call lists the day's directory and may delete files, so it costs a directory scan.
	 */
	public File currentFile() {
		return fileForTimestamp(System.currentTimeMillis());
	}

	private File fileForTimestamp(long timeStamp) {
		File dir = dirForTime(timeStamp);
		return rotateAndPick(dir);
	}

	/**
	 * Creates the day directory if it is missing, so even a lookup made for archiving leaves an
	 * empty directory behind; existsForTime checks without creating anything.
	 */
	public File dirForTime(long time) {
		File file = fileDirFor(time);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public boolean existsForTime(long time) {
		return fileDirFor(time).exists();
	}

	private File fileDirFor(long time) {
		String name = DateFormats.get("yyyy-MM-dd").format(time);
		return new File(getRootDir(), name);
	}

	/**
	 * Picks the newest log file in the directory, starts a new one when it is
	 * too large, and deletes the oldest files beyond the allowed count.
	 */
	private File rotateAndPick(File dir) {
		// Only files with the suffix and a numeric name count; for example, 3.log counts but
		// notes.log does not.
		File[] files = listLogFiles(dir);
		if (files == null || files.length == 0) {
			// An empty day starts at file 1. The file is not created here; the writer creates it
			// when it opens the file.
			return new File(dir, "1" + getFileSuffix());
		}

		File[] sorted = sortFiles(files);
		File selected = sorted[sorted.length - 1];
		// sortFiles sorts files in place, so files and sorted are the same array, lowest index
		// first. Example with a limit of 3 and files 1 to 5: over is 2. If 5.log is over the size
		// limit, the selected file becomes 6.log and over becomes 3, so 1, 2 and 3 are deleted.
		int over = files.length - getMaxFileCount();

		// The next file is numbered one past the current index and, like the first file, is
		// created later by whoever opens it.
		if ((int) selected.length() > getMaxFileBytes()) {
			int idx = parseIndex(selected) + 1;
			selected = new File(dir, idx + getFileSuffix());
			over += 1;
		}

		for (int i = 0; i < over; ++i) {
			files[i].delete();
		}
		return selected;
	}

	public File[] listLogFiles(File dir) {
		return dir.listFiles(logFileFilter);
	}

	/**
	 * An instance field, so it reads this config's current suffix on every call.
	 */
	private FileFilter logFileFilter = new FileFilter() {
		public boolean accept(File file) {
			if (!file.getName().endsWith(getFileSuffix()))
				return false;

			return parseIndex(file) != -1;
		}
	};

	/**
	 * Returns quietly when there is no root or the root cannot be listed. Age counts from the
	 * start of the directory's date: with a one-day maximum, a directory is removed once more than
	 * a day has passed since that start.
	 */
	public void deleteExpired() {
		if (getRootDir() == null)
			return;

		File[] dirs = getRootDir().listFiles(logDirFilter);
		if (dirs == null)
			return;

		for (File dir : dirs) {
			long t = parseDateMillis(dir);
			long age = System.currentTimeMillis() - t;
			if (age > getMaxAgeMs()) {
				FileUtils.delete(dir); // 过期自动清理已生成的日志
			}
		}
	}

	/**
	 * Orders files by numeric index, so 10.log sorts after 9.log, which a plain name sort would
	 * not do.
	 */
	private Comparator fileOrder = new Comparator() {
		public int compare(Object lhs, Object rhs) {
			return compareFiles((File) lhs, (File) rhs);
		}

		public int compareFiles(File lhs, File rhs) {
			return parseIndex(lhs) - parseIndex(rhs);
		}
	};

	public File[] sortFiles(File[] files) {
		Arrays.sort(files, fileOrder);
		return files;
	}

	/**
	 * Parses the text before the first dot. A name with no dot, or with a non-number there, gives
	 * -1; for example, 12.log gives 12 and a.log gives -1.
	 */
	public static int parseIndex(File file) {
		try {
			String name = file.getName();
			int ext = name.indexOf('.');
			return Integer.parseInt(name.substring(0, ext));
		} catch (Exception e) {
			return -1;
		}
	}

	public String getFilePrefix() {
		return filePrefix;
	}

	public void setFilePrefix(String filePrefix) {
		this.filePrefix = filePrefix;
	}

	public int getMaxFileBytes() {
		return maxFileBytes;
	}

	public void setMaxFileBytes(int maxFileBytes) {
		this.maxFileBytes = maxFileBytes;
	}

	/**
	 * While Global.isDebug() is true the limit is Integer.MAX_VALUE, so over stays negative in
	 * rotateAndPick and no files are deleted.
	 */
	public int getMaxFileCount() {
		boolean isDebug = Global.isDebug();
		if (isDebug) {
			return Integer.MAX_VALUE;
		} else {
			return maxFileCount;
		}
	}

	public void setMaxFileCount(int maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public long getFlushIntervalMs() {
		return flushIntervalMs;
	}

	public void setFlushIntervalMs(long flushIntervalMs) {
		this.flushIntervalMs = flushIntervalMs;
	}

	public File getRootDir() {
		return rootDir;
	}

	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public long getMaxAgeMs() {
		return maxAgeMs;
	}

	public void setMaxAgeMs(long maxAgeMs) {
		this.maxAgeMs = maxAgeMs;
	}
}
