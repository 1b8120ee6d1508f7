/*
 * Lets the session start the login screens for result and build their Intents from
 * getActivityContext.
 */
package com.solnonia.login;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the login screens for result on behalf of the activity that asked for the login.
 */
public interface StartActivityDelegate {

	void startActivityForResult(Intent intent, int requestCode);

	Activity getActivityContext();
}
