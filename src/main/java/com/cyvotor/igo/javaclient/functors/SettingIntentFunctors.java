/*
 * Opens Android settings screens and reads the Wi-Fi hotspot state for callers that use three
 * AndroidGo keys. Every method gets the current activity through Application.getIgoActivity. The
 * hotspot state is read by reflection on WifiManager, and any caught reflection failure is logged
 * and replaced by a fixed fallback value.
 */
package com.cyvotor.igo.javaclient.functors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingIntentFunctors implements IFunctorCollection
{

	private static final String logname = "SettingIntentFunctors";

	
	public SettingIntentFunctors()
	{
		
	}
	
	/**
	 * Reads the access point state through the hidden WifiManager.getWifiApState method.
	 * @return  the state reported by WifiManager, or 11 if it cannot be read
	 */
	public int getWifiApState()
	{
		try 
		{
			Activity activity = Application.getIgoActivity();
			WifiManager wifi =  (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			// getDeclaredMethod searches only the runtime class of the service object, so a
			// platform where that class lacks the method throws NoSuchMethodException and ends at
			// the fallback.
			Method method = wifi.getClass().getDeclaredMethod("getWifiApState");
			// setAccessible lets the call go ahead even when the method is not public.
			method.setAccessible(true);
			// Passing a null argument array calls the no-argument method, and the boxed Integer
			// result is unboxed into actualState.
			int actualState = (Integer) method.invoke(wifi, (Object[]) null);
            DebugLogger.D3(logname, "Wifi access point state is: "+actualState);
            return actualState;
		}
		catch (NoSuchMethodException e)
		{
			DebugLogger.D2(logname, "Unable to get wifi accesspoint state: "+e.getMessage());
		}
		catch (IllegalAccessException e) 
		{
			DebugLogger.D2(logname, "Unable to get wifi accesspoint state: "+e.getMessage());
		}
		catch (InvocationTargetException e) 
		{
			DebugLogger.D2(logname, "Unable to get wifi accesspoint state: "+e.getMessage());
		}
		// Reached only after one of the three caught exceptions, so 11 is returned instead of a
		// state read from the system.
		return 11;
	}
	
	@Override
	public void registerFunctors() 
	{
		AndroidGo andgo = AndroidGo.getInstance();
		andgo.registerFunctor("android.showAndroidSettings", this, "showAndroidSettings");
		andgo.registerFunctor("android.showAndroidTetherSettings", this, "showAndroidTetherSettings");
		andgo.registerFunctor("android.getWifiApState", this, "getWifiApState");
	}
	
	public void showAndroidSettings()
	{
		Activity activity = Application.getIgoActivity();
		DebugLogger.D3(logname, "Opening settings intent");
		activity.startActivity( new Intent(Settings.ACTION_SETTINGS) );
	}
	
	public void showAndroidTetherSettings()
	{
		DebugLogger.D3(logname, "Opening tether settings intent");
		Intent tetherSettings = new Intent();
		Activity activity = Application.getIgoActivity();
		// Targets the settings app's TetherSettings class by explicit package and class name
		// instead of an action, so startActivity throws ActivityNotFoundException if that class is
		// absent.
		tetherSettings.setClassName("com.android.settings", "com.android.settings.TetherSettings");
		activity.startActivity(tetherSettings);
	}	
}
