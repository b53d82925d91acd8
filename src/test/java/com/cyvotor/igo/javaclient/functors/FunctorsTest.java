package com.cyvotor.igo.javaclient.functors;

import static com.cyvotor.igo.javaclient.EngineCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.Menu;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.EngineCalls;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;

import java.util.TimeZone;

/** The functor collections the running app registers, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class FunctorsTest {
	private MainActivity activity;
	/**
	 * The shadow records broadcasts and started activities for the checks below.
	 */
	private final ShadowApplication app = shadowOf(Application.anApplication);

	@Before
	public void setUp() {
		Host.device();
		activity = Host.startEngine().get();
		// Drops activities started during engine start, so started() returns only what a functor
		// started.
		app.clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		Host.shutDown();
	}

	private Intent started() {
		// Lets work posted by the functor run before the started activity is read.
		Host.idleFor(50);
		return app.getNextStartedActivity();
	}

	@Test
	public void intentFunctorsBroadcastAndStart() throws Exception {
		call("android.intent.send_broadcast", "com.example.PING");
		assertTrue(app.getBroadcastIntents().stream().anyMatch(i -> "com.example.PING".equals(i.getAction())));
		call("android.intent.start_action", Settings.ACTION_WIFI_SETTINGS);
		Intent action = started();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, action.getAction());
		// Tested as a bit, since other flags may be set as well.
		assertTrue((action.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The leading dot expands to the package: "com.example.maps/.Main" names
		// com.example.maps.Main.
		call("android.simple_start_intent", "com.example.maps/.Main");
		Intent launch = started();
		assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), launch.getComponent());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void gpsBrowserAndSettingsFunctorsOpenTheirScreens() throws Exception {
		assertEquals(1, call("android.gps.is_gps_enabled").length);
		call("android.gps.open_location_settings_dialog");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		call("android.open_webpage", " example.org/map ");
		Intent page = started();
		assertEquals("http://example.org/map", page.getDataString());
		assertTrue(page.hasCategory(Intent.CATEGORY_BROWSABLE));
		call("android.showAndroidSettings");
		assertEquals(Settings.ACTION_SETTINGS, started().getAction());
		call("android.showAndroidTetherSettings");
		assertEquals("com.android.settings.TetherSettings", started().getComponent().getClassName());
		assertEquals(1, call("android.getWifiApState").length);
	}

	@Test
	public void networkFunctorsReportTheConnection() throws Exception {
		int n = EngineCalls.of("android.network.set_status").size();
		Object[] status = call("android.network.getCurrentStatus");
		call("android.network.requestCurrentStatus");
		// requestCurrentStatus pushes the status to set_status; it must match what
		// getCurrentStatus returned.
		assertEquals(status[0], EngineCalls.await("android.network.set_status", n)[0]);
	}

	@Test
	public void applicationFunctorsAnswerFromTheDevice() throws Exception {
		// This feature is set so get_multitouch_support answers 2.
		shadowOf(Application.anApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
		Object[] size = call("android.getSurfaceSize");
		assertEquals(3, size.length);
		assertTrue((Integer) size[0] > 0 && (Integer) size[1] > 0);
		assertEquals(Resources.getSystem().getDisplayMetrics().densityDpi, call("android.getdisplaydensity")[0]);
		assertEquals(2, call("android.display.get_multitouch_support")[0]);
		assertTrue((Integer) call("android.getDeviceDependentMaxMemory")[0] > 0);
		assertEquals("com.cyvotor.igo.javaclient", call("android.getPackageName")[0]);

		TimeZone zone = TimeZone.getDefault();
		// TimeZone.setDefault changes the whole JVM, so the old zone is restored in finally.
		try {
			// Minutes from UTC: -330 = -(5 × 60 + 30), giving GMT-05:30.
			call("android.sendCurrentTimeZone", -330);
			assertEquals("GMT-05:30", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(zone);
		}
		call("android.setSleepMode", true);
		Host.idleFor(50);
		// Sleep mode on clears FLAG_KEEP_SCREEN_ON.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		call("android.activity.request_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Host.idleFor(50);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void activityFunctorsDriveTheMenuTitleAndTask() throws Exception {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);   // as Android does when the menu is first shown
		call("android.optionsMenu.clear");
		call("android.optionsMenu.addItem", "Route", "");
		call("android.optionsMenu.addItem", "Settings", "");
		call("android.optionsMenu.setItemProperties", 0, 0, 1);
		Host.idleFor(50);
		assertEquals("Settings", menu.getItem(1).getTitle().toString());
		assertFalse(menu.getItem(0).isEnabled());
		int n = EngineCalls.of("sc_on_options_menu_item_selected").size();
		shadowOf(activity).clickMenuItem(1);
		// Clicking the item at index 1 sends that index to the engine.
		assertArrayEquals(new Object[] { 1 }, EngineCalls.await("sc_on_options_menu_item_selected", n));
		call("android.optionsMenu.clear");
		Host.idleFor(50);
		assertEquals(0, menu.size());

		call("android.activity.setTitle", "Budapest");
		// The title is checked without idling.
		assertEquals("Budapest", activity.getTitle().toString());
		call("android.goToHomeScreen");
		assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
		call("android.go_to_background");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
