package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Asks for the SD card. While it is open, Application knows it, and Application.checkForSDCard
 * finishes it when the card is back; opening it also posts the missing-card notification.
 * Dismissing that notification opens it with the CLEAR action, which only records the dismissal.
 */
public class InsertSDCard extends Activity {
	private static final String logname = "InsertSDCard";

	public static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT";
	public static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.InsertSDCard.CLEAR";

	public static void show() {
		DebugLogger.D4(logname, "show");
		Intent intent = new Intent(ACTION_DEFAULT);
		intent.setPackage(Application.anApplication.getPackageName());
		// Started from the application context, which has no task of its own, so the activity
		// needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.anApplication.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The CLEAR action shows nothing and does not register this activity with Application.
		if (ACTION_CLEAR.equals(getIntent().getAction())) {
			DebugLogger.D4(logname, "notification cleared");
			Application.setSDNotificationCleared(true);
			finish();
			return;
		}
		Application.setInsertSDCard(this);
		TextView text = new TextView(this);
		text.setText(R.string.sdcard_missing);
		setContentView(text);
		Application.checkForSDCard(true);
	}

	@Override
	protected void onDestroy() {
		// Cleared only if this is still the registered one; a newer instance may already have
		// taken its place.
		if (Application.getInsertSDCard() == this)
			Application.setInsertSDCard(null);
		super.onDestroy();
	}
}
