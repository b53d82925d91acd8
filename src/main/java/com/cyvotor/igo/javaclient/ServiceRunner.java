package com.cyvotor.igo.javaclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts, binds and stops MainService for the activity. A started service outlives the binding.
 */
public class ServiceRunner {
	private static final String logname = "ServiceRunner";

	private final Context mContext;
	private boolean mBound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			DebugLogger.D5(logname, "onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName name) {
			DebugLogger.D5(logname, "onServiceDisconnected");
		}
	};

	public ServiceRunner(Context context) {
		mContext = context;
	}

	private Intent mainServiceIntent() {
		return new Intent(mContext, MainService.class);
	}

	public synchronized void bindMainService(boolean start) {
		DebugLogger.D5(logname, "bindMainService(" + start + ")");
		// Started before binding, so the service keeps running after unbinding.
		if (start)
			startMainService();
		// The flag holds bindService's result, so a failed bind is tried again on the next call.
		if (!mBound)
			mBound = mContext.bindService(mainServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing when the service is not bound.
	 */
	public synchronized void unbindMainService(boolean stop) {
		DebugLogger.D5(logname, "unbindMainService(" + stop + ")");
		if (!mBound)
			return;
		// Unbinding a connection that is not bound throws, which the flag prevents.
		mContext.unbindService(mConnection);
		mBound = false;
		// Stopped after unbinding; a started service ends only once it is both stopped and
		// unbound.
		if (stop)
			mContext.stopService(mainServiceIntent());
	}

	public void startMainService() {
		mContext.startService(mainServiceIntent());
	}

	public void showBGNotification(boolean status) {
		Intent intent = mainServiceIntent();
		// Sent as a start command, so this also starts the service if it is not running.
		intent.putExtra(MainService.showNotificationKey, status);
		mContext.startService(intent);
	}
}
