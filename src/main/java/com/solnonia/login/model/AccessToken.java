/*
 * An immutable token with its expiry, identity type and refresh time. It is stored as a Bundle of
 * String and long values, which CachingOperator can keep. toCacheBundle and fromCacheBundle
 * round-trip it: dates become epoch milliseconds and the identity type becomes its name().
 */
package com.solnonia.login.model;

import android.os.Bundle;

import com.solnonia.login.constant.IdentityType;

import java.util.Date;

/**
 * The token of the identity the user logged in with: the carrier SSO token or a Facebook access
 * token.
 */
public class AccessToken {

	private static final String TOKEN_KEY = "token";
	private static final String EXPIRES_KEY = "expires";
	private static final String IDENTITY_TYPE_KEY = "identityType";
	private static final String LAST_REFRESH_KEY = "lastRefresh";

	private final String token;
	private final Date expires;
	private final IdentityType identityType;
	private final Date lastRefresh;

	/**
	 * @param token the token text
	 * @param expires when the token stops being valid; null when it does not expire
	 * @param identityType how the user logged in; null is taken as NONE
	 * @param lastRefresh when the token was obtained; null means now
	 */
	public AccessToken(String token, Date expires, IdentityType identityType, Date lastRefresh) {
		this.token = token;
		this.expires = expires;
		// Replacing null with NONE keeps identityType.name() in toCacheBundle from failing.
		this.identityType = identityType == null ? IdentityType.NONE : identityType;
		this.lastRefresh = lastRefresh == null ? new Date() : lastRefresh;
	}

	/**
	 * @return the token saved by toCacheBundle, or null when the bundle holds none
	 */
	public static AccessToken fromCacheBundle(Bundle bundle) {
		if (bundle == null || bundle.getString(TOKEN_KEY) == null) {
			return null;
		}
		// A missing key means no expiry, not time 0, so a token saved without expires loads as
		// never expiring.
		Date expires = bundle.containsKey(EXPIRES_KEY)
				? new Date(bundle.getLong(EXPIRES_KEY)) : null;
		// A missing lastRefresh becomes the load time through the constructor.
		Date lastRefresh = bundle.containsKey(LAST_REFRESH_KEY)
				? new Date(bundle.getLong(LAST_REFRESH_KEY)) : null;
		IdentityType identityType = IdentityType.NONE;
		String typeName = bundle.getString(IDENTITY_TYPE_KEY);
		if (typeName != null) {
			try {
				identityType = IdentityType.valueOf(typeName);
			} catch (IllegalArgumentException e) {
				identityType = IdentityType.NONE;
			}
		}
		return new AccessToken(bundle.getString(TOKEN_KEY), expires, identityType, lastRefresh);
	}

	public Bundle toCacheBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(TOKEN_KEY, token);
		// The key is left out, not stored as 0, for a token that does not expire; this matches the
		// containsKey check in fromCacheBundle.
		if (expires != null) {
			bundle.putLong(EXPIRES_KEY, expires.getTime());
		}
		bundle.putString(IDENTITY_TYPE_KEY, identityType.name());
		bundle.putLong(LAST_REFRESH_KEY, lastRefresh.getTime());
		return bundle;
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}

	public IdentityType getIdentityType() {
		return identityType;
	}

	public Date getLastRefresh() {
		return lastRefresh;
	}

	/**
	 * @return true when the token has an expiry time and it has passed
	 */
	public boolean isExpired() {
		// A token counts as expired at its exact expiry millisecond too, since before() is false
		// when now equals expires.
		return expires != null && !new Date().before(expires);
	}
}
