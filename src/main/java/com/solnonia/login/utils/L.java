/*
 * Sends the login SDK's debug and error messages to Android's log under the one tag in TAG, with
 * or without a throwable; each message goes through String.valueOf before logging.
 */
package com.solnonia.login.utils;

import android.util.Log;

/**
 * Logging of the login SDK under one tag. A null message is logged as "null".
 */
public class L {

	private static final String TAG = "TWMLogin";

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void d(String message, Throwable throwable) {
		Log.d(TAG, String.valueOf(message), throwable);
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, String.valueOf(message), throwable);
	}
}
