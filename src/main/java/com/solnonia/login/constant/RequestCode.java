/*
 * Gives each login step a fixed request code, and onActivityResult compares the returned code with
 * these values. For example, ENTRY_PHONE is 0x5304, which is 21252.
 */
package com.solnonia.login.constant;

/**
 * Request codes of the login screens. They are passed to startActivityForResult of the game's
 * activity too, so they stay clear of small codes (ProductList uses 1) and fit in 16 bits.
 */
public enum RequestCode {

	LOGIN(0x5301),
	SSO_LOGIN(0x5302),
	FB_LOGIN(0x5303),
	ENTRY_PHONE(0x5304),
	VERIFY_SMS(0x5305);

	private int requestCode;

	private RequestCode(int requestCode){
		this.requestCode = requestCode;
	}

	public int getRequestCode(){
		return requestCode;
	}
}
