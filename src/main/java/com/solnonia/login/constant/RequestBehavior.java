/*
 * Names the two SMS login requests; each constant's toString() returns the fixed path that Request
 * appends to the server address.
 */
package com.solnonia.login.constant;

public enum RequestBehavior implements Behavior {

	/**
	 * 送出門號，伺服器發送簡訊驗證碼
	 */
	ENTRY_PHONE("login/entryPhone"),

	/**
	 * 送出簡訊驗證碼，伺服器回傳用戶資料與 authCode
	 */
	VERIFY_SMS("login/verifySms");

	private String requestURL;

	private RequestBehavior(String requestURL){
		this.requestURL = requestURL;
	}

	public String toString(){
		return requestURL;
	}

}
