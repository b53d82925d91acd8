package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.ConfigTest.write;
import static org.junit.Assert.*;

import android.util.Log;

import com.cyvotor.igo.javaclient.androidgo.EngineModelTest;
import com.cyvotor.igo.javaclient.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** Where the program's log lines go: logcat until the engine starts, the engine's log while it runs. */
@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

	/**
	 * The newest log line. This throws if nothing has been logged yet.
	 */
	private static ShadowLog.LogItem last() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		return logs.get(logs.size() - 1);
	}

	@After
	public void restore() throws Exception {
		Host.shutDown();
		// Reloads the default levels, then removes the file so later tests run with those
		// defaults.
		write(Config.sdcardDir + "sys.txt", "[android]\nlogcat_level=3\nlogcat_oslevel=5\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		new File(Config.sdcardDir + "sys.txt").delete();
	}

	@Test
	public void logcatBeforeStartupAndTheEngineAfterIt_atTheConfiguredLevels() throws Exception {
		Host.device();
		// The logger starts from a new process's state before init() runs.
		EngineModelTest.newProcess();
		DebugLogger.init();     // as the application does when its process starts
		write(Config.sdcardDir + "sys.txt", "[android]\nlogcat_level=4\nlogcat_oslevel=2\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);

		DebugLogger.D4("LogTest", "before");
		assertEquals("cyvotor", last().tag);
		assertEquals("LogTest:before", last().msg);
		assertEquals(Log.ERROR, last().type);   // D4 written at the OS level 2
		// D5 is above logcat_level 4, so no new line is logged and the last one stays "before".
		DebugLogger.D5("LogTest", "dropped");
		assertEquals("LogTest:before", last().msg);

		Host.startEngine();
		DebugLogger.D3("LogTest", "running");
		assertEquals("LogTest", last().tag);    // NNG.log(level, name, msg)
		assertEquals("running", last().msg);

		// After shutdown, lines go back to logcat under the fixed tag.
		Host.shutDown();
		DebugLogger.D3("LogTest", "stopped");
		assertEquals("cyvotor", last().tag);
	}
}
