package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.host.DisplayShadow;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.program.ProgramPhases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starting the program through MainActivity, and the screens and lifecycle around it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		Host.shutDown();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void startInstallsDataStartsEngineAndPaintsTheMap() {
		// Without sentinel.txt the start has to install the data before the map can paint.
		new File(com.cyvotor.igo.javaclient.Config.serverFolder + "sentinel.txt").delete();
		Host.device();
		MainActivity activity = Host.startEngine().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull(loading);
		// Waits for a painted frame and for the loading dialog to close.
		Host.idleUntil(() -> DisplayShadow.framesPainted > 0 && !loading.isShowing());

		assertTrue("data installed", Application.sentinelMatch(activity.getResources()));
		assertEquals(ProgramPhases.Phase.INTROSCREEN, ProgramPhases.getInstance().getPhase());
		assertTrue(content.getChildAt(0) instanceof MapView);
		assertSame(Application.getMapView(), content.getChildAt(0));
		assertNotNull(Host.service(MainService.class));
	}

	@Test
	public void pauseAndResumeSuspendAndResumeTheEngine() {
		Host.device();
		ActivityController<MainActivity> c = Host.startEngine();
		c.pause();
		Host.idleUntil(() -> "NNG_ENGINE_LOST_FOCUS".equals(Host.engineStatus()));
		c.resume();
		Host.idleUntil(() -> "NNG_ENGINE_SET_FOCUS".equals(Host.engineStatus()));
	}

	@Test
	public void stoppedActivityShowsTheBackgroundNotification() {
		Host.device();
		ActivityController<MainActivity> c = Host.startEngine();
		c.pause().stop();
		// The notification is shown while the activity is stopped and cleared again on start.
		assertNotNull(notifications().getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));
		c.start();
		assertNull(notifications().getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));
	}

	@Test
	public void exitFromTheEngineStopsItAndEndsTheProcess() throws Exception {
		Host.device();
		Host.startEngine();
		// Two zero bytes make a short argument count of 0, meaning no arguments.
		AndroidGo.getInstance().callFunctor("android.on_exit_pressed", new ByteArrayInputStream(new byte[2]));
		// The status thread being gone shows the engine has stopped.
		Host.waitUntil(() -> ServerRunner.tryGetStatusThread() == null);
		assertEquals(Integer.valueOf(0), Host.exitStatus());
		assertEquals(ProgramPhases.Phase.NO_MORE_INPUT, ProgramPhases.getInstance().getPhase());
	}

	@Test
	public void withoutAndroidIdTheAppAlertsAndExits() {
		Host.card(true);
		// Counted first, because without an Android id SetDeviceId must never be called.
		int ids = NNG.received("SetDeviceId").size();
		Host.launch();
		Host.waitUntil(() -> Host.exitStatus() != null);

		assertEquals(ids, NNG.received("SetDeviceId").size());
		Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT", alert.getAction());
		WarnerBrothers warner = Robolectric.buildActivity(WarnerBrothers.class, alert).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) warner.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(warner.getString(R.string.imei_error), ((TextView) layout.getChildAt(0)).getText().toString());
	}

	@Test
	public void withoutCardInsertSDCardIsShownUntilTheCardIsMounted() {
		Application.setBootTime(-1);
		Host.androidId(Host.ANDROID_ID);
		Host.card(false);
		try {
			// The exit surfaces as a SecurityException, with exit status 0.
			Host.launch();
			fail("exit expected");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), Host.exitStatus());
		}
		Intent show = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(InsertSDCard.ACTION_DEFAULT, show.getAction());
		InsertSDCard screen = Robolectric.buildActivity(InsertSDCard.class, show).setup().get();
		assertSame(screen, Application.getInsertSDCard());
		assertNotNull(notifications().getNotification(Application.NOTIFY_ID_MISSING_SDCARD));

		Host.card(true);
		// A mount of another path leaves the screen open. Only the external storage directory
		// closes it.
		Host.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/mnt/usb_storage"))));
		ShadowLooper.idleMainLooper();
		assertFalse(screen.isFinishing());
		Host.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		assertNull(notifications().getNotification(Application.NOTIFY_ID_MISSING_SDCARD));
		assertEquals(MainActivity.class.getName(), shadowOf(Application.anApplication).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alertButtonBroadcastsThePressAndTimeoutCloses() {
		// 7 comes back as ClientId. The layout holds the text and two buttons, and the second
		// button, at index 2, reports Button 2.
		Application.anApplication.alert("Route?", 7, SLAPIService.MSGBOX_INTENT, 0, "Yes", "No");
		WarnerBrothers warner = Robolectric.buildActivity(WarnerBrothers.class,
				shadowOf(Application.anApplication).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) warner.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, layout.getChildCount());
		layout.getChildAt(2).performClick();
		List<Intent> sent = shadowOf(Application.anApplication).getBroadcastIntents();
		Intent pressed = sent.get(sent.size() - 1);
		assertEquals(SLAPIService.MSGBOX_INTENT, pressed.getAction());
		assertEquals(7, pressed.getIntExtra("ClientId", 0));
		assertEquals(2, pressed.getIntExtra("Button", 0));
		assertTrue(warner.isFinishing());

		// With a 500 ms timeout the alert stays open until the looper has run 500 ms.
		Application.anApplication.alert("Bye", 0, null, 500);
		warner = Robolectric.buildActivity(WarnerBrothers.class, shadowOf(Application.anApplication).getNextStartedActivity())
				.setup().get();
		assertFalse(warner.isFinishing());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(warner.isFinishing());
	}
}
