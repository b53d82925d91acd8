package com.cyvotor.igo.javaclient.functors;

import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Keeps the raw contact inserted before the contact editor was opened (that insert is not in this
 * source), so EditContactResultHandler can delete it or keep it.
 */
public class MailSmsContacts
{
	private static final String logname = "MailSmsContacts";
	/* the raw contact inserted before the editor was opened */
	private Uri mRecentlyInserted = null;

	public void deleteRecentlyInserted()
	{
		if ( mRecentlyInserted != null )
		{
			DebugLogger.D3( logname, "deleting the recently inserted contact: " + mRecentlyInserted );
			Application.anApplication.getContentResolver().delete( mRecentlyInserted, null, null );
			mRecentlyInserted = null;
		}
	}

	public void resetRecentlyInserted()
	{
		mRecentlyInserted = null;
	}
}
