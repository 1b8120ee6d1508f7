/*
 * Defines login, payment, SSL and connection error outcomes, each holding a code string and a
 * display description.
 */
package com.solnonia.pt.gamecashflow.constant;

public enum ErrCode {

	/**
	 * 用戶取消登入
	 */
	CANCEL_LOGIN(new String[] {"001", "用戶取消登入"}),
	
	/**
	 * 用戶取消付款
	 */
	CANCEL_PAY(new String[] {"002", "用戶取消付款"}),
	
	/**
	 * 登入失敗
	 */
	FAIL_LOGIN(new String[] {"003", "登入失敗"}),
	
	/**
	 * 付款失敗
	 */
	FAIL_PAY(new String[] {"004", "用戶付款失敗"}),
	
	/**
	 * SSL 認證失敗
	 */
	FAIL_SSL_CHECKING(new String[] {"005", "SSL 認證失敗"}),
	
	/**
	 * 網路連線失敗
	 */
	CONNECTION_FAIL(new String[] {"006", "網路連線失敗"});
	
	private String errCode;
	private String errDesc;
	
	/**
	 * Element 0 becomes the code and element 1 the description; an array shorter than two fails
	 * during enum initialization.
	 */
	private ErrCode(String errInfo[]){
		this.errCode = errInfo[0];
		this.errDesc = errInfo[1];
	}
	
	public String getErrCode(){
		return errCode;
	}
	
	public String getErrDesc(){
		return errDesc;
	}
}
