/*
 * Finds the content folder on external storage and stores its parent and path, with trailing
 * slashes, in Config.sdcardRoot and Config.sdcardDir. When the configured pair is not two existing
 * directories, detect searches first for Config.dataFolderName and then for "iGO". For each name
 * it tries candidate roots in order: configured sdcardDir, the whitespace-separated
 * linked_root_list, mount points matching /sd, then every mount point. The first hit sets both
 * fields; if nothing matches, both become null.
 */
package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class RootPathDetector {
	
	private static String logname = "RootPathDetector";
	
	private RootPathDetector(){}

	public static void detect() {
		try {
			if (Config.sdcardRoot == null || !StreamUtility.isDirectory(Config.sdcardRoot) || Config.sdcardDir == null
					|| !StreamUtility.isDirectory(Config.sdcardDir)) {
				DebugLogger.D4(logname,
						"detectRootPaths: searching better than: sdcardRoot= "
								+ Config.sdcardRoot + " sdcardDir= "
								+ Config.sdcardDir);
			
				String link = Config.getString("folders", "linked_root_list", Config.def_linked_root_list);
						
				if (detectRootPathsProcedure(link, Config.dataFolderName)) {
					return;
				}
				
				if (detectRootPathsProcedure(link, "iGO")) {
					return;
				}
				
				DebugLogger.D2(logname,
						"detectRootPaths: Content dir not found");
				Config.sdcardDir = null;
				Config.sdcardRoot = null;
			} else {
				DebugLogger.D3(logname,
						"detectRootPaths: first guess matches");
			}
		} catch (Exception e) {
			DebugLogger.D1(logname,
					"detectRootPaths", e);
		} finally {
			// Runs on success, failure and exception alike, so the final paths are always logged.
			DebugLogger.D3(logname,
					"sdcardRoot= " + Config.sdcardRoot+" sdcardDir= "+Config.sdcardDir);
		}
	}
	
	/**
	 * The configured sdcardDir itself is tried as a root; the Config fields change only when a try
	 * succeeds.
	 */
	private static boolean detectRootPathsProcedure(String link, String dataFolderName) {
		boolean done = true;
				
		if (Config.sdcardDir != null && try_sdcardDir(Config.sdcardDir, dataFolderName)) {
			DebugLogger.D3(logname,
					"detectRootPaths: found specified dir");
			return done;
		} 
		
		if (link != null && try_sdcard_dirlist (link.split("\\s+"), dataFolderName)) {
			DebugLogger.D3(logname,
					"detectRootPaths: found on linked_root_list");
			return done;
		} 
	
		if (try_sdcard_dirlist(getMountedDirs(".*/sd.*", null, false), dataFolderName)) {
			DebugLogger.D3(logname,
					"detectRootPaths: found mounted /sd*");
			return done;
		}
	
		if (try_sdcard_dirlist(getMountedDirs(null, null, false), dataFolderName)) {
			DebugLogger.D3(logname,
					"detectRootPaths: found in /proc/mounts");
			return done;
		}
	
		return !done;
	}
	
	/**
	 * Takes the second field of each /proc/mounts line as the mount point; dPattern must match the
	 * whole path. Both callers pass no folder name and make false.
	 */
	private static String[] getMountedDirs(String dPattern, String dataFolderName,boolean make) {
		ArrayList<String> dirs = new ArrayList<String>();

		try {
			String[] lines = StreamUtility
					.readFile("/proc/mounts")
					.split("(?s)\\n");
			for (String line : lines) {
				String[] items = line.split("\\s+");
				if (items.length > 1) {
					if (dPattern == null || items[1].matches(dPattern)) {
						File d = new File(items[1]);
						if (d.isDirectory()) {
							items[1].replaceFirst("/*$",
									"/");
							if (dataFolderName!=null) {
								d = new File(d,dataFolderName);
							}
							dirs.add(d.getAbsolutePath());
							if (make) {
								if (d.mkdirs()) {
									DebugLogger.D3(logname,
											"detectRootPaths: created "
													+ Config.sdcardDir);
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			DebugLogger.D2(logname,
					"detectRootPaths:", e);
		}

		return dirs.toArray(new String[dirs.size()]);
	}
	
	private static boolean try_sdcardDir(String rootdir, String dataFolderName) {
		DebugLogger.D3(logname, "trying "+ rootdir+"/"+dataFolderName);
		File d = new File(rootdir+ "/"+ dataFolderName);
		// Otherwise each subdirectory of rootdir is searched. Example: with root /mnt and name iGO
		// missing, /mnt/sdcard/iGO and the others are tried, and the first existing one is kept.
		if (!d.exists()) {
			File[] subdirs = d.getParentFile().listFiles();
			if (subdirs != null) {
				for(File file : subdirs) {
					DebugLogger.D3(logname, "trying "+ file+"/"+dataFolderName);
					if (file.isDirectory()) {
						d = new File(file,dataFolderName);
						if (d.exists() && d.isDirectory()) {
							break;
						}
					}
				}
			}
		}
		boolean exist = d.exists();
		if (exist) {			
			Config.sdcardRoot = d
					.getParentFile().getAbsolutePath() + "/";
			Config.sdcardDir = d.getAbsolutePath()+ "/";

		}
		return exist;
	}

	/**
	 * Stops at the first directory that yields a match.
	 */
	private static boolean try_sdcard_dirlist (String[] dirs, String dataFolderName) {
		boolean matches = false;
		for (String dir: dirs) {
			if (try_sdcardDir(dir, dataFolderName)) {
				matches = true;
				break;
			}
		}
		return matches;
	}
}
