package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.ConfigTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.View.MeasureSpec;

import com.cyvotor.igo.javaclient.host.DisplayShadow;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.view.MeasurerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The screen sizes the engine starts with, and rotating the running app. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DisplayShadow.class)
public class ScreenTest {

	/**
	 * The engine and sys.txt outlive a test; both are removed so the next test does not start with
	 * them.
	 */
	@After
	public void tearDown() {
		Host.shutDown();
		new File(Config.sdcardDir + "sys.txt").delete();
	}

	@Test
	public void autoGivesTheSurfaceSizeAndAListTheFittingEntry() throws Exception {
		Host.device();
		Host.startEngine();
		// In auto mode, slots 6 and 7 must hold the surface size swapped, the other orientation.
		int w = NNG.intParams[4], h = NNG.intParams[5];
		assertTrue(w > 0 && h > 0);
		assertArrayEquals(new int[] { w, h, h, w }, new int[] { w, h, NNG.intParams[6], NNG.intParams[7] });

		// a portrait display of 320x470 or so holds the second entry only
		write(Config.sdcardDir + "sys.txt", "[rawdisplay]\nscreen_xy=800_480:800x480/480x800,300_200:400x240/240x400\n");
		// Rereads the configuration so the sys.txt just written takes effect.
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		Application.ScreenSizes s = Application.anApplication.getScreenSizes();
		assertArrayEquals(new int[] { 240, 400, 400, 240 }, new int[] { s.mSize_x, s.mSize_y, s.mSize_x2, s.mSize_y2 });
	}

	@Test
	public void measurerWaitsForTheOtherOrientation() {
		ScreenMeasurerActivity a = Robolectric.buildActivity(ScreenMeasurerActivity.class).get();
		MeasurerView v = new MeasurerView(a);
		for (int pass = 0; pass < 2; pass++) {   // portrait twice, before the rotation took effect
			v.forceLayout();
			// forceLayout makes the same spec be measured again instead of being skipped as
			// unchanged.
			v.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY));
		}
		// Nothing is recorded while only portrait has been measured.
		assertNull(MeasurerView.getLandscapeSize());
		// The first landscape measure records the size and finishes the activity.
		v.measure(MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY));
		assertEquals(new Point(470, 320), MeasurerView.getLandscapeSize());
		assertTrue(a.isFinishing());
	}

	@Test
	public void rotationKeepsTheActivityAndTellsTheEngine() throws Exception {
		Host.device();
		ActivityController<MainActivity> c = Host.startEngine();
		MainActivity activity = c.get();
		int n = NNG.received("OrientationChanged").size();

		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// The activity handles the rotation itself: the same instance survives the configuration
		// change.
		assertSame(activity, c.get());
		Host.idleUntil(() -> NNG.received("OrientationChanged").size() > n);
		// The engine is told 1 after the turn to landscape.
		assertEquals(1, NNG.last("OrientationChanged")[0]);
		assertNotNull(EngineCalls.call("android.getSurfaceSize"));

		// A sensor-driven request leaves the current orientation, 1, in place.
		EngineCalls.call("android.activity.request_orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		assertEquals(1, ServerRunner.GetOrientation());
	}
}
