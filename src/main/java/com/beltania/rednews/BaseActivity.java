package com.beltania.rednews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * 基本活动类
 *
 */
public class BaseActivity extends Activity {

	public ProgressDialog progressDialog;
	private String errorMsg;
	private static Thread.UncaughtExceptionHandler lastHandler, lastPrevious;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler each time an activity is created, so only the
		// newest activity's dialog is dismissed. The exception then goes on to the handler that was
		// there before the activities' (MyApplication's, which logs it and ends the process).
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		final Thread.UncaughtExceptionHandler previous = current == lastHandler ? lastPrevious : current;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				errorMsg = ex.getMessage();
				if (ex.getCause() != null) {
					// The cause's message takes precedence over the outer one.
					errorMsg = ex.getCause().getMessage();
				}
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
		lastHandler = Thread.getDefaultUncaughtExceptionHandler();
		lastPrevious = previous;
	}

}
