package com.cyvotor.igo.javaclient.host;

import android.view.ViewGroup;

import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.program.ProgramPhases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start command ({@code mvn -B -Pstart test}): the host's part of starting the program. A device
 * with an Android ID and a mounted card launches MainActivity, the main looper idles while the
 * engine starts and paints, and what came back is printed. Not a test (its name matches no test
 * pattern); the start profile runs only it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DisplayShadow.class, DeviceLocationShadow.class})
public class Launcher {
	@Test
	public void start() {
		Host.device();
		ActivityController<MainActivity> c = Host.startEngine();
		MainActivity activity = c.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		Host.idleUntil(() -> DisplayShadow.framesPainted >= 3 && content.getChildCount() > 0);
		System.out.println("== iGO started on the host ==");
		System.out.println("engine status:  " + Host.engineStatus());
		System.out.println("program phase:  " + ProgramPhases.getInstance().getPhase());
		System.out.println("content view:   " + content.getChildAt(0).getClass().getName() + " "
				+ content.getChildAt(0).getWidth() + "x" + content.getChildAt(0).getHeight());
		System.out.println("frames painted: " + DisplayShadow.framesPainted);
		Host.shutDown();
		System.out.println("stopped:        engine status " + Host.engineStatus() + ", phase "
				+ ProgramPhases.getInstance().getPhase() + ", the app called System.exit(" + Host.exitStatus() + ")");
	}
}
