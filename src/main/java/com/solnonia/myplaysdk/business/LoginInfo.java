/*
 * Static login state. The gid and password are persisted in pref with synchronous commits, while
 * the login token and bundling flag live only in memory and are lost when the process ends. pref
 * must be assigned before any gid or password call.
 */
package com.solnonia.myplaysdk.business;

import android.content.SharedPreferences;

public class LoginInfo {
	
	public static SharedPreferences pref;
	private static String loginToken;
	private static boolean isBundling;
		
	public static String getPgid() {
		return pref.getString("gid", "");
	}

	public static void setPgid(String pgid) {	
		pref.edit().putString("gid", pgid).commit();
	}
	
	public static boolean isBundling() {
		return isBundling;
	}
	
	public static void setBundling(boolean isBundling) {
		LoginInfo.isBundling = isBundling;
	}
	
	public static String getPassword() {
		return pref.getString("pwd", "");
	}
	
	
	public static void setPassword(String password) {
		pref.edit().putString("pwd", password).commit();
	}
	
	public static String getLoginToken() {
		return loginToken;
	}
	
	public static void setLoginToken(String loginToken) {
		LoginInfo.loginToken = loginToken;
	}
	
	
	
}
