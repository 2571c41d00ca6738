/*
 * Shows a failure message on its own full-screen activity: start() logs the message, passes it in
 * the launching intent and finishes the caller, and onCreate() reads it back from that intent into
 * the layout's text view.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;

/**
 * Full-screen error screen showing one message; it takes the place of the screen that failed.
 */
public class ErrorActivity extends Activity {

	private static final String EXTRA_MESSAGE = "message";

	public static void start(Activity activity, String message) {
		TMLog.ed(ErrorActivity.class, "start");
		TMLog.e(ErrorActivity.class, message);
		Intent intent = new Intent(activity, ErrorActivity.class);
		intent.putExtra(EXTRA_MESSAGE, message);
		activity.startActivity(intent);
		// Finishing the caller removes the failed screen from the back stack, so Back leaves the
		// error screen instead of returning to it.
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.foundation_error);
		TextView message = (TextView) findViewById(R.id.foundation_error_message);
		message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
	}
}
