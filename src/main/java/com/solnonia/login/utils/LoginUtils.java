/*
 * Shows a short message to the user from login code. The context passed in decides how: nothing
 * happens for null, a toast appears for a context that is not an activity, nothing appears for a
 * closing activity (only a debug log line), and a one-button dialog appears otherwise. The checks
 * run in that order, so the Activity cast is reached only after the instanceof test.
 */
package com.solnonia.login.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

public class LoginUtils {

	/**
	 * Shows a message box with one 「確定」 button. Must be called on the main thread.
	 * <p>
	 * Nothing is shown on an activity that is finishing or destroyed, since its window can no
	 * longer take a dialog. A context that is not an activity cannot hold a dialog either, so the
	 * title and message are shown as a toast instead.
	 */
	public static void showAlert(Context context, String title, String message) {
		if (context == null) {
			return;
		}
		if (!(context instanceof Activity)) {
			Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
			return;
		}
		Activity activity = (Activity) context;
		// isDestroyed exists only from API level 17, so older devices check isFinishing alone; the
		// short-circuit means the call is never made there.
		if (activity.isFinishing()
				|| (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
			L.d("skip alert on a closing activity: " + title + " " + message);
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("確定", null)
				.show();
	}
}
