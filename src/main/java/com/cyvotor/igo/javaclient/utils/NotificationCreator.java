package com.cyvotor.igo.javaclient.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds a plain notification that opens intent when tapped. The shorter form stamps it with the
 * current time.
 */
public class NotificationCreator {

	public static Notification create(Context context, String title, String text, int icon, PendingIntent intent) {
		return create(context, title, text, icon, intent, System.currentTimeMillis());
	}

	public static Notification create(Context context, String title, String text, int icon, PendingIntent intent, long when) {
		return new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent)
				.setWhen(when)
				.build();
	}
}
