/*
 * Holds the app's settings as static fields and fills many of them from INI-style text layers.
 * Class initialization first computes path fields from the package name. The static block then
 * reads sys.txt from the APK or the server folder, prepares the SD directory, reads sys.txt from
 * the SD card and calls reload(RELOAD_AT_INIT), which adds a device-specific ini chosen from
 * config.zip. Each text source is parsed line by line into section, key and value, and these go
 * into one shared LayeredConfig with a priority and a source name; the typed getters read from it.
 * UpdateCache then copies selected keys into the mutable static fields, passing each field's
 * current value as the default, so callers read plain fields. Separate helpers locate the EGL
 * library from egl.cfg and detect a text encoding from a byte order mark.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Every member is static. First use runs the field initializers in textual order and then the
 * static block at the end, so Application.anApplication must already be set when Config is first
 * touched, or the packageName initializer fails.
 */
public class Config
{
    public static final String appname = "iGO";

    private static final String logname = "Config";

    public static final int ANDROID_MUTING_DEVICE_EMPTY       = 0;
    public static final int ANDROID_MUTING_DEVICE_ANDROID     = 1;
    public static final int ANDROID_MUTING_DEVICE_AUDIOFOCUS  = 2;

    /**
     * Default muting device; its value equals ANDROID_MUTING_DEVICE_AUDIOFOCUS.
     */
    public static final int def_android_muting_device = 2;

    public static final String libName         = "igo_jni";

    public static final int PLAY_EXP_INVALID_VERSION = 0;

    public static final boolean useCustomLicensingPolicy = true;

    public static final boolean isGooglePlay = true;
    public static final boolean inAppShopEnabled = 
            "1".equals("1");

    /**
     * Read once during class initialization. It is declared above serverFolder, dataFolderName and
     * sdcardRoot because static initializers run in textual order; moving it below them would
     * build those paths from null.
     */
    public static final String packageName     =
            Application.anApplication.getApplicationContext().getPackageName();

    public static byte[] playStorePublicKey = new byte[] {
            0, 0, 0, 0
    };

    public static boolean  publicKeyDecodeNeeded  = true;

    /**
     * Both expansion versions start at PLAY_EXP_INVALID_VERSION, and UpdateCache replaces them
     * from the [android] keys play_main_exp_version and play_patch_exp_version.
     */
    public static int play_main_exp_version        = Config.PLAY_EXP_INVALID_VERSION;
    public static int play_patch_exp_version       = Config.PLAY_EXP_INVALID_VERSION;

    public static final boolean debug = !"".equals("") || "".equals("DEBUG"); 
    public static final boolean gdb   = !"".equals("") || "".equals("GDB"); 

    /**
     * Starts as the package name; UpdateCache may replace it from [folders] data_folder_name.
     */
    public static String dataFolderName = packageName;

    public static final int def_getdeviceid_trycount   =  5;

    public static int def_paint_data_unavailable_timeout = 10;

    public static final int def_cache_size      = 20000000;

    /**
     * Final and fixed at class load: the data directory, then "/data/", the package name and a
     * trailing slash, so callers append file names directly. For a data directory "/data" and
     * package "a.b" it is "/data/data/a.b/". sys.txt and the extracted config.zip are read from
     * here.
     */
    public static final String serverFolder = Environment.getDataDirectory()+"/data/"+packageName+"/";

    /**
     * Prefix that translatePath puts in front of relative paths; it starts equal to serverFolder.
     */
    public static String       serverStartDir   = serverFolder;

    public static String ux_plugin_folder = "ux";

    public static boolean create_sdcard_dir = true;

    public static final boolean googleaddressdecoder = false;

    /**
     * Location source switches that UpdateCache can override from the [gps] section;
     * useDefaultLocation reads these three flags together with the two default coordinates below.
     */
    public static boolean location_gps = true;
    public static boolean location_net = true;
    public static boolean location_nmea = false;
    public static boolean accuracy_workaround = false;
    public static boolean location_log = false;
    /**
     * NaN means no default position is configured; useDefaultLocation returns false while either
     * coordinate is NaN.
     */
    public static double default_latitude = Double.NaN;
    public static double default_longitude = Double.NaN;

    public static final String def_location_log_filename = "LocationManager";
    public static final boolean def_location_log_repeat = true;

    public static final boolean def_start_on_insert_sdcard = true;
    public static final boolean def_start_on_boot          = "0".equals("1"); 
    public static final boolean destroy_with_activity      = "1".equals("1"); 

    public static final boolean install_tuttifrutti = false;
    public static final boolean delete_tuttifrutti = true;
    public static final boolean install_tahoma = false;
    public static final boolean delete_tahoma  = true;

    public static boolean start_service_foreground = false;

    /**
     * Logging settings, all overridable from the [android] section; logcat_file and
     * logcat_file_trigger stay null unless a layer sets them.
     */
    public static String logcat_file     = null;
    public static String logcat_file_trigger = null;
    public static String logcat_tag      = "cyvotor";
    /**
     * Starts at 5 when debug is set and at 3 otherwise, before any [android] logcat_level
     * override.
     */
    public static int    logcat_level    = debug ? 5 : 3;
    public static int    logcat_oslevel  = 5;
    public static boolean logcat_date    = true;
    public static boolean logcat_thread  = false;
    /**
     * Separator text after the tag; UpdateCache sets it to " (<pid>): " when [android] logcat_pid
     * is true and back to ": " otherwise.
     */
    public static String  logcat_pid     = ": ";
    public static int    logcat_file_delay = 0;
    /**
     * Held in bytes, while the config key logcat_max_file_size_in_kilobytes is in kilobytes;
     * UpdateCache converts in both directions.
     */
    public static int    logcat_max_file_size = 0;
    public static int    logcat_max_file_count = 0;

    public static int log_fps    = 0;

    public static final int getGpsMinTime = 999;

    public static final String def_imei           = null;
    public static boolean getdeviceid_gemini = false;

    public static String def_locked_to = null;

//-------------------
// range tresholds
    public static final int gps_time_treshold = 1471228928;
//---------------

    public static int memorywatcher_timeout_foreground = 30000;
    /**
     * A long, unlike the other timeouts, so UpdateCache reads it through getLong.
     */
    public static long memorywatcher_timeout_background = -1;
    public static int update_denied_timeout_foreground = 5000;
    public static int background_shutdown_timeout = 600000;
    public static int background_shutdown_distance = 100;

    public static final int MOUSE_MATRIX_HACK_NONE   = 0;
    public static final int MOUSE_MATRIX_HACK_INVERT = 3;
    /**
     * Default is MOUSE_MATRIX_HACK_INVERT (3); the config can switch it only by the names "none"
     * and "invert".
     */
    public static int mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;
    /**
     * Default 0 is CANVAS_MATRIX_HACK_NONE; UpdateCache maps six names to the CANVAS_MATRIX_HACK_*
     * constants declared near the end of the class.
     */
    public static int canvas_matrix_hack = 0;

    /**
     * Overridable as a raw integer from [android] navigation_audio_stream; no names are mapped.
     */
    public static int navigation_audio_stream = AudioManager.STREAM_MUSIC; //3

    public static boolean def_notify_network_status = true;

    public static int  dragprocesstime          = 20;

    /**
     * Read from the [gps] section by UpdateCache and logged after each update.
     */
    public static int network_jelre_fanyalodunk_timeout = 0;
    public static int gps_lost_timeout = 30000;
    public static boolean lock_to_external_sd = false;
    public static boolean enableInsertContactWithNewApi = false ;

    public static boolean fourway_orientable_device = false;
    public static boolean upside_down_bug = false;

    public static boolean check_gps_timestamp = true;

    public static boolean def_background_navigation = false;

    public static int horizontal_accuracy_treshold = 100;
    public static int orientationchange_timeout = 4000;

    public static boolean fullscreen = false;

    public static final String def_factory_reset = null;

    public static boolean def_callSystemExit = false;
    public static String def_customMissingContentMessage = "";

    public static boolean check_for_dead_links = false;

    public static String android_muting_device_name = "android";
    /**
     * Default audio focus request mode; UpdateCache replaces it with the integer from [sound]
     * android_audiofocus_gain_method.
     */
    public static int android_audiofocus_gain_method = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    /**
     * Intent muting device settings from the [intent_muting_device] section; the strings all start
     * empty and IMD_app_mute starts true.
     */
    public static String IMD_component     = "";
    public static String IMD_category      = "";
    public static String IMD_start_action  = "";
    public static String IMD_stop_action   = "";
    public static String IMD_exit_action   = "";
    public static boolean IMD_app_mute     = true;
    public static String def_generic_synctool_igo_package_name = "com.cyvotor.igo.javaclient";
    public static int    def_generic_synctool_kill_igo_trycount = 3;
    public static int    def_generic_synctool_waiting_time = 1000;

    /**
     * Of the synctool settings, UpdateCache overrides only the path subfolder,
     * postpone_mediapath_check, zip_extension and use_update_checksum, all from [update_media];
     * this class sets the others only by their initializers.
     */
    public static String generic_synctool_update_media_root_path = "/mnt/sdcard/synctool/updates";
    public static String generic_synctool_update_media_checksum_path = "";
    public static String generic_synctool_update_media_update_checksum_md5 = "update_checksum.md5";
    public static String generic_synctool_update_media_path_subfolder = "";
    public static boolean generic_synctool_use_update_checksum = true;
    public static boolean generic_synctool_postpone_mediapath_check = false;

    public static String generic_synctool_update_media_zip_extension = "sku";

    public static boolean select_eglconfig_zeroalpha = false;

    public static final boolean enable_navigateto_processer = !"$ENABLE_NAVIGATETO_PROCESSER".equals("");
    public static boolean def_wait_for_closing_igo = false;
    public static boolean def_wait_for_engine_shutdown = true;
    public static boolean def_recheck_igo_folder_after_restart = false;
    public static boolean def_no_zip_if_city_available = false;

    /**
     * SSL settings from [android.ssl]; the trusted certificate array stays null unless
     * trusted_cert.size is positive.
     */
    public static boolean android_ssl_pinning = false;
    public static String[] android_ssl_trusted_certs = null;
    public static String android_ssl_client_cert = null;
    public static String android_ssl_client_key = null;
    public static String android_ssl_client_password = null;
    /**
     * Parallel arrays: pattern i pairs with server i. Both are filled from rule[i].pattern and
     * rule[i].server in [android.proxy], and both are sized by rule.size.
     */
    public static Pattern[] android_proxy_patterns = null;
    public static String[] android_proxy_servers = null;

    public static boolean androidNightModeChangeOnIntent = false;
    public static boolean useExternalNightModeManager = false ;

    /**
     * Reasons passed to reload(int); only RELOAD_AT_INIT changes what is loaded, and the others
     * only choose the log message.
     */
    public static final int RELOAD_AT_INIT = 0;
    public static final int RELOAD_AT_REINIT = 1;
    public static final int RELOAD_AT_BOOT_RECEIVE = 2;
    public static final int RELOAD_BEFORE_SD_READY = 3;
    public static final int RELOAD_ON_MEDIA_CHANGE = 4;
    public static final int RELOAD_AFTER_REBUILD_DATA = 5;
    public static final int RELOAD_BEFORE_MEDIA_SCANNING = 6;
    public static final int RELOAD_AFTER_MEDIA_SCANNING = 7;

    public static final boolean is_toolbox     = "".equals("1");
    public static final boolean is_synctool    = "".equals("1");
    public static final boolean def_disable_volume_changed_action = false;

    /**
     * Names looked up in serverFolder, in sdcardDir and in config.zip's config/devices/ folder.
     */
    private static final String sysTxtName = "sys.txt";
    private static final String aliases_ini = "!aliases.ini";

    public static boolean ignore_spoofed_keys =
            true;
    public static final boolean install_to_sd     = !"1".equals(""); 
    public static final boolean load_systxt_from_sd = !"1".equals("");

    public static final boolean sdcard_on_notification_bar     = false; 

    public static final boolean delete_old_solib = true;

    public        static final boolean def_tablet                      = false;
    /**
     * Same value as load_systxt_from_sd; in reload(int) it gates reading device.ini from the SD
     * card's config.zip.
     */
    private static final boolean sd_config_allowed = load_systxt_from_sd;

    public static final String licensezip    = "license.zip";
    public static final String contentzip    = "content.zip";
    public static final String resourceszip  = "resources.zip";
    public static final String pluginszip    = "ui_plugins.zip";
    public static final String oslangcodes_ini    = "content/config/oslangcodes.ini";

    public static final int licencing_validity_period  = 30 ;
    public static final String   licence_lock_hardcoded_to = "android_id";

    /**
     * Accepted file extensions per content kind; each includes the leading dot.
     */
    public static final String[] extlist_license = {".lic", ".lyc"};
    public static final String[] extlist_lang    = {".zip", ".gro"};
    public static final String[] extlist_voice   = {".zip", ".gro"};
    public static final String[] extlist_plugins = {".zip"};

    public static final String[] assets_to_install =
            {"data.zip", "data.gro", "branding.zip", "branding.gro"};
    public static final String link_to_sdcard_igo_dir     = "android_linked_root";

    public static final String[] gravis71g_build_model_names = {"Gravis 71G", "C_701"};

    //  SD card structure

    public static String      sdcardRoot         = Environment.getExternalStorageDirectory()+"/Android/data/"+packageName+"/";
    /**
     * Derived once from sdcardRoot at class load. UpdateCache later sets sdcardRoot from [folders]
     * sdcardpath and sdcardDir from [folders] linked_root separately, so changing one does not
     * recompute the other.
     */
    public static String      sdcardDir          = sdcardRoot+"files/";
    public static final boolean def_use_last_known_position =
            false;

    /**
     * Becomes true in the static block after both sys.txt layers are read and before
     * reload(RELOAD_AT_INIT); isLogFilePathSetup reports it.
     */
    private static boolean log_file_path_is_setup = false;
    /**
     * Created by the first reader-based loadConfig call. The get* helpers dereference it directly,
     * so they need a load to have happened first, while UpdateCache checks it for null.
     */
    private static LayeredConfig mLayeredConfig = null;
    public static boolean isLogFilePathSetup() {
        return  log_file_path_is_setup;
    }

    private static final int egl_display_index = 0;
    private static final boolean egl_implementation_hardware = true;
    private static final String egl_cfg = "/system/lib/egl/egl.cfg";
    private static final String egl_cfg_missing_fallback = "/system/lib/egl/libGLES_android.so";
    /**
     * Candidate library paths, tried in this order, each with the vendor name from egl.cfg put in
     * place of %s.
     */
    private static final String[] egl_variants = {
        "/system/lib/egl/libGLES_%s.so",
        "/system/lib/egl/libEGL_%s.so",
        "/system/lib/egl/libGLES_v1_CM_%s.so",
        "/system/lib/egl/libGLES_v2_%s.so"
    };

    /**
     * Returns the path of the EGL library for display 0 with the hardware implementation, as
     * listed in egl.cfg. The first matching line whose vendor yields an existing file in
     * egl_variants wins; for example the line "0 1 xyz" tries /system/lib/egl/libGLES_xyz.so, then
     * libEGL_xyz.so and so on. If egl.cfg cannot be read, the result is the libGLES_android.so
     * path; if it is read but no candidate file exists, the result is the bare name "libEGL.so".
     */
    public static String find_libEGL()
    {
        String fallback = egl_cfg_missing_fallback;
        String line = null;
        try {
            // A usable line has three whitespace-separated fields: the display index, the
            // implementation flag and the vendor name; any other line is logged and skipped. A
            // trailing carriage return is absorbed by the final \s*, so CRLF files still match.
            Pattern LINE_PATTERN = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");
            String egl_cfg_data = StreamUtility.readFile(egl_cfg);
            // Splits on line feeds only; the (?s) flag does not change what this pattern matches.
            for (String s: egl_cfg_data.split("(?s)\\n")) {
                line = s;
                Matcher linem = LINE_PATTERN.matcher(line);
                if (!linem.matches()) {
                    DebugLogger.D5(logname,"find_libEGL: comment line:     " + line);
                    continue;
                }
                // Both groups hold only digits, so parseInt sees no signs or spaces.
                int display_index = Integer.parseInt(linem.group(1));
                int implementation = Integer.parseInt(linem.group(2));
                String vendor = linem.group(3);
                // With egl_implementation_hardware true, only lines for display 0 with
                // implementation 1 pass; the remaining condition would select implementation 0 if
                // the flag were false.
                if (display_index != egl_display_index ||
                    egl_implementation_hardware && implementation != 1 ||
                    !egl_implementation_hardware && implementation != 0) {
                    DebugLogger.D5(logname,"find_libEGL: non-matching line: " + line);
                    continue;
                }

                for (String f: egl_variants) {
                    // Each candidate replaces fallback before the existence check, and the first
                    // existing one is returned at once.
                    File fp = new File(String.format(f,vendor));
                    fallback = fp.getAbsolutePath();
                    if (fp.exists()) {
                        DebugLogger.D5(logname,"find_libEGL: using line:        " + line);
                        DebugLogger.D4(logname,"find_libEGL: using lib: " + fallback);
                        return fallback;
                    }
                    DebugLogger.D5(logname,"find_libEGL: not found: " + fallback);
                }
            }
            // Reached only when egl.cfg was read but no line produced an existing file; this
            // overwrites whatever candidate fallback last held.
            fallback = "libEGL.so";
        }
        catch (IOException ex) {
            // fallback is still egl_cfg_missing_fallback here, because the read failed before the
            // loop could change it.
            DebugLogger.D2(logname,"find_libEGL:egl.cfg not found", ex);
        }
        DebugLogger.D2(logname,"find_libEGL: better then nothing: " + fallback);

        return fallback;
    }

    /**
     * Copies values from the layered config into the public static fields. Each lookup passes the
     * field's current value as the default, so a field keeps its compiled or earlier value when no
     * key changes it. The exceptions are logcat_pid and start_service_foreground, whose defaults
     * are fixed, and fourway_orientable_device, whose default comes from [device] type. Nothing
     * happens before a config has been loaded; reload(int) calls this twice.
     */
    private static void UpdateCache()
    {
        if (null != mLayeredConfig) {
            location_gps = getBool("gps","location_gps",location_gps);
            location_net = getBool("gps","location_net",location_net);
            location_log = getBool("gps", "location_log", location_log);
            default_latitude = getDouble("gps", "default_latitude", default_latitude);
            default_longitude = getDouble("gps", "default_longitude", default_longitude);
            location_nmea = getBool("gps", "location_nmea", location_nmea);
            accuracy_workaround = getBool("gps","accuracy_workaround",accuracy_workaround);
            // Forces location_nmea on after it was read, so the [gps] location_nmea key has no
            // effect while the workaround is enabled.
            if (accuracy_workaround) {
                location_nmea = true;
                DebugLogger.D3(logname,"Android accuracy_workaround enabled");
            }else{
                DebugLogger.D5(logname,"Android accuracy_workaround disabled");
            }
            network_jelre_fanyalodunk_timeout = getInt("gps","network_jelre_fanyalodunk_timeout",network_jelre_fanyalodunk_timeout);
            DebugLogger.D5(logname,String.format("network_jelre_fanyalodunk_timeout = %d",network_jelre_fanyalodunk_timeout));
            check_gps_timestamp = getBool("gps", "check_gps_timestamp", check_gps_timestamp);
            log_fps = getInt("debug","log_fps", log_fps);
            logcat_file = getString("android", "logcat_file", logcat_file);
            logcat_file_trigger = getString("android", "logcat_file_trigger", logcat_file_trigger);
            logcat_tag = getString("android", "logcat_tag", logcat_tag);
            lock_to_external_sd = getBool("android", "lock_to_external_sd", lock_to_external_sd);
            logcat_level = getInt("android", "logcat_level", logcat_level);
            logcat_oslevel = getInt("android", "logcat_oslevel", logcat_oslevel);
            logcat_date = getBool("android", "logcat_date", logcat_date);
            logcat_thread = getBool("android", "logcat_thread", logcat_thread);
            // The default passed is false rather than the current state, so the separator is
            // rebuilt on every update.
            logcat_pid = getBool("android", "logcat_pid", false) ?
                " ("+android.os.Process.myPid()+"): " : ": ";
            logcat_file_delay = getInt("android", "logcat_file_delay", logcat_file_delay);
            // The current byte size is divided by 1024 to form the default, and the result is
            // multiplied back. For example a value of 512 gives 524288 bytes, and a default of 0
            // stays 0.
            logcat_max_file_size = getInt("android", "logcat_max_file_size_in_kilobytes", logcat_max_file_size/1024) * 1024;
            logcat_max_file_count = getInt("android","logcat_max_file_count", logcat_max_file_count);
            memorywatcher_timeout_foreground = getInt("android","memorywatcher_timeout_foreground",
                memorywatcher_timeout_foreground);
            memorywatcher_timeout_background = getLong("android","memorywatcher_timeout_background",
                memorywatcher_timeout_background);
            background_shutdown_timeout = getInt("android", "background_shutdown_timeout",
                background_shutdown_timeout);
            background_shutdown_distance = getInt("android", "background_shutdown_distance",
                background_shutdown_distance);
            {
                // The default is the current number as text, such as "0", which matches none of
                // the names. The field therefore changes only when the key holds one of the six
                // names (case ignored); a numeric value leaves it as it was.
                String hack = getString("android", "canvas_matrix_hack", ""+canvas_matrix_hack);
                if (hack.equalsIgnoreCase("none"))
                    canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
                else if (hack.equalsIgnoreCase("null"))
                    canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
                else if (hack.equalsIgnoreCase("identity"))
                    canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
                else if (hack.equalsIgnoreCase("invert"))
                    canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
                else if (hack.equalsIgnoreCase("invert-negoffset"))
                    canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
                else if (hack.equalsIgnoreCase("invert-zerooffset"))
                    canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;
            }
            {
                // Only "none" and "invert" are recognized; the numeric default text, such as "3",
                // leaves mouse_matrix_hack unchanged.
                String hack = getString("android", "mouse_matrix_hack", ""+mouse_matrix_hack);
                if (hack.equalsIgnoreCase("none"))
                    mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
                else if (hack.equalsIgnoreCase("invert"))
                    mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;
            }
            navigation_audio_stream = getInt("android", "navigation_audio_stream", navigation_audio_stream);
            dragprocesstime = getInt("android", "dragprocesstime", dragprocesstime);

            upside_down_bug = getBool("android", "upside_down_bug", upside_down_bug);
            // Defaults to true when [device] type is "moz" in any case, unless [android]
            // fourway_orientable_device is set.
            fourway_orientable_device = getBool("android", "fourway_orientable_device",
                getString("device", "type", "").equalsIgnoreCase("moz"));
            orientationchange_timeout = getInt("android", "orientationchange_timeout", orientationchange_timeout);
            fullscreen = getBool("android", "fullscreen", fullscreen);
            update_denied_timeout_foreground = getInt("android","update_denied_timeout_foreground",
                update_denied_timeout_foreground);
            getdeviceid_gemini = getBool("android", "getdeviceid_gemini", getdeviceid_gemini);
            check_for_dead_links = getBool("android", "check_for_dead_links", check_for_dead_links);
            create_sdcard_dir = getBool("android", "create_sdcard_dir", create_sdcard_dir);
            check_folders_after_rebuild = getBool("android", "check_folders_after_rebuild", check_folders_after_rebuild);
            play_main_exp_version = getInt("android", "play_main_exp_version", play_main_exp_version);
            play_patch_exp_version = getInt("android", "play_patch_exp_version", play_patch_exp_version);
            // True only when show_background_notification is greater than 1: 0 or 1 give false and
            // 2 gives true. The default is a fixed 0, not the current state.
            start_service_foreground = 1 <
                    getInt("android", "show_background_notification", 0);

            ignore_spoofed_keys = getBool("android", "ignore_spoofed_keys", ignore_spoofed_keys);

            // Folder overrides. These run before reload(int) creates sdcardDir and runs
            // RootPathDetector, so the directory created is the configured one.
            dataFolderName = getString("folders", "data_folder_name", dataFolderName);
            sdcardRoot= getString("folders", "sdcardpath", sdcardRoot);
            sdcardDir  = getString("folders", "linked_root", sdcardDir);
            ux_plugin_folder = getString("folders", "ux_folder", ux_plugin_folder);

            // An optional directory to create: an existing directory is left alone, an existing
            // file of that name is logged, and a failed mkdirs is not reported.
            String mkdirs = getString("folders","mkdirs","");
            if (0 < mkdirs.length()) {
                File folder = new File(mkdirs);
                if (!folder.isDirectory()) {
                    if (folder.exists()) {
                        DebugLogger.D2(logname, "non-directory:mkdirs="+mkdirs);
                    } else {
                        if (folder.mkdirs()) {
                            DebugLogger.D3(logname, "Directory created: "+mkdirs);
                        }
                    }
                }
            }

            android_muting_device_name = getString("sound","android_muting_device_name",
                android_muting_device_name);
            android_audiofocus_gain_method = getInt("sound","android_audiofocus_gain_method",
                android_audiofocus_gain_method);
            IMD_component = getString("intent_muting_device", "component", IMD_component);
            IMD_category = getString("intent_muting_device", "category", IMD_category);
            IMD_start_action = getString("intent_muting_device", "start_action", IMD_start_action);
            IMD_stop_action = getString("intent_muting_device", "stop_action", IMD_stop_action);
            IMD_exit_action = getString("intent_muting_device", "exit_action", IMD_exit_action);
            IMD_app_mute = getBool("intent_muting_device", "app_mute", IMD_app_mute);

            generic_synctool_update_media_path_subfolder = getString("update_media", "update_subfolder",
                generic_synctool_update_media_path_subfolder);
            generic_synctool_postpone_mediapath_check = getBool("update_media",
                "postpone_mediapath_check", generic_synctool_postpone_mediapath_check);
            generic_synctool_update_media_zip_extension = getString("update_media",
                "zip_extension", generic_synctool_update_media_zip_extension);
            generic_synctool_use_update_checksum = getBool("update_media",
                "use_update_checksum",generic_synctool_use_update_checksum);

            android_ssl_pinning = getBool("android.ssl", "pinning_enabled", android_ssl_pinning);
            android_ssl_client_key = getString("android.ssl", "client_key", android_ssl_client_key);
            android_ssl_client_password = getString("android.ssl", "client_password", android_ssl_client_password);
            android_ssl_client_cert = getString("android.ssl", "client_cert", android_ssl_client_cert);
            {
                // A fresh array is made on each update, so the default passed for each element is
                // null and missing trusted_cert[i] entries end up null; a size of 0 or less keeps
                // the previous array.
                int cnt = getInt("android.ssl","trusted_cert.size",0);
                if (0 < cnt) {
                    android_ssl_trusted_certs = new String[cnt];
                    for (int i = 0; i < cnt; ++i)
                        android_ssl_trusted_certs[i] = getString("android.ssl", "trusted_cert["+i+"]", android_ssl_trusted_certs[i]);
                }
            }
            {
                // Both arrays are rebuilt together at the same length. A missing rule pattern or
                // server becomes the empty string, and patterns are compiled case-insensitively. A
                // size of 0 or less leaves both arrays as they were.
                int cnt = getInt("android.proxy","rule.size", 0);
                if (0 < cnt) {
                    android_proxy_patterns = new Pattern[cnt];
                    android_proxy_servers  = new String[cnt];
                    for (int i = 0; i < cnt; ++i) {
                        android_proxy_patterns[i] = Pattern.compile(
                            getString("android.proxy", "rule["+i+"].pattern",""),
                            Pattern.CASE_INSENSITIVE);
                        android_proxy_servers[i]  = getString("android.proxy", "rule["+i+"].server", "");
                    }
                }
            }
            select_eglconfig_zeroalpha = getBool("rawdisplay", "select_eglconfig_zeroalpha", select_eglconfig_zeroalpha);
        }
    }

    // Detects the charset from a byte order mark and leaves the stream positioned after the mark.
    // With probeAllCharsets, an unrecognized mark is compared against the BOM of every available charset.
    public static String detectCharsetFromBOM(BufferedInputStream is, String defaultCharset, boolean probeAllCharsets)
        throws IOException
    {
        // Starts at 4, the length for the UTF-32, GB18030 and most UTF-7 marks, which therefore do
        // not set it; every other outcome sets it explicitly.
        int bomLength = 4;
        // The mark limit equals the most bytes read below, so the reset at the end stays valid.
        is.mark(32);
        byte[] head = new byte[32];
        // One read may return fewer than 32 bytes, or -1 on an empty stream. The guards below use
        // this count, and unread slots of head stay zero.
        int read = is.read(head, 0, 32);
        String charset;
        // Shorter marks are tested before longer ones, each behind a length guard, so a 2-byte
        // read never indexes head[2]; FF FE followed by 00 00 is left to UTF-32LE.
        if (read < 2) {
            bomLength = 0;
            charset = defaultCharset;
        } else if (head[0] == (byte)0xFE && head[1] == (byte)0xFF) {
            charset = "UTF-16BE";
            bomLength = 2;
        } else if (head[0] == (byte)0xFF && head[1] == (byte)0xFE && !(read >= 4 && head[2] == 0x00 && head[3] == 0x00)) {
            charset = "UTF-16LE";
            bomLength = 2;
        } else if (read < 3) {
            bomLength = 0;
            charset = defaultCharset;
        } else if (head[0] == (byte)0xEF && head[1] == (byte)0xBB && head[2] == (byte)0xBF) {
            charset = "UTF-8";
            bomLength = 3;
        } else if (head[0] == (byte)0xFB && head[1] == (byte)0xEE && head[2] == 0x28) {
            charset = "BOCU-1";
            bomLength = 3;
        } else if (head[0] == 0x0E && head[1] == (byte)0xFE && head[2] == (byte)0xFF) {
            charset = "SCSU";
            bomLength = 3;
        } else if (read < 4) {
            bomLength = 0;
            charset = defaultCharset;
        } else if (head[0] == 0x00 && head[1] == 0x00 && head[2] == (byte)0xFE && head[3] == (byte)0xFF) {
            charset = "UTF-32BE";
        } else if (head[0] == (byte)0xFF && head[1] == (byte)0xFE && head[2] == 0x00 && head[3] == 0x00) {
            charset = "UTF-32LE";
        } else if (head[0] == (byte)0x84 && head[1] == 0x31 && head[2] == (byte)0x95 && head[3] == 0x33) {
            charset = "GB18030";
        } else if (head[0] == 0x2B && head[1] == 0x2F && head[2] == 0x76 && head[3] == 0x38) {
            // The five-byte form ends with '-', as in 2B 2F 76 38 2D, and all five bytes are
            // skipped.
            if (read >= 5 && head[4] == 0x2D)
                bomLength = 5;
            charset = "UTF-7";
        } else if (head[0] == 0x2B && head[1] == 0x2F && head[2] == 0x76 && head[3] == 0x39) {
            charset = "UTF-7";
        } else if (head[0] == 0x2B && head[1] == 0x2F && head[2] == 0x76 && head[3] == 0x2B) {
            charset = "UTF-7";
        } else if (head[0] == 0x2B && head[1] == 0x2F && head[2] == 0x76 && head[3] == 0x2F) {
            charset = "UTF-7";
        } else {
            bomLength = 0;
            charset = defaultCharset;
        }

        // A recognized mark whose charset this runtime lacks is treated as no mark at all, so its
        // bytes stay in the stream.
        if (!Charset.isSupported(charset)) {
            bomLength = 0;
            charset = defaultCharset;
        }

        // Probing runs only when no mark was found. Each available charset, in the sorted order of
        // availableCharsets, encodes U+FEFF, and the first whose bytes equal the same-length
        // prefix of head is chosen, with that length as the mark.
        if (probeAllCharsets && bomLength == 0) {
            for (String name : Charset.availableCharsets().keySet()) {
                ByteBuffer encodedBom = Charset.forName(name).encode("\ufeff");
                int length = encodedBom.remaining();
                if (encodedBom.compareTo(ByteBuffer.wrap(head, 0, length)) == 0) {
                    charset = name;
                    bomLength = length;
                    break;
                }
            }
        }

        // Rewinds and then skips exactly the mark. Those bytes are already buffered from the first
        // read, so this single read consumes all of them and the caller's next read starts at the
        // text. Example: EF BB BF 41 returns "UTF-8" with the stream at 41.
        is.reset();
        if (bomLength > 0)
            is.read(head, 0, bomLength);
        return charset;
    }

    /**
     * Wraps a raw stream, picks its charset from a byte order mark with UTF-8 as the default, and
     * hands a reader with a 10000-character buffer to the parser. Closing the reader in the
     * finally block also closes the stream passed in, so callers must not reuse it; errors while
     * closing are ignored.
     */
    private static void loadConfig(String filename, InputStream stream, int priority)
        throws IOException
    {
        BufferedInputStream is = new BufferedInputStream(stream);

        String sdecoding = detectCharsetFromBOM(is, "UTF-8", false);

        DebugLogger.D5(Config.logname, "Loading config; filename='"+filename+", charset='"+sdecoding+"'");

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, sdecoding), 10000);
            loadConfig(filename, br, priority);
        } finally {
            if (null != br)
                try{
                    br.close();
                } catch (IOException exc){}
        }
    }

    /**
     * The typed getters delegate to the shared layered config with the caller's default. They need
     * mLayeredConfig to exist, and it is created in the first reader-based loadConfig call.
     */
    public static boolean getBool(String section, String name, boolean def)
    {
        return mLayeredConfig.getBool(section, name, def);
    }

    public static int getInt(String section, String name, int def)
    {
        return mLayeredConfig.getInt(section, name, def);
    }

    public static long getLong(String section, String name, long def)
    {
        return mLayeredConfig.getLong(section, name, def);
    }

    public static double getDouble(String section, String name, double def)
    {
        return mLayeredConfig.getDouble(section, name, def);
    }

    public static String getString(String section, String name, String def)
    {
        return mLayeredConfig.getString(section, name, def);
    }
    
    /**
     * A missing file is reported with a FileNotFoundException carrying "Missing <path>", which
     * lets loadConfigFromSd tell an absent file from a read error. The stream overload closes the
     * opened stream.
     */
    private static void loadConfig(String filename, int priority) 
        throws IOException
    {
        File f = new File(filename);
        if (f.exists())
            loadConfig(filename, new FileInputStream(f), priority);
        else 
            throw new FileNotFoundException("Missing " + filename);
    }

    /**
     * Parses INI text line by line into the layered config. Blank lines and lines starting with
     * ';' are skipped, a [name] line sets the current section, and name=value lines are added with
     * the priority and filename. Anything else is logged as a bad line with its number, and keys
     * before any section get a null section. Example: "[GPS]" followed by Location_GPS = "1" adds
     * section "gps", key "location_gps" and value "1".
     */
    private static void loadConfig(String filename, BufferedReader br, int priority)
        throws IOException
    {
        String line = null;
        String section = null;
        int lineno = 0;

        // Matches empty or whitespace-only lines and lines whose first non-space character is ';'.
        // '#' is not a comment marker, so such a line without '=' is reported as bad.
        Pattern PAT_COMMENT = Pattern.compile("^\\s*(?:;.*)?$");
        // The key group stops at the first '=' and is trimmed, so "gps = 1" gives the key "gps".
        // One pair of surrounding quotes is stripped, and a value holding a '"' fails to match and
        // is logged as bad.
        Pattern PAT_VALUE   = Pattern.compile("^\\s*([^=]*)\\s*=\\s*\"?([^\"]*)\"?\\s*$");
        // Whitespace inside the brackets is dropped, so "[ Android.SSL ]" gives the section
        // "android.ssl" after lowercasing.
        Pattern PAT_SECTION = Pattern.compile("^\\s*\\[\\s*(.*?)\\s*\\]\\s*$");

        // The first call creates the shared layered config, and later calls add to the same one.
        if (null == mLayeredConfig) {
            mLayeredConfig = new LayeredConfig();
        }

        // lineno counts from 1 and is used only in the bad-line message.
        while ((line = br.readLine()) != null) {
            ++lineno;
            if (PAT_COMMENT.matcher(line).matches())
                continue;
            Matcher m = PAT_SECTION.matcher(line);
            if (m.matches()) {
                // Section and key are lowercased while the value keeps its case; every name
                // UpdateCache looks up is lowercase.
                section = m.group(1).toLowerCase();
                continue;
            }
            m = PAT_VALUE.matcher(line);
            if (m.matches()) {
                String key   = m.group(1).trim().toLowerCase();
                String value = m.group(2);
                mLayeredConfig.add(priority, section, key, value, filename);
                continue;
            }
            DebugLogger.D2(Config.logname, "bad line: "+filename+":"+lineno+": "+line);
        }
    };

    /**
     * Re-reads only sys.txt from the SD card into the layered config. It does not call
     * UpdateCache, so the cached fields change only on a later reload(int). It is synchronized on
     * the class, like reload(int).
     */
    public static synchronized void reload()
    {
        loadConfigFromSd();
    }

    /**
     * Returns a reader over config/devices/!aliases.ini from config.zip, or null when the zip or
     * the entry is absent or anything fails. With fromApk, StreamUtility.unsplitAsset is first
     * called for the asset "config_zip" with the target serverFolder/config.zip, and an
     * IOException there returns null; otherwise the zip in sdcardDir is used. The entry's bytes
     * after the byte order mark are copied into memory, so the zip is closed before returning and
     * the reader does not depend on it.
     */
    private static BufferedReader getAliasesIni(boolean fromApk)
    {
        BufferedReader    br = null;
        InputStreamReader ir = null;
        InputStream       is = null;
        ZipFile           zf = null;
        IOException       ie = null;

        String cfg_zip = (fromApk ? serverFolder : sdcardDir) + "config.zip";

        try {
            if (fromApk)
                StreamUtility.unsplitAsset(Application.anApplication.getResources(), "config_zip", cfg_zip);
        } catch (IOException ex) {
            return br;
        }

        if (!new File(cfg_zip).exists()) {
            return br;
        }

        try {
            zf = new ZipFile(cfg_zip);
        } catch (Exception ex) {
            DebugLogger.D1(logname, "failed to load config.zip: ", ex);
            return br;
        }

        try {
            ZipEntry ze = null;
            if (null != (ze = zf.getEntry("config/devices/"+aliases_ini)))
            {
                ByteArrayOutputStream baos  = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                is = zf.getInputStream(ze);
                BufferedInputStream bis = new BufferedInputStream(is);

                String encoding = detectCharsetFromBOM(bis, "UTF-8", false);
                DebugLogger.D3(logname,"getAliasesIni(): "+aliases_ini+" detected encoding:"+encoding);
                // Copies what follows the mark into memory; the charset found above is applied
                // when these bytes are decoded.
                while((len = bis.read(buffer))!=-1){
                    baos.write(buffer, 0, len);
                }

                byte [] data = baos.toByteArray();
                ir = new InputStreamReader(new ByteArrayInputStream(data), encoding);
                br = new BufferedReader(ir);
            } else {
                DebugLogger.D3(logname,"getAliasesIni(): "+aliases_ini+" not found");
            }
        } catch (Exception ex) {
            ie = new IOException(ex.getLocalizedMessage());
        } finally {
            if (null != is)
                try {
                    is.close();
                } catch (IOException exc){}
            if (null != zf)
                try {
                    zf.close();
                } catch (IOException exc){
                    // A close failure counts as an error only when no reader was produced and no
                    // other error is pending; once a reader exists it is kept.
                    if (null == br && null == ie)
                        ie = exc;
                }
            // A recorded error is logged and discards the reader, so on failure callers see only
            // null.
            if (null != ie) {
                DebugLogger.D1(logname, "getAliasesIni(): ", ie);
                br = null;
            }
        }
        return br;
    }

    /**
     * Looks up config/devices/<device>.ini and returns the entry or null; "foo" gives
     * config/devices/foo.ini. An empty name returns null without a lookup, and the name's case is
     * kept.
     */
    private static ZipEntry checkDeviceIni(ZipFile zf, String device) {
        ZipEntry ze = null;

        DebugLogger.D3(logname, "trying to use device config by " + device + ".ini");

        if ((0 < device.length()) && (null != (ze = zf.getEntry("config/devices/"+device+".ini"))))
            DebugLogger.D3(logname, "using device config by : " + device);

        return ze;
    }

    /**
     * Chooses one device ini from config.zip and returns a reader over it, or null. Candidates in
     * order: [device] type (default Build.DEVICE); the [aliases] entry for Build.DEVICE in
     * lowercase, after the aliases file is loaded; when [device] devtype_fallback_to_model is
     * true, [device] type again with Build.MODEL as the default, then the alias for Build.MODEL;
     * and finally default_android. The zip source, the reading and the error handling follow
     * getAliasesIni.
     */
    private static BufferedReader getDeviceConfig(boolean fromApk)
    {
        BufferedReader    br = null;
        InputStreamReader ir = null;
        InputStream       is = null;
        ZipFile           zf = null;
        IOException       ie = null;

        String cfg_zip = (fromApk ? serverFolder : sdcardDir) + "config.zip";

        try {
            if (fromApk)
                StreamUtility.unsplitAsset(Application.anApplication.getResources(), "config_zip", cfg_zip);
        } catch (IOException ex) {
            return br;
        }

        if (!new File(cfg_zip).exists()) {
            return br;
        }

        try {
            zf = new ZipFile(cfg_zip);
        } catch (Exception ex) {
            DebugLogger.D1(logname, "failed to load config.zip: ", ex);
            return br;
        }

        try {
            ZipEntry ze = checkDeviceIni(zf, getString("device", "type", Build.DEVICE));
            if (null == ze) {
                // Aliases are loaded into the layered config at priority 1090 only when the direct
                // name fails, so the [aliases] lookup below can see them; they come from the same
                // source, APK or SD, as this call.
                loadAliasesIni(fromApk);
                // The parser lowercases alias keys, so Build.DEVICE is lowercased before the
                // lookup; a device "Foo" with the line "foo=bar" selects bar.ini.
                String deviceName = getString("aliases", Build.DEVICE.toLowerCase(), "");
                DebugLogger.D3(logname,"aliases loaded, Build.DEVICE:"+ Build.DEVICE +" device:"+deviceName);
                if (deviceName.length() > 0)
                    ze = checkDeviceIni(zf, deviceName);
            }
            //if devtype_fallback_to_model is false nothing will happened
            if (null == ze && getBool("device", "devtype_fallback_to_model", false)) {
                // When [device] type is set, this repeats the earlier lookup; only without it does
                // Build.MODEL become the candidate.
                ze = checkDeviceIni(zf, getString("device", "type", Build.MODEL));
                DebugLogger.D3(logname, "devtype_fallback_to_model enabled, Build.MODEL:"+
                    Build.MODEL);
                if (null == ze) {
                    String deviceName = getString("aliases", Build.MODEL.toLowerCase(), "");
                    if (deviceName.length() > 0)
                        ze = checkDeviceIni(zf, deviceName);
                }
            }
            // Last resort, tried whenever the names above found no entry.
            if (null == ze)
                ze = checkDeviceIni(zf, "default_android");

            if (null != ze)
            {
                ByteArrayOutputStream baos  = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                is = zf.getInputStream(ze);
                BufferedInputStream bis = new BufferedInputStream(is);

                String encoding = detectCharsetFromBOM(bis, "UTF-8", false);
                DebugLogger.D3(logname,"getDeviceConfig(): device ini detected encoding:"+encoding);
                while((len = bis.read(buffer))!=-1){
                    baos.write(buffer, 0, len);
                }

                byte [] data = baos.toByteArray();
                ir = new InputStreamReader(new ByteArrayInputStream(data), encoding);
                br = new BufferedReader(ir);
            } else {
                DebugLogger.D3(logname,"getDeviceConfig(): device config not found");
            }
        } catch (Exception ex) {
            ie = new IOException(ex.getLocalizedMessage());
        } finally {
            if (null != is)
                try {
                    is.close();
                } catch (IOException exc){}
            if (null != zf)
                try {
                    zf.close();
                } catch (IOException exc){
                    if (null == br && null == ie)
                        ie = exc;
                }
            if (null != ie) {
                DebugLogger.D1(logname, "getDeviceConfig(): ", ie);
                br = null;
            }
        }
        return br;
    }

    /**
     * Loads the aliases file into the layered config at priority 1090 under a source name ending
     * in #!aliases.ini. An IOException while parsing is ignored, which keeps the lines already
     * added, and the reader is closed in every case.
     */
    private static void loadAliasesIni(boolean aliasesFromApk)
    {
        BufferedReader br = null;
        try {
            br = getAliasesIni(aliasesFromApk);
            if (null != br)
                loadConfig((aliasesFromApk ? "iGO.apk#" : sdcardDir+"config.zip#")+
                   "!aliases.ini", br, 1000+90);
        } catch (IOException ie) {
        } finally {
            if (null != br) { try {
              br.close();
            } catch (IOException ie) {
                DebugLogger.D1(logname, "", ie);
            }}
        }
    }

    /**
     * Reads sys.txt at priority 10 from serverFolder when Application.sentinelMatch accepts the
     * resources, and otherwise from the raw resource R.raw.sys; a failure is logged.
     */
    private static void loadConfigFromApk()
    {
        try {
            if (Application.sentinelMatch(Application.anApplication.getResources()))
            {
                loadConfig(serverFolder+sysTxtName, 10);
            }
            else
            {
                InputStream is = Application.anApplication.getResources().openRawResource(R.raw.sys);
                loadConfig("iGO.apk#"+sysTxtName, is, 10);
            }
        } catch (IOException ie) {
            DebugLogger.D2(logname,"Exception when loading sys.txt",ie);
        }
    }

    /**
     * Creates sdcardDir with its parents when create_sdcard_dir is set; a failure is only logged.
     * In the static block it runs before any UpdateCache, so it uses the compiled sdcardDir and
     * flag.
     */
    private static void createSDCardDir()
    {
        if (create_sdcard_dir && sdcardDir != null)
        {
            File f = new File(sdcardDir);
            if (!f.exists())
            {
                DebugLogger.D3(logname, "creating sdcardDir: " + sdcardDir);

                if (!f.mkdirs())
                    DebugLogger.D3(logname, "failed to create sdcardDir: " + sdcardDir);
            }
        }
    }

    /**
     * Reads sys.txt from sdcardDir at priority 10 when load_systxt_from_sd is set. An absent file
     * is logged with D3 and any other read error with D2.
     */
    private static void loadConfigFromSd()
    {
        if (load_systxt_from_sd) try
        {
            loadConfig(sdcardDir+sysTxtName, 10);
        }
        catch (FileNotFoundException ie)
        {
            DebugLogger.D3(logname, "No additional config file is present at " + sysTxtName);
        }
        catch (IOException ie)
        {
            DebugLogger.D2(logname,"Exception when loading sys.txt from SD",ie);
        }
    }

    /**
     * Rebuilds the configuration layers and the cached fields. On RELOAD_AT_INIT it reads sys.txt
     * from the raw resource and the device ini from the APK. Every reason then updates the cache,
     * runs RootPathDetector, reads the SD device ini when none came from the APK, reads the server
     * and SD sys.txt, and updates the cache again.
     */
    public static synchronized void reload(int reason) {
        BufferedReader sysBr  = null;
        BufferedReader confBr = null;

        switch (reason)
        {
            case RELOAD_AT_INIT:
                DebugLogger.D3(logname,"reloading configs AT_INIT");
                break;
            case RELOAD_AT_REINIT:
                DebugLogger.D3(logname,"reloading configs AT_REINIT");
                break;
            case RELOAD_AT_BOOT_RECEIVE:
                DebugLogger.D3(logname,"reloading configs AT_BOOT_RECEIVE");
                break;
            case RELOAD_BEFORE_SD_READY:
                DebugLogger.D3(logname,"reloading configs BEFORE_SD_READY");
                break;
            case RELOAD_ON_MEDIA_CHANGE:
                DebugLogger.D3(logname,"reloading configs ON_MEDIA_CHANGE");
                break;
            case RELOAD_AFTER_REBUILD_DATA:
                DebugLogger.D3(logname,"reloading configs AFTER_REBUILD_DATA");
                break;
            case RELOAD_BEFORE_MEDIA_SCANNING:
                DebugLogger.D3(logname,"reloading configs BEFORE_MEDIA_SCANNING");
                break;
            case RELOAD_AFTER_MEDIA_SCANNING:
                DebugLogger.D3(logname,"reloading configs AFTER_MEDIA_SCANNING");
                break;
            default:
                DebugLogger.D3(logname, "reloading configs DON'T KNOW WHY");
        }

        try {
            if (RELOAD_AT_INIT == reason)
            {
                // This reader uses the platform default charset with no byte order mark check,
                // unlike the stream overload of loadConfig. It reads the resource that
                // loadConfigFromApk uses when the sentinel does not match.
                sysBr = new BufferedReader(new InputStreamReader(
                    Application.anApplication.getResources().openRawResource(R.raw.sys)),10000);
                loadConfig("iGO.apk#"+sysTxtName, sysBr, 10);
                // Device ini from the APK's config.zip, loaded at priority 1090, the same priority
                // as the aliases.
                confBr = getDeviceConfig(true);
                if (null != confBr)
                    loadConfig("iGO.apk#device.ini", confBr, 1000+90);
            }

            // Applies the layers loaded so far, so the folder keys in sys.txt and device.ini
            // decide sdcardDir before the directory is created and the root path detected.
            UpdateCache();

            // Same steps as createSDCardDir, but using the updated fields and only on init.
            if (RELOAD_AT_INIT == reason && Config.create_sdcard_dir && sdcardDir != null)
            {
                File f = new File(sdcardDir);
                if (!f.exists())
                {
                    DebugLogger.D3(logname, "creating sdcardDir: " + sdcardDir);

                    if (!f.mkdirs())
                        DebugLogger.D3(logname, "failed to create sdcardDir: " + sdcardDir);
                }
            }

            RootPathDetector.detect();

            if (sd_config_allowed)
            {
                // Skipped on init when the APK supplied a device ini; for every other reason
                // confBr starts null, so the SD copy is read each time.
                if (null == confBr) {
                    confBr = getDeviceConfig(false);
                    if (null != confBr)
                        loadConfig(sdcardDir+"config.zip#device.ini", confBr, 1000+90);
                }
            }

            // A missing file here throws FileNotFoundException, which the catch logs.
            // That also skips the SD sys.txt load that follows.
            if (Application.sentinelMatch(Application.anApplication.getResources()))
                loadConfig(serverFolder+sysTxtName, 10);

            // A missing SD sys.txt throws here as well and is logged with D1, whereas
            // loadConfigFromSd treats that case as normal.
            if (load_systxt_from_sd)
                loadConfig(sdcardDir+sysTxtName, 10);

        } catch (IOException ie) {
            DebugLogger.D1(logname, "", ie);
        } finally {

            // Both readers are closed whatever happened; close failures are only logged.
            if (null != sysBr) {
              try {
                sysBr.close();
              } catch (IOException ie) {
               DebugLogger.D1(logname, "", ie);
              }
            }

            if (null != confBr) {
              try {
                confBr.close();
              } catch (IOException ie) {
               DebugLogger.D1(logname, "", ie);
              }
            }
        }

        // Runs after the finally block, so the fields pick up every layer loaded before any
        // failure.
        UpdateCache();
    }

    /**
     * Leaves absolute paths as they are and prefixes relative ones with serverStartDir, which by
     * default ends in a slash: "maps/a.dat" becomes serverStartDir + "maps/a.dat".
     */
    public static String translatePath(String f)
    {
        if (f.startsWith("/"))
            return f; // f is absolute
        return Config.serverStartDir+f; // otherwise it's relative path to Environment.getDataDirectory()/data/packagename/
    }

    /**
     * True only when GPS, network and NMEA location are all off and both default coordinates are
     * numbers. With all three false and 47.5 and 19.0 it is true, while a NaN latitude makes it
     * false. accuracy_workaround forces location_nmea on, so enabling it makes this false.
     */
    public static boolean useDefaultLocation()
    {
        return  !location_gps && !location_net && !location_nmea &&
                !Double.isNaN(default_latitude) && !Double.isNaN(default_longitude) ;
    }

    public static final boolean  def_register_functors             = true;

    public static final int def_bipbip_timeout = 1400;
    public static final String bipbip_filename = "audio/!bipbip.wav";
    public static final boolean def_bipbip_during_call = true;

    public static final boolean def_bt_sco_on = false;
    public static final boolean def_speakerphone_on = false;
    public static final boolean def_setup_audio_path = false;
    public static final int def_bt_route = 0x0010;
    public static final boolean def_interface_vfont_enabled = false;
    public static final int audio_mode = AudioManager.MODE_NORMAL;

    public static final int def_mediascanning_timeout = 20000;
    public static final int def_on_low_memory = 12000000;
    public static final int def_startengine_timeout = 120000;
    public static final boolean def_show_background_notification = true;
    public static final int install_timeout = 60000;

    //-----------------------------------------------------------
    // wait until gdb starts
    public static final int def_wait_for_gdbserver = 60000;

    public static final int def_wait_for_sdcard_on_boot = 30000;

    public static final boolean def_sensors_on = false;
    /**
     * Values for canvas_matrix_hack, chosen in UpdateCache by the names none, null, identity,
     * invert, invert-negoffset and invert-zerooffset.
     */
    public static final int CANVAS_MATRIX_HACK_NONE      = 0;
    public static final int CANVAS_MATRIX_HACK_NULL      = 1;
    public static final int CANVAS_MATRIX_HACK_IDENTITY  = 2;
    public static final int CANVAS_MATRIX_HACK_INVERT    = 3;
    public static final int CANVAS_MATRIX_HACK_INVERT_NEGOFFSET = 4;
    public static final int CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET = 5;

    public static final boolean def_has_physical_home_button = true;

    public static final int def_SOUND_TIMEOUT = 1500;

    public static final boolean def_oldViewContactMethod = false;

    /**
     * UpdateCache reads this from [android] check_folders_after_rebuild.
     */
    public static boolean check_folders_after_rebuild = false;

    public static final boolean sd_full_on_install_is_fatal = false;

    public static final String def_additional_assets = "";

    public static final String    def_linked_root_list  = null;

    // runs after all field initializers: loads the configuration layers
    static {
        // The order matters. sys.txt from the APK or the server folder comes first, then the SD
        // directory with the compiled settings, root detection and sys.txt from the SD card,
        // before reload(RELOAD_AT_INIT) adds the device ini and fills the cached fields. No
        // UpdateCache runs before that reload, so the earlier steps see only compiled field
        // values.
        loadConfigFromApk();
        createSDCardDir();
        RootPathDetector.detect();
        loadConfigFromSd();
        // Set before reload(RELOAD_AT_INIT), so it is already true while that reload and its
        // UpdateCache calls run.
        log_file_path_is_setup = true;
        reload(RELOAD_AT_INIT);
    }

}
