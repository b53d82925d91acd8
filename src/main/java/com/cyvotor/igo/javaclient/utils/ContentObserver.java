/*
 * Wraps the platform ContentObserver around one URI and the given context's resolver, both fixed
 * at construction. register and unregister are synchronized and guarded by the registered flag, so
 * repeated calls are no-ops. Self notifications are refused, and the one-argument onChange passes
 * a null URI to the two-argument form that subclasses override.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

/**
 * MY ContentObserver wraps around system ContentObserver
 *
 */
public abstract class ContentObserver extends android.database.ContentObserver {
	private ContentResolver content_resolver;
	private Uri content_uri;
	private boolean registered;
	
	public ContentObserver(Context context, Handler handler, Uri uri) {
		super(handler);
		content_resolver = context.getContentResolver();
		content_uri = uri;
		registered = false;
	}
	
	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	public synchronized void register() {
		if(!registered) {
			// The false argument means changes to descendant URIs are not reported.
			content_resolver.registerContentObserver(content_uri, false, this);
			registered = true;
		}
	}
	
	public synchronized void unregister() {
		if(registered) {
			content_resolver.unregisterContentObserver(this);
			registered = false;
		}
	}
	
	@Override
	public void onChange(boolean selfChange) {
		onChange(selfChange, null);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// subclasses override to react to changes
	}
}
