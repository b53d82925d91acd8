/*
 * Hosts the engine's user interface in an Android activity and gives the engine a set of platform
 * actions it can call by name: options-menu edits, title, orientation, going to the background and
 * a deliberate crash. Worker threads hand UI work to the main thread with runOnUiThread, and
 * MessageBox blocks its caller on a one-element array until a dialog button on the UI thread
 * writes the result into it. Intents from launch and from onNewIntent pass through the registered
 * intent processers under mIntentLock, and the loader thread later handles any launch intent that
 * onNewIntent has not already marked handled. Lifecycle callbacks show or cancel a background
 * notification, notify registered listeners, and in onDestroy decide whether to stop the engine,
 * unbind the main service and end the process. A static INSTANCE points at the live activity, and
 * onCreate destroys any earlier instance before taking its place.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.voice_recognition.GoogleVR;
import com.cyvotor.program.ProgramPhases;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @algorithm Provide basic iGO3D specific functionality to various
 *            communication mode.
 */
public class IgoActivity extends Activity {

    /**
     * Plain holder for one options-menu entry: caption, icon name and enabled/visible state; a new
     * entry starts with empty strings and is enabled and visible.
     */
    public class optionsMenuItem {
        /* menu item caption */
        String title = "";
        /* icon in button's content */
        String icon = "";
        /* button is enabled/disabled */
        boolean enabled = true;
        /* button is visible */
        boolean visible = true;
    }

    /**
     * Extra key that onNewIntent sets to true on each delivered intent, so the loader thread's
     * pending-intent check skips that intent and does not process it a second time.
     */
    static final String INTENT_HANDLED = "com.cyvotor.igo.javaclient.INTENT_HANDLED";
    /**
     * Extra key added by startInForegroundExtras; processIntent checks it and, when it is true,
     * schedules a keyguard exit one second later.
     */
    static final String INTENT_STARTLOCKS = "com.cyvotor.igo.javaclient.STARTLOCKS";

    /* instance of the Activity */
    private static IgoActivity INSTANCE = null;
    final private String shortLock = new String("shortLock");
    /* reference to the GoogleVR instance */
    private GoogleVR googleVR = null;
    /**
     * Set by setScreenSizes from the reported screen sizes; while it is true,
     * lockCurrentOrientation, releaseFixedOrientation and requestOrientation all do nothing.
     */
    private boolean mFixedOrientation = false;
    /**
     * While this is true, requestOrientation only records the value in mRequestedOrientation;
     * releaseFixedOrientation clears it and then applies the recorded value.
     */
    private boolean mOrientationLocked = false;
    /* current requested orientation */
    private int mRequestedOrientation = -1;
    /* log name */
    private final static String logname = "IgoActivity";

    /* Don't call System.exit(0) on onDestroy() */
    public boolean mNoSystemExit = false;

    /**
     * @brief Reference to the latest intent received by the application.
     */
    private Intent mLatestReceivedIntent = null;
    /**
     * Monitor shared by onNewIntent on the UI thread and the loader thread, so storing, marking
     * and processing an intent never interleave between the two.
     */
    final String mIntentLock = "IntentLock";
    /* list of the intent processers registered: */
    private List<IIntentProcesser> mIntentProcessers = new ArrayList<IIntentProcesser>();

    /**
     * Marks the close-system-dialogs broadcast sent by startInForegroundExtras as one this app
     * sent itself.
     */
    public static String EXTRA_IS_INTERNAL_EVENT = "com.cyvotor.igo.javaclient.extra.IS_INTERNAL_EVENT";

    /**
     * Binds the main service once native code has loaded and unbinds it in onDestroy; it also
     * shows the background notification when services run in the foreground.
     */
    private ServiceRunner serviceRunner;

    /**
     * Keyed by each handler's own request code, so adding a second handler with the same code
     * replaces the first.
     */
    private Map<Integer, IActivityResultHandler> mActivityResultHandlers = new HashMap<Integer, IActivityResultHandler>();
    /**
     * Called once from onDestroy and then cleared.
     */
    private List<OnActivityDestroyedListener> mOnDestroyedListeners = new ArrayList<OnActivityDestroyedListener>();

    /**
     * Static, so listeners registered on one instance are called by the next instance's onCreate;
     * onCreate clears the list, so each registration fires at most once.
     */
    private static List<OnActivityRecreatedListener> mOnRecreatedListeners = new ArrayList<OnActivityRecreatedListener>();

    /**
     * Reads the static application object at construction time, before onCreate, to build the
     * service runner.
     */
    public IgoActivity() {
	DebugLogger.D5(logname, "IgoActivity");
	serviceRunner = new ServiceRunner(Application.anApplication);
    }

    /**
     * The engine reaches each target method by its name string, so these strings must match public
     * method names of this class. The four background, home and crash entries are registered only
     * while android/register_functors is true (default true).
     */
    private void registerFunctors() {
	AndroidGo androidgo = AndroidGo.getInstance();
	androidgo.registerFunctor("android.optionsMenu.clear", this, "clearOptionsMenu");
	androidgo.registerFunctor("android.optionsMenu.show", this, "showOptionsMenu");
	androidgo.registerFunctor("android.optionsMenu.hide", this, "hideOptionsMenu");
	androidgo.registerFunctor("android.optionsMenu.addItem", this, "addOptionsMenuItem");
	androidgo.registerFunctor("android.optionsMenu.setItemProperties", this, "setOptionsMenuItemProperties");
	androidgo.registerFunctor("android.activity.setTitle", this, "setTitleBarText");
	androidgo.registerFunctor("android.getCurrentOrientation", this, "getCurrentOrientation");
	if (Config.getBool("android", "register_functors", true)) {
	    androidgo.registerFunctor("android.go_to_background", this, "goToBackground");
	    androidgo.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
	    androidgo.registerFunctor("android.goToHomeScreen", this, "goToHomeScreen");
	    androidgo.registerFunctor("android.throwshutdownreasonexception", this, "throwShutdownReasonException");
	}
    }

    /**
     * Starts from sensor portrait. With a fixed orientation, rawdisplay/orientation 0 gives sensor
     * landscape, 1 keeps portrait, and any other set value gives full sensor. When the value is
     * unset (-1), the reported sizes decide.
     */
    private void setScreenSizes() {
	int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	// The sizes are recomputed before reading, so the decision uses the current display rather
	// than a cached value.
	Application.anApplication.resetScreenSizes();
	Application.ScreenSizes size = Application.anApplication.getScreenSizes();
	mFixedOrientation = size.isOrientationFixed();
	if (mFixedOrientation) {
	    int configOrientation = Config.getInt("rawdisplay", "orientation", -1);
	    if (configOrientation != -1) {
		switch (configOrientation) {
		case 0:
		    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		    break;
		case 1:
		    break;
		default:
		    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		    break;
		}
	    } else if (size.mSize_x > size.mSize_y || size.mSize_x2 > size.mSize_y2) {
		orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	    }
	    DebugLogger.D3(logname, "setScreenSizes() mFixedOrientation orientation:" + orientation);
	    setRequestedOrientation(orientation);
	} else
	    DebugLogger.D3(logname, "setScreenSizes() !mFixedOrientation orientation:" + getCurrentOrientation());
    }

    /**
     * A true status with no SD notification present shows the ongoing notification, either
     * directly or through the service runner, depending on start_service_foreground. Every other
     * case, including a true status while an SD notification exists, cancels it.
     */
    private void showBGNotification(boolean status) {
	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	int icon = Application.STATUS_BAR_ICON_ID;
	if (status && !Application.isThereSDNotification()) {
	    if (!Config.start_service_foreground) {
		Context context = getApplicationContext();
		String contentTitle = getString(R.string.app_name);
		String contentText = "";

		// Targets the runtime class. The launcher action and category, together with the
		// single-top and clear-top flags, bring the existing activity forward instead of stacking
		// a new one.
		Intent notificationIntent = new Intent(this, getClass());
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = NotificationCreator.create(context, contentTitle, contentText, icon, contentIntent);
		// Assigning here replaces any flags the creator set, leaving the notification ongoing and
		// not clearable by the user.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		nm.notify(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
	    } else
		serviceRunner.showBGNotification(true);
	} else {
	    if (!Config.start_service_foreground)
		nm.cancel(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND);
	    else
		serviceRunner.showBGNotification(false);
	}
    }

    public static void startInForeground(int delay) {
	startInForegroundExtras(delay, null);
    }

    /**
     * A positive delay sleeps on a new thread and then calls itself again with a delay of 0, on
     * the UI thread of the activity captured at call time, or on the sleeping thread if no
     * activity was registered. An interrupt abandons the launch. A delay of 0 or less launches
     * immediately.
     */
    public static void startInForegroundExtras(int delay, final Bundle extras) {
	final IgoActivity igoActivity = Application.getIgoActivity();
	// The parameter is copied into a final local so the anonymous thread can read it.
	final int delay_copy = delay;
	if (delay_copy > 0) {
	    new Thread() {
		public void run() {
		    try {
			Thread.sleep(delay_copy);
		    } catch (InterruptedException e) {
			return;
		    }
		    if (igoActivity != null) {
			igoActivity.runOnUiThread(new Runnable() {
			    public void run() {
				startInForegroundExtras(0, extras);
			    }
			});
		    } else
			startInForegroundExtras(0, extras);
		}
	    }.start();
	} else {
	    DebugLogger.D5("IgoActivity", "coming back really");
	    Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    closeDialogs.putExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, true);
	    // Closing system dialogs first keeps open shades or dialogs from covering the activity as
	    // it comes forward.
	    Application.anApplication.sendBroadcast(closeDialogs);

	    Intent intent = null;
	    try {
		// The target activity is resolved by class name at run time.
		intent = new Intent(Application.anApplication, Class.forName("com.cyvotor.igo.javaclient.MainActivity"));
	    } catch (ClassNotFoundException e) {
		DebugLogger.D1(logname, "MainActivity not found", e);
	    }

	    intent.setAction(Intent.ACTION_MAIN);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
		    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	    // When the activity receives this intent, processIntent sees the flag and schedules the
	    // keyguard dismissal.
	    intent.putExtra(INTENT_STARTLOCKS, true);
	    if (extras != null)
		intent.putExtras(extras);
	    PowerManager pm = (PowerManager) Application.anApplication.getSystemService(Context.POWER_SERVICE);
	    DebugLogger.D5("IgoActivity", "Creating tmpWakeLock");
	    // Acquiring this lock turns the screen on bright, and ON_AFTER_RELEASE keeps it lit
	    // briefly after release, so the launched activity appears on a lit screen.
	    PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
		    | PowerManager.ON_AFTER_RELEASE, "iGO");
	    DebugLogger.D5("IgoActivity", "Acquiring tmpWakeLock");
	    tmpWakeLock.acquire();
	    try {
		Application.anApplication.startActivity(intent);
	    } finally {
		tmpWakeLock.release();
		DebugLogger.D5("IgoActivity", "tmpWakeLock was released");
	    }
	}
    }

    /**
     * These dialog ids are passed to showDialog and choose the button set that onCreateDialog
     * builds.
     */
    private static final int DIALOG_ABORTRETRYIGNORE = 0x1;
    private static final int DIALOG_OK = 0x2;
    private static final int DIALOG_OKCANCEL = 0x3;
    private static final int ICON_ABORTRETRYIGNORE = R.drawable.appicon;
    private static final int ICON_OK = R.drawable.appicon;
    private static final int ICON_OKCANCEL = R.drawable.appicon;
    /**
     * dialogMsg and dialogTitle are set on the UI thread just before showDialog and read by
     * onCreateDialog when it builds the dialog.
     */
    private String dialogMsg;
    private String dialogTitle;
    /**
     * Result slot of the most recent MessageBox call; endDialog writes the button's code into it
     * and wakes the caller waiting on it.
     */
    private int[] dialogRet;

    /**
     * Resolves the string resource and delegates to the string overload.
     */
    public int MessageBox(int msg, String title, int mb_opts) {
	return MessageBox(getResources().getString(msg), title, mb_opts);
    }

    /**
     * Blocks until the user answers, so the caller must be off the UI thread, because only a click
     * handler on the UI thread ends the wait. mb_opts 0 shows OK (1 Ok, 2 back); bit 2 shows
     * Abort/Retry/Ignore (3, 4, 5); bit 1 shows OK/Cancel (1, 2).
     */
    public int MessageBox(final String msg, String title, int mb_opts) {
	final String msgtitle = title != null ? title : getResources().getString(R.string.app_name);
	DebugLogger.D3(logname, "MessageBox: [" + msgtitle + "] " + msg);
	final int id;
	// The bit-2 test comes before the bit-1 test, so mb_opts 3 shows Abort/Retry/Ignore. A value
	// such as 4, with neither bit set, shows nothing and returns 3.
	if ((mb_opts == 0)) {
	    id = DIALOG_OK;
	} else if ((mb_opts & 2) != 0)
	    id = DIALOG_ABORTRETRYIGNORE;
	else if ((mb_opts & 1) != 0)
	    id = DIALOG_OKCANCEL;
	else {
	    DebugLogger.D2(logname, "MessageBox: mb_opts = " + mb_opts);
	    return DIALOG_OKCANCEL;
	}

	// Returns 5 at once when the app is not in the foreground. The runnable checks again because
	// the activity can pause between posting and running, and in that case it writes 5 and
	// notifies.
	if (!ResumeHandler.INSTANCE.isResumed()) {
	    DebugLogger.D2(logname, "MessageBox can only be displayed if app is in foreground");
	    return 5;
	}

	// The one-element array serves as both the monitor and the result slot shared with the UI
	// thread.
	final int ret[] = new int[1];
	runOnUiThread(new Runnable() {
	    public void run() {
		dialogMsg = msg;
		dialogTitle = msgtitle;
		dialogRet = ret;
		if (ResumeHandler.INSTANCE.isResumed()) {
		    DebugLogger.D5(logname, "MessageBox.showDialog");
		    showDialog(id);
		} else {
		    DebugLogger.D2(logname, "MessageBox: [" + dialogTitle + "] " + dialogMsg);
		    synchronized (ret) {
			ret[0] = 5;
			ret.notify();
		    }
		}
	    }
	});
	// Registering in mStuckWaiters lets onDestroy wake this wait; a wait woken that way returns 0,
	// the array's initial value. The finally block removes the entry on every exit.
	synchronized (ret) {
	    try {
		mStuckWaiters.add(ret);
		ret.wait();
	    } catch (InterruptedException e) {
		// An interrupted caller gets 4 without waiting for the dialog.
		return 4;
	    } finally {
		mStuckWaiters.remove(ret);
	    }
	    DebugLogger.D5(logname, "MessageBox returns " + ret[0]);
	    return ret[0];
	}
    }

    /**
     * Button codes: ABORT 3, RETRY 4, IGNORE or back 5 for the first id; Ok 1, Cancel or back 2
     * for the others. Text comes from dialogMsg and dialogTitle as set just before showDialog.
     */
    protected Dialog onCreateDialog(int id, Bundle data) {
	DebugLogger.D5(logname, "onCreateDialog");
	// Final copy so each listener can tell endDialog which dialog id to remove.
	final int myId = id;
	Dialog dialog;
	switch (id) {
	case DIALOG_ABORTRETRYIGNORE:
	    dialog = new AlertDialog.Builder(this).setIcon(ICON_ABORTRETRYIGNORE)
		    .setNegativeButton("ABORT", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    endDialog(dialog, myId, 3);
			}
		    }).setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    endDialog(dialog, myId, 4);
			}
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			    endDialog(dialog, myId, 5);
			}
		    }).setPositiveButton("IGNORE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    endDialog(dialog, myId, 5);
			}
		    }).setMessage(dialogMsg).setTitle(dialogTitle).create();
	    break;
	case DIALOG_OK:
	    dialog = new AlertDialog.Builder(this).setIcon(ICON_OK).setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
		    endDialog(dialog, myId, 2);
		}
	    }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		    endDialog(dialog, myId, 1);
		}
	    }).setMessage(dialogMsg).setTitle(dialogTitle).create();
	    break;
	case DIALOG_OKCANCEL:
	    dialog = new AlertDialog.Builder(this).setIcon(ICON_OKCANCEL).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		    endDialog(dialog, myId, 1);
		}
	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		    endDialog(dialog, myId, 2);
		}
	    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
		    endDialog(dialog, myId, 2);
		}
	    }).setMessage(dialogMsg).setTitle(dialogTitle).create();
	    break;
	default:
	    // Ids other than the three above fall back to the platform's default handling.
	    dialog = super.onCreateDialog(id, data);
	}
	return dialog;
    }

    /**
     * After waking the MessageBox caller, removeDialog discards the cached dialog, so the next
     * showDialog with the same id calls onCreateDialog again with fresh text.
     */
    protected void endDialog(DialogInterface dialog, int id, int ret) {
	DebugLogger.D5("IgoActivity", "endDialog");
	synchronized (dialogRet) {
	    dialogRet[0] = ret;
	    dialogRet.notify();
	}
	removeDialog(id);
    }

    /**
     * true clears keep-screen-on so the device may sleep, and false sets it. The window change is
     * posted because window flags belong to the UI thread.
     */
    public void SetSleepMode(final boolean enableSleep) {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		if (enableSleep)
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	});
    }

    public String getDeviceId_2() {
	return null;
    }

    public void SetPlatformID() {
    }

    /**
     * The handler is stored under the request code it reports itself; onActivityResult looks it up
     * by that code.
     */
    public final void addActivityResultHandler(IActivityResultHandler handler) {
	mActivityResultHandlers.put(handler.getHandledRequestCode(), handler);
    }

    /**
     * @algorithm Register an intent processer to the standard intent processing
     *            mechanism
     * @param processer
     *            The service to process the intents.
     */
    public final void addIntentProcesser(IIntentProcesser processer) {
	// Processers are asked in registration order, and processIntent stops at the first one that
	// matches and returns true.
	mIntentProcessers.add(processer);
    }

    /**
     * When requested, the current intent is also offered right away to this processer alone,
     * whatever the others did with it earlier.
     */
    public final void addIntentProcesser(IIntentProcesser processer, boolean processCurrentIntent) {
	addIntentProcesser(processer);
	if (processCurrentIntent) {
	    Intent intent = getIntent();
	    if (processer.matchesIntent(intent))
		processer.processIntent(intent);
	}
    }

    /**
     * Set by onCreateOptionsMenu; the menu methods below only log while it is still null.
     */
    protected Menu mMenu;

    /**
     * Each new item's id is the current item count, so ids equal positions 0, 1, 2; for example, a
     * third item gets id 2. onOptionsItemSelected reports that id, and
     * setOptionsMenuItemProperties indexes by position, so the two stay in step.
     */
    public void addOptionsMenuItem(final String caption, final String icon) {
	runOnUiThread(new Runnable() {
	    public void run() {
		if (mMenu == null)
		    DebugLogger.D2(logname, "addOptionsMenuItem before mMenu was initialized.");
		else
		    mMenu.add(0, mMenu.size(), 0, caption).setIcon(NNG.loadImageAsDrawable(icon));
	    }
	});
    }

    public void clearOptionsMenu() {
	runOnUiThread(new Runnable() {
	    public void run() {
		if (mMenu == null)
		    DebugLogger.D2(logname, "clearOptionsMenu before mMenu was initialized.");
		else
		    mMenu.clear();
	    }
	});
    }

    /**
     * Encodes landscape as 0 and every other configuration as 1, the same codes that
     * rawdisplay/orientation uses in setScreenSizes.
     */
    public int getCurrentOrientation() {
	return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1;
    }

    protected Intent getLatestReceivedIntent() {
	return mLatestReceivedIntent;
    }

    /**
     * Only acts while android/register_functors is true; moveTaskToBack(true) moves the whole
     * task, even when this activity is not the task's root.
     */
    public void goToBackground() {
	DebugLogger.D5("IgoActivity", "goToBackground");
	if (Config.getBool("android", "register_functors", true))
	    moveTaskToBack(true);
    }

    /**
     * Starts the home screen in a new task; if no home activity exists, the
     * ActivityNotFoundException is ignored.
     */
    public void goToHomeScreen() {
	DebugLogger.D5("IgoActivity", "goToHomeScreen");
	Intent i = new Intent(Intent.ACTION_MAIN);
	i.addCategory(Intent.CATEGORY_HOME);
	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	try {
	    startActivity(i);
	} catch (ActivityNotFoundException ex) {
	}
    }

    /**
     * The field is nulled after dismissing, so a second call does nothing.
     */
    public void hideLoadAnimation() {
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    progressDialog = null;
	    DebugLogger.D5("IgoActivity", "hideLoadAnimation done.");
	}
    }

    public void hideOptionsMenu() {
	runOnUiThread(new Runnable() {
	    public void run() {
		closeOptionsMenu();
	    }
	});
    }

    /**
     * lock app's orientation
     */
    public synchronized void lockCurrentOrientation() {
	if (!mFixedOrientation) {
	    mOrientationLocked = true;
	    // Uses the sensor variant of the current side, so the device can still turn 180 degrees
	    // but cannot switch between portrait and landscape.
	    int orientation = getCurrentOrientation() == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
		    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	    setRequestedOrientation(orientation);
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	DebugLogger.D4(logname, "IgoActivity class onConfigurationChanged: " + newConfig);
	DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: BEGIN");
	super.onConfigurationChanged(newConfig);
	DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: MIDDLE");
	ServerRunner.setOrientation(newConfig.orientation);
	DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: END");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	DebugLogger.D4(logname, "onCreate");
	super.onCreate(savedInstanceState);
	/* kill earlier instance */
	if (INSTANCE != null) {
	    DebugLogger.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
	    INSTANCE.onDestroy();
	}
	INSTANCE = this; /* don't use before super.onCreate() */
	if (!ServerRunner.isEngineRunning() && !ServerRunner.isEngineStarting())
	    DebugLogger.D2(logname, "Trying to create an activity while the engine is not running or starting.");
	// Lets the activity appear over the lock screen, turn the screen on and dismiss a non-secure
	// keyguard.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	Sound.instance.init(this);
	// Cleared on every create, so only decisions made during this instance's life can make
	// onDestroy end the process.
	Application.exitOnDestroy = false;
	Flurry.InitFlurry(Application.anApplication);

	DebugLogger.D5(logname, "onCreate:10");
	Application.setIgoActivity(this);
	DebugLogger.D5(logname, "onCreate:20");
	try {
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    ResumeHandler.INSTANCE.start(this);
	    Config.reload(Config.RELOAD_BEFORE_SD_READY);

	    // Polls for the SD card in steps of at most 500 ms, up to the configured total, on the UI
	    // thread; for example, 1200 sleeps 500, 500 and then 200 ms unless the card appears
	    // earlier.
	    int waitForSDCard = Config.getInt("android", "wait_for_sdcard_on_start", 0);
	    if (waitForSDCard > 0) {
		DebugLogger.D3(logname, "waiting " + waitForSDCard + "ms for sdcard");
		for (; waitForSDCard > 0 && !Application.checkForSDCard(false);) {
		    int sleep = Math.min(waitForSDCard, 500);
		    waitForSDCard -= sleep;
		    try {
			Thread.sleep(sleep);
		    } catch (InterruptedException e1) {
		    }
		}
	    }
	    // Without the card, the app shows the insert prompt and exits, and none of the setup below
	    // runs.
	    if (!Application.checkForSDCard(false)) {
		InsertSDCard.show();
		Application.exit(true);
	    } else {
		DebugLogger.D5(logname, "onCreate:100");
		registerFunctors();
		googleVR = new GoogleVR();
		// Runs before setScreenSizes, so on a first create mFixedOrientation still has its initial
		// false value and the lock applies; setScreenSizes may then override it.
		lockCurrentOrientation();
		setScreenSizes();
		/* if fullscreen mode */
		if (Config.fullscreen)
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DebugLogger.D5(logname, "onCreate:200");
		// The list is copied and cleared before the calls, so a listener that registers again
		// during its callback is kept for the next recreation instead of being called again now.
		ArrayList<OnActivityRecreatedListener> copy = new ArrayList<OnActivityRecreatedListener>(mOnRecreatedListeners);
		mOnRecreatedListeners.clear();
		for (OnActivityRecreatedListener listener : copy) {
		    listener.onActivityRecreated(this);
		}
		// When the engine reaches the intro-screen phase, the runnable hides the load animation
		// and may call onIgoStarted.
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.INTROSCREEN, false, new Runnable() {
		    @Override
		    public void run() {
			onLoadingFinished(true);
		    }
		});
	    }
	} finally {
	    if (isFinishing()) {
	    }
	}
    }

    /**
     * Empty hook for subclasses; onLoadingFinished calls it once loading succeeded and the intro
     * has ended.
     */
    protected void onIgoStarted() {

    }

    /**
     * Always hides the load animation; onIgoStarted runs only on success once NNG.IsIntroEnded()
     * reports true.
     */
    protected void onLoadingFinished(boolean success) {
	hideLoadAnimation();
	if (success && NNG.IsIntroEnded())
	    onIgoStarted();
    }

    public void onLowMemory() {
	DebugLogger.D3(logname, "onLowMemory");
	ServerRunner.onLowMemory();
    }

    /**
     * Hook called when onCreateOptionsMenu runs again with a new Menu object.
     */
    protected void onMultipleCreateOptionsMenu(Menu menu) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	DebugLogger.D4(logname, "onNewIntent: " + intent);
	synchronized (mIntentLock) {
	    intent.putExtra(INTENT_HANDLED, true);
	    mLatestReceivedIntent = intent;
	    DebugLogger.D4(logname, "onNewIntent");
	    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
		processIntent(intent);
	    else
		DebugLogger.D4(logname, "Activity was launched from history: don't process intent");
	    setIntent(intent);
	}
    }

    /**
     * Forwards the item id, which is its position, to the engine's UI and always reports the
     * selection as consumed.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
	AndroidGo.getInstance().callUI("sc_on_options_menu_item_selected", null, item.getItemId());
	return true;
    }

    public void onOptionsMenuClosed(Menu menu) {
	AndroidGo.getInstance().callUI("sc_on_options_menu_closed", null);
    }

    /**
     * ResumeHandler tracks the paused and resumed state that MessageBox checks before showing a
     * dialog.
     */
    protected void onPause() {
	super.onPause();
	DebugLogger.D4(logname, "onPause called");
	ResumeHandler.INSTANCE.pauseCalled();
    }

    protected void onRestart() {
	DebugLogger.D5(logname, "onRestart called");
	super.onRestart();
    }

    protected void onResume() {
	super.onResume();
	DebugLogger.D4(logname, "onResume called");
	ResumeHandler.INSTANCE.resumeCalled();
	DebugLogger.D4(logname, "onResume finished");
    }

    /**
     * The background notification is cancelled whenever the activity becomes visible.
     */
    protected void onStart() {
	DebugLogger.D5(logname, "onStart called");
	super.onStart();
	showBGNotification(false);
    }

    protected void onStop() {
	DebugLogger.D5(logname, "onStop called");
	super.onStop();
	// Shown when the activity is no longer visible, if android/show_background_notification allows
	// it (default true).
	showBGNotification(Config.getBool("android", "show_background_notification", true));

    }

    /**
     * @algorithm Process the supplied intent.
     * @param intent
     *            The intent to process
     */
    protected boolean processIntent(Intent intent) {
	DebugLogger.D3(logname, String.format("processIntent: %s, flags = %d, extras = %s", intent.toString(), intent.getFlags(), intent
		.getExtras()));
	boolean ret = false;
	for (IIntentProcesser p : mIntentProcessers)
	    if (p.matchesIntent(intent) && p.processIntent(intent)) {
		ret = true;
		break;
	    }
	if (intent.getBooleanExtra(INTENT_STARTLOCKS, false)) {
	    new Thread("INTENT_STARTLOCKS") {
		public void run() {
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e) {
			return;
		    }
		    runOnUiThread(new Runnable() {
			public void run() {
			    DebugLogger.D5("IgoActivity", "executing INTENT_STARTLOCKS");
			    KeyguardManager km = (KeyguardManager) Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
			    km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
				public void onKeyguardExitResult(boolean success) {
				    DebugLogger.D4("IgoActivity", "onKeyguardExitResult: success = " + success);
				}
			    });
			    ResumeHandler.INSTANCE.retest(1000);
			}
		    });
		}
	    }.start();
	}
	DebugLogger.D3(logname, String.format("processIntent success: %b", ret));
	return ret;
    }

    @Deprecated
    protected final void registerCommonReceivers() {
	Application.anApplication.registerCommonReceivers();
    }

    @Deprecated
    public final void registerFunctorCollection(IFunctorCollection functorCollection) {
	Application.anApplication.registerFunctorCollection(functorCollection);
    }

    @Deprecated
    public final void registerObserver(IObserver observer) {
	Application.anApplication.registerObserver(observer);
    }

    public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener onActivityDestroyedListener) {
	mOnDestroyedListeners.add(onActivityDestroyedListener);
    }

    public final void registerOnActivityRecreatedListener(OnActivityRecreatedListener listener) {
	mOnRecreatedListeners.add(listener);
    }

    @Deprecated
    public final void registerReceiver(IReceiver receiver) {
	Application.anApplication.registerReceiver(receiver);
    }

    /**
     * unlock app's orientation
     */
    public synchronized void releaseFixedOrientation() {
	if (!mFixedOrientation) {
	    mOrientationLocked = false;
	    requestOrientation(mRequestedOrientation);
	}
    }

    /**
     * request orientation, which will be used on next orientation unlocking
     */
    public synchronized void requestOrientation(int orientation) {
	if (!mFixedOrientation) {
	    if (orientation >= -1 && orientation <= 10) {
		mRequestedOrientation = orientation;
		if (!mOrientationLocked) {
		    setRequestedOrientation(orientation);
		    ServerRunner.setOrientation(getResources().getConfiguration().orientation);
		}
	    } else
		DebugLogger.D1(logname, "", new IllegalArgumentException(String.format("orientation value: %d is out of range", orientation)));
	}
    }

    /**
     * The view is detached from any earlier parent because a view can belong to only one parent.
     * Non-zero rawdisplay/screen_x and screen_y, for example 480 and 800, give the map a fixed
     * 480x800 box inside a LinearLayout.
     */
    protected final void setMapViewAsContentView() {
	runOnUiThread(new Runnable() {
	    public void run() {
		IMapView mapview = Application.anApplication.createMapView();
		View view = mapview.asView();
		// remove from previous parent
		ViewParent viewparent = view.getParent();
		if ((viewparent != null) && (viewparent instanceof ViewGroup))
		    ((ViewGroup) viewparent).removeView(view);
		int size_x = Config.getInt("rawdisplay", "screen_x", 0);
		int size_y = Config.getInt("rawdisplay", "screen_y", 0);
		if (size_x != 0 && size_y != 0) {
		    DebugLogger.D2(logname,
			    "Overriding screen resolution using a linear layout: [ " + size_x + " x " + size_y + " ]");
		    LinearLayout l = new LinearLayout(getApplicationContext());
		    l.addView(view, new ViewGroup.LayoutParams(size_x, size_y));
		    setContentView(l);
		} else {
		    setContentView(view);
		}
		mapview.getCommonInterface().requestFocus();
	    }
	});
    }

    /**
     * index is the item's position, and any non-zero int counts as true; an index past the end
     * makes getItem throw on the UI thread.
     */
    public void setOptionsMenuItemProperties(final int index, final int enabled, final int visible) {
	runOnUiThread(new Runnable() {
	    public void run() {
		if (mMenu == null)
		    DebugLogger.D2(logname, "setOptionsMenuItemProperties before mMenu was initialized.");
		else {
		    MenuItem item = mMenu.getItem(index);
		    item.setVisible(visible == 0 ? false : true);
		    item.setEnabled(enabled == 0 ? false : true);
		}
	    }
	});
    }

    public void setTitleBarText(String text) {
	this.setTitle(text);
    }

    private ProgressDialog progressDialog = null;

    /**
     * Does nothing when the engine is already running. The dialog cannot be cancelled and closes
     * only through hideLoadAnimation.
     */
    protected void showLoadAnimation() {
	if (ServerRunner.isEngineRunning())
	    return;
	progressDialog = new ProgressDialog(this);
	String msg = getResources().getString(
		Application.sentinelMatch(getResources()) ? R.string.loading_motonav : R.string.installing_motonav);
	DebugLogger.D5("IgoActivity", "showLoadAnimation: " + msg);
	progressDialog.setMessage(msg);
	progressDialog.setIndeterminate(true);
	progressDialog.setCancelable(false);
	progressDialog.setOwnerActivity(this);
	progressDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
	progressDialog.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	progressDialog.show();
    }

    public void showOptionsMenu() {
	runOnUiThread(new Runnable() {
	    public void run() {
		openOptionsMenu();
	    }
	});
    }

    /**
     * Steps run in order on a new thread. If loading fails, it reports failure and exits. If it
     * succeeds, it marks native code loaded, binds the service and starts the server. It then may
     * set a default location, sends the orientation, handles a pending intent, sets up audio and
     * installs the map view.
     */
    protected void startLoaderThread() {
	new Thread("LoaderThread") {

	    public void run() {
		if (Config.is_synctool) {
		    // On Android a positive thread priority is a lower scheduling priority.
		    if (Config.getBool("generic_synctool", "low_priority_loader_thread", false))
			android.os.Process.setThreadPriority(9);
		}

		Application.logBuild();
		Application.getTTSSpeaker().create();
		NNG.reInit();
		if (!Application.NNG_FullyLoaded) {
		    onLoadingFinished(false);
		    DebugLogger.D1(logname, "! NNG_FullyLoaded", new Exception("error loading NNG"));
		    Application.exit(true);
		} else {
		    ResumeHandler.INSTANCE.nativeLoaded();
		    DebugLogger.D5("IgoActivity", "onCreate:300.100");
		    DebugLogger.D5("IgoActivity", "onCreate:300.200");
		    serviceRunner.bindMainService(true);
		    DebugLogger.D5("IgoActivity", "onCreate:300.300");
		    ServerRunner.startServerAfterMediaScan(false);
		    DebugLogger.D5("IgoActivity", "onCreate:300.400");
		    if (Config.useDefaultLocation()) {
			DebugLogger.D5("IgoActivity", "onCreate:300.410");
			// The location has no provider name; only latitude and longitude from the
			// configuration are set.
			Location defaultLocation = new Location((String) null);
			defaultLocation.setLatitude(Config.default_latitude);
			defaultLocation.setLongitude(Config.default_longitude);
			ServerRunner.onLocationChanged(defaultLocation);
		    }
		    DebugLogger.D5("IgoActivity", "onCreate:300.500");
		    ServerRunner.setOrientation(getResources().getConfiguration().orientation);
		    DebugLogger.D5("IgoActivity", "onCreate:300.600");
		    synchronized (mIntentLock) {
			// onNewIntent marks every intent it stores as handled, so in practice only a launch
			// intent that never passed through onNewIntent gets processed here.
			final Intent intent = mLatestReceivedIntent == null ? getIntent() : mLatestReceivedIntent;
			final boolean intentHandled = intent != null && intent.getBooleanExtra(INTENT_HANDLED, false);
			DebugLogger.D3(logname, String.format(
				"StartloaderThread intent check: action = %s, handled = %b, flags = %d", intent.getAction(), intentHandled,
				intent.getFlags()));
			if (intent != null && !intentHandled && !processIntent(intent))
			    DebugLogger.D5("IgoActivity", "onCreate:300.610");
		    }

		    DebugLogger.D5("IgoActivity", "onCreate:300.700");
		    AudioManager audioMgr = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
		    Application.setupAudioPath(audioMgr);
		    DebugLogger.D5("IgoActivity", "onCreate:300.800");
		    setMapViewAsContentView();
		}
	    }
	}.start();
    }

    /**
     * Replaces the placeholder with both reported size pairs, for example "[800x480] [480x800]",
     * then throws on the UI thread so the crash report carries the reason.
     */
    public void throwShutdownReasonException(final String reason) {
	DebugLogger.D2(logname, "Throwing RuntimeException to include shoutdown reason into crash report.");
	final Application.ScreenSizes sizes = Application.anApplication.getScreenSizes();
	final String extendedReason = reason.replace("<resolutionnotsupported>",
		String.format("<Resolution not supported: [%dx%d] [%dx%d]>", sizes.mSize_x, sizes.mSize_y, sizes.mSize_x2, sizes.mSize_y2));
	runOnUiThread(new Runnable() {
	    public void run() {
		throw new RuntimeException(extendedReason);
	    }
	});
    }

    /**
     * Same check and action as goToBackground; it is registered under a separate functor name.
     */
    public void uiMoveTaskToBack() {
	DebugLogger.D5("IgoActivity", "uiMoveTaskToBack");
	if (Config.getBool("android", "register_functors", true))
	    moveTaskToBack(true);
    }

    @Deprecated
    public final void unregisterObservers(boolean aSoftlyRemove) {
	Application.anApplication.unregisterObservers(aSoftlyRemove);
    }

    @Deprecated
    public final void unregisterReceivers(boolean aSoftlyRemove) {
	Application.anApplication.unregisterReceivers(aSoftlyRemove);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	IActivityResultHandler handler = mActivityResultHandlers.get(Integer.valueOf(requestCode));
	if (handler != null)
	    handler.handleActivityResult(resultCode, data);
    }

    /**
     * Guards against running the teardown twice: once through the direct call from a newer
     * onCreate and once through the platform.
     */
    private boolean destroyed = false;

    @Override
    protected void onDestroy() {
	DebugLogger.D5("IgoActivity", "onDestroy");
	if (destroyed) {
	    DebugLogger.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
	    super.onDestroy();
	    return;
	} else
	    destroyed = true;
	for (Object object : mStuckWaiters) {
	    DebugLogger.D4(logname, "onDestroy: releasing stuck dialog box");
	    synchronized (object) {
		object.notify();
	    }
	    DebugLogger.D5(logname, "onDestroy: released  stuck dialog box");
	}
	hideLoadAnimation();
	ResumeHandler.INSTANCE.stop();
	for (OnActivityDestroyedListener listener : mOnDestroyedListeners) {
	    listener.onActivityDestroyed(this);
	}
	mOnDestroyedListeners.clear();
	unregisterReceivers(true);
	unregisterObservers(true);
	showBGNotification(false);
	Application.setIgoActivity(null);
	if (Config.destroy_with_activity) {
	    Application.anApplication.unregisterFunctorCollections();
	    LocationListenerImpl.stopGpsLogPlayer();
	    LocationListenerImpl.setLocationListenerBody(false);
	    NmeaListenerImpl.setNmeaListenerBody(false);
	    ServerRunner.setGpsListener(false);
	    Application.getTTSSpeaker().destroy();
	}

	// A locale change is treated like finishing and forces exitOnDestroy.
	boolean localeHasBeenChanged = Application.localeHasBeenChanged();
	DebugLogger.D5("IgoActivity", "onDestroy:100 isFinishing: " + isFinishing() + " localeHasBeenChanged=" + localeHasBeenChanged
		+ "");
	if (isFinishing() || localeHasBeenChanged) {
	    DebugLogger.D5("IgoActivity", "onDestroy:200");
	    if (localeHasBeenChanged)
		Application.exitOnDestroy = true;
	    // exitOnDestroy plus destroy_with_activity stops the server and unbinds with true.
	    // exitOnDestroy without it unbinds with false, and so does the case with neither. With
	    // destroy_with_activity set but no exit, nothing is unbound.
	    if ((Application.exitOnDestroy)) {
		if (Config.destroy_with_activity) {
		    DebugLogger.D5("IgoActivity", "onDestroy:300");
		    ServerRunner.stopServer();
		    DebugLogger.D5("IgoActivity", "onDestroy:400");
		    serviceRunner.unbindMainService(true);
		    DebugLogger.D5("IgoActivity", "onDestroy:500");
		    if (Config.def_wait_for_engine_shutdown) {
			ServerRunner.waitForWait(-1L);
		    } else if (!ServerRunner.isEngineStopping())
			DebugLogger.D2(logname, "onDestroy: not waiting for, but expecting shutdown!");
		} else
		    serviceRunner.unbindMainService(false);
	    } else if (!Config.destroy_with_activity)
		serviceRunner.unbindMainService(false);

	    DebugLogger.D5("IgoActivity", "onDestroy:600");
	    super.onDestroy();
	    DebugLogger.D5("IgoActivity", "onDestroy:700");
	    // The process ends only when mNoSystemExit is false, android/callSystemExit allows it and
	    // exitOnDestroy is set.
	    if (!mNoSystemExit)
		if (Config.getBool("android", "callSystemExit", Config.def_callSystemExit))
		    if (Application.exitOnDestroy) {
			DebugLogger.D5("IgoActivity", "Calling System.exit(0)");
			System.exit(0);
		    }
	    INSTANCE = null;
	} else {
	    // For example, the activity is being recreated rather than finished: only the service
	    // binding is released, and the engine is left running.
	    DebugLogger.D5("IgoActivity", "onDestroy, but not finishing");
	    serviceRunner.unbindMainService(false);
	    super.onDestroy();
	    INSTANCE = null;
	}
    }

    /**
     * Always keeps the newest menu; a repeated call also runs the hook so a subclass can refill
     * it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
	if (mMenu == null)
	    mMenu = menu;
	else {
	    mMenu = menu;
	    DebugLogger.D2(logname, "onCreateOptionsMenu() is called again! Using new Menu object.");
	    onMultipleCreateOptionsMenu(mMenu);
	}
	return true;
    }

    /**
     * A copy-on-write set lets onDestroy iterate over it while MessageBox callers on other threads
     * add and remove entries, without a ConcurrentModificationException.
     */
    private Set<Object> mStuckWaiters = new CopyOnWriteArraySet<Object>();

}
