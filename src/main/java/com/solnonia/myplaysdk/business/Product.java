/*
 * Purchasable item with an id, name, description and an allowed flag, plus unallowedMsg for when
 * it is not allowed. Payment methods are attached after construction with setPaymentList, and
 * getPaymentList returns null until then. The list is stored and returned as given.
 */
package com.solnonia.myplaysdk.business;

import java.util.List;

public class Product {

	private String id;
	private String name;
	private String des;
	private List<Payment> paywayList;
	private boolean allowed;
	private String unallowedMsg;

	public Product(String id, String name, String des, boolean allowed,
			String unallowedMsg) {
		this.id = id;
		this.name = name;
		this.des = des;
		this.allowed = allowed;
		this.unallowedMsg = unallowedMsg;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDes() {
		return des;
	}

	public List<Payment> getPaymentList() {
		return paywayList;
	}

	public void setPaymentList(List<Payment> paywayList) {
		this.paywayList = paywayList;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public String getUnallowedMsg() {
		return unallowedMsg;
	}

}
