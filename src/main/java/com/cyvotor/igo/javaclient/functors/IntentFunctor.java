/*
 * Turns string arguments into Android intents and sends them through the Context given to the
 * constructor. An action string becomes a broadcast or an activity start, and a flattened
 * component name starts a launcher activity. Four keys are registered with AndroidGo, and two of
 * them map to startActivity.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IntentFunctor implements IFunctorCollection
{
	private final static String logname = "IntentFunctor";
	private Context mContext;
	
	public IntentFunctor(final Context context) 
	{
		mContext = context;
	}
	
	@Override
	public void registerFunctors() 
	{
		AndroidGo andgo = AndroidGo.getInstance();
		andgo.registerFunctor("android.intent.send_broadcast", this, "sendBroadcast");
		andgo.registerFunctor("android.intent.start_action", this, "startAction");
		andgo.registerFunctor("android.intent.start_activity", this, "startActivity");
		// This second key leads to the same startActivity method as
		// "android.intent.start_activity".
		andgo.registerFunctor("android.simple_start_intent", this, "startActivity");
		DebugLogger.D3(logname, "android.simple_start_intent registered");
	}
	
	public void sendBroadcast( final String action )
	{
		DebugLogger.D3(logname, "sendBroadcast sent "+action);
		Intent broadcast = new Intent(action);
		mContext.sendBroadcast(broadcast);
	}
	
	public void startAction( final String action )
	{
		DebugLogger.D3(logname, "startAction started: "+action);
		Intent startaction = new Intent(action);
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed when mContext is not an activity, such as
		// an application context.
		startaction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(startaction);
	}
	
	public void startActivity( final String componentName )
	{
		DebugLogger.D3(logname, "startActivity started: "+componentName);
		Intent startactivity = new Intent( Intent.ACTION_MAIN );
		startactivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startactivity.addCategory( Intent.CATEGORY_LAUNCHER );
		// unflattenFromString expects "package/class", so "com.a.b/.Main" expands the leading dot
		// to "com.a.b.Main". A string with no slash yields a null component.
		startactivity.setComponent( ComponentName.unflattenFromString( componentName) );
		mContext.startActivity(startactivity);
	}
}
