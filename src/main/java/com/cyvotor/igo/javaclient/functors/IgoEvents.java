/*
 * Handles an exit request that arrives under "android.on_exit_pressed" by logging it and calling
 * Application.exit with true.
 */
package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IgoEvents implements IFunctorCollection 
{
	private static final String logname = "IgoEvents";

	
	public void onExitPressed()
	{
		DebugLogger.D5( logname, "onExitPressed" );
		Application.exit( true );
	}
	
	
	@Override
	public void registerFunctors() 
	{
		AndroidGo andgo = AndroidGo.getInstance();
		andgo.registerFunctor( "android.on_exit_pressed", this, "onExitPressed" );
	}

}
