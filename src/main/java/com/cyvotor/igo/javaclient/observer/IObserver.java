package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;

public interface IObserver {
	void registerContentObserver(ContentResolver resolver);

	void unregisterContentObserver(ContentResolver resolver);
}
