package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.content.res.Resources;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StreamUtility {
	private static final String logname = "StreamUtility";

	/**
	 * Reads until the end of the stream in chunks of the given size; files under /proc report no
	 * length, so nothing relies on one.
	 */
	public static byte[] readInputStream(InputStream is, int chunk) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[chunk];
		int len;
		// Only the len bytes read are appended. A short read does not end the loop; only -1 does.
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		return baos.toByteArray();
	}

	public static String readFile(String path) throws IOException {
		return readAndClose(new FileInputStream(path));
	}

	public static String readFile(Context context, int rawId) throws IOException {
		return readAndClose(context.getResources().openRawResource(rawId));
	}

	private static String readAndClose(InputStream is) throws IOException {
		try {
			// The bytes are decoded with the platform's default charset.
			return new String(readInputStream(is, 4096));
		} finally {
			is.close();
		}
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	/**
	 * The files of dir whose names end with one of the suffixes ("" matches any file); an empty
	 * array when there are none or dir cannot be listed.
	 */
	public static File[] getFileList(File dir, String[] suffixes) {
		ArrayList<File> result = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isFile())
					continue;
				for (String suffix : suffixes) {
					if (f.getName().endsWith(suffix)) {
						result.add(f);
						break;
					}
				}
			}
		}
		// The order is the one listFiles returned, which is not sorted.
		return result.toArray(new File[result.size()]);
	}

	/**
	 * Neither stream is closed here, because the callers own and close both.
	 */
	static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[65536];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}

	public static void copyRawResource(Resources resources, int rawId, String dest) throws IOException {
		InputStream is = resources.openRawResource(rawId);
		try {
			OutputStream os = new FileOutputStream(dest);
			try {
				copyStream(is, os);
			} finally {
				// The output is closed before the input, each in its own finally, so a failed copy
				// still releases both.
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Large files are packed as the parts of an asset folder; this joins them, in the order the
	 * asset list gives them, into dest. An empty or missing folder writes nothing.
	 */
	public static void unsplitAsset(Resources resources, String assetDir, String dest) throws IOException {
		// The joined file is right only when list() returns the parts in the order they were
		// packed.
		String[] parts = resources.getAssets().list(assetDir);
		if (parts == null || parts.length == 0) {
			DebugLogger.D3(logname, "unsplitAsset: no parts in " + assetDir);
			return;
		}
		// dest is truncated once, and every part is appended to the same stream.
		OutputStream os = new FileOutputStream(dest);
		try {
			for (String part : parts) {
				InputStream is = resources.getAssets().open(assetDir + "/" + part);
				try {
					copyStream(is, os);
				} finally {
					is.close();
				}
			}
		} finally {
			os.close();
		}
	}

	/**
	 * Like rm -r: a link is removed, not followed.
	 */
	public static void deleteRecursive(File file) {
		// A link's target is left alone; listFiles on a link to a directory would list, and so
		// delete, what it points to.
		File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		// Children go first, because File.delete fails on a directory that is not empty. Failures
		// are ignored.
		file.delete();
	}

	/**
	 * Both streams are read whole into memory and left open. They count as equal when they have
	 * the same length and the same bytes.
	 */
	public static boolean compareFiles(InputStream a, InputStream b) throws IOException {
		byte[] dataA = readInputStream(a, 4096);
		byte[] dataB = readInputStream(b, 4096);
		return java.util.Arrays.equals(dataA, dataB);
	}

	/**
	 * A two-byte byte length, then the UTF-8 bytes, as AndroidGoInputStream.readUtf8 reads them.
	 */
	public static void writeUtf8(String s, DataOutputStream out) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		// The length counts UTF-8 bytes, not characters, so "é" counts 2. writeShort keeps only
		// the low 16 bits.
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
