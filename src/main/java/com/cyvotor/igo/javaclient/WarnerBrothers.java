package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The alert screen opened by Application.alert: the EXTRA_TEXT message and up to three buttons
 * (Button1..3, NofUserButtons of them; an OK button when there are none). A press broadcasts the
 * "Intent" extra's action, when given, with ClientId and the 1-based Button, and closes the
 * screen. A positive Timeout (ms) closes it without a press.
 */
public class WarnerBrothers extends Activity {
	private static final String logname = "WarnerBrothers";

	private final Handler mHandler = new Handler();
	private final Runnable mTimeout = new Runnable() {
		public void run() {
			DebugLogger.D4(logname, "timeout");
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
		layout.addView(text);
		int buttons = intent.getIntExtra("NofUserButtons", 0);
		// Always at least one button. NofUserButtons 0 shows a single OK button; 2 shows Button1
		// and Button2.
		for (int i = 1; i <= Math.max(buttons, 1); i++) {
			// Copied per pass so each listener reports its own 1-based number.
			final int button = i;
			Button b = new Button(this);
			b.setText(buttons == 0 ? getString(android.R.string.ok) : intent.getStringExtra("Button" + i));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pressed(intent, button);
				}
			});
			layout.addView(b);
		}
		setContentView(layout);
		int timeout = intent.getIntExtra("Timeout", 0);
		// A Timeout of zero or less keeps the screen open until a press.
		if (timeout > 0)
			mHandler.postDelayed(mTimeout, timeout);
	}

	private void pressed(Intent intent, int button) {
		DebugLogger.D4(logname, "button " + button);
		String action = intent.getStringExtra("Intent");
		if (action != null) {
			Intent pressed = new Intent(action);
			pressed.putExtra("ClientId", intent.getIntExtra("ClientId", 0));
			pressed.putExtra("Button", button);
			// Only holders of MSGBOX_PERMISSION receive the press.
			sendBroadcast(pressed, SLAPIService.MSGBOX_PERMISSION);
		}
		// Closes whether or not an action was given.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending timeout so it does not run after the screen is gone.
		mHandler.removeCallbacks(mTimeout);
		super.onDestroy();
	}
}
