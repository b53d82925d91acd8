package com.cyvotor.igo.javaclient.googleplay;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpansionFileHelpers implements IFunctorCollection
{
	private static final String logname = "ExpansionFileHelpers";
	
	private static ArrayList<Integer> getAvailableExpansionVersions(Context context, boolean main)
	{
		String path = Helpers.getSaveFilePath(context);
		File saveDir = new File(path);
		File[] allFiles = saveDir.listFiles();
		if (allFiles == null)
			return new ArrayList<Integer>();
		Pattern name_regex =
			Pattern.compile( "^" + (main ? "main" : "patch") + "\\.(\\d+)\\." + context.getPackageName() + ".obb$" );
		ArrayList<Integer> xpVersions = new ArrayList<Integer>( allFiles.length );
		
		for ( File f : allFiles )
		{
			if ( f.isFile() )
			{
				Matcher matcher = name_regex.matcher( f.getName() );
				if ( matcher.matches() )
					xpVersions.add( Integer.parseInt( matcher.group( 1 ) ) );
			}
		}
		
		// Sorted ascending so the binary search works and the last entry is the highest version.
		Collections.sort( xpVersions );
		return xpVersions;
	}
	
	private static String getExpansionFileName(Context context, boolean main)
	{
		int xVersion = main ? Config.play_main_exp_version : Config.play_patch_exp_version;
		
		// A configured nonzero version always wins; zero means pick one from the files on disk.
		if ( xVersion == 0 )
		{
			int apk_version = getVersionCode( context );
			
			ArrayList<Integer> availables = getAvailableExpansionVersions( context, main );
			
			// If the APK's own version is on disk, or nothing is on disk, the APK version is used;
			// otherwise the highest found version is used. Example: APK 12, files 9 and 10 give
			// 10; files 9 and 12 give 12.
			if ( !availables.isEmpty() && Collections.binarySearch( availables, apk_version ) < 0 )
			{
				xVersion = availables.get( availables.size() - 1 );
			}
			else
			{
				if ( availables.isEmpty() )
					DebugLogger.D3( logname, "No version found for "+(main ? "main" : "patch")+" apk expansion, trying " + apk_version );
				xVersion = apk_version;
			}
		}
		
		// The name is built even when no such file exists, so callers get a path that may not be
		// present.
		return Helpers.generateSaveFileName( context,
			Helpers.getExpansionAPKFileName( context, main, xVersion )
			);
	}
	
	/**
	 * Calculates the name of the main APK expansion file using the Google Play downloader helpers.
	 * @param context:
	 *        The application's activity.
	 * @return full path of the main expansion file
	 */
	public static String getMainExpansionFileNameInternal(Context context)
	{
		String name = getExpansionFileName( context, true );
		DebugLogger.D3( logname, "getMainExpansionFileName: " + name );
		return name;
	}
	
	/**
	 * Calculates the name of the patch APK expansion file using the Google Play downloader helpers.
	 * @param context:
	 * 		  The application's activity.
	 * @return full path of the patch expansion file
	 */
	public static String getPatchExpansionFileNameInternal(Context context)
	{
		String name = getExpansionFileName( context, false );
		DebugLogger.D3( logname, "getPatchExpansionFileName: " + name );
		return name;
	}

	/**
	 * Gets the running package version and returns it.
	 * @param context
	 * @return Running APK version or 0, if an exception takes place.
	 */
	public static int getVersionCode(Context context)
	{
		// Stays 0 if the package lookup fails, which then becomes the fallback version in
		// getExpansionFileName.
		int version_code = 0;		
		try
		{
			version_code = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}
		return version_code;
	}
	
	public String getMainExpansionFileName()
	{
		// Uses the current activity as context; that activity must exist when the functor runs.
		return getMainExpansionFileNameInternal( Application.getIgoActivity() );
	}

	public String getPatchExpansionFileName()
	{
		return getPatchExpansionFileNameInternal( Application.getIgoActivity() );
	}
	
	@Override
	public void registerFunctors()
	{
		AndroidGo andgo = AndroidGo.getInstance();
		andgo.registerFunctor( "android.googleplay.get_main_exp_filename", this, "getMainExpansionFileName" );
		andgo.registerFunctor( "android.googleplay.get_patch_exp_filename", this, "getPatchExpansionFileName" );
	}
}
