/*
 * Decides whether the app runs in the foreground, runs in the background or is fully paused. It
 * works from activity resume and pause calls, screen and user-present broadcasts, keyguard status,
 * phone call state and GPS movement. Each input updates a flag and then calls doTheJob, which
 * derives a State from all flags. Entering FOREGROUND resumes the server and sensors, and a change
 * to any other state pauses them. A wall-clock timer thread re-runs doTheJob so background
 * timeouts are checked without new events; start must run first, since it creates that timer, the
 * runnables and the keyguard manager.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.matek.GeoArea;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public enum ResumeHandler {
	INSTANCE;

	/**
	 * FOREGROUND_BLOCKED_BY_KEYGUARD counts as paused, because only a change into FOREGROUND calls
	 * resumeApp.
	 */
	public enum State {
		FOREGROUND, FOREGROUND_BLOCKED_BY_KEYGUARD, BACKGROUND, FULLY_PAUSED
	}

	private static final String logname = "ResumeHandler";

	/**
	 * Optional hook that can veto screen, pause and resume handling; while null nothing is vetoed.
	 */
	private IExternalResumeLogic mExternalLogic = null;

	private HandlerWithWalltime mHandler;
	private Runnable mRetestRunnable;
	private KeyguardManager mKeyguardManager;

	private Runnable mIsOnTheRoadRunnable;
	/**
	 * Area spanned by GPS fixes since the last resetMoving; null right after a reset.
	 */
	private GeoArea backgroundWalkArea;
	/**
	 * elapsedRealtime point from which the background shutdown timeout is counted.
	 */
	private long should_not_had_shutdown_at;
	private boolean mNativeLoaded = false;
	private boolean mResumed = false;
	private boolean mScreenOn = true;
	private boolean mIgnoreKeyGuard = Config.getBool("android",
			"ignore_keyguard", false);
	/**
	 * Last accepted telephony extra state; empty at first, so the first update counts as not
	 * coming from a call.
	 */
	private String mPhoneState = "";
	private PhoneInterrupt mInterruptedByPhone = PhoneInterrupt.IBP_NO;


	/**
	 * Copy-on-write, so listeners can be added or removed while pauseCalled or resumeCalled
	 * iterate.
	 */
	private CopyOnWriteArrayList<OnActivityStateChangeListener> mListeners = new CopyOnWriteArrayList<ResumeHandler.OnActivityStateChangeListener>();

	private State mState = State.FOREGROUND;

	
	/**
	 * Registered in start; re-evaluating after unlock lets FOREGROUND_BLOCKED_BY_KEYGUARD become
	 * FOREGROUND.
	 */
	BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			userPresent();
		}
	};

	BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				handleScreenOn(false);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				handleScreenOn(true);
			}
		}
	};

	/**
	 * The new listener gets the current resume or pause state at once instead of waiting for the
	 * next transition.
	 */
	public void addListener(OnActivityStateChangeListener listener) {
		log("OnResume listener added");
		mListeners.add(listener);
		if (mResumed){
			listener.onResume();
		}else{
			listener.onPause();
		}
	}

	private boolean shutdownBlockedBySleepManager = false;

	public synchronized State getState() {
		return mState;
	}

	public State getState_NOTSYNCHRONIZED() {
		Application.getIgoActivity();
		return mState;
	}

	/**
	 * Queued on the engine by isOnTheRoad; stamps the answer into one of the two cache fields,
	 * then re-evaluates so shouldShutdown sees the fresh value.
	 */
	private final class IsOnTheRoadRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (ResumeHandler.this) {
				long now = SystemClock.elapsedRealtime();
				if (NNG.isOnTheRoad()) {
					ontheroad_was_true_at = now;
				} else {
					ontheroad_was_false_at = now;
				}
				doTheJob();
			}
		}
	}

	public synchronized boolean isResumed() {
		return mResumed;
	}

	/**
	 * BEGIN: timer related
	 */

	private static final class HandlerWithWalltime {
		/*
		 * Same functionality as Handler, but based on System.currentTimeMillis.
		 */

		private static final class Entry {
			/**
			 * Milliseconds remaining, relative to mDelayBase; negative once overdue.
			 */
			public long delay;
			public Runnable runnable;

			public Entry(long delay, Runnable r) {
				this.delay = delay;
				this.runnable = r;
			}
		}

		private final Activity mActivity;
		/**
		 * Created lazily by postDelayed and set back to null when the thread exits on interrupt.
		 */
		private Thread mTimerThread = null;
		/**
		 * Sorted by ascending delay; equal delays keep insertion order.
		 */
		private final Vector<Entry> mTasks = new Vector<Entry>();

		/**
		 * A distinct String object used only as the monitor, so no interned literal elsewhere can
		 * share this lock.
		 */
		private final String mSignal = new String(
				"HandlerWithWalltime.mSignal");

		/**
		 * currentTimeMillis value that the stored delays are currently relative to.
		 */
		private long mDelayBase = 0;

		public HandlerWithWalltime(Activity activity) {
			mActivity = activity;
		}

		/**
		 * Example: base 1000, now 1600, delays 500 and 2000 become -100 and 1400, and base becomes
		 * 1600. If the clock steps back, only the base moves, so pending tasks wait longer by the
		 * size of the jump.
		 */
		private void adjustDelays(long now) {
			if (now < mDelayBase) {
				/*
				 * The only reason to do this is that time flows backward, which
				 * is quite unlikely
				 */
				mDelayBase = now;
			} else {
				if (now > mDelayBase) {
					long timePassed = now - mDelayBase;

					for (Entry e : mTasks) {
						e.delay -= timePassed;
					}

					mDelayBase += timePassed;
				}
			}
		}

		/**
		 * The interrupted thread exits and clears mTimerThread; a later postDelayed starts a fresh
		 * one.
		 */
		public void close() {
			synchronized (mSignal) {
				mTasks.removeAllElements();
				if (mTimerThread != null) {
					mTimerThread.interrupt();
				}
			}
		}

		/**
		 * Scans from the tail for the last entry not larger than the new delay. Example: delays
		 * [100, 300] and a new 300 stop at index 1, so it goes in at index 2; notify then wakes
		 * the timer thread so it recomputes its wait.
		 */
		public boolean postDelayed(Runnable runnable, long delay) {
			synchronized (mSignal) {
				adjustDelays(System.currentTimeMillis());

				int k = mTasks.size() - 1;

				while (k >= 0 && delay < mTasks.get(k).delay) {
					--k;
				}

				mTasks.insertElementAt(new Entry(delay, runnable), k + 1);

				if (mTimerThread == null) {
					mTimerThread = new Thread(mTimerRunnable,
							"HandlerWithWalltime.mTimerThread");
					mTimerThread.start();
				}

				mSignal.notify();
			}

			return true;
		}

		/**
		 * Holds the monitor except while waiting; a wait ends early on notify and the loop
		 * recomputes. Due runnables are handed to the UI thread and are not run on this thread.
		 */
		private final Runnable mTimerRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (mSignal) {
					for (;;) {
						try {
							if (mTasks.size() == 0) {
								mSignal.wait();
							} else {
								adjustDelays(System.currentTimeMillis());
								long delay = mTasks.get(0).delay;
								if (delay > 0) {
									mSignal.wait(delay);
								} else {
									Runnable runnable = mTasks.remove(0).runnable;

									mActivity.runOnUiThread(runnable);
								}
							}
						} catch (InterruptedException e) {
							mTimerThread = null;
							return;
						}
					}
				}
			}
		};

		/**
		 * Matches by instance identity and removes every match; scanning backward keeps unvisited
		 * indices valid after a removal.
		 */
		public void removeCallbacks(Runnable runnable) {
			synchronized (mSignal) {
				int k = mTasks.size() - 1;
				while (k >= 0) {
					if (mTasks.get(k).runnable == runnable) {
						mTasks.remove(k);
					}
					--k;
				}

				mSignal.notify();
			}
		}
	}

	/**
	 * END: timer related
	 */

	private void handleScreenOn(boolean screenOn) {
		// A veto leaves mScreenOn unchanged, so the screen event is dropped entirely.
		if (mExternalLogic != null && !mExternalLogic.handleScreenOn()) {
			return;
		}
		log("Screen :" + (screenOn ? "on" : "off")
				+ " START. Current state: " + mState);
		mScreenOn = screenOn;
		doTheJob();
		log("Screen :" + (screenOn ? "on" : "off") + " END. Current state: "
				+ mState);
	}

	/**
	 * Checks run in priority order: resumed with screen on, phone interrupt, screen on while not
	 * resumed, screen off. Only a change into FOREGROUND resumes the app, and any other change
	 * pauses it.
	 */
	private synchronized void doTheJob() {
		// Until nativeLoaded runs, the result is always FULLY_PAUSED, with no pauseApp call and no
		// retest timer.
		if(!mNativeLoaded){
			DebugLogger.D4(logname,"doTheJob: native not loaded");
			mState = State.FULLY_PAUSED;
			return;
		}
		
		long now = SystemClock.elapsedRealtime();

		State newState;

		if (mResumed && mScreenOn) {
			if (isKeyGuardOn()) {
				DebugLogger.D4(logname,
						"doTheJob: resumed  &&  screen on  &&  keyguard");
				newState = State.FOREGROUND_BLOCKED_BY_KEYGUARD;
			} else {
				DebugLogger
						.D4(logname, "doTheJob: resumed  &&  screen on  && no keyguard");
				newState = State.FOREGROUND;
			}
		} else if (mInterruptedByPhone!= PhoneInterrupt.IBP_NO) {
			DebugLogger
					.D4(logname, "doTheJob: interrupted by phone");
			newState = State.BACKGROUND;
		} else if (mScreenOn) {
			if (shouldShutdown(now)) {
				DebugLogger.D4(logname,
						"doTheJob: nothing to do in the background");
				newState = State.FULLY_PAUSED;
			} else {
				DebugLogger.D4(logname, "doTheJob: screen on");
				newState = State.BACKGROUND;
			}
		} else {
			// Resumed with the screen off keeps the previous state and starts no timer.
			if (mResumed) {
				DebugLogger.D4(logname,
						"doTheJob: resumed, this should be a transient state only");
				return;
			}

			if (ServerRunner.background_navigation) {
				DebugLogger.D4(logname,
						"doTheJob: screen off, running in background");
				newState = State.BACKGROUND;
			} else {
				DebugLogger.D4(logname, "doTheJob: nothing to do");
				newState = State.FULLY_PAUSED;
			}
		}

		boolean stateChanged = (mState != newState);
		mState = newState;

		// Each foreground evaluation restarts the shutdown countdown and clears the movement area.
		if (mState == State.FOREGROUND) {
			resetMoving(now);
			if (stateChanged) {
				resumeApp();
			}
		} else {
			if (stateChanged) {
				pauseApp();
			}
		}

		// FULLY_PAUSED arms no timer, so only a later event can wake the handler.
		if (mState != State.FULLY_PAUSED) {
			startRetestTimer(now);
		}
	}

	public synchronized void nativeLoaded() {
		mNativeLoaded = true;
		log("Native Loaded: " + mNativeLoaded + ". Current state: " + mState);
		
		IgoActivity activity = Application.getIgoActivity();
		if (activity != null) {
			// doTheJob is posted to the UI thread; with no activity, the state stays as it is
			// until the next event.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doTheJob();
				}
			});
		}
		log("Native Loaded END. Current state: "
				+ mState);
	}

	public synchronized void onLocationChanged(Location location) {

		/**
		 * Only handle location changes if they are triggered by gps
		 */
		if (location != null && !"gps".equalsIgnoreCase(location.getProvider())) {
			location = null;
		}

		// Grows the area that isMoving measures against Config.background_shutdown_distance.
		if (backgroundWalkArea != null) {
			backgroundWalkArea.extend(location);
		} else {
			backgroundWalkArea = new GeoArea(location);
		}
	}

	public synchronized void pauseCalled() {
		// The veto is asked only on a real resumed-to-paused change; repeated pauses always go
		// through.
		if (mResumed && mExternalLogic != null
				&& !mExternalLogic.pauseIgo()) {
			return;
		}
		log("onPause START. Current state: "
				+ mState);
		mResumed = false;
		doTheJob();
		for(OnActivityStateChangeListener listener : mListeners){
			listener.onPause();
		}
		log("onPause END. Current state: "
				+ mState);
	}

	public void removeListener(OnActivityStateChangeListener listener) {
		log("OnResume listener removed");
		mListeners.remove(listener);
	}



	public synchronized void resumeCalled() {
		// The veto is asked only when currently paused; repeated resumes always go through.
		if (!mResumed && mExternalLogic != null
				&& !mExternalLogic.resumeIgo()) {
			return;
		}
		log("onResume START. Current state: "
				+ mState);
		mResumed = true;
		doTheJob();
		for(OnActivityStateChangeListener listener : mListeners){
			listener.onResume();
		}
		log("onResume END. Current state: "
				+ mState);
	}

	private void killRetestTimer() {
		mHandler.removeCallbacks(mRetestRunnable);
	}

	private static void log(String string) {
		DebugLogger.D4(logname,string);		
	}

	/**
	 * Posted through HandlerWithWalltime, so it runs on the activity's UI thread.
	 */
	private final class RetestRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (ResumeHandler.this) {
				log("RetestRunnable.run START. Current state: "
						+ mState);
				doTheJob();
				log("RetestRunnable.run END. Current state: "
						+ mState);
			}
		}
	}

	private boolean isKeyGuardOn() {
		if(mIgnoreKeyGuard){
			return false;
		}else{
			return mKeyguardManager.inKeyguardRestrictedInputMode();
		}
	}

	/**
	 * False while no fix has arrived since the last reset.
	 */
	private boolean isMoving() {
		return backgroundWalkArea != null
		&& backgroundWalkArea.metricRadius() > Config.background_shutdown_distance;
	}

	/**
	 * Zero at first, so the first query is not served from the cache once uptime exceeds 5
	 * seconds.
	 */
	private long ontheroad_was_true_at = 0, ontheroad_was_false_at = 0;

	private boolean isOnTheRoad(long now) {
		// answers are cached for 5 seconds; otherwise a check is queued and
		// true is assumed until it arrives
		boolean r = true;
		// A fresh true wins over a fresh false. Example: true at 10000, false at 12000, now 13000
		// gives true.
		if (ontheroad_was_true_at + 5000 /* ms */> now) {
			DebugLogger.D4(logname,"ontheroad cached true");
		} else if (ontheroad_was_false_at + 5000 /* ms */> now) {
			r = false;
			DebugLogger.D4(logname,"ontheroad cached false");
		} else {
			ServerRunner.callNNG(mIsOnTheRoadRunnable,
					ServerRunner.getEngineIndex());
			DebugLogger
					.D4(logname,
							"ontheroad faked true, will be recached soon");			
		}

		return r;
	}

	/**
	 * Adds another entry without removing the pending one, unlike startRetestTimer.
	 */
	public void retest(long timeout) {
		mHandler.postDelayed(mRetestRunnable, timeout);
	}

	private void setInterruptedByPhone(PhoneInterrupt interrupt, boolean callcome) {
		DebugLogger.D4(logname, "setInterruptedByPhone: " + mInterruptedByPhone + " -> " + interrupt);
		IgoActivity activity = Application.getIgoActivity();

		// Only a change from IBP_FG to IBP_NO acts: after a call ends and restart_after_phone_call
		// is set, the activity is restarted in the foreground.
		switch (mInterruptedByPhone) {
		case IBP_NO:
			switch (interrupt) {
			default:
				break;
			}
			break;

		case IBP_BG:
			switch (interrupt) {
			default:
				break;
			}
			break;

		case IBP_FG:
			switch (interrupt) {
			case IBP_BG:
			case IBP_FG:
				break;

			default:
				if (callcome) {
					DebugLogger.D4(logname,"setInterruptedByPhone: NOT coming back");
				} else {
					if (Config.getBool("android",
							"restart_after_phone_call",
							false)) {
						DebugLogger.D4(logname,"setInterruptedByPhone: coming back");
						if (activity == null) {
							IgoActivity.startInForeground(2000);
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IgoActivity.startInForeground(2000);
								}
							});
						}
					}
				}

				break;
			}
			break;
		}
		mInterruptedByPhone = interrupt;
	}

	public void setExternalLogic(IExternalResumeLogic controller) {
		mExternalLogic = controller;
	}

	/**
	 * States other than ringing, off-hook and idle are ignored and leave mPhoneState as it was.
	 * Ringing to off-hook stays in a call and keeps the current interrupt.
	 */
	public synchronized void setPhoneState(String newstate) {
		log("setPhoneState START. Current state: " + mState);

		PhoneInterrupt interrupt = mInterruptedByPhone;
		boolean wasInCall = TelephonyManager.EXTRA_STATE_RINGING.equals(mPhoneState)
		|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(mPhoneState);
		boolean isInCall = TelephonyManager.EXTRA_STATE_RINGING.equals(newstate)
		|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(newstate);

		if (!isInCall && !TelephonyManager.EXTRA_STATE_IDLE.equals(newstate)) {
			DebugLogger
					.D4(logname,"setPhoneState END. Ignoring unknown phone state: "
							+ newstate);
			return;
		} else {
			log("setPhoneState " + mPhoneState + " -> " + newstate);
		}

		if (isInCall) {
			// Audio focus loss is signalled on every in-call update, including ringing to
			// off-hook.
			Sound.getInstance().getMutingDevice().OnAudioFocusLoss();
		}

		if (wasInCall) {
			if (!isInCall) {
				if (interrupt != PhoneInterrupt.IBP_NO) {
					interrupt = PhoneInterrupt.IBP_NO;
					// The end of an interrupting call restarts the shutdown countdown from now.
					resetMoving(SystemClock.elapsedRealtime());
				}
			}
		} else {
			if (isInCall) {
				if (interrupt == PhoneInterrupt.IBP_NO) {
					// Records where the call found the app; a call during FULLY_PAUSED sets no
					// interrupt.
					switch (mState) {
					case BACKGROUND:
						interrupt = PhoneInterrupt.IBP_BG;
						break;
					case FOREGROUND:
					case FOREGROUND_BLOCKED_BY_KEYGUARD:
						interrupt = PhoneInterrupt.IBP_FG;
						break;
					default:
						interrupt = PhoneInterrupt.IBP_NO;
						break;
					}
				} // else: there is already something in interrupt
			} else {
				interrupt = PhoneInterrupt.IBP_NO;
			}
		}

		setInterruptedByPhone(interrupt, isInCall);

		// Stored after the interrupt is derived, so the next update compares against this state.
		mPhoneState = newstate;
		doTheJob();
		log("setPhoneState END. Current state: " + mState);
	}

	private void pauseApp() {
		log("pauseApp");
		Application.stopSensors();
		ServerRunner.suspendServer();
	}

	private void resetMoving(long now) {
		should_not_had_shutdown_at = now;
		backgroundWalkArea = null;
	}

	private void resumeApp() {
		log("resumeApp");
		ServerRunner.resumeServer();
		Application.startSensors();
		Sound.getInstance().OnResume();
	}

	/**
	 * Checks run in order: sleep-manager block, disabled timeout, off road, moving on road, then
	 * timeout expiry. Example: timeout 600000, countdown start 100000, now 700000 gives true.
	 */
	private boolean shouldShutdown(long now) {
		if (shutdownBlockedBySleepManager) {
			return false;
		}
		if (Config.background_shutdown_timeout <= 0) {
			return false;
		}

		boolean ontheroad = isOnTheRoad(now);
		// Off road shuts down at once unless running as the sync tool; a pending road query counts
		// as on road, so that first pass does not trigger this.
		if (!ontheroad && !Config.is_synctool) {
			/*
			 * FIXME: what if we are in guest mode, blindly following a fake
			 * postion?
			 */
			if (mState != State.FULLY_PAUSED) {
				DebugLogger
						.D4(logname + ":" + "shouldShutdown",
								"Not on the road: going to sleep");
			}
			return true;
		}

		boolean moving = isMoving();

		if (ontheroad && moving) {
			resetMoving(now);
			DebugLogger.D4(logname + ":" + "shouldShutdown",
					"On the road and moving");
			return false;
		}

		if (should_not_had_shutdown_at + Config.background_shutdown_timeout <= now) {
			DebugLogger
					.D4(logname + ":" + "shouldShutdown",
							"nothing happened for a while --> iGO is forgotten --> going to sleep.");
			return true;
		}

		return false;
	}

	/**
	 * Example: countdown start 100000, timeout 600000, now 200000 gives max(700000, 230000) -
	 * 200000 = 500000 ms. The delay comes from elapsedRealtime but the handler counts it down on
	 * wall-clock time.
	 */
	private void startRetestTimer(long now) {
		killRetestTimer();

		/*
		 * Re-check when the shutdown timeout expires, but not sooner than
		 * 30 seconds from now.
		 */

		long delay = Math.max(should_not_had_shutdown_at
				+ Config.background_shutdown_timeout, now + 30 * 1000) - now;

		DebugLogger.D5(logname, "startRetestTimer: " + (delay / 1000)
				+ " secs from now on.");

		if (!mHandler.postDelayed(mRetestRunnable, delay)) {
			DebugLogger.D2(logname, "startRetestTimer:postAtTime FAILED");
		}
	}

	public synchronized void start(Activity activity) {
		long now = SystemClock.elapsedRealtime();

		// Closing the old handler drops its pending tasks and stops its thread.
		if (mHandler != null) {
			mHandler.close();
		}

		mHandler = new HandlerWithWalltime(activity);
		mRetestRunnable = new RetestRunnable();
		mIsOnTheRoadRunnable = new IsOnTheRoadRunnable();
		mKeyguardManager = (KeyguardManager) Application.anApplication
				.getSystemService(Context.KEYGUARD_SERVICE);

		mState = State.FULLY_PAUSED;
		// Timer evaluations stay FULLY_PAUSED until nativeLoaded runs again.
		mNativeLoaded = false;
		mScreenOn = true;
		backgroundWalkArea = null;
		startRetestTimer(now);
		resetMoving(SystemClock.elapsedRealtime());

		Application.anApplication.registerReceiver(mUserPresentReceiver,
				new IntentFilter(Intent.ACTION_USER_PRESENT));

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		Application.anApplication.registerReceiver(mScreenReceiver,
				screenFilter);
	}

	/**
	 * Needs a prior start, since mHandler is used directly.
	 */
	public synchronized void stop() {
		killRetestTimer();
		mHandler.close();
		Application.anApplication.unregisterReceiver(mScreenReceiver);
		Application.anApplication.unregisterReceiver(mUserPresentReceiver);
	}

	private void userPresent() {
		log("User Present START. Current state: "
				+ mState);
		doTheJob();
		log("User Present END. Current state: "
				+ mState);
	}

	public void setShutdownBlock(boolean doTheBlock) {
		// True keeps shouldShutdown false, so background operation is not cut short by timeouts or
		// being off road.
		shutdownBlockedBySleepManager = doTheBlock;
	}

	private enum PhoneInterrupt {
		IBP_NO, /* not interrupted */
		IBP_BG, /* interrupted while in background */
		IBP_FG
		/* interrupted while not in background */
	}
	
	/**
	 * LifeCycle listener for {@link Activity}.onResume and {@link Activity}.onPause
	 */
	public interface OnActivityStateChangeListener {
		void onResume();
		void onPause();
	}
}
