package com.solnonia.login.constant;

/**
 * How the user logged in. name() is sent to the server as identityType.
 */
public enum IdentityType {

	/**
	 * 尚未登入
	 */
	NONE,

	/**
	 * 台灣大哥大 SSO
	 */
	TWM,

	/**
	 * Facebook
	 */
	FB
}
