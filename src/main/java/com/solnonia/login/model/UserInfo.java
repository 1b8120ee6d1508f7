/*
 * An immutable record of a user id, name and identity id, saved to and read from a Bundle with
 * three String keys. Only the user id decides whether a record exists. A bundle with a name but no
 * id loads as null, while a missing name or identity id loads as a null field.
 */
package com.solnonia.login.model;

import android.os.Bundle;

/**
 * The user the carrier server answered for a verified phone number.
 */
public class UserInfo {

	private static final String USER_ID_KEY = "userId";
	private static final String USER_NAME_KEY = "userName";
	private static final String IDENTITY_ID_KEY = "identityId";

	private final String userId;
	private final String userName;
	private final String identityId;

	public UserInfo(String userId, String userName, String identityId) {
		this.userId = userId;
		this.userName = userName;
		this.identityId = identityId;
	}

	/**
	 * @return the user saved by toCacheBundle, or null when the bundle holds no user id
	 */
	public static UserInfo fromCacheBundle(Bundle bundle) {
		if (bundle == null || bundle.getString(USER_ID_KEY) == null) {
			return null;
		}
		return new UserInfo(bundle.getString(USER_ID_KEY), bundle.getString(USER_NAME_KEY),
				bundle.getString(IDENTITY_ID_KEY));
	}

	public Bundle toCacheBundle() {
		Bundle bundle = new Bundle();
		// A null userId is written as a null entry, which CachingOperator.save skips; such a
		// record then loads back as null.
		bundle.putString(USER_ID_KEY, userId);
		bundle.putString(USER_NAME_KEY, userName);
		bundle.putString(IDENTITY_ID_KEY, identityId);
		return bundle;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getIdentityId() {
		return identityId;
	}
}
