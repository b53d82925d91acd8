package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

public interface IIntentProcesser {
	/**
	 * Tells whether this processer takes the intent; processIntent then handles it and returns its
	 * own result.
	 */
	boolean matchesIntent(Intent intent);

	boolean processIntent(Intent intent);
}
