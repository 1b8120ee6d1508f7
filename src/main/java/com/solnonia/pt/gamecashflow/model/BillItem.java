/*
 * Holds one paid transaction as read from a pay answer: who paid, for which content, the listed
 * and paid prices, the transaction number and three optional strings. fromJson is how TWMGameCash
 * builds it. Every field is final, so an instance never changes after construction.
 */
package com.solnonia.pt.gamecashflow.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One paid transaction, read from the carrier server's answer to CashRequestBehavior.PAY.
 */
public class BillItem {

	private final String userId;
	private final String contentId;
	private final int contentPrice;
	private final int paidPrice;
	/**
	 * Read from the JSON key "transNo"; its getter keeps the underscore name.
	 */
	private final String trans_no;
	private final String payType;
	private final String status;
	/**
	 * Empty rather than null when the answer has no extraInfo key, like payType and status.
	 */
	private final String extraInfo;

	public BillItem(String userId, String contentId, int contentPrice, int paidPrice,
			String trans_no, String payType, String status, String extraInfo) {
		this.userId = userId;
		this.contentId = contentId;
		this.contentPrice = contentPrice;
		this.paidPrice = paidPrice;
		this.trans_no = trans_no;
		this.payType = payType;
		this.status = status;
		this.extraInfo = extraInfo;
	}

	/**
	 * userId, contentId, transNo, contentPrice and paidPrice are required (a JSONException tells
	 * which is missing); payType, status and extraInfo may be absent and are then "".
	 */
	public static BillItem fromJson(JSONObject json) throws JSONException {
		// Arguments are read in constructor order. The first missing or mistyped required key ends
		// the call with its JSONException, so no partly filled BillItem is ever returned.
		return new BillItem(
				json.getString("userId"),
				json.getString("contentId"),
				json.getInt("contentPrice"),
				json.getInt("paidPrice"),
				json.getString("transNo"),
				json.optString("payType", ""),
				json.optString("status", ""),
				json.optString("extraInfo", ""));
	}

	public String getUserId() {
		return userId;
	}

	public String getContentId() {
		return contentId;
	}

	public int getContentPrice() {
		return contentPrice;
	}

	public int getPaidPrice() {
		return paidPrice;
	}

	public String getTrans_no() {
		return trans_no;
	}

	public String getPayType() {
		return payType;
	}

	public String getStatus() {
		return status;
	}

	public String getExtraInfo() {
		return extraInfo;
	}
}
