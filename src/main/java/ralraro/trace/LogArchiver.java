/*
 * Builds an archive of one day's logs. concatLogs joins that day's numbered files, in index order,
 * into a single file in the output directory, and archiveForTime optionally zips the result. The
 * configuration supplies the day directory, the file list, the sort order and the suffix.
 */
package ralraro.trace;

import com.tencent.base.util.FileUtils;
import com.tencent.base.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogArchiver {

	private LogFileConfig config;

	public LogArchiver(LogFileConfig config) {
		super();
		setConfig(config);
	}

	/**
	 * Returns the joined file, or the zip whose path is the joined path plus ".zip", or null when
	 * joining or zipping fails. The unzipped joined file is left in place in every case.
	 */
	public File archiveForTime(long time, File outDir, boolean withZip) {
		File joinedFile = concatLogs(time, outDir);
		if (joinedFile == null)
			return null;

		if (withZip) {
			File zipFile = new File(joinedFile.getAbsolutePath() + ".zip");
			boolean done = FileUtils.zip(joinedFile, zipFile);
			if (done) {
				return zipFile;
			}
			return null;
		} else {
			return joinedFile;
		}
	}

	// Concatenates all log files of the given day into one file in outDir.
	private File concatLogs(long time, File outDir) {
		File dayDir = getConfig().dirForTime(time);
		File[] files = getConfig().listLogFiles(dayDir);
		// Named after the day directory plus the configured suffix, so a directory named D gives
		// D.log with the default suffix.
		File joinedFile = new File(outDir, dayDir.getName() + getConfig().getFileSuffix());

		// Deleted first because the output stream below appends; without this, archiving the same
		// day twice would double the content.
		if (joinedFile.exists()) {
			joinedFile.delete();
		}
		// When the directory cannot be listed, an empty file is created and returned; an empty
		// directory yields an empty file through the loop instead.
		if (files == null) {
			try {
				joinedFile.createNewFile();
			} catch (IOException e) {
			}
			return joinedFile;
		}

		getConfig().sortFiles(files);

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int len = 0;
		byte[] buffer = new byte[8192];
		try {
			bos = new BufferedOutputStream(new FileOutputStream(joinedFile, true));
			for (File part : files) {
				// Closes the previous part's stream before opening the next, so at most one input
				// is open at a time; the finally block closes the last one.
				IoUtils.close(bis);
				bis = new BufferedInputStream(new FileInputStream(part));
				while ((len = bis.read(buffer, 0, buffer.length)) > 0) {
					bos.write(buffer, 0, len);
				}
			}
			bos.flush();
			return joinedFile;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.close(bos);
			IoUtils.close(bis);
		}
		return null;
	}

	public LogFileConfig getConfig() {
		return config;
	}

	public void setConfig(LogFileConfig config) {
		this.config = config;
	}
}
