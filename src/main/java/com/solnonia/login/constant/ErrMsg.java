/*
 * Holds shared user-facing error message texts as static string fields.
 */
package com.solnonia.login.constant;

public class ErrMsg {
	
	public static String RETURN_INFO_FAIL = "資訊回傳錯誤";
	public static String ENTRY_CORRECT_NUMBER = "請輸入正確的手機號碼";
	public static String SOCKET_TIME_OUT = "連線逾時";
	
}
