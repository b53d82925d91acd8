/*
 * Process-wide hub for a navigation client. Static accessors, mostly guarded by shortLock, hold
 * the current activity, the map view, the SD-card screen, lazily built HTTP, audio and sensor
 * helpers, and satellite data. Instance methods registered through AndroidGo let the native engine
 * ask for the surface size, memory budget, screen layout and orientation, time zone and sleep
 * mode. Commands aimed at the activity queue until setIgoActivity supplies one. registerInterfaces
 * blocks until setMainService hands over the service. Surface sizes are recorded as they arrive,
 * but they reach the engine only after onGuiSurfaceCreated and until unregisterInterfaces.
 */
package com.cyvotor.igo.javaclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.receiver.NetworkStatusReceiver;
import com.cyvotor.igo.javaclient.receiver.PhoneIntentReceiver;
import com.cyvotor.igo.javaclient.receiver.SynctoolCommandReceiver;
import com.cyvotor.igo.javaclient.receiver.TimeReceiver;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.utils.HttpUtility;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.utils.SensorUtility;
import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.javaclient.view.MeasurerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor publishes the instance to anApplication, so every static helper that touches
 * resources or system services needs the framework to have created this object first.
 */
public class Application extends android.app.Application {

	/* Constants */
	private static final String	logname					= "Application";
	public static final int		APPICON_ID				= R.drawable.appicon;

	/**
	 * Passed to NotificationManager by showSDNotification, both to post and to cancel the
	 * missing-card notice.
	 */
	public static final int		NOTIFY_ID_MISSING_SDCARD			= 1;
	public static final int		NOTIFY_ID_RUNNING_IN_BACKGROUND		= 2;

	/**
	 * Public and non-final, so it can be reassigned before showSDNotification builds its
	 * notification with it.
	 */
	public static int			STATUS_BAR_ICON_ID		= R.drawable.sbicon;
	public static int			NOTIF_INFO_TITLE_RES_ID	= R.string.app_name;
	/**
	 * Set once by the constructor and dereferenced by static helpers such as getAudioManager,
	 * getOSLocale and showSDNotification.
	 */
	public static Application	anApplication			= null;
	/**
	 * exit stores its restart argument here before it stops or suspends the server.
	 */
	public static boolean		exitOnDestroy			= false;
	/**
	 * True while the missing-card notification is posted. It is read and written under the class
	 * monitor through the synchronized statics and through checkForSDCard.
	 */
	private static boolean hasPendingSDNotification = false;

	private static Sound		soundPlayer;

	/**
	 * Held only for short reads and writes of static fields. new String gives a distinct object,
	 * so no other code locking on an equal interned literal shares this monitor. Callers such as
	 * dropHttpUtility and setSatellites therefore leave the lock before calling out.
	 */
	private static final String	shortLock				= new String("shortLock: please DO NOT call any locking stuff under this lock!");

	private static IgoActivity	theIgoActivity			= null;

	private static MainService	theMainService			= null;
	/**
	 * Monitor for the MainService handoff: setMainService notifies it and registerInterfaces waits
	 * on it.
	 */
	private static final String	mainServiceLock			= new String("mainServiceLock");

	private static IMapView		theMapView				= null;
	/**
	 * Serializes createMapView so two threads cannot each build a view.
	 */
	private static final String	createMapViewLock		= new String("createMapViewLock");

	private static TTSSpeaker	mTtsSpeaker				= null;
	private static AudioManager	mAudioManager			= null;
	private static ASRRecognizer				mAsrRecognizer	= null;

	private static HttpUtility					httpUtility			= null;

	private static AntHttpUtility				antHttpUtility		= null;

	private static InsertSDCard					theInsertSDCard		= null;

	/**
	 * Stays -1 until setBootTime stores a value.
	 */
	private static long bootTime = -1;

	private static SensorUtility				theSensorUtility	= null;

	/**
	 * elapsedRealtime at the moment scanning was reported started, or 0 when it is not running.
	 * waitMediaScanning measures its timeout from this.
	 */
	private static long mediascanning_timestamp = 0;
	/**
	 * waitMediaScanning waits on this object, and setMediaScanning(false) notifies it.
	 */
	private static final String					mediascanning_event		= new String("MEDIA_SCANNER_FINISHED");

	private static Geocoder theGeocoder = null;
	/**
	 * Filled by saveCurrentLocale. While it is null, localeHasBeenChanged reports false.
	 */
	private static String savedOSLocale = null;

	public static volatile boolean NNG_FullyLoaded = false;
	public static volatile boolean NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
	public static volatile int[] bufferB_ARGB8888 = null;

	/**
	 * Seeded by resetScreenSizes in onCreate and then replaced by each surfaceSizeChanged.
	 * getScreenSizes, getSurfaceSize and getDeviceDependentMaxMemory read them.
	 */
	private int lastSurfaceWidth;
	private int lastSurfaceHeight;

	/* Special handling of surface dimensions */
	private boolean guiSurfaceCreated;
	/**
	 * surfacePresent turns true in surfaceSizeChanged and false in surfaceDestroyed.
	 * guiSurfaceCreated gates whether those events are forwarded to the engine.
	 */
	private boolean surfacePresent;

	/**
	 * Guards the surface flags and makes each forward to the engine atomic with the matching field
	 * update.
	 */
	private String surfaceSizeTransferLockObj = "surfaceSizeTransferLockObj";

	/**
	 * Commands waiting for an activity. They are touched only inside the synchronized
	 * runActivityCommand and runActivityCommands.
	 */
	private List<IActivityCommand> mActivityCommands = new ArrayList<IActivityCommand>();
	/**
	 * Kept so that unregisterReceivers and unregisterObservers can walk them. Entries stay in the
	 * lists after unregistering.
	 */
	private List<IReceiver> mReceivers = new ArrayList<IReceiver>();
	private List<IObserver> mContentObservers = new ArrayList<IObserver>();

	/* Interfaces among C++ and Java */

	// ===========================================
	// =========== Public Java methods ===========
	// ===========================================

	public Application() {
		guiSurfaceCreated = false;
		surfacePresent = false;

		// Published here so that static methods can reach the context without being handed one.
		anApplication = this;
	}

	/**
	 * Turns the speaker's boolean answer into 1 or 0. The getTTSSpeaker call creates the speaker
	 * on first use.
	 */
	public static int TTS_TestLanguageAndVoice(String szPreferedLanguage, String szPreferedVoiceID) {
		boolean PreferedLangOK = false;
		if(getTTSSpeaker().testLanguageAndVoice(szPreferedLanguage, szPreferedVoiceID)){
			PreferedLangOK = true;
		} else {
			PreferedLangOK = false;
		}
		
		return  (PreferedLangOK  ? 1 : 0) ;
	}
	
	/**
	 * Calls exit and then waits, through ServerRunner.waitForEngineStatus, for the engine to
	 * report stopped. An interrupt only ends the wait and is logged.
	 */
	public static void blockWhileExit(boolean restart) {
		DebugLogger.D3(logname, "Exiting iGO...");
		Application.exit(restart);
		try {
			DebugLogger.D3(logname, "Blocking system shutdown until iGO has successfully exited.");
			ServerRunner.waitForEngineStatus(NNG.NNG_ENGINE_STOPPED, 0);
			DebugLogger.D3(logname, "iGO closed successfully.");
		} catch (InterruptedException e) {
			DebugLogger.D3(logname, "Block interrupted.");
			e.printStackTrace();
		}
	}

	/**
	 * The card counts as present if Config.sdcardDir is a directory or external storage reports
	 * MEDIA_MOUNTED. Any exception while checking counts as missing. The notice is posted only
	 * when showNotification is true, but it is removed whenever the card is found, and an open
	 * InsertSDCard screen is then finished and forgotten. Being synchronized static, this shares
	 * the class monitor with setSDNotificationCleared and isThereSDNotification.
	 */
	public static synchronized boolean checkForSDCard(boolean showNotification) {
		boolean havesdcard = false;
		try {
			if (StreamUtility.isDirectory(Config.sdcardDir)
					|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				havesdcard = true;
			}
		} catch (Exception e) {
			DebugLogger.D2(logname, "checkForSDCard: unwanted exception", e);
		}

		if (!havesdcard) {
			DebugLogger.D3(logname, "SD card missing: " + Config.sdcardDir);
			if (showNotification)
				showSDNotification(true);
		} else {
			showSDNotification(false);
			/* Card is inserted, close InsertSDCard activity */
			if (getInsertSDCard() != null) {
				getInsertSDCard().finish();
				setInsertSDCard(null);
			}
		}

		return havesdcard;
	}

	/* Satellite management */
	public static final int SAT_PRN = 0;
	/**
	 * Field indexes for satellite data. SAT_DATA_COUNT is the number of them.
	 */
	public static final int SAT_USED = 1;
	public static final int SAT_SNR = 2;
	public static final int SAT_AZIMUTH = 3;
	public static final int SAT_ELEVATION = 4;
	public static final int SAT_DATA_COUNT = 5;
	/**
	 * Null until setSatellites or clearSatellites runs. getSatellites dereferences it, so one of
	 * those must come first.
	 */
	private static int satellites[] = null;

	/**
	 * Stores an empty array under shortLock and then notifies ServerRunner outside the lock, in
	 * keeping with shortLock's rule.
	 */
	public static void clearSatellites() {
		synchronized (shortLock) {
			satellites = new int[0];
		}
		ServerRunner.onSatellitesChanged();
	}

	/**
	 * Sleeps only when Config.debug is set. An interrupt just ends the sleep early.
	 */
	public static void debugSleep(int msec) {
		if (Config.debug) {
			try {
				Thread.sleep(msec);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The field is swapped to null under shortLock and the old instance is closed after the lock
	 * is released. The next getAntHttpUtility then builds a fresh one.
	 */
	public static void dropAntHttpUtility() {
		AntHttpUtility a;
		synchronized (shortLock) {
			a = antHttpUtility;
			antHttpUtility = null;
		}
		if (a != null) {
			a.close();
		}
	}

	/**
	 * Same pattern as dropAntHttpUtility: detach under the lock, close outside it, rebuild on the
	 * next get.
	 */
	public static void dropHttpUtility() {
		HttpUtility h;
		synchronized (shortLock) {
			h = httpUtility;
			httpUtility = null;
		}
		if (h != null) {
			h.close();
		}
	}

	/**
	 * With queue true, it starts a thread that calls itself with false and returns at once. With
	 * false, it drops the HTTP and then the Ant HTTP helper on the calling thread.
	 */
	public static void dropServices(boolean queue) {
		if (queue) {
			DebugLogger.D5(logname, "dropServices: request queued");
			new Thread(new Runnable() {
				public void run() {
					dropServices(false);
				}
			}, "dropServices").start();
			return;
		}
		DebugLogger.D5(logname, "dropServices: dropHttpUtility");
		dropHttpUtility();
		DebugLogger.D5(logname, "dropServices: dropAntHttpUtility");
		dropAntHttpUtility();
	}

	/**
	 * restart true stops the server and false only suspends it. Finishing the activity is posted
	 * to its UI thread, and then System.exit(0) ends the process.
	 */
	public static void exit(boolean restart) {
		exitOnDestroy = restart;
		if (exitOnDestroy) {
			ServerRunner.stopServer();
		} else {
			ServerRunner.suspendServer();
		}

		// Try a nicer exit
		final IgoActivity activity = getIgoActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.finish();
					NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
				}
			});
		}

		System.exit(0);
	}

	/**
	 * Free memory in bytes. /proc/meminfo reports kB, so a shift by 10 converts it, e.g. 512000 kB
	 * becomes 524288000; more than Integer.MAX_VALUE bytes gives Integer.MAX_VALUE. On any failure
	 * it returns the Java heap's free memory.
	 */
	public static int freeMemory() {
		int result;
		FileInputStream fis = null;
		try {
			DebugLogger.D4(logname, "Trying to open /proc/meminfo fd");
			// file is closed in finally
			fis = new FileInputStream("/proc/meminfo");
			byte[] data = StreamUtility.readInputStream(fis, 2000);
			String sdata = new String(data);
			// (?s) lets .* span newlines, so the whole text is replaced by just the MemFree
			// digits. If the key is absent, replaceFirst returns the text unchanged, parseInt
			// throws, and the heap fallback is used.
			result = Integer.parseInt(sdata.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1"));
			result = (int) Math.min((long) result << 10, Integer.MAX_VALUE);
		} catch (Exception e) {
			DebugLogger.D2(logname, "/proc/meminfo", e);
			result = (int) Runtime.getRuntime().freeMemory();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					DebugLogger.D2(logname, "closing /proc/meminfo", ex);
				}
			}
		}
		return result;
	}

	/**
	 * Creation is posted to the activity's UI thread. Called from another thread, the first call
	 * usually returns null because the runnable has not run yet. runOnUiThread on the UI thread
	 * runs it at once. With no activity, it stays null.
	 */
	public static ASRRecognizer getASRRecognizer() {
		if (mAsrRecognizer == null) {
			if (getIgoActivity() != null) {
				getIgoActivity().runOnUiThread(new Runnable() {
					public void run() {
						mAsrRecognizer = new ASRRecognizer(getIgoActivity());
					}
				});
			}
		}
		return mAsrRecognizer;
	}

	/**
	 * Built on first request under shortLock and kept until dropAntHttpUtility clears it.
	 */
	public static AntHttpUtility getAntHttpUtility() {
		synchronized (shortLock) {
			if (antHttpUtility == null)
				antHttpUtility = new AntHttpUtility();
			return antHttpUtility;
		}
	}

	/**
	 * Fetched once from the application's AUDIO_SERVICE and cached.
	 */
	public static AudioManager getAudioManager() {
		synchronized (shortLock) {
			if (mAudioManager == null)
				mAudioManager = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
			return mAudioManager;
		}
	}

	public static long getBootTime() {
		synchronized (shortLock) {
			return bootTime;
		}
	}

	/**
	 * Built on first call with the application context. Unlike the other lazy helpers, it is not
	 * taken under shortLock.
	 */
	public static Geocoder getGeocoder() {
		if (theGeocoder == null) {
			theGeocoder = new Geocoder(Application.anApplication);
		}
		return theGeocoder;
	}

	/**
	 * Built on first request under shortLock and kept until dropHttpUtility clears it.
	 */
	public static HttpUtility getHttpUtility() {
		synchronized (shortLock) {
			if (httpUtility == null)
				httpUtility = new HttpUtility();
			return httpUtility;
		}
	}

	public static IgoActivity getIgoActivity() {
		synchronized (shortLock) {
			return theIgoActivity;
		}
	}

	public static InsertSDCard getInsertSDCard() {
		synchronized (shortLock) {
			return theInsertSDCard;
		}
	}

	public static IMapView getMapView() {
		synchronized (shortLock) {
			return theMapView;
		}
	}

	/**
	 * Looks up the full locale and, if it contains '_', its language part. For "de_AT", it tries
	 * "de_AT" and then "de". Both found gives "keyA,keyB", one found gives that one, and neither
	 * gives "english US". A locale without '_' is looked up only once.
	 */
	public static String getOSLanguageKeys() {
		String oslocale = getOSLocale(); // en_US, de...

		String twocharlang = locale2LanguageKey(oslocale);

		String shortlocale;
		int us_ = oslocale.indexOf('_');
		if (us_ >= 0) {
			shortlocale = oslocale.substring(0, us_); // en -- what we really want
		} else {
			shortlocale = null; // no reason to repeat for single char lng codes
		}

		String onecharlang = null;
		if (shortlocale != null) {
			onecharlang = locale2LanguageKey(shortlocale);
		}

		String combine = null;

		if (twocharlang == null) {
			if (onecharlang == null) {
				combine = "english US";
			} else {
				combine = onecharlang;
			}
		} else if (onecharlang == null) {
			combine = twocharlang;
		} else {
			combine = twocharlang + ',' + onecharlang;
		}

		DebugLogger.D5(logname, "getOSLanguageKeys: " + oslocale + " => " + combine);
		return combine;
	}

	/**
	 * Locale.toString yields forms such as "en_US" or "de". "en_US" is returned if the
	 * configuration cannot be read.
	 */
	public static String getOSLocale() {
		String mylocale = "en_US";
		try {
			mylocale = anApplication.getResources().getConfiguration().locale.toString();
		} catch (Exception ex) {
			DebugLogger.D2(logname, "Locale is not available, returning default");
		}
		DebugLogger.D5(logname, "getOSLocale: " + mylocale);
		return mylocale;
	}

	/**
	 * Returns a copy, so callers cannot change the shared array. The copy is made under shortLock
	 * so it matches one setSatellites call.
	 */
	public static int[] getSatellites() {
		synchronized (shortLock) {
			int[] res = new int[satellites.length];
			System.arraycopy(satellites, 0, res, 0, satellites.length);
			return res;
		}
	}

	/**
	 * Created on first use under shortLock. stopSensors reads the field directly so that it never
	 * creates one.
	 */
	private static SensorUtility getSensorUtility() {
		synchronized (shortLock) {
			if (theSensorUtility == null) {
				theSensorUtility = new SensorUtility();
			}
			return theSensorUtility;
		}
	}

	/**
	 * Reads the bundled sentinel resource as text and closes the stream even when reading fails.
	 */
	public static String getSentinelInfo() throws Resources.NotFoundException, IOException {
		InputStream is = null;
		try {
			is = anApplication.getResources().openRawResource(R.raw.sentinel);
			return new String(StreamUtility.readInputStream(is, 4096));
		} finally {
			if (is != null)
				is.close();
		}
	}

	/**
	 * soundPlayer is assigned in onCreate, so this needs onCreate to have run.
	 */
	public static int getSoundStream() {
		synchronized (shortLock) {
			return soundPlayer.mSoundStream;
		}
	}

	/**
	 * Created lazily. Its result handler is attached through an activity command, so it is
	 * deferred until an activity exists. Guarded by the application's monitor, not shortLock,
	 * because runActivityCommand takes that monitor and then shortLock.
	 */
	public static TTSSpeaker getTTSSpeaker() {
		synchronized (anApplication) {
			if (mTtsSpeaker == null) {
				mTtsSpeaker = TTSSpeakerFactory.newInstance();
				// The command is queued if no activity exists yet. mTtsSpeaker is already assigned
				// by the time the command runs.
				anApplication.runActivityCommand(new IActivityCommand() {
					public void run(IgoActivity activity) {
						activity.addActivityResultHandler(new TTSSupportedLangResultHandler(mTtsSpeaker));
					}
				});
			}
			return mTtsSpeaker;
		}
	}

	/**
	 * A null value means the language tables are not loaded. reInit sets it back to null to force
	 * a reload.
	 */
	private static String oslangcodes_ini_builtin = null;
	private static String oslangcodes_ini_content = "";

	/**
	 * The first call, or the first after reInit, loads the built-in oslangcodes resource and the
	 * optional content/config/oslangcodes.ini from the card. NNG.reInit runs beforehand if
	 * NNG_FullyLoaded is false. The quoted code yields a MULTILINE pattern, so for "en_US" a line
	 * like en_US = "english US" matches and group 2 is english US. The \1 backreference demands a
	 * closing quote only when an opening one was present.
	 */
	private static String locale2LanguageKey(String lngcode) {
		if (oslangcodes_ini_builtin == null) {
			if (NNG_FullyLoaded == false) {
				NNG.reInit();
			}
			try {
				oslangcodes_ini_builtin = StreamUtility.readFile(Application.anApplication, R.raw.oslangcodes);
			} catch (Exception ex) {
				DebugLogger.D1(logname, "locale2LanguageKey", ex);
			}
			try {
				oslangcodes_ini_content = "";
				oslangcodes_ini_content = StreamUtility.readFile(Config.sdcardDir
						+ "content/config/oslangcodes.ini");
			}
			catch (Exception e) {
				DebugLogger.D5(logname, "locale2LanguageKey: content/config/oslangcodes.ini not found, using defaults");
			}
		}

		// Backslashes of the quoted code must be doubled in the replacement string
		String pat = "^\\s*aLanguage\\s*=\\s*(\"?)([^\"]*)\\1".replaceFirst("aLanguage",
				Pattern.quote(lngcode).replace("\\", "\\\\"));

		String result = null;

		Matcher matcher;
		Pattern pattern;

		pattern = Pattern.compile(pat, Pattern.MULTILINE);
		matcher = pattern.matcher(oslangcodes_ini_content);
		// The card file is searched first, so its entries override the built-in table.
		if (matcher.find()) {
			result = matcher.group(2);
		}
		else {
			pattern = Pattern.compile(pat, Pattern.MULTILINE);
			matcher = pattern.matcher(oslangcodes_ini_builtin);
			if (matcher.find()) {
				result = matcher.group(2);
			}
		}

		DebugLogger.D5(logname, "locale2LanguageKey: " + lngcode + " = " + result);

		return result;
	}

	/**
	 * True only if a locale was saved and the current one differs from it.
	 */
	public static boolean localeHasBeenChanged()
	{
		if (savedOSLocale == null)
			return false;
		if (savedOSLocale.equals(Application.getOSLocale()))
			return false;
		return true;
	}

	/**
	 * Build.SERIAL exists only from Gingerbread on, so it is logged only there.
	 */
	public static void logBuild() {
		String nameWrapper = "Application:logBuild";
		DebugLogger.D3(nameWrapper, "BOARD = " + Build.BOARD);
		DebugLogger.D3(nameWrapper, "BRAND = " + Build.BRAND);
		DebugLogger.D3(nameWrapper, "DEVICE = " + Build.DEVICE);
		DebugLogger.D3(nameWrapper, "DISPLAY = " + Build.DISPLAY);
		DebugLogger.D3(nameWrapper, "FINGERPRINT = " + Build.FINGERPRINT);
		DebugLogger.D3(nameWrapper, "HOST = " + Build.HOST);
		DebugLogger.D3(nameWrapper, "ID = " + Build.ID);
		DebugLogger.D3(nameWrapper, "MODEL = " + Build.MODEL);
		DebugLogger.D3(nameWrapper, "PRODUCT = " + Build.PRODUCT);

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			DebugLogger.D3(nameWrapper, "SERIAL = " + Build.SERIAL);
		}

		DebugLogger.D3(nameWrapper, "TAGS = " + Build.TAGS);
		DebugLogger.D3(nameWrapper, "TIME = " + Build.TIME);
		DebugLogger.D3(nameWrapper, "TYPE = " + Build.TYPE);
		DebugLogger.D3(nameWrapper, "USER = " + Build.USER);
		DebugLogger.D3(nameWrapper, "VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
		DebugLogger.D3(nameWrapper, "VERSION.RELEASE = " + Build.VERSION.RELEASE);
		DebugLogger.D3(nameWrapper, "VERSION.SDK = " + Build.VERSION.SDK_INT);
	}

	/**
	 * MemTotal is in kB and is shifted by 10 into bytes in a long, so large values don't overflow.
	 * For example, 2000000 kB becomes 2048000000. If reading or parsing fails, 1 << 30 is used.
	 */
	public static long maxMemory() {
		long result;
		FileInputStream fis = null;
		try {
			DebugLogger.D4(logname, "Trying to open /proc/meminfo fd");
			// file is closed in finally
			fis = new FileInputStream("/proc/meminfo");
			byte[] data = StreamUtility.readInputStream(fis, 2000);
			String sdata = new String(data);
			result = Long.parseLong(sdata.replaceFirst("(?s).*MemTotal:\\s+(\\d+).*", "$1"));
			result <<= 10;
		} catch (Exception e) {
			result = 1 << 30;
			DebugLogger.D2(logname, "/proc/meminfo; maxMemory set to 1 GB", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					DebugLogger.D2(logname, "closing /proc/meminfo", ex);
				}
			}
		}
		return result;
	}

	/**
	 * Clearing both caches makes the next locale2LanguageKey reread the tables after the config
	 * reload.
	 */
	public static void reInit() {
		oslangcodes_ini_builtin = null;
		oslangcodes_ini_content = "";

		Config.reload(Config.RELOAD_AT_REINIT);
		NNG.reInit();
	}

	/**
	 * Records the current locale for localeHasBeenChanged and always returns true.
	 */
	public static boolean saveCurrentLocale() {
		savedOSLocale = Application.getOSLocale();
		return true;
	}

	public static void sentinelLog(Resources resources) {
		String nameWrapper = "Application";
		try {
			DebugLogger.D2(nameWrapper, "sentinelLog:\n" + Application.getSentinelInfo());
		} catch (Exception e) {
			DebugLogger.D2(nameWrapper, "sentinelLog: " + e);
		}
	}

	/**
	 * Compares the bundled sentinel resource with sentinel.txt in Config.serverFolder. A missing
	 * file quietly gives false, and any other error is logged and also gives false. Both streams
	 * are closed in finally.
	 */
	public static boolean sentinelMatch(Resources resources) {
		String nameWrapper = "Application";
		boolean same = false;
		InputStream isRes = null;
		InputStream isFile = null;
		try {
			isRes = resources.openRawResource(R.raw.sentinel);
			isFile = new FileInputStream(Config.serverFolder + "sentinel.txt");
			same = StreamUtility.compareFiles(isRes, isFile);
		} catch (FileNotFoundException e) {
			DebugLogger.D3(nameWrapper, "sentinelMatch: false");
		} catch (Exception e) {
			DebugLogger.D1(nameWrapper, "sentinelMatch:", e);
		} finally {
			try {
				if (isRes != null)
					isRes.close();
				if (isFile != null)
					isFile.close();
			} catch (IOException ex) {
				DebugLogger.D2(nameWrapper, ex.getMessage());
			}
		}
		return same;
	}

	public static void setBootTime(long btime) {
		synchronized (shortLock) {
			bootTime = btime;
		}
	}

	/**
	 * shortLock is released before the queued commands are flushed. runActivityCommands takes the
	 * application monitor and then shortLock, so taking them in the reverse order here is avoided.
	 */
	public static void setIgoActivity(IgoActivity anIgo) {
		synchronized (shortLock) {
			theIgoActivity = anIgo;
		}

		IgoActivity act = getIgoActivity();
		if (act != null)
			anApplication.runActivityCommands();
	}

	public static void setInsertSDCard(InsertSDCard anIsd) {
		synchronized (shortLock) {
			theInsertSDCard = anIsd;
		}
	}

	/**
	 * Wakes registerInterfaces, which polls theMainService under the same monitor.
	 */
	public static void setMainService(MainService aMs) {
		synchronized (mainServiceLock) {
			theMainService = aMs;
			mainServiceLock.notify();
		}
	}

	public static void setMapView(IMapView aMv) {
		synchronized (shortLock) {
			DebugLogger.D5("Application", (aMv == null) ? "setMapView NULL" : "setMapView VALID");
			theMapView = aMv;
		}
	}

	/**
	 * true stamps the start time. false clears it and wakes every thread blocked in
	 * waitMediaScanning.
	 */
	public static void setMediaScanning(boolean state) {
		synchronized (shortLock) {
			mediascanning_timestamp = (state ? SystemClock.elapsedRealtime() : 0);
		}
		if (!state) {
			synchronized (mediascanning_event) {
				mediascanning_event.notifyAll();
			}
		}
	}

	/**
	 * Called with true when the notification was dismissed. This lets the next
	 * checkForSDCard(true) post it again instead of treating it as still shown.
	 */
	public static synchronized void setSDNotificationCleared(boolean state) {
		hasPendingSDNotification = !state;
	}

	public static synchronized boolean isThereSDNotification() {
		return hasPendingSDNotification;
	}

	public static void setSatellites(int[] list) {
		synchronized (shortLock) {
			satellites = list;
		}
		ServerRunner.onSatellitesChanged();
	}

	/**
	 * Acts only if android.setup_audio_path is set. The SCO and speaker flags default from bits of
	 * bt_route. With the default 0x0010, 0x10 & 0x14 is nonzero, so SCO is on, and 0x10 & 0x02 is
	 * 0, so the speaker is off. SCO is started before it is flagged on and stopped after it is
	 * flagged off.
	 */
	public static void setupAudioPath(AudioManager aMgr) {
		if (Config.getBool("android", "setup_audio_path", false)) {
			int route = Config.getInt("android", "bt_route", 0x0010);
			boolean bt_sco = Config.getBool("android", "bt_sco_on", (route & 0x14) != 0);
			boolean speaker = Config.getBool("android", "speakerphone_on", (route & 0x0002) != 0);
			aMgr.setMode(AudioManager.MODE_NORMAL);
			DebugLogger.D5(logname, "SCO BT before: " + aMgr.isBluetoothScoOn());
			if (bt_sco)
				aMgr.startBluetoothSco();
			aMgr.setBluetoothScoOn(bt_sco);
			if (!bt_sco)
				aMgr.stopBluetoothSco();
			DebugLogger.D5(logname, "SCO BT after: " + aMgr.isBluetoothScoOn());
			DebugLogger.D5(logname, "Speakerphone before: " + aMgr.isSpeakerphoneOn());
			aMgr.setSpeakerphoneOn(speaker);
			DebugLogger.D5(logname, "Speakerphone after: " + aMgr.isSpeakerphoneOn());
		}
	}

	/**
	 * Does nothing when the requested state equals the pending flag, so repeated calls neither
	 * repost nor cancel. Tapping opens the InsertSDCard.DEFAULT action and dismissing fires
	 * InsertSDCard.CLEAR. defaults = 0 disables the default sound, vibration and lights.
	 */
	private static void showSDNotification(boolean show) {
		NotificationManager nm = (NotificationManager) anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		if (isThereSDNotification() != show) {
			if (show) {
				/* Show the notification */
				String notifText = anApplication.getString(R.string.sdcard_missing);
				Intent intent = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_FROM_BACKGROUND);
				PendingIntent contentIntent = PendingIntent.getActivity(anApplication, 0, intent, 0);

				Notification n = NotificationCreator.create(anApplication.getApplicationContext(),
						anApplication.getString(R.string.app_name), notifText, STATUS_BAR_ICON_ID,
						contentIntent);

				Intent clearIntent = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.CLEAR");
				clearIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
				n.deleteIntent = PendingIntent.getActivity(anApplication, 0, clearIntent, 0);
				n.defaults = 0;
				nm.notify(NOTIFY_ID_MISSING_SDCARD, n);
			} else {
				/* Remove notification */
				nm.cancel(NOTIFY_ID_MISSING_SDCARD);
			}

			hasPendingSDNotification = show;
		}
	}

	/**
	 * Sensors start only when gps.sensors_on is true. The first start creates the SensorUtility.
	 */
	public static void startSensors() {
		if (Config.getBool("gps", "sensors_on", false))
			getSensorUtility().startSensors();
	}

	public static void stopSensors() {
		SensorUtility u;
		synchronized (shortLock) {
			u = theSensorUtility;
		}
		if (u != null)
			u.stopSensors();
	}

	/**
	 * Computes how much of the timeout remains. Scanning stamped at 100000 ms with the 20000 ms
	 * default and now at 105000 gives a wait of up to 15000 ms, cut short by
	 * setMediaScanning(false). A zero stamp or an expired timeout returns at once.
	 */
	public static void waitMediaScanning() {
		long need = 0;
		synchronized (shortLock) {
			long now = SystemClock.elapsedRealtime();
			// remaining time until the media scanning timeout expires
			if (mediascanning_timestamp > 0)
				need = ((mediascanning_timestamp + Config.getInt("android",
						"mediascanning_timeout", 20000)) - now);
		}
		if (need > 0) {
			synchronized (mediascanning_event) {
				try {
					mediascanning_event.wait(need);
				} catch (InterruptedException e) {
					/* It's OK */
				}
			}
		}
	}

	// ===========================================
	// ======== Method of Application class ======
	// ===========================================
	public void alert(int resourceId) {
		alert(getResources().getString(resourceId));
	}

	/**
	 * The intent is limited to this package. FLAG_ACTIVITY_NEW_TASK is required because
	 * startActivity is called from the application context rather than from an activity.
	 */
	public void alert(String msg) {
		DebugLogger.D4(logname, "alert: " + msg);
		Intent warner = new Intent(
				"com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		warner.setPackage(Application.this.getPackageName());
		warner.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		warner.putExtra(Intent.EXTRA_TEXT, msg);
		startActivity(warner);
	}

	/**
	 * Copies at most three buttons and stops at the first null or empty one. ("OK", "", "Cancel")
	 * yields only Button1 = OK, with NofUserButtons set to 1.
	 */
	public void alert(String msg, int ClientId, String intentName, int Timeout,
			String... Buttons) {
		DebugLogger.D4(logname, "alert: " + msg);
		Intent warner = new Intent(
				"com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		warner.setPackage(Application.this.getPackageName());
		warner.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		warner.putExtra(Intent.EXTRA_TEXT, msg);
		warner.putExtra("ClientId", ClientId);
		warner.putExtra("Intent", intentName);
		warner.putExtra("Timeout", Timeout);
		int i = 0;
		for (String button : Buttons) {
			if (button == null || button.equals("")) break;
			warner.putExtra("Button" + (++i), button);
			if (i == 3) break;
		}
		warner.putExtra("NofUserButtons", i);
		startActivity(warner);
	}

	/**
	 * Under createMapViewLock, the first caller builds the view and later callers get the stored
	 * one. Because && binds tighter than ||, the software MapView is chosen when a driver is
	 * configured that does not contain GLES, or when GLES2 is missing. An empty driver on a GLES2
	 * device gives GLMapView.
	 */
	public final IMapView createMapView() {
		synchronized (createMapViewLock) {
			IMapView result = getMapView();
			if (result == null) {
				String driver = Config.getString("rawdisplay", "driver", "").toUpperCase();

				if (!driver.isEmpty() && !driver.contains("GLES") || !is_gles2_supported()) {
					result = new MapView(getApplicationContext());
				} else {
					result = new GLMapView(getApplicationContext());
				}

				setMapView(result);
			}
			return result;
		}
	}

	public String getAndroidPackageName() {
		return this.getPackageName();
	}

	/**
	 * Returns -1 until a surface size is known. Otherwise it adds a screen-area term and a
	 * total-RAM term, then caps the sum. With the defaults on a 480x800 surface and 1 GiB of RAM,
	 * that is 16 MiB × 1 plus 80 MiB × 2 = 184549376 bytes, which is under the 300 MiB cap.
	 */
	public int getDeviceDependentMaxMemory() {
		int result = -1;
		float maxMemory = maxMemory();
		float referenceResolution = Config.getInt("gtmc", "reference_resolution", 480 * 800);
		float referenceMaxMemory = Config.getInt("gtmc", "reference_memory", 512 << 20);

		if (lastSurfaceWidth > 0 && lastSurfaceHeight > 0 && maxMemory > 0 && referenceResolution > 0 && referenceMaxMemory > 0) {
			float screenSurfaceResolution = lastSurfaceWidth * lastSurfaceHeight;
			float memory_per_resolution_ratio = Config.getInt("gtmc", "memory_per_resolution_ratio",
					16 << 20);
			float memory_per_max_memory_ratio = Config.getInt("gtmc", "memory_per_max_memory_ratio",
					80 << 20);

			result = (int) (screenSurfaceResolution / referenceResolution * memory_per_resolution_ratio + maxMemory / referenceMaxMemory
					* memory_per_max_memory_ratio);
			result = Math.min(result, Config.getInt("gtmc", "max_memory_limit",
					300 << 20));
		}

		return result;
	}

	public int getDisplayDensityDpi() {
		return Resources.getSystem().getDisplayMetrics().densityDpi;
	}

	/**
	 * The code values are the integers handed back by getDisplayMultitouchSupport.
	 */
	enum MultitouchSupport {
		None(0),
		/** @link android.content.pm.PackageManager#FEATURE_TOUCHSCREEN_MULTITOUCH */
		Basic(1),
		/** @link android.content.pm.PackageManager#FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT */
		Distinct(2),
		/** @link android.content.pm.PackageManager#FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND */
		JazzHand(3);

		public final int code;

		MultitouchSupport(int code) {
			this.code = code;
		}
	}

	/**
	 * Features are checked from most to least capable, so the highest reported level wins.
	 */
	public int getDisplayMultitouchSupport() {
		PackageManager pm = getPackageManager();

		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
			return MultitouchSupport.JazzHand.code;
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
			return MultitouchSupport.Distinct.code;
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			return MultitouchSupport.Basic.code;
		return MultitouchSupport.None.code;
	}

	/**
	 * Holds two candidate width/height pairs, filled only by getScreenSizes. The private
	 * constructor means only Application creates it.
	 */
	public final class ScreenSizes {
		public int mSize_x;
		public int mSize_y;
		public int mSize_x2;
		public int mSize_y2;
		boolean mOrientationIsFixed;

		private ScreenSizes() {
		}

		public boolean isOrientationFixed() {
			return mOrientationIsFixed;
		}
	}

	/**
	 * Odd display dimensions are rounded up to even, so 481 becomes 482. With "auto", the first
	 * pair is the surface size and the second is the same size turned, so 800x480 gives 800x480
	 * and 480x800. Otherwise rawdisplay.screen_xy is a comma-separated list of minW_minH:XxY/X2xY2
	 * entries, each optionally ending in :fullscreen.
	 */
	public ScreenSizes getScreenSizes() {
		ScreenSizes result = new ScreenSizes();

		int w = lastSurfaceWidth;
		int h = lastSurfaceHeight;

		/* Analyze detected display */
		if (w % 2 != 0 || h % 2 != 0) {
			DebugLogger.D2(logname, "getScreenSizes: odd display size reported by getDisplayResolution(): ("
					+ w	+ "x" + h + "), correcting");
			w += (w % 2 != 0) ? 2 - (w % 2) : 0;
			h += (h % 2 != 0) ? 2 - (h % 2) : 0;
		}
		DebugLogger.D3(logname, String.format("getScreenSizes: Display: width=%d height=%d", w, h));

		int size_x = 0;
		int size_y = 0;
		int size_x2 = 0;
		int size_y2 = 0;
		boolean fullscreen;

		String screenXY = Config.getString("rawdisplay", "screen_xy", "auto");
		// "detect" hands on what MeasurerView measured, as one entry that fits any display.
		Point land = MeasurerView.getLandscapeSize(), port = MeasurerView.getPortraitSize();
		// A single 0_0 entry fits any display, so the measured sizes are always picked. The
		// fullscreen suffix follows Config.fullscreen.
		if (screenXY.equalsIgnoreCase("detect") && land != null && port != null)
			screenXY = String.format(Locale.US, "0_0:%dx%d/%dx%d%s", land.x, land.y, port.x, port.y, Config.fullscreen ? ":fullscreen" : "");
		if (screenXY.equalsIgnoreCase("auto")) {
			size_x = lastSurfaceWidth;
			size_y = lastSurfaceHeight;
			if (size_x % 2 != 0 || size_y % 2 != 0) {
				DebugLogger.D2(logname, "getScreenSizes: odd size reported by getAvailableScreenSize(true): ("
						+ size_x + "x" + size_y + "), correcting");
				size_x += (size_x % 2 != 0) ? 2 - (size_x % 2) : 0;
				size_y += (size_y % 2 != 0) ? 2 - (size_y % 2) : 0;
			}

			size_y2 = lastSurfaceWidth;
			size_x2 = lastSurfaceHeight;
			if (size_x2 % 2 != 0 || size_y2 % 2 != 0) {
				DebugLogger.D2(logname, "getScreenSizes: odd size reported by getAvailableScreenSize(false): ("
						+ size_x2 + "x" + size_y2	+ "), correcting");
				size_x2 += (size_x2 % 2 != 0) ? 2 - (size_x2 % 2) : 0;
				size_y2 += (size_y2 % 2 != 0) ? 2 - (size_y2 % 2) : 0;
			}
		} else {
			fullscreen = Config.fullscreen;
			String tuples[] = screenXY.split(",");
			Pattern p = Pattern
					.compile("(\\d+)_(\\d+):(\\d+)x(\\d+)/(\\d+)x(\\d+)((:fullscreen)?)");

			// The display is compared in landscape form, with w swapped to be at least h.
			// wh_reverse remembers the swap so the chosen pairs can be exchanged afterwards.
			boolean wh_reverse = false;
			if (w < h) {
				w ^= h;
				h ^= w;
				w ^= h;
				wh_reverse = true;
			}
			long sz_wxh = 0;
			for (String tuple : tuples) {
				Matcher m = p.matcher(tuple);
				if (!m.matches()) {
					DebugLogger.D2(logname, "getScreenSizes screen_xy entry: (" + tuple + ")");
					continue;
				}
				int w_config = Integer.parseInt(m.group(1));
				int h_config = Integer.parseInt(m.group(2));
				long sz_config = (long) w_config * h_config;
				// The fitting entry with the largest minimum area wins, and a later entry of equal
				// area replaces an earlier one. On a 1280x800 display,
				// "0_0:800x480/480x800,1000_600:1280x720/720x1280" selects 1280x720/720x1280.
				if (w >= w_config && h >= h_config && sz_config >= sz_wxh) {
					size_x = Integer.parseInt(m.group(3));
					size_y = Integer.parseInt(m.group(4));
					size_x2 = Integer.parseInt(m.group(5));
					size_y2 = Integer.parseInt(m.group(6));
					String fs = m.group(7);
					fullscreen = fs.equals(":fullscreen");
					sz_wxh = sz_config;
					continue;
				}
				DebugLogger.D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)",w, h, size_x, size_y));

				// If nothing has been chosen yet, an entry that does not fit is still taken, so
				// some size is set. A later fitting entry can replace it.
				if (size_x == 0) {
					DebugLogger.D2(logname, String.format("getScreenSizes: display was detected 0x0, choosing the first one"));
					size_x = Integer.parseInt(m.group(3));
					size_y = Integer.parseInt(m.group(4));
					size_x2 = Integer.parseInt(m.group(5));
					size_y2 = Integer.parseInt(m.group(6));
					String fs = m.group(7);
					fullscreen = fs.equals(":fullscreen");
					DebugLogger.D2(
							logname,
							String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)", w, h, w_config, h_config));
				}
			}
			// On a portrait display the two pairs are exchanged. A 600x1024 display, matched as
			// 1024x600, returns 720x1280 first and 1280x720 second.
			if (wh_reverse) {
				size_x ^= size_x2;
				size_x2 ^= size_x;
				size_x ^= size_x2;
				size_y2 ^= size_y;
				size_y ^= size_y2;
				size_y2 ^= size_y;
			}

			// The chosen entry's suffix overwrites the global fullscreen flag. If no entry
			// matched, the previous value stays.
			Config.fullscreen = fullscreen;

			// Orientation counts as fixed when only one pair was given and it is not square.
			result.mOrientationIsFixed = (size_x2 == 0 && size_x != size_y)
					|| (size_x == 0 && size_x2 != size_y2);
		}
		result.mSize_x = size_x;
		result.mSize_y = size_y;
		result.mSize_x2 = size_x2;
		result.mSize_y2 = size_y2;

		// Any rawdisplay.orientation other than -1 also fixes the orientation, in both branches.
		result.mOrientationIsFixed |= Config
				.getInt("rawdisplay", "orientation", -1) != -1;

		DebugLogger.D3(
				logname,
				String.format(
						"getScreenSizes: %d,%d --> %d,%d %d,%d is_orientation_fixed: %b",
						w, h, size_x, size_y, size_x2, size_y2,
						result.isOrientationFixed()));

		return result;
	}

	/**
	 * Returns the latest recorded surface size together with whether a surface currently exists.
	 */
	public OutArgs getSurfaceSize() {
		return new OutArgs(lastSurfaceWidth, lastSurfaceHeight, surfacePresent);
	}

	/**
	 * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means OpenGL ES 2.0.
	 */
	public boolean is_gles2_supported() {
		final ActivityManager activityManager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

		return configurationInfo.reqGlEsVersion >= 0x20000;
	}

	@Override
	public void onCreate() {
		DebugLogger.D4(logname, "onCreate");

		// The logger is initialized first so the checks below can log.
		DebugLogger.init();

		if (getPackageName().equals(Config.packageName) == false) {
			DebugLogger
			.D1(logname, "Config.packageName is invalid. getPackageName():" + getPackageName() + " Config.packageName:" + Config.packageName, null);
		}

		Application.sentinelLog(getResources());

		// Checks for the card at startup without posting a notification.
		checkForSDCard(false);

		soundPlayer = Sound.getInstance();

		/*
		 * Start the debugger as early as possible
		 */
		boolean gdb = Config.getBool("debug", "gdb", Config.gdb);
		// For debugging, this unpacks gdbserver, kills any earlier one, and calls NNG.reInit
		// unless it is already loaded. It then starts gdbserver on port 1234 attached to this
		// process and blocks onCreate for android.wait_for_gdbserver ms, 60000 by default. Any
		// failure is logged and startup continues.
		if (gdb) {
			try {
				DebugLogger.D3(logname, "trying to start gdb");

				DataInstaller.unpackDebugger(getResources());
				killOldDebugger();
				DebugLogger.D4(logname, "native load start");
				if (!NNG_FullyLoaded) {
					NNG.reInit();
				}
				DebugLogger.D4(logname, "native load done, waiting for debugger...");
				Runtime.getRuntime().exec(
						new String[] {
								Config.serverFolder + "gdbserver",
								":1234",
								"--attach",
								"" + android.os.Process.myPid() });
				Thread.sleep(Config.getInt("android", "wait_for_gdbserver", 60000));
				DebugLogger.D4(logname, "debugger wait done");
			} catch (Exception e) {
				DebugLogger.D3(logname, e.getMessage());
			}
		}

		// Seeds the surface size from the display before any surface exists.
		resetScreenSizes();

		super.onCreate();
	}

	/**
	 * From now on, surface size and destroy events are forwarded to the engine.
	 */
	public void onGuiSurfaceCreated() {
		synchronized (surfaceSizeTransferLockObj) {
			guiSurfaceCreated = true;
		}
	}

	/**
	 * Each string after this matches a public method of this class by name, so renaming one of
	 * those methods requires changing its string here.
	 */
	public void registerApplicationFunctors() {
		AndroidGo andr = AndroidGo.getInstance();

		andr.registerFunctor("android.wantGpsListener", this, "uiWantGpsListener");
		andr.registerFunctor("android.getdisplaydensity", this, "getDisplayDensityDpi");
		andr.registerFunctor("android.display.get_multitouch_support", this, "getDisplayMultitouchSupport");
		andr.registerFunctor("android.activity.request_orientation", this,
				"requestActivityOrientation");
		andr.registerFunctor("android.getSurfaceSize", this, "getSurfaceSize");
		andr.registerFunctor("android.getDeviceDependentMaxMemory", this, "getDeviceDependentMaxMemory");
		andr.registerFunctor("android.onGuiSurfaceCreated", this, "onGuiSurfaceCreated");
		andr.registerFunctor("android.is_gles2_supported", this, "is_gles2_supported");
		andr.registerFunctor("android.startInForeground", this, "startMainActivityInForeground");
		andr.registerFunctor("android.sendCurrentTimeZone", this, "sendCurrentTimeZone");
		andr.registerFunctor("android.getPackageName", this, "getAndroidPackageName");
		andr.registerFunctor("android.setSleepMode", this, "setSleepMode");
		andr.registerFunctor("android.setShutdownBlock", this, "setShutdownBlock");
	}

	/**
	 * Uses the filter as a visitor over /proc. For each numeric entry, it reads cmdline and takes
	 * the text before the first NUL, which is the program path, and kills the process if that path
	 * ends in gdbserver. Non-numeric names fail parseInt and are skipped. accept always returns
	 * false, so the listFiles result is empty and is discarded.
	 */
	private void killOldDebugger() {
		FilenameFilter pidFilter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				try {
					int pid = Integer.parseInt(filename);
					File f = new File(new File(dir, filename), "cmdline");
					String content = StreamUtility.readFile(f.getPath());
					int pos = content.indexOf((char) 0);
					if (pos >= 0) {
						String name = content.substring(0, pos);
						if (name.endsWith("gdbserver")) {
							DebugLogger.D2(logname, "killing old debugger. pid = " + pid);
							android.os.Process.killProcess(pid);
						}
					}
				} catch (Exception e) {}

				return false;
			}
		};

		File procdir = new File("/proc");

		procdir.listFiles(pidFilter);
	}

	/**
	 * Each receiver goes through registerReceiver so that unregisterReceivers can find it later.
	 * The current phone state is processed right after registering, so the client starts in step
	 * without waiting for a broadcast. The synctool receiver is skipped in synctool and toolbox
	 * builds.
	 */
	public final void registerCommonReceivers() {
		if (Config.getBool("android", "notify_network_status",
				Config.def_notify_network_status)) {
			registerReceiver(NetworkStatusReceiver.instance);
		}

		registerReceiver(PhoneIntentReceiver.instance);
		PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
		registerReceiver(TimeReceiver.instance);
		registerReceiver(Sound.instance);
		registerReceiver(BatteryStatusReceiver.INSTANCE);
		registerReceiver(AndroidOSEventsBridge.instance);
		if (!Config.is_synctool && !Config.is_toolbox) registerReceiver(SynctoolCommandReceiver.instance);
	}

	public final void registerFunctorCollection(
			IFunctorCollection functorCollection) {
		functorCollection.registerFunctors();
	}

	/**
	 * Registers this class's own functors, then polls in 1-second waits, ignoring interrupts,
	 * until setMainService has run, and then lets the service register its own. The loop rechecks
	 * the field, so a spurious wakeup cannot pass it early.
	 */
	public final void registerInterfaces() {
		DebugLogger.D4(logname, "registerInterfaces()");

		registerApplicationFunctors();

		MainService ms = null;

		synchronized (mainServiceLock) {
			while (theMainService == null) {
				try {
					DebugLogger.D3(logname, "registerInterfaces(): waiting for MainService");
					mainServiceLock.wait(1000L);
				} catch (InterruptedException e) {
					/* It's OK */
				}
			}
			DebugLogger.D3(logname, "registerInterfaces(): MainService created");
			ms = theMainService;
		}

		if (ms != null)
			ms.registerInterfaces();
	}

	/**
	 * Added to the list before registering, so unregisterObservers sees it.
	 */
	public final void registerObserver(IObserver aContentObserver) {
		ContentResolver cr = getContentResolver();
		mContentObservers.add(aContentObserver);
		aContentObserver.registerContentObserver(cr);
	}

	/**
	 * Recorded before register so unregisterReceivers reaches it.
	 */
	public final void registerReceiver(IReceiver aReceiver) {
		mReceivers.add(aReceiver);
		aReceiver.register();
	}

	/**
	 * Routed through runActivityCommand, so a request made before any activity exists is applied
	 * when one is set.
	 */
	public void requestActivityOrientation(final int orientation) {
		runActivityCommand(new IActivityCommand() {
			public void run(IgoActivity activity) {
				activity.requestOrientation(orientation);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void resetScreenSizes() {
		// Falls back to 800x480 if the display cannot be queried.
		WindowManager wnd_man = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Point sz = new Point(800, 480);

		try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
				wnd_man.getDefaultDisplay().getSize(sz);
			} else {
				sz.x = wnd_man.getDefaultDisplay().getHeight();
				sz.y = wnd_man.getDefaultDisplay().getWidth();
			}
		} catch (Exception ex) {
			DebugLogger.D1(logname, "Could not get screen sizes", ex);
		}

		lastSurfaceWidth = sz.x;
		lastSurfaceHeight = sz.y;
	}

	interface IActivityCommand {
		void run(IgoActivity activity);
	}

	/**
	 * Runs the command on the activity's UI thread, or queues it when no activity is set. Sharing
	 * the monitor with runActivityCommands means a command added during a flush is not lost.
	 */
	public synchronized void runActivityCommand(final IActivityCommand command) {
		final IgoActivity igoActivity = getIgoActivity();
		if (igoActivity != null) {
			igoActivity.runOnUiThread(new Runnable() {
				public void run() {
					command.run(igoActivity);
				}
			});
		} else {
			mActivityCommands.add(command);
		}
	}

	/**
	 * Copies and clears the queue under the monitor, then runs the copy in queued order on the UI
	 * thread. It is called only from setIgoActivity once an activity is set.
	 */
	private synchronized void runActivityCommands() {
		final IgoActivity igoActivity = getIgoActivity();
		final List<IActivityCommand> commands = new ArrayList<IActivityCommand>(mActivityCommands);
		mActivityCommands.clear();
		igoActivity.runOnUiThread(new Runnable() {
			public void run() {
				for (IActivityCommand command : commands) {
					command.run(igoActivity);
				}
			}
		});
	}

	public void startMainActivityInForeground() {
		IgoActivity.startInForeground(0);
	}

	/**
	 * Formats minutes as a GMT offset ID: -330 gives "GMT-05:30" and 60 gives "GMT+01:00". The
	 * result is passed to AlarmManager.setTimeZone.
	 */
	public void sendCurrentTimeZone(int timeZoneOffsetInMinutes) {
		char sign;
		if (timeZoneOffsetInMinutes < 0) {
			sign = '-';
		} else {
			sign = '+';
		}
		timeZoneOffsetInMinutes = Math.abs(timeZoneOffsetInMinutes);
		int hours = timeZoneOffsetInMinutes / 60;
		int minutes = timeZoneOffsetInMinutes % 60;
		String timeZoneString = String.format(Locale.US, "GMT%c%02d:%02d", sign, hours, minutes);

		DebugLogger.D3(logname, "Setting timeZone to " + '"' + timeZoneString + '"');
		((AlarmManager) anApplication.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZoneString);
	}

	/**
	 * Delegates to ResumeHandler.INSTANCE after logging the state.
	 */
	public void setShutdownBlock(boolean state) {
		DebugLogger.D3(logname, "setShutdownBlock " + state);
		ResumeHandler.INSTANCE.setShutdownBlock(state);
	}

	/**
	 * Ignored when no activity is set.
	 */
	public void setSleepMode(final boolean state) {
		final IgoActivity igoActivity = Application.getIgoActivity();
		if (igoActivity != null) {
			DebugLogger.D3(logname, "setSleepMode " + state + " igo: " + igoActivity);
			igoActivity.SetSleepMode(state);
		}
	}

	/**
	 * Marks the surface absent. The engine hears about it only once its GUI surface has been
	 * created.
	 */
	public void surfaceDestroyed() {
		synchronized (surfaceSizeTransferLockObj) {
			surfacePresent = false;

			if (guiSurfaceCreated)
				AndroidGo.getInstance().callIgoSync("android.surface_destroyed");
		}
	}

	/**
	 * The engine call and the field update run under one lock, so a concurrent surfaceDestroyed
	 * cannot interleave. The size is stored even before onGuiSurfaceCreated, so getScreenSizes and
	 * getSurfaceSize already see it.
	 */
	public void surfaceSizeChanged(int width, int height) {
		synchronized (surfaceSizeTransferLockObj) {
			if (guiSurfaceCreated)
				AndroidGo.getInstance().callIgoSync("android.surface_size_changed", width, height);

			lastSurfaceWidth = width;
			lastSurfaceHeight = height;
			surfacePresent = true;
		}
	}

	/**
	 * The mode mask is reduced to whether any bit is set.
	 */
	public void uiWantGpsListener(int aModesMask) {
		DebugLogger.D5(logname, "uiWantGpsListener: " + aModesMask);
		ServerRunner.uiWantGpsListener(aModesMask != 0);
	}

	/**
	 * Tears down the AndroidGo singleton and with it every registration made through it.
	 */
	public final void unregisterFunctorCollections() {
		AndroidGo.destroy();
	}

	/**
	 * Clearing guiSurfaceCreated stops surface events from reaching the engine. Observers and
	 * receivers are removed before the functors are destroyed.
	 */
	public final void unregisterInterfaces() {
		DebugLogger.D3(logname, "unregisterInterfaces()");

		guiSurfaceCreated = false;

		anApplication.unregisterObservers(false);
		anApplication.unregisterReceivers(false);
		anApplication.unregisterFunctorCollections();
	}

	/**
	 * Unregisters every recorded observer. The list itself keeps its entries.
	 */
	public final void unregisterObservers(boolean override) {
		ContentResolver cr = getContentResolver();
		for (IObserver o : mContentObservers) {
			o.unregisterContentObserver(cr);
		}
	}

	/**
	 * An IllegalArgumentException from one receiver, which Android raises for a receiver that is
	 * not registered, is swallowed so the rest are still unregistered.
	 */
	public final void unregisterReceivers(boolean override) {
		for (IReceiver r : mReceivers) {
			try {
				r.unregister();
			} catch (IllegalArgumentException e) {
				/* ignore */
			}
		}
	}
}
