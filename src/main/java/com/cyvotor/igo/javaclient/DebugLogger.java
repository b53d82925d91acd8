/*
 * Routes log calls by severity. The D1 to D5 methods pick a level; writeUsingLevels drops messages
 * above Config.logcat_level and steps down toward D1 until a level fits Config.logcat_oslevel.
 * write then sends the message to Android logcat with thread and name prefixes, or, while
 * preEngineLogging is false, to NNG.log with any stack trace appended. init registers callbacks
 * that clear that flag at the startup phase and set it again at the no-more-input phase, so where
 * messages go depends on shared static state that changes during the program's lifetime.
 */
package com.cyvotor.igo.javaclient;

import android.util.Log;
import android.util.SparseArray;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.program.ProgramPhases;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLogger {
	/**
	 * Starts true so that messages go to logcat until init's startup callback runs.
	 */
	private static boolean preEngineLogging = true;
	
	private static void D(DebugLevel level, String logname, String msg, Throwable e) {
		
		if (level != DebugLevel.DISABLED) {
			level.writeUsingLevels(logname, msg, e);
		}
	}

	public static void D1(String logname, String msg, Throwable e) { D(DebugLevel.D1, logname, msg, e); }
	public static void D2(String logname, String msg) { D(DebugLevel.D2, logname, msg, null); }
	public static void D2(String logname, String msg, Throwable e) { D(DebugLevel.D2, logname, msg, e); }
	public static void D3(String logname, String msg) { D(DebugLevel.D3, logname, msg, null); }
	public static void D4(String logname, String msg) { D(DebugLevel.D4, logname, msg, null); }
	public static void D5(String logname, String msg) { D(DebugLevel.D5, logname, msg, null); }

	/**
	 * Prefixes the message with the local time in {HH:mm:ss.SSS} form and forwards it by name
	 * through AndroidGo, without any level filtering.
	 */
	public static void DebugLoggerMsg(int level, String logname, String msg) {
		String timeInfo = new SimpleDateFormat("{HH:mm:ss.SSS} ", Locale.getDefault()).format(new Date());
		AndroidGo.getInstance().callIgo("other.android_utils.debug_logger_msg", null, level, logname, timeInfo+msg);
	}

	/**
	 * Initialize the DebugLogger engine part
	 */
	public static void init() {
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, new Runnable() {
			@Override
			public void run() {
				Log.d("cyvotor", "Java DebugLogger preEngineLogging done, switching to engine debuglogger");
				preEngineLogging = false;
			}
		});
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.NO_MORE_INPUT, false, new Runnable() {
			@Override
			public void run() {
				Log.d("cyvotor", "Engine stopped, switching back to preEngineLogging");
				preEngineLogging = true;
			}
		});
	}

	/**
	 * Each constant's oldLevel names the next more severe level, forming the fallback chain D5,
	 * D4, D3, D2, D1.
	 */
	private enum DebugLevel {
		DISABLED('D') {
			void writeLogcat(String msg, Throwable t) {
				//Do nothing
			}
		},
		D1('E', 1) {
			void writeLogcat(String msg, Throwable t) {
				Log.e(Config.logcat_tag, msg, t);
			}
		},
		D2('E', 2, D1) {
			void writeLogcat(String msg, Throwable t) {
				Log.e(Config.logcat_tag, msg, t);
			}
		},
		D3('W', 3, D2) {
			void writeLogcat(String msg, Throwable t) {
				Log.w(Config.logcat_tag, msg, t);
			}
		},
		D4('I', 4, D3) {
			void writeLogcat(String msg, Throwable t) {
				Log.i(Config.logcat_tag, msg, t);
			}
		},
		D5('D', 5, D4) {
			void writeLogcat(String msg, Throwable t) {
				Log.d(Config.logcat_tag, msg, t);
			}
		};
		
		/**
		 * A holder class is needed because enum constructors may not read the enum's own
		 * non-constant static fields; it maps logcat level numbers to constants, with DISABLED
		 * stored under 0.
		 */
		private static class StaticHolder {
			static SparseArray<DebugLevel> levelMapping = new SparseArray<DebugLevel>();
		}
		
		private final int logcatLevel;
		private final DebugLevel oldLevel;
		
		DebugLevel(char pfx) {
			this(pfx, 0);
		}
		DebugLevel(char pfx, int logcatLevel) {
			this(pfx, logcatLevel, null);
		}
		
		DebugLevel(char pfx, int logcatLevel, DebugLevel oldLevel) {
			this.logcatLevel = logcatLevel;
			this.oldLevel = oldLevel;
			StaticHolder.levelMapping.put(logcatLevel, this);
		}
		
		static String decorateMessage(String logname, String msg) {
			int logNameLength = logname.length();
			StringBuilder sb = new StringBuilder(msg.length() + logNameLength + 10);
			if (Config.logcat_thread) {
				sb.append("(th=" + NNGThread.getCurrentThreadId() + ") ");
			}
			if (logNameLength > 0) {
				sb.append(logname).append(':');
			}
			sb.append(msg);
			return sb.toString();
		}
		
		abstract void writeLogcat(String msg, Throwable t);
		
		void write(String logname, String msg, Throwable t) {
			
			if (preEngineLogging) {
				msg = decorateMessage(logname, msg);
				writeLogcat(msg, t);
			} else {
				if ( t != null ) {
					StringWriter sw = new StringWriter();
					t.printStackTrace(new PrintWriter(sw));
					msg += "\n" + sw.toString();
				}
				NNG.log(logcatLevel, logname, msg);
			}
		}

		void writeUsingLevels(String logname, String msg, Throwable t) {
			DebugLevel level = this;
			// Example: with logcat_level 5 and logcat_oslevel 3, a D5 message passes this check,
			// falls back from D5 to D4 to D3, and is written as a warning.
			if (Config.logcat_level >= this.logcatLevel) {
				// Fall back along the chain of lower levels until one is
				// allowed by the OS log level setting.
				while (Config.logcat_oslevel < level.logcatLevel && level.oldLevel != null) {
					level = level.oldLevel;
				}

				level.write(logname, msg, t);
			}
		}
	}
}
