/*
 * Immutable description of one payment method: id, name, whether it is enabled, and the status
 * description. toString returns the name, so list widgets show it.
 */
package com.solnonia.myplaysdk.business;

public class Payment {
	
	private String id;
	private String name;
	private boolean status;
	private String statusDes;
	
	public Payment(String id, String name, boolean status, String statusDes) {
		this.id = id;
		this.name = name;
		this.status = status;
		this.statusDes = statusDes;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isStatus() {
		return status;
	}	
	
	public String getStatusDes() {
		return statusDes;
	}

	@Override
	public String toString() {
		return name;
	}
	
	

}
