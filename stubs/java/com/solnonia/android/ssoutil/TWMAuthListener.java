// Stand-in for the carrier SSO app's client library (com.solnonia.android.ssoutil): the listener
// TWMAuth answers; not the vendor's code.
package com.solnonia.android.ssoutil;

public interface TWMAuthListener {

	/**
	 * The SSO app answered; LoginData.getRetCode() is "0" for a login.
	 */
	void onComplete(LoginData loginData);

	/**
	 * @param error_type TWMAuth.ERROR_TYPE_GENERAL, or TWMAuth.ERROR_TYPE_EXCEPTION when e is set
	 */
	void onError(int error_type, String error_description, Throwable e);

	void onLogout(int result);
}
