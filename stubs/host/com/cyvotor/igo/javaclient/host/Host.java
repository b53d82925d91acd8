package com.cyvotor.igo.javaclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ServerRunner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part (the device and Android around the app), shared by the launcher and the tests:
 * a device with an Android ID and a mounted card, launching MainActivity, creating services as
 * Android does when the app starts them, idling the main looper until a condition, and
 * trapping System.exit. (The app starts MainService before it binds it, so creating started services
 * covers the bound one.) The map view gets its surface from {@link DisplayShadow}: a test that needs
 * painted frames runs with {@code @Config(shadows = DisplayShadow.class)}.
 *
 * Typical test: {@code Host.device(); Host.startEngine(); ... } and {@code @After Host.shutDown()}.
 */
public final class Host {
	public static final String ANDROID_ID = "3f8a2c91d04b7e65";
	public static final long TIMEOUT = 60000;

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static volatile Integer exitStatus;

	private Host() {
	}

	/**
	 * A device as the program expects one: the app installed (its data folder, Config.serverFolder,
	 * exists), an Android ID and a mounted card.
	 */
	public static void device() {
		new File(Config.serverFolder).mkdirs();
		androidId(ANDROID_ID);
		card(true);
	}

	/** Sets the device's Android ID (null: the device has none). */
	public static void androidId(String id) {
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/**
	 * The external storage card: mounted (with the app's folder on it, Config.sdcardDir), or
	 * removed (the folder goes with it). Config's card paths are set as a new process computes them
	 * (Robolectric gives each test a new external storage folder).
	 */
	public static void card(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		Config.sdcardRoot = Environment.getExternalStorageDirectory() + "/Android/data/" + Config.packageName + "/";
		Config.sdcardDir = Config.sdcardRoot + "files/";
		File onCard = new File(Config.sdcardDir);
		if (mounted)
			onCard.mkdirs();
		else
			onCard.renameTo(new File(Config.sdcardRoot + "removed"));
	}

	/**
	 * Sends a broadcast as Android does. Robolectric registers the manifest's receivers with their
	 * actions only, so an intent with data misses them: here each manifest receiver whose whole
	 * filter matches it gets it, a new instance as on a device.
	 */
	public static void broadcast(Intent intent) {
		if (intent.getData() != null)
			for (ResolveInfo r : Application.anApplication.getPackageManager().queryBroadcastReceivers(intent, 0))
				try {
					((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(Application.anApplication, intent);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
		Application.anApplication.sendBroadcast(intent);
	}

	/** Launches MainActivity from the launcher (created, started, resumed, visible). */
	public static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return launch(intent);
	}

	/**
	 * Launches MainActivity with the given intent. System.exit is trapped from here on (see
	 * {@link #trapExit()}) until {@link #shutDown()}.
	 */
	public static ActivityController<MainActivity> launch(Intent intent) {
		services.clear();
		DisplayShadow.reset();
		trapExit();
		intent.setClass(Application.anApplication, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Launches MainActivity and idles until the engine has reported STARTED (it may have moved on
	 * to a focus state since: the activity's resume resumes it).
	 */
	public static ActivityController<MainActivity> startEngine() {
		ActivityController<MainActivity> c = launch();
		idleUntil(() -> ServerRunner.isEngineRunning() && !"NNG_ENGINE_ALMOST_STARTED".equals(engineStatus()));
		return c;
	}

	/** The engine status as ServerRunner names it, or "none" while there is no status thread. */
	public static String engineStatus() {
		return ServerRunner.tryGetStatusThread() == null ? "none" : ServerRunner.getEngineStatusName();
	}

	/**
	 * Runs what is due on the main looper (advancing its clock by 10 ms) and what Android does for
	 * services: creates a service when it is started, delivers its start commands and destroys it
	 * when it is stopped.
	 */
	public static void pump() {
		ShadowApplication app = shadowOf(Application.anApplication);
		Intent i;
		while ((i = app.getNextStartedService()) != null)
			service(i).withIntent(i).startCommand(0, 1);
		while ((i = app.getNextStoppedService()) != null) {
			ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
			// A stopped service is destroyed even while bound; Android keeps a bound service until
			// its clients unbind.
			if (s != null)
				s.destroy();
		}
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}

	/** Pumps until the condition holds; fails after {@link #TIMEOUT} ms. */
	public static void idleUntil(BooleanSupplier condition) {
		waitUntil(condition, true);
	}

	/**
	 * Waits until the condition holds without running the main looper, as after an exit, when the
	 * process (and its main thread) is gone; fails after {@link #TIMEOUT} ms.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		waitUntil(condition, false);
	}

	private static void waitUntil(BooleanSupplier condition, boolean pump) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			if (pump)
				pump();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; engine status " + engineStatus());
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Pumps for the given time. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			pump();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The running instance of a service created by the host, or null. */
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : cls.cast(c.get());
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, c);
		}
		return c;
	}

	/** From now on System.exit does not end the process: it is recorded and throws SecurityException. */
	@SuppressWarnings("removal")
	public static void trapExit() {
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ") trapped by the host");
			}
		});
	}

	/** The status of the last trapped System.exit, or null when none came. */
	public static Integer exitStatus() {
		return exitStatus;
	}

	/** Whether the engine stand-in's thread (NNG's "NNG engine") lives: until it has reported STOPPED. */
	private static boolean engineThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("NNG engine".equals(t.getName()))
				return true;
		return false;
	}

	/**
	 * Ends a test's run: stops the engine while its thread lives, also when it is already stopping
	 * (else ends the idle status thread), and waits until the status thread is gone (reaching
	 * STOPPED exits the app: the exit is trapped and the main looper no longer runs),
	 * forgets the activity (also IgoActivity's own INSTANCE), the main service and the map view, as a new process
	 * would not have them, and releases the exit trap.
	 */
	@SuppressWarnings("removal")
	public static void shutDown() {
		try {
			Thread statusThread = ServerRunner.tryGetStatusThread();
			if (statusThread != null) {
				trapExit();
				// an interrupt would cut the status thread's wait for a stopping engine, whose exit
				// then comes after the trap is gone
				if (engineThreadAlive())
					ServerRunner.stopServer();
				else
					statusThread.interrupt();
				waitUntil(() -> ServerRunner.tryGetStatusThread() == null);
			}
		} finally {
			Application.setMapView(null);
			Application.setIgoActivity(null);
			Application.setMainService(null);
			ReflectionHelpers.setStaticField(IgoActivity.class, "INSTANCE", null);
			System.setSecurityManager(null);
			services.clear();
		}
	}
}
