/*
 * Carries one login request: the Activity that starts it, wrapped in a StartActivityDelegate, plus
 * a callback and the identity type to verify, which defaults to NONE.
 */
package com.solnonia.login;

import android.app.Activity;
import android.content.Intent;

import com.solnonia.login.constant.IdentityType;
import com.solnonia.login.listener.LoginCallback;

import java.io.Serializable;

public class AuthorizationRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	private LoginCallback loginCallback;
	private IdentityType verifyType = IdentityType.NONE;
	
	/**
	 * Set once in the constructor; getActivityContext reads the activity back through this
	 * delegate.
	 */
	private final StartActivityDelegate startActivityDelegate;
	
	public AuthorizationRequest(final Activity activity){
		startActivityDelegate =  new StartActivityDelegate() {
			
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				activity.startActivityForResult(intent, requestCode);
			}
			
			@Override
			public Activity getActivityContext() {
				return activity;
			}
		};
	}
	
	public Activity getActivityContext(){
		return startActivityDelegate.getActivityContext();
	}
	
	/**
	 * Package-private, and returns this so the call can be chained on a new request.
	 */
	AuthorizationRequest setCallback(LoginCallback loginCallback){
		this.loginCallback = loginCallback;
		return this;
	}

	public IdentityType getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(IdentityType verifyType) {
		this.verifyType = verifyType;
	}

	LoginCallback getCallback(){
		return loginCallback;
	}
	
	public StartActivityDelegate getStartActivityDelegate() {
	    return startActivityDelegate;
	}
}
