package com.solnonia.login.listener;

/**
 * Result of one login attempt. Exactly one of the two methods is called, once, on the thread that
 * finishes the attempt (the main thread for the login screens).
 */
public interface LoginCallback {

	/**
	 * The token, the auth code and the user info are cached; the session is verified.
	 */
	void onSuccess();

	/**
	 * The user left the login screens, or the login could not be finished.
	 */
	void onCancel();
}
