package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtility {
	private static final String logname = "ZipUtility";

	/**
	 * Extracts the entries whose names start with prefix ("" = all) under destDir, keeping their
	 * paths and times.
	 */
	public static void unzip(String zip, String prefix, String destDir) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				if (!ze.getName().startsWith(prefix))
					continue;
				// Entry names keep their folders, so each file lands at the same relative path
				// under destDir.
				File f = new File(destDir, ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are made here because a zip need not list a directory entry
				// before its files.
				f.getParentFile().mkdirs();
				InputStream is = zf.getInputStream(ze);
				try {
					OutputStream os = new FileOutputStream(f);
					try {
						StreamUtility.copyStream(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				// The time is set after the stream is closed, so no later write changes it.
				// unzipNeeded compares against this time.
				f.setLastModified(ze.getTime());
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * True when a file the sentinel lists for this zip (path relative to destDir, time in ms) is
	 * missing or has another time; a zip the sentinel does not list (null) is always unpacked.
	 */
	public static boolean unzipNeeded(Map<String, Long> pathToTime, String destDir) {
		if (pathToTime == null)
			return true;
		for (Map.Entry<String, Long> e : pathToTime.entrySet()) {
			File f = new File(destDir, e.getKey());
			// One missing or stale file is enough to unpack again. Files not in the map are not
			// checked.
			if (!f.exists() || f.lastModified() != e.getValue()) {
				DebugLogger.D3(logname, "unzipNeeded: " + f.getPath());
				return true;
			}
		}
		return false;
	}
}
