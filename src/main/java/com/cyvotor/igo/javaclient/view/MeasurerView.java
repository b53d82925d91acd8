package com.cyvotor.igo.javaclient.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ScreenMeasurerActivity;

/**
 * Implements a "view" which measures current screen size for different orientations, restarting the application as a result.
 * NOTE: this class saves window sizes to preferences in Android, and reuses them as long as the OS version is unchanged.
 */
public class MeasurerView extends View{
	
	private static final String	SETTING_NAME = "screenSizes";
	private static final String	SETTING_OS_VERSION = "OSVersion";
	private static final String	SETTING_LANDSCAPE_WIDTH = "landscapeWidth";
	private static final String	SETTING_LANDSCAPE_HEIGHT = "landscapeHeight";
	private static final String	SETTING_PORTRAIT_WIDTH = "portraitWidth";
	private static final String	SETTING_PORTRAIT_HEIGHT = "portraitHeight";
	
	private Activity		mStarterActivity = null;
	private static Point	landscapeSize = null;
	private static Point	portraitSize = null;
	
	public MeasurerView( Activity activity ){
		super( activity );
		mStarterActivity = activity;
	}
	
	/**
	 * Returns false only when it has finished the caller to launch the measuring activity; the
	 * caller should then stop its own startup.
	 */
	public static boolean detectScreenSizes( Activity starterActivity ){
		if(Config.getString( "rawdisplay", "screen_xy", "" ).equalsIgnoreCase( "detect" )== false )
			return true;

		// Static sizes survive inside the process, so a second call after measuring neither reads
		// preferences nor relaunches.
		if( landscapeSize == null || portraitSize == null ){
			if( tryLoadResolutions( starterActivity ) == false ){
				Intent screenMeasureIntent = new Intent( starterActivity, ScreenMeasurerActivity.class );
				screenMeasureIntent.putExtra( ScreenMeasurerActivity.INTENT_PARAM_FULLSCREEN, Config.fullscreen );
				starterActivity.startActivity( screenMeasureIntent );
				starterActivity.finish();
				return false;
			}
		}
		return true;
	}
	
	public static Point getLandscapeSize(){
		return landscapeSize;
	}
	
	public static Point getPortraitSize(){
		return portraitSize;
	}

	private void saveResolutions(){
		SharedPreferences.Editor settings = mStarterActivity.getSharedPreferences( SETTING_NAME, Context.MODE_PRIVATE ).edit();
		// The incremental build string keys the cache, so any OS update forces a fresh
		// measurement.
		settings.putString( SETTING_OS_VERSION, Build.VERSION.INCREMENTAL );
		settings.putInt( SETTING_LANDSCAPE_WIDTH, landscapeSize.x );
		settings.putInt( SETTING_LANDSCAPE_HEIGHT, landscapeSize.y );
		settings.putInt( SETTING_PORTRAIT_WIDTH, portraitSize.x );
		settings.putInt( SETTING_PORTRAIT_HEIGHT, portraitSize.y );
		settings.commit();
	}
	
	private static boolean tryLoadResolutions( Activity starterActivity ){
		SharedPreferences settings = starterActivity.getSharedPreferences( SETTING_NAME, Context.MODE_PRIVATE );
		String OSVersion = settings.getString( SETTING_OS_VERSION, "" );
		int landW = settings.getInt( SETTING_LANDSCAPE_WIDTH, 0 );
		int landH = settings.getInt( SETTING_LANDSCAPE_HEIGHT, 0 );
		int portW = settings.getInt( SETTING_PORTRAIT_WIDTH, 0 );
		int portH = settings.getInt( SETTING_PORTRAIT_HEIGHT, 0 );
		// Zero is the preference default, so any zero means the sizes were never saved and the
		// cache is treated as missing.
		if( landW != 0 && landH != 0 && portW != 0 && portH != 0 ){
			if( OSVersion.equals( Build.VERSION.INCREMENTAL ) ){
				landscapeSize = new Point( landW, landH );
				portraitSize = new Point( portW, portH );
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
		// The entire purpose of this is to measure our canvas on screen.
		// We request the other orientation, or restart the program
		// once we have determined our measurements
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		
		if( mStarterActivity == null ) // The restart has already been issued, nothing left to do
		{
			return;
		}
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// A square screen counts as landscape.
		boolean portrait = w < h;
		if( portrait ){
			if( portraitSize == null ){
				portraitSize = new Point( w, h );
				Log.d( "MeasurerView", "portraitSize: " + w + "x" + h );
				if( landscapeSize == null )
				{
					// Switching orientation triggers another measure pass in the new orientation,
					// which fills the other size.
					mStarterActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					return;
				}
			}
		}else{
			if( landscapeSize == null ){
				landscapeSize = new Point( w, h );
				Log.d( "MeasurerView", "landscapeSize: " + w + "x" + h );
				if( portraitSize == null ){
					mStarterActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					return;
				}
			}
		}
		// Reached with one size still null when another pass in the first orientation comes
		// before the requested orientation took effect: the pass in the other one fills it.
		if( landscapeSize == null )
			return;
		if( portraitSize == null )
			return;
		saveResolutions();
		// We have now measured both landscape and portrait, restart the app
		Intent restartActivityIntent;
		PackageManager pm = mStarterActivity.getPackageManager();
		// Relaunches the app through its own launcher entry so startup reruns with both sizes now
		// known.
		restartActivityIntent = pm.getLaunchIntentForPackage( getContext().getPackageName() );
		restartActivityIntent.addCategory( Intent.CATEGORY_LAUNCHER );
		restartActivityIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		mStarterActivity.startActivity( restartActivityIntent );
		mStarterActivity.finish();		
		// onMeasure can run again before the activity is gone; clearing the field makes later
		// passes return at the null check.
		mStarterActivity = null; // just in case this function gets called again, we have already issued the new activity
	}
}
