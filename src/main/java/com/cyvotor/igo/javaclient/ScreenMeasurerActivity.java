package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.view.MeasurerView;

/**
 * ScreenMeasurerActivity needs to create a MeasurerView class for the screen size to be measured.
 */
public class ScreenMeasurerActivity extends Activity {

    /**
      * defines the name of boolean intent parameter
      * that correspond with fullscreen preference
      */
    public final static String INTENT_PARAM_FULLSCREEN = "fullScreen";


    /**
     * Create an activity that measures the screen, unless both sizes are already known.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

		// Once both orientations have been measured, the activity finishes without setting any
		// content.
		if (MeasurerView.getLandscapeSize() != null && MeasurerView.getPortraitSize() != null) {
			// Nothing left to measure.
			finish();
		} else {


                Display display = getWindowManager().getDefaultDisplay();

                // width < height means the screen is in portrait now, so landscape is requested. A
                // square screen requests portrait.
                int width = display.getWidth();   // deprecated
                int height = display.getHeight(); // deprecated

                // Switch to the other orientation to measure it.
               	if (width < height)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // The fullscreen flag is set before setContentView, so the measured view gets the
                // fullscreen window size.
                if (getIntent().getBooleanExtra(INTENT_PARAM_FULLSCREEN, false))
                    getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView( new MeasurerView(this) );
        }
    }
}
