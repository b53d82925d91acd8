/*
 * Sends the app to the background when an intent carries the boolean extra "isBootOnBackground".
 * It does this at most once per instance. If no activity is available yet, mHandled stays false so
 * a later matching intent can try again.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;

public class BackgroundStartProcesser implements IIntentProcesser {
	private static final String logname = "BackgroundStartProcesser";
	private boolean mHandled = false;
	
	@Override
	public boolean matchesIntent(Intent i) {
		return i.getBooleanExtra("isBootOnBackground", false);
	}
	
	@Override
	public boolean processIntent(Intent i) {
		if (matchesIntent(i)) {
			if (!mHandled) {
				IgoActivity igoa = Application.getIgoActivity();
				if (igoa != null) {
					igoa.moveTaskToBack(true);
					mHandled = true;
					return true;
				}
			}
		}
		return false;
	}
}
