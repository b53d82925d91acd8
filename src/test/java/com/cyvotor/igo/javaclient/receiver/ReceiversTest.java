package com.cyvotor.igo.javaclient.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ConfigTest;
import com.cyvotor.igo.javaclient.EngineCalls;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ResumeHandler;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;

/** The receivers the running app registers, each reached by a real broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Context app = Application.anApplication;
	/**
	 * Arrays, so the anonymous final receiver can write the results.
	 */
	private final int[] result = new int[1];
	private final String[] resultData = new String[1];

	@Before
	public void setUp() {
		// A boot time of -1 keeps a test from looking as if it runs just after boot; the mount
		// test sets its own.
		Application.setBootTime(-1);
		Host.device();
	}

	@After
	public void tearDown() throws IOException {
		Host.shutDown();
		// Writes the options as off and reloads before deleting the file, so the loaded config
		// goes back to off as well.
		sysTxt("start_on_boot=0\nrestart_after_phone_call=0\n");
		new File(Config.sdcardDir + "sys.txt").delete();
	}

	/** sys.txt on the card with the given [android] settings, loaded as a fresh process would. */
	private static void sysTxt(String android) throws IOException {
		ConfigTest.write(Config.sdcardDir + "sys.txt", "[android]\n" + android);
		Config.reload();
	}

	/** The card the app keeps its data on. */
	private static File ownCard() {
		return new File(Config.sdcardDir);
	}

	/** Sends an ordered broadcast; its final result code and data land in result/resultData. */
	private void ordered(Intent intent) {
		// -100 is not a result code any receiver here sets, so the wait ends only when the final
		// receiver has run.
		result[0] = -100;
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				result[0] = getResultCode();
				resultData[0] = getResultData();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		Host.idleUntil(() -> result[0] != -100);
	}

	/** Sends a broadcast that ends the process; the trapped exit is awaited. */
	private static void exitingBroadcast(Intent intent) {
		// When the exit happens on this thread, the trapped exit can come out of sendBroadcast as
		// a SecurityException; either way the exit status is awaited and must be 0.
		try {
			Application.anApplication.sendBroadcast(intent);
			Host.idleFor(200);
		} catch (SecurityException trapped) {
		}
		Host.waitUntil(() -> Host.exitStatus() != null);
		assertEquals(Integer.valueOf(0), Host.exitStatus());
	}

	private static Intent media(String action, File path) {
		return new Intent(action, Uri.fromFile(path));
	}

	@Test
	public void networkChangeSendsTheConnectionType() {
		Host.startEngine();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idleUntil(() -> EngineCalls.of("android.network.set_status").stream().anyMatch(a -> a[0].equals(3)));
	}

	@Test
	public void phoneCallKeepsThePausedAppInBackgroundAndBringsItBack() throws IOException {
		sysTxt("restart_after_phone_call=1\n");
		ActivityController<MainActivity> c = Host.startEngine();
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// The phone rings before the pause, so the paused app stays in the background.
		app.sendBroadcast(ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		Host.idleFor(100);
		c.pause();
		Host.idleUntil(() -> "NNG_ENGINE_LOST_FOCUS".equals(Host.engineStatus()));
		assertEquals(ResumeHandler.State.BACKGROUND, ResumeHandler.INSTANCE.getState());

		shadowOf(Application.anApplication).clearNextStartedActivities();
		Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		app.sendBroadcast(idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		// When the call ends, the app is brought back with exactly one activity start.
		Host.idleUntil(() -> shadowOf(Application.anApplication).peekNextStartedActivity() != null);
		Intent started = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertNull("started once", shadowOf(Application.anApplication).getNextStartedActivity());
	}

	@Test
	public void timeChangeReachesTheEngine() {
		Host.startEngine();
		int n = NNG.received("SendTimeChangedEvent").size();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Host.idleUntil(() -> NNG.received("SendTimeChangedEvent").size() > n);
	}

	@Test
	public void synctoolExitCommandIsAnsweredAndExitsTheUi() {
		Host.startEngine();
		int n = EngineCalls.of("sc_DoExit").size();
		ordered(new Intent(SynctoolCommandReceiver.BROADCAST_INTENT_ACTION).putExtra("command", 1));
		// Command 1 is not handled, so the result stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, result[0]);

		ordered(new Intent(SynctoolCommandReceiver.BROADCAST_INTENT_ACTION).putExtra("command", 0));
		assertEquals(SynctoolCommandReceiver.RESULT_HANDLED, result[0]);
		// Command 0 is answered with RESULT_HANDLED and the package name before the UI exits.
		assertEquals(Config.packageName, resultData[0]);
		EngineCalls.await("sc_DoExit", n);
		assertEquals(n + 1, EngineCalls.of("sc_DoExit").size());
	}

	@Test
	public void petzaCommandsDriveThePetzaLog() {
		Host.startEngine();
		int start = EngineCalls.of("other.igo_primo.start_petzalog").size();
		int stop = EngineCalls.of("other.igo_primo.stop_petzalog").size();
		int save = EngineCalls.of("other.igo_primo.save_petzalog").size();
		Intent i = new Intent(PetzaCommandReceiver.ACTION_PETZA_COMMAND);
		app.sendBroadcast(new Intent(i).putExtra(PetzaCommandReceiver.EXTRA_COMMAND, PetzaCommandReceiver.PETZA_START));
		// PETZA_STOP_SAVE gives both a stop and a save call.
		app.sendBroadcast(new Intent(i).putExtra(PetzaCommandReceiver.EXTRA_COMMAND, PetzaCommandReceiver.PETZA_STOP_SAVE));
		EngineCalls.await("other.igo_primo.start_petzalog", start);
		EngineCalls.await("other.igo_primo.stop_petzalog", stop);
		EngineCalls.await("other.igo_primo.save_petzalog", save);
	}

	@Test
	public void bringToFrontStartsTheActivity() {
		Host.startEngine();
		shadowOf(Application.anApplication).clearNextStartedActivities();
		// Sent ordered, so the receiver's result code can be checked.
		ordered(new Intent(BringToFrontReceiver.BROADCAST_INTENT_ACTION));
		assertEquals(BringToFrontReceiver.RESULT_HANDLED, result[0]);
		Intent started = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertNull("started once", shadowOf(Application.anApplication).getNextStartedActivity());
	}

	@Test
	public void shutdownStopsTheEngineAndExits() {
		Host.startEngine();
		exitingBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// After the exit the status thread is gone too.
		Host.waitUntil(() -> ServerRunner.tryGetStatusThread() == null);
	}

	@Test
	public void ejectOfOurCardExitsOtherMediaAreIgnored() {
		Host.startEngine();
		// An eject of any other path is ignored: there is still no exit status after 200 ms.
		app.sendBroadcast(media(Intent.ACTION_MEDIA_EJECT, new File("/mnt/usb_storage")));
		Host.idleFor(200);
		assertNull(Host.exitStatus());
		exitingBroadcast(media(Intent.ACTION_MEDIA_EJECT, ownCard()));
	}

	@Test
	public void theOtherVersionsMediaReceiverExitsOnEjectOfOurCard() {
		// The exit is trapped before the receiver that can end the process is registered.
		Host.trapExit();
		// The MediaReceiver of the javaclient package must exit on the same eject.
		com.cyvotor.igo.javaclient.MediaReceiver.instance.register();
		exitingBroadcast(media(Intent.ACTION_MEDIA_EJECT, ownCard()));
	}

	@Test
	public void mountedCardStartsInForegroundOrShortlyAfterBootInBackground() throws IOException {
		ActivityController<MainActivity> c = Host.startEngine();
		shadowOf(Application.anApplication).clearNextStartedActivities();
		// While the app is in the foreground, a mount starts the activity exactly once.
		Host.broadcast(media(Intent.ACTION_MEDIA_MOUNTED, ownCard()));
		Host.idleFor(100);
		Intent started = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertNull("started once", shadowOf(Application.anApplication).getNextStartedActivity());

		sysTxt("start_on_boot=1\n");
		c.pause();
		Host.idleUntil(() -> "NNG_ENGINE_LOST_FOCUS".equals(Host.engineStatus()));
		// The mount below counts as shortly after boot, so with start_on_boot=1 the engine regains
		// focus and no activity is started.
		Application.setBootTime(SystemClock.elapsedRealtime());
		Host.broadcast(media(Intent.ACTION_MEDIA_MOUNTED, ownCard()));
		Host.idleUntil(() -> "NNG_ENGINE_SET_FOCUS".equals(Host.engineStatus()));
		assertNull(shadowOf(Application.anApplication).getNextStartedActivity());
	}

	@Test
	public void mediaScannerHoldsTheStartUntilItFinishes() throws Exception {
		Host.startEngine();
		app.sendBroadcast(media(Intent.ACTION_MEDIA_SCANNER_STARTED, ownCard()));
		Host.idleFor(50);
		Thread waiter = new Thread(Application::waitMediaScanning);
		waiter.start();
		// While scanning, waitMediaScanning still blocks after 300 ms; the finished broadcast must
		// release it within 2 s.
		waiter.join(300);
		assertTrue(waiter.isAlive());
		app.sendBroadcast(media(Intent.ACTION_MEDIA_SCANNER_FINISHED, ownCard()));
		Host.idleFor(50);
		waiter.join(2000);
		assertFalse(waiter.isAlive());
	}

	@Test
	public void bootWithStartOnBootStartsTheEngineInBackground() throws IOException {
		sysTxt("start_on_boot=1\n");
		Host.trapExit();
		// With start_on_boot=1, boot starts the engine with no activity, so it ends up suspended.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idleUntil(() -> "NNG_ENGINE_LOST_FOCUS".equals(Host.engineStatus()));   // started, then suspended: no activity
		assertNull(Application.getIgoActivity());
	}

	@Test
	public void batteryAndOsEventsReachTheEngine() {
		Host.startEngine();
		int battery = EngineCalls.of("android.battery_status_changed").size();
		int os = EngineCalls.of("android.os_event").size();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		Object[] b = EngineCalls.await("android.battery_status_changed", battery);
		// Level 30 of scale 200 is 15 percent; BATTERY_STATUS_CHARGING gives true.
		assertEquals(15, b[0]);
		assertEquals(true, b[1]);
		assertEquals(Intent.ACTION_LOCALE_CHANGED, EngineCalls.await("android.os_event", os)[0]);
	}
}
