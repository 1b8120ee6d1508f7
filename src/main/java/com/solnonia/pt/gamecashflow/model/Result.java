package com.solnonia.pt.gamecashflow.model;

/**
 * What a TWMGameCash call finished with, given to GameCashCallback.onComplete.
 */
public enum Result {

	/**
	 * 付款成功，BillItem 為此次交易
	 */
	PAY_SUCCESS,

	/**
	 * 已登出，沒有 BillItem
	 */
	LOGOUT_SUCCESS
}
