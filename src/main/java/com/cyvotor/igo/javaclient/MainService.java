/*
 * Android service that switches between foreground and background, returns a Service1 binder and
 * registers the application's receivers and functor collections on request. onCreate publishes the
 * instance to Application and builds the binder, and onDestroy clears the instance. onStartCommand
 * reads the startForeground extra to start or stop foreground mode. It returns START_STICKY, so a
 * restart by the system may arrive with a null intent.
 */
package com.cyvotor.igo.javaclient;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IgoEvents;
import com.cyvotor.igo.javaclient.functors.IntentFunctor;
import com.cyvotor.igo.javaclient.functors.SettingIntentFunctors;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileHelpers;
import com.cyvotor.igo.javaclient.intentprocessers.CloseSystemDialogsProcesser;
import com.cyvotor.igo.javaclient.receiver.BringToFrontReceiver;
import com.cyvotor.igo.javaclient.receiver.MediaReceiver;
import com.cyvotor.igo.javaclient.receiver.PetzaCommandReceiver;
import com.cyvotor.igo.javaclient.receiver.ShutdownReceiver;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;

public class MainService extends Service {
	private static final String logname = "MainService";
	/**
	 * Tracks the current mode so that a request for the mode already in force does nothing.
	 */
	private boolean mIsRunningForeground = false;
	
	private Service1.Stub service1Binder;
	
	public static final String showNotificationKey = "startForeground";
	
	private void showNotification(boolean showNotification) {
		if(mIsRunningForeground != showNotification) {
			mIsRunningForeground = showNotification;
			if( showNotification ) {			
				int iconResId = Application.STATUS_BAR_ICON_ID;
				int titleResId = Application.NOTIF_INFO_TITLE_RES_ID;			
				// start as foreground (with notification)
		        long when = System.currentTimeMillis();
				// Tapping the notification opens the package's launch activity;
				// FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		    		    getPackageManager().getLaunchIntentForPackage(getPackageName()),
		    		        PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE);
		        android.app.Notification notification = NotificationCreator.create(Application.anApplication.getApplicationContext(), getString(R.string.app_name), "", iconResId, contentIntent, when);
		        // Uses a fixed notification id; stopForeground(true) below also removes the
		        // notification.
		        startForeground(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
		        
			} else {
					stopForeground(true);
		    }
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		DebugLogger.D5(logname, "onBind");
		return service1Binder;
	}

	@Override
	public void onCreate() {
		DebugLogger.D5(logname, "onCreate");
		super.onCreate();
		Application.setMainService(this);
		// Built in onCreate, which runs before onBind, so onBind returns this binder.
		service1Binder = new Service1.Stub()
		{
			// Ignores stringin, writes two fixed strings into stringout[0] and stringout[1] (so
			// the caller's array needs at least two slots) and always returns true.
			public boolean function1(String stringin, String stringout[]) throws RemoteException {
				DebugLogger.D5(logname, "function1(" + stringin + ") called");
				stringout[0] = "banana";
				stringout[1] = "citrom";
				return true;
			}
		};		
	}
	
	/**
	 * The receivers and functor collections no other class registers; Application calls this
	 * before every engine start and drops them all at every stop.
	 */
	public void registerInterfaces()
	{
		Application app = Application.anApplication;
		app.registerCommonReceivers();
		// Shared singletons such as MediaReceiver.instance and Sound.instance are registered by
		// reference, while the other receivers and collections are new objects on every call.
		app.registerReceiver(MediaReceiver.instance);
		app.registerReceiver(new BringToFrontReceiver());
		app.registerReceiver(PetzaCommandReceiver.getInstance());
		app.registerReceiver(new ShutdownReceiver());
		app.registerReceiver(CloseSystemDialogsProcesser.instance);
		app.registerFunctorCollection(new IntentFunctor(this));
		app.registerFunctorCollection(new GPSFunctors());
		app.registerFunctorCollection(new BrowserFunctors());
		app.registerFunctorCollection(new SettingIntentFunctors());
		app.registerFunctorCollection(new IgoEvents());
		app.registerFunctorCollection(Sound.instance);
		app.registerFunctorCollection(Sound.instance.getMutingDevice());
		app.registerFunctorCollection(Application.getAntHttpUtility());
		app.registerFunctorCollection(new ExpansionFileHelpers());
	}

	@Override
	public void onDestroy() {
		Application.setMainService(null);
		DebugLogger.D5(logname, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		DebugLogger.D5(logname, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent; in that case the foreground mode is
		// left as it was.
		if(intent == null) {
			DebugLogger.D5(logname, "onStartCommand(null, " + startId + ")");
		} else {
			DebugLogger.D5(logname, "onStartCommand");
			showNotification(intent.getBooleanExtra(showNotificationKey, false));
		}
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DebugLogger.D5(logname, "onUnbind");
		return super.onUnbind(intent);
	}
}
