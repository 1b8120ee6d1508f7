/*
 * An immutable wrapper of one auth code string, with a one-key Bundle form for CachingOperator.
 * fromCacheBundle returns null for an empty bundle, which is what load gives when nothing is
 * cached.
 */
package com.solnonia.login.model;

import android.os.Bundle;

/**
 * The code the carrier server gives after the phone number is verified by SMS.
 */
public class AuthCode {

	private static final String AUTH_CODE_KEY = "authCode";

	private final String authCode;

	public AuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * @return the code saved by toCacheBundle, or null when the bundle holds none
	 */
	public static AuthCode fromCacheBundle(Bundle bundle) {
		if (bundle == null || bundle.getString(AUTH_CODE_KEY) == null) {
			return null;
		}
		return new AuthCode(bundle.getString(AUTH_CODE_KEY));
	}

	public Bundle toCacheBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(AUTH_CODE_KEY, authCode);
		return bundle;
	}

	public String getAuthCode() {
		return authCode;
	}
}
