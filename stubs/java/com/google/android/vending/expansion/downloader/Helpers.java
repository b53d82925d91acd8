/*
 * Stand-in for Helpers of the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which no registry here serves. Only the
 * three file-name helpers the app calls, after Android's documented OBB naming:
 * <external storage>/Android/obb/<package>/main|patch.<versionCode>.<package>.obb
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}
}
