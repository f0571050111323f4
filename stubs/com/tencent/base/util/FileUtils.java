// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    private FileUtils() {}

    /** Zips one file into zip; false on failure. */
    public static boolean zip(File src, File zip) { return zip(new File[] { src }, zip); }

    /** Zips the given files (null entries skipped), each under its own name; false on failure. */
    public static boolean zip(File[] srcs, File zip) {
        if (srcs == null || zip == null) return false;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buf = new byte[8192];
            for (File src : srcs) {
                if (src == null) continue;
                out.putNextEntry(new ZipEntry(src.getName()));
                try (InputStream in = new FileInputStream(src)) {
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            zip.delete();
            return false;
        }
    }

    /** Deletes a file, or a directory with all it holds; true when nothing is left. */
    public static boolean delete(File f) {
        if (f == null) return false;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return f.delete() || !f.exists();
    }
}
