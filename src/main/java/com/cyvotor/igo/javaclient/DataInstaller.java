/*
 * Brings the device data folders in line with the packaged assets. RebuildDataDir first checks or
 * recreates soft links, then in download mode rewrites the server-folder files. It then unpacks
 * split assets and zip archives when their target folder is empty or when the zip listing read
 * from the raw sentinel resource says an unzip is needed. Finally it checks that the license,
 * language and voice folders hold files with the expected extensions. Asset counts are cached by
 * name in shared preferences, so later non-download runs skip listing the asset manager. Separate
 * public helpers handle a file-triggered factory reset, removal of an old native library and
 * unpacking of a debugger binary.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.utils.ZipUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the data files supplied with iGO.
 */
public class DataInstaller {

	private static final String logname = "DataInstaller";

	/**
	 * Enforces consistency of the data directories (/sdcard/iGO/,
	 * .../iGO/content/, .../iGO/license).  Copies/extracts any
	 * files/folders that are missing. 
	 * @param resources the application's resources
	 * @param download_mode if true, the server folder files are re-created
	 * and all assets are reinstalled
	 * @return Exception The _first_ error encountered, if any.
	 * @throws Exception Any other fatal error
	 */
	public static Exception RebuildDataDir(Resources resources, boolean download_mode) throws Exception {

		DebugLogger.D5(logname, "entering RebuildDataDir()" );

		if (Config.check_for_dead_links) {
			// Without download mode a link is only recreated when its target exists and the link
			// path does not resolve; any link that cannot be made throws IOException straight out
			// of this method.
			recreateSoftLinks(resources, false);
		}

		String extlist[] = {""};

		// A null SD card directory is fatal and is reported as improper content for the iGO root.
		if (Config.sdcardDir!=null) {
			if (Config.check_folders_after_rebuild) {
				checkFolderContent(new File(Config.sdcardDir), extlist); 
			}
		} else
			throw new NNG.ImproperContent("/sdcard/iGO");

		if (download_mode) {
			NNG.intParams[0] = 1;
			RebuildDataDir_serverFolder(resources);
		}

		File licenseDir = new File(Config.serverFolder+"license");
		File langDir = new File(Config.serverFolder+"content/lang");
		File voiceDir = new File(Config.serverFolder+"content/voice");
		File uxPluginDir = new File(Config.serverFolder+Config.ux_plugin_folder);

		// Only an IOException from installation is held back, so the folder checks below still
		// run; other exception types propagate at once.
		Exception firstInstallerExc = null;
		try {
			RebuildDataDir_SDCard(resources, download_mode, licenseDir, langDir,
						voiceDir, uxPluginDir);
		} catch (IOException ioe) {
			firstInstallerExc = ioe;
		}

		try {
			if (Config.check_folders_after_rebuild) {
				checkFolderContent(licenseDir, Config.extlist_license);
				checkFolderContent(langDir, Config.extlist_lang);
				checkFolderContent(voiceDir, Config.extlist_voice);
			}
		} catch (Exception e) {
			// If a folder check fails after an install error, the earlier install error is thrown
			// instead, so the first failure is the one reported.
			if (firstInstallerExc != null) {
				throw firstInstallerExc;
			}
			throw e;
		}

		//create a sentinel file
		if (download_mode && firstInstallerExc == null) {
			StreamUtility.copyRawResource(resources, R.raw.sentinel, Config.serverFolder+"sentinel.txt");
		}
		DebugLogger.D4(logname, "exiting RebuildDataDir()" );

		// Returns null on success, or the held-back install IOException when the folder checks
		// still passed.
		return firstInstallerExc;
	}

	/**
	 * Installs data files to the SD card.
	 *
	 * @param resources application resources (e.g. from getResources())
	 * @param download_mode whether or not to perform a download / full install
	 * @param licenseDir directory where license.zip would be installed
	 * @param langDir directory where content.zip would be installed
	 * @param voiceDir directory where content.zip would be installed
	 * @param uxPluginDir directory where ui_plugins.zip would be installed
	 */
	private static void RebuildDataDir_SDCard(Resources resources,
			boolean download_mode, File licenseDir, File langDir,
			File voiceDir, File uxPluginDir) throws IOException {

		// Parsed once for all archives below; zipInfo.get returns null for any zip the sentinel
		// does not list.
		Map<String, Map<String, Long>> zipInfo = getContentsOfZips(resources);
		if (Config.install_to_sd) {
			for (String install_file : Config.assets_to_install) {
				String fullPath = Config.sdcardDir+install_file;
				// Asset folders use the file name with dots turned into underscores, e.g. a.b is
				// looked up as asset a_b.
				String assetName = install_file.replace('.', '_');
				// Outside download mode, a file that already exists on the SD card is kept as it
				// is.
				if ((download_mode)||(!(new File(fullPath).exists()))) {
					// A count of zero means the package has no asset of that name, so nothing is
					// created.
					if (getCachedAssetListLength(resources, assetName, download_mode) != 0) {
						DebugLogger.D3(logname, "creating "+fullPath );
						StreamUtility.unsplitAsset(resources, assetName, fullPath);
					}
				}
			}
		}

		if (getCachedAssetListLength(resources, "license_zip", download_mode) != 0) {

			// Reinstall when forced, when the license folder holds no files with the expected
			// extensions, or when the sentinel listing calls for an unzip.
			if ((download_mode)||
				(StreamUtility.getFileList(licenseDir, Config.extlist_license).length == 0)||
				(ZipUtility.unzipNeeded(zipInfo.get("license.zip"), Config.serverFolder+"license/"))) {

				DebugLogger.D3(logname, "creating license/" );
				String licenseZip = Config.sdcardDir+"license.zip";
				StreamUtility.unsplitAsset(resources, "license_zip", licenseZip);
				// The reassembled zip is deleted in finally, so no archive is left behind whether
				// or not the unzip succeeds.
				try {
					if (!Config.install_to_sd) {
						ZipUtility.unzip(licenseZip, "", Config.serverFolder+"license/");
					} else {
						ZipUtility.unzip(licenseZip, "", Config.sdcardDir+"license/");
					}
				} finally {
					(new File(licenseZip)).delete();
				}
			}
		}
		if (getCachedAssetListLength(resources, "content_zip", download_mode) != 0) {

			// An empty voice folder only forces a reinstall outside the sync tool build.
			if ((download_mode)||
				    (StreamUtility.getFileList(langDir, Config.extlist_lang).length == 0)||
				    ((!Config.is_synctool)&&(StreamUtility.getFileList(voiceDir, Config.extlist_voice).length == 0))||
				    (ZipUtility.unzipNeeded(zipInfo.get(Config.contentzip), Config.serverFolder+"content/"))) {

				DebugLogger.D3(logname, "creating content/" );
				String contentZip = Config.sdcardDir+Config.contentzip;
				StreamUtility.unsplitAsset(resources, "content_zip", contentZip);
				try {
					if (!Config.install_to_sd) {
						ZipUtility.unzip(contentZip, "", Config.serverFolder+"content/");
					} else {
						ZipUtility.unzip(contentZip, "", Config.sdcardDir+"content/");
					}
				} finally {
					(new File(contentZip)).delete();
				}
			}
		}
		// Unlike license and content, plugins are always unpacked under the server folder,
		// whatever install_to_sd says.
		String uxPluginUnzipPath = Config.serverFolder+Config.ux_plugin_folder+"/";
		if (getCachedAssetListLength(resources, "ui_plugins_zip", download_mode) != 0) {
			if ((download_mode)||
				    (StreamUtility.getFileList(uxPluginDir, Config.extlist_plugins).length==0)||
				    (ZipUtility.unzipNeeded(zipInfo.get(Config.pluginszip), uxPluginUnzipPath))) {

				DebugLogger.D3(logname, "creating ui plugins" );

				boolean useServerFolder = Config.getBool("android", "temp_files_in_server_folder", false);
				String uxZip = ((useServerFolder)?Config.serverFolder:Config.sdcardDir)+Config.pluginszip;
				boolean clearUxFolder = Config.getBool("android", "clear_ux_folder_before_install", true);
				StreamUtility.unsplitAsset(resources, "ui_plugins_zip", uxZip);
				File uxZipFile = new File(uxZip);
				// Extraction is skipped when unsplitting produced no file.
				if (uxZipFile.exists()) {
					try {
						File pluginDir = new File(uxPluginUnzipPath);
						// A plain file sitting at the plugin path is only logged; the unzip is
						// still attempted.
						if (!pluginDir.isDirectory()) {
							if (pluginDir.exists()) {
								DebugLogger.D2(logname, "Non-directory: " + uxPluginUnzipPath);
							} else {
								if (pluginDir.mkdirs()) {
									DebugLogger.D3(logname, "Directory created: " + uxPluginUnzipPath);
								} else {
									DebugLogger.D2(logname, "Directory creation failed: " + uxPluginUnzipPath);
								}
							}
						}
						if (clearUxFolder) {
							//Remove old localized resources, if any
							deleteFolderContent(uxPluginUnzipPath);
						}
						ZipUtility.unzip(uxZip, "", uxPluginUnzipPath);
					} finally {
						uxZipFile.delete();
					}
				}
			}
		}
		// The resources zip is installed only in the toolbox build, and it unpacks at the root of
		// its target rather than into a named subfolder.
		if (Config.is_toolbox) {
			if (getCachedAssetListLength(resources, "resources_zip", download_mode) != 0) {

				if ((download_mode)||
					    (ZipUtility.unzipNeeded(zipInfo.get(Config.resourceszip), Config.serverFolder+"resources/"))) {

					DebugLogger.D3(logname, "creating resources/" );
					String resourcesZip = Config.sdcardDir+Config.resourceszip;
					StreamUtility.unsplitAsset(resources, "resources_zip", resourcesZip);
					try {
						if (!Config.install_to_sd) {
							ZipUtility.unzip(resourcesZip, "", Config.serverFolder);
						} else {
							ZipUtility.unzip(resourcesZip, "", Config.sdcardDir);
						}
					} finally {
						(new File(resourcesZip)).delete();
					}
				}
			}
		}
	}

	/**
	 * Returns how many entries the asset manager lists under assetName and stores that count in
	 * the ASSET_LIST_LENGTH_CACHE preferences, where -1 marks an entry not yet cached. Download
	 * mode always lists again and overwrites the cached count, so a changed package is noticed
	 * only on a download-mode run.
	 */
	private static int getCachedAssetListLength(Resources resources, String assetName, boolean download_mode) throws IOException {
		SharedPreferences sp = Application.anApplication.getSharedPreferences("ASSET_LIST_LENGTH_CACHE", Context.MODE_PRIVATE);
		if (!download_mode) {
			int ret = sp.getInt(assetName, -1);
			if (ret > -1) {
				return ret;
			}
		}
		SharedPreferences.Editor e = sp.edit();
		int ret = resources.getAssets().list(assetName).length;
		e.putInt(assetName, ret);
		// commit writes synchronously, so the count is stored before the method returns.
		e.commit();
		return ret;
	}

	/**
	 * Rewrites server-folder files for a full install: links are forced, the audio folder is
	 * removed, raw text files are copied, old font files are deleted, optional vector fonts are
	 * unsplit, and extra assets are installed.
	 */
	private static void RebuildDataDir_serverFolder(Resources resources) throws IOException {

		// Passing true forces every link to be recreated, not only the ones that are missing.
		recreateSoftLinks(resources, true);

		String audioDirPath = Config.serverFolder+"audio";
		DebugLogger.D5(logname, "audiodirpath: " + audioDirPath);

		// deleting any existing audio
		StreamUtility.deleteRecursive(new File(audioDirPath));

		StreamUtility.copyRawResource(resources, R.raw.sys, Config.serverFolder+"sys.txt");
		if ((Config.is_synctool)||(Config.is_toolbox))
			StreamUtility.copyRawResource(resources, R.raw.sync_files, Config.serverFolder+"sync_files.ini");

		{
			String[] tahomaFiles = {Config.serverFolder+"tahoma.ttf",Config.serverFolder+"tahomabd.ttf"}; 
			DebugLogger.D3(logname, "deleting tahoma");
			// A failed delete, including one for a missing file, is not an error; only successful
			// deletions are logged.
			for (String file : tahomaFiles) {
				if((new File(file)).delete()){
					DebugLogger.D5(logname, "deleted "+file );
				}
			}
		}

		{
			String[] fruttiFiles = {Config.serverFolder+"FrutigerOTS.ttf",Config.serverFolder+"FrutigerNextCom-Regular.ttf"};
			DebugLogger.D3(logname, "deleting frutti");
			for (String file : fruttiFiles){
				if((new File(file)).delete()){
					DebugLogger.D5(logname, "deleted "+file );
				}
			}
		}

		DebugLogger.D3(logname, "creating kuka_logger, monkey");
		StreamUtility.copyRawResource(resources, R.raw.kuka_logger, Config.serverFolder+"kuka_logger.txt");
		StreamUtility.copyRawResource(resources, R.raw.monkey, Config.serverFolder+"monkey.txt");

		if (Config.getBool("interface", "vfont_enabled", false)) {
			DebugLogger.D3(logname, "creating vfonts");
			StreamUtility.unsplitAsset(resources, "tahoma_vfont", Config.serverFolder+"tahoma.vfont");
			StreamUtility.unsplitAsset(resources, "tahomabd_vfont", Config.serverFolder+"tahomabd.vfont");
		}

		// Any exception here, including a missing field, only leads to a log line.
		try {
			//R.raw.release is looked up by reflection, it is only present in some packages
			int release = R.raw.class.getField("release").getInt(null);
			StreamUtility.copyRawResource(resources, release, Config.serverFolder+"release.txt");
			DebugLogger.D3(logname, "Extracted release.txt from package");
		} catch (Exception e) {
			DebugLogger.D3(logname, "No release.txt found in package");
		}

		String additional_assets = Config.getString("android", "additional_assets", "");
		if (additional_assets.length() > 0) {
			// Names are split on commas with no trimming, e.g. a.txt,b.dat installs assets a_txt
			// and b_dat into the server folder as a.txt and b.dat.
			for (String fileName : additional_assets.split(",")) {
				String fullPath = Config.serverFolder+fileName;
				String assetName = fileName.replace('.', '_');
				DebugLogger.D3(logname, "creating"+fullPath);

				StreamUtility.unsplitAsset(resources, assetName, fullPath);
			}
		}
	}

	/**
	 * Removes the stale copy of the native .so library from the server
	 * folder if all files are being overwritten.
	 * @param resources the application's Resources
	 * @param download_mode whether or not all files are being overwritten with
	 * new copies.
	 */
	public static void RebuildLibDir(Resources resources, boolean download_mode) {

		//Delete old libigo_jni.so from previous versions
		File libigo_jni = new File(Config.serverFolder + "libigo_jni.so");
		// Short-circuit evaluation means the delete runs only in download mode.
		if (download_mode && libigo_jni.delete()) {
			DebugLogger.D3(logname, "Deleted old version of " + "libigo_jni.so");
		}

	}

	/**
	 * Resets when the trigger file named by config, or by its default, exists. It shows a toast if
	 * an activity is given, then deletes the trigger so the reset runs only once, and recursively
	 * deletes the save folder under the server folder.
	 */
	public static void checkFactoryReset(final IgoActivity activity) {
		String trigger = Config.getString("android", "factory_reset", Config.def_factory_reset);
		// A null trigger setting disables the check.
		if (trigger != null) {
			File factoryTrigger = new File(Config.translatePath(trigger));
			if (factoryTrigger.exists()) {
				//The toast has to be shown on the UI thread
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(activity, R.string.factory_reset, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
				DebugLogger.D3(logname, "iGO factory reset by " + trigger);
				factoryTrigger.delete();
				StreamUtility.deleteRecursive(new File(Config.serverFolder + "save"));
			}
		}
	}

	/**
	 * Throws ImproperContent unless the extension-filtered listing is non-null and non-empty. The
	 * reported path is cut to start at its first iGO, e.g. /sdcard/iGO/license becomes
	 * iGO/license.
	 */
	private static void checkFolderContent(File folder, String[] extlist) throws NNG.ImproperContent
	{
		{
			// The comma-joined extension list is built only for the debug log line.
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String ext : extlist) {
				if (!first) {
					sb.append(",");
				} else {
					first = false;
				}
				sb.append(ext);
			}
			DebugLogger.D5(logname, String.format("checkFolderContent(%s, [%s])", folder, sb));
		}

		boolean contentOK = false;
		File[] files = StreamUtility.getFileList(folder, extlist);
		if (files != null) {
			contentOK = (files.length > 0);
		}

		if (!contentOK) {
			String path = folder.getAbsolutePath();
			int igoRootPos = path.indexOf("iGO");
			if (igoRootPos >= 0) {
				path = path.substring(igoRootPos);
			}
			throw new NNG.ImproperContent(path);
		}
	}


	/**
	 * File.exists follows links, so a link whose target is missing counts as absent.
	 */
	public static boolean checkLink(String absolutePath) {
		return ((new File(absolutePath)).exists());
	}

	/**
	 * Exceptions from mkdirs are logged at level 2 rather than thrown.
	 */
	private static void createFolder(String dir) {
		try {
			File folder = new File(dir);
			folder.mkdirs();
		} catch(Exception e) {
			DebugLogger.D2(logname,"Unable to create folder: " + dir, e);
		}
	}

	/**
	 * Deletes only the direct entries of the folder; File.delete fails on a non-empty subfolder,
	 * so such folders remain. A missing folder or a null listing returns without any change.
	 */
	private static void deleteFolderContent(String folder) {
		File folderF = new File(folder);
		if(folderF.exists()) {
			File[] list = folderF.listFiles();
			if (list == null)
				return;
			for(File item:list)
				item.delete();
		}
	}

	/**
	 * Handles links in this order: the root link; then content, license and debug, whose sources
	 * come from the folders config section and default to the SD card directory plus the name;
	 * then the plugin link when installing to the SD card; then one link or unpacked file for each
	 * asset. A link that cannot be made throws IOException carrying its name and skips the
	 * remaining steps.
	 */
	private static void recreateSoftLinks(Resources resources, boolean doit) throws IOException {

		if (recreateSoftlink(Config.sdcardDir, Config.link_to_sdcard_igo_dir, doit)==false)
			throw new IOException(Config.link_to_sdcard_igo_dir);

		String[] linked_dirs = {"content", "license", "debug"};

		for (String dir : linked_dirs) {
			String source = Config.getString("folders", dir, Config.sdcardDir+dir);
			if (recreateSoftlink(source, dir, doit)==false) {
					throw new IOException(dir);
			}
		}

		// This link bypasses recreateSoftlink, so it is recreated on every call whatever doit is.
		if (Config.install_to_sd && !NNG.RecreateSoftlink(Config.sdcardDir+Config.ux_plugin_folder,Config.ux_plugin_folder)) {
			throw new IOException(Config.ux_plugin_folder);
		}
		// each asset file is either linked from the SD card or unpacked into the server folder
		for (String install_file : Config.assets_to_install) {
			String assetName = install_file.replace('.', '_');
			if (Config.install_to_sd) {
				if (recreateSoftlink(Config.sdcardDir+install_file, install_file, doit)==false)
					throw new IOException(install_file);
			} else {
				// Without SD install, the asset is unpacked into the server folder on every call,
				// even when doit is false.
				String[] list = resources.getAssets().list(assetName);
				if (list.length != 0) {
					DebugLogger.D3(logname,"creating "+install_file);
					StreamUtility.unsplitAsset(resources, assetName, Config.serverFolder+install_file);
				}
			}
		}
	}

	/**
	 * With doit false, returns true without any change when the target is missing or the link path
	 * already resolves; otherwise returns the result of NNG.RecreateSoftlink.
	 */
	public static boolean recreateSoftlink(String target, String link, boolean doit) {

		if (doit==false) {
			if ((!(new File(target).exists()))||(checkLink(link)))
				return true;
		}
		return NNG.RecreateSoftlink(target, link);
	}

	public static void unpackDebugger(Resources resources) {
		String debug_tool = "gdbserver";
		String debugger = Config.serverFolder + debug_tool;
		File f = new File(debugger);
		try {
			// Passing true as download_mode forces a fresh asset listing and refreshes the cached
			// count.
			if (getCachedAssetListLength(resources, debug_tool, true) != 0) {
				DebugLogger.D3(logname,"creating "+debug_tool);
				StreamUtility.unsplitAsset(resources, debug_tool, debugger);
				// chmod 755 makes the binary executable, and waitFor blocks until chmod exits.
				Runtime.getRuntime().exec(new String[] {"chmod", "755", debugger}).waitFor();
			} else if (f.exists()) {
				DebugLogger.D3(logname,"deleting "+debug_tool);
				f.delete();
			}
		} catch (Exception e) {
			DebugLogger.D2(logname, "unpackDebugger", e);
		}
	}

	/**
	 * Parses the raw sentinel into a map from zip name to a map of path to time. A line such as
	 * <zip name="x.zip"> opens a section, lines such as <path="a/b" time="12"> add entries until
	 * </zip>, and every other line is ignored. The opening line may not have leading spaces, since
	 * zipMatch allows none. Any exception ends parsing and returns what was collected so far.
	 */
	private static Map<String, Map<String, Long>> getContentsOfZips(Resources resources) {
		Map<String, Map<String, Long>> zipData = new HashMap<String, Map<String, Long>>();
		BufferedReader reader = null;
		Pattern zipMatch = Pattern.compile("<\\s*zip\\s+name\\s*=\\s*\"([^\"]+)\"\\s*>");
		Pattern zipEnd = Pattern.compile("\\s*<\\s*/zip\\s*>");
		Pattern fileMatch = Pattern.compile("\\s*<\\s*path\\s*=\\s*\"([^\"]+)\"\\s+time\\s*=\\s*\"(\\d+)\"\\s*>");
		try {
			Matcher m;
			reader = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.sentinel)));
			String line = reader.readLine();
			while (line != null){
				m = zipMatch.matcher(line);
				if (m.matches()) {
					// A repeated zip name replaces the earlier section with an empty map.
					zipData.put(m.group(1), new HashMap<String, Long>());
					Map<String, Long> zipContents = zipData.get(m.group(1));
					line = reader.readLine();
					while (line != null){
						m = fileMatch.matcher(line);
						if (m.matches()) {
							// A time too large for a long throws NumberFormatException, which ends
							// parsing in the catch below.
							zipContents.put(m.group(1), Long.parseLong(m.group(2)));
						} else if (zipEnd.matcher(line).matches()) {
							break;
						}
						line = reader.readLine();
					}
				}
				line = reader.readLine();
			}
		} catch(Exception e) {
			DebugLogger.D3(logname, "sentinelMatch: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLogger.D3(logname, e.getMessage());
				}
			}
		}
		return zipData;
	}

} //public class DataInstaller {
