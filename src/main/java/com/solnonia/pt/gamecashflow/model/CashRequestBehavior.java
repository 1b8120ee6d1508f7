/*
 * Ties each cash request behavior to a request path, which toString returns in place of the name.
 */
package com.solnonia.pt.gamecashflow.model;

import com.solnonia.login.constant.Behavior;

public enum CashRequestBehavior implements Behavior {

	NONE("NONE"),
	PAY("payment/payRequest"),
	CANCEL("payment/payCancel"),
	LOGOUT("");
	
	private String requestURL;
	
	private CashRequestBehavior(String requestURL){
		this.requestURL = requestURL;
	}
	
	/**
	 * NONE yields the text NONE, while LOGOUT yields an empty string.
	 */
	public String toString(){
		return requestURL;
	}

}
